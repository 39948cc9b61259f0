/*
 * Holds one harvest entry as text fields that Gson maps to and from JSON by each @SerializedName
 * key, writing the fields directly so the setters are bypassed. It carries both a hiveid and an
 * apiaryid string. No code here checks either identifier.
 */
package com.soltavia.apiarybook.model2;

import com.google.gson.annotations.SerializedName;

public class HarvestRecord {

    @SerializedName("id")
    private String id;
    @SerializedName("harvestdate")
    private String harvestDate;
    @SerializedName("product")
    private String product;
    /**
     * Quantity and unit are separate strings: a quantity "3" with unit "kg" must be read together.
     * The quantity must be parsed before harvests can be added.
     */
    @SerializedName("quantity")
    private String quantity;
    @SerializedName("unit")
    private String unit;
    @SerializedName("description")
    private String description;

    @SerializedName("hiveid")
    private String hiveId;


    @SerializedName("apiaryid")
    private String apiaryId;

    public String getApiaryId() {
        return apiaryId;
    }

    public void setApiaryId(String apiaryId) {
        this.apiaryId = apiaryId;
    }

    public String getDescription() { return description; }

    public void setDescription(String description) { this.description = description; }

    public String getHarvestDate() {
        return harvestDate;
    }

    public void setHarvestDate(String harvestDate) {
        this.harvestDate = harvestDate;
    }

    public String getHiveId() {
        return hiveId;
    }

    public void setHiveId(String hiveId) {
        this.hiveId = hiveId;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getProduct() {
        return product;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public String getQuantity() {
        return quantity;
    }

    public void setQuantity(String quantity) {
        this.quantity = quantity;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }
    
}
