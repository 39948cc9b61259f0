/*
 * Holds a dated weight reading for a hive in an apiary, with a quantity, unit and description, as
 * String fields that Gson maps to JSON through each @SerializedName key. ExtendedWeightRecord
 * inherits these fields, so changing a key here changes its JSON too.
 */
package com.soltavia.apiarybook.model2;

import com.google.gson.annotations.SerializedName;

public class WeightRecord {
    @SerializedName("id")
    private String id;
    @SerializedName("weightdate")
    private String weightDate;
    @SerializedName("apiaryid")
    private String apiaryId;
    @SerializedName("hiveid")
    private String hiveId;
    /**
     * Quantity and unit are separate text fields and nothing parses the number or converts units,
     * so a reading such as "12.5" only makes sense together with its unit, for example "kg".
     */
    @SerializedName("quantity")
    private String quantity;
    @SerializedName("unit")
    private String unit;
    @SerializedName("description")
    private String description;



    public String getApiaryId() {
        return apiaryId;
    }

    public String getDescription() {
        return description;
    }

    public String getHiveId() {
        return hiveId;
    }

    public String getId() {
        return id;
    }

    public String getQuantity() {
        return quantity;
    }

    public String getUnit() {
        return unit;
    }

    public String getWeightDate() {
        return weightDate;
    }


    public void setApiaryId(String apiaryId) {
        this.apiaryId = apiaryId;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setHiveId(String hiveId) {
        this.hiveId = hiveId;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setQuantity(String quantity) {
        this.quantity = quantity;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public void setWeightDate(String weightDate) {
        this.weightDate = weightDate;
    }
}
