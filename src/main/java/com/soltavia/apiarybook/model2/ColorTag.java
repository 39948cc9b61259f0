/*
 * Holds a named color tag with an id, description and color value as String fields that Gson maps
 * to and from JSON under each @SerializedName key; nothing is checked or converted, and a key
 * missing from the JSON leaves its field null.
 */
package com.soltavia.apiarybook.model2;

import com.google.gson.annotations.SerializedName;

public class ColorTag {
    @SerializedName("id")
    private String id;
    @SerializedName("name")
    private String name;
    @SerializedName("description")
    private String description;
    @SerializedName("color")
    private String color;


    public String getColor() {
        return color;
    }


    public String getDescription() {
        return description;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }



    public void setColor(String color) {
        this.color = color;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }
}
