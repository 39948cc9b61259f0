/*
 * Gson-mapped currency read from the JSON keys "Abrv" and "Name"; only the abbreviation is exposed
 * through a getter.
 */
package com.soltavia.apiarybook.subscription.model;

public class Currency {
    @com.google.gson.annotations.SerializedName("Abrv")
    private String abbreviation;
    @com.google.gson.annotations.SerializedName("Name")
    private String name;

    public String getAbbreviation() {
        return this.abbreviation;
    }
}
