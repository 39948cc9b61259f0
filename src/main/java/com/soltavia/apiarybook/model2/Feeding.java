/*
 * Holds one feeding record: date, feeding type, food type with a free-text alternative, product,
 * producer, quantity, unit and description, tied to a hive and an apiary by id. Gson maps each
 * String field to and from JSON through the key in its @SerializedName, and FeedingDetail extends
 * this class, so these keys apply to its instances too. Accessors only read and replace fields.
 */
package com.soltavia.apiarybook.model2;

import com.google.gson.annotations.SerializedName;

public class Feeding {
    @SerializedName("id")
    private String id;
    @SerializedName("feedingdate")
    private String feedingDate;
    @SerializedName("feedingtype")
    private String feedingType;
    /**
     * foodTypeOther sits beside foodType as a separate text field; the class neither clears nor
     * requires it depending on foodType, so both can hold values at once.
     */
    @SerializedName("foodtype")
    private String foodType;
    @SerializedName("foodtypeother")
    private String foodTypeOther;
    @SerializedName("product")
    private String product;
    @SerializedName("producer")
    private String producer;
    /**
     * Quantity is text and the unit is stored apart, so a reading such as quantity "2.5" with unit
     * "kg" is only combined by callers; nothing here converts units or parses the number.
     */
    @SerializedName("quantity")
    private String quantity;
    @SerializedName("unit")
    private String unit;
    @SerializedName("description")
    private String description;
    /**
     * hiveid and apiaryid are plain id strings; no Hive or Apiary object is held or looked up.
     */
    @SerializedName("hiveid")
    private String hiveId;
    @SerializedName("apiaryid")
    private String apiaryId;

    public String getApiaryId() {
        return apiaryId;
    }

    public String getDescription() {
        return description;
    }

    public String getFeedingDate() {
        return feedingDate;
    }

    public String getFeedingType() {
        return feedingType;
    }

    public String getFoodType() {
        return foodType;
    }

    public String getFoodTypeOther() {
        return foodTypeOther;
    }

    public String getHiveId() {
        return hiveId;
    }

    public String getId() {
        return id;
    }

    public String getProducer() {
        return producer;
    }

    public String getProduct() {
        return product;
    }

    public String getQuantity() {
        return quantity;
    }

    public String getUnit() {
        return unit;
    }

    public void setApiaryId(String apiaryId) {
        this.apiaryId = apiaryId;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setFeedingDate(String feedingDate) {
        this.feedingDate = feedingDate;
    }

    public void setFeedingType(String feedingType) {
        this.feedingType = feedingType;
    }

    public void setFoodType(String foodType) {
        this.foodType = foodType;
    }

    public void setFoodTypeOther(String foodTypeOther) {
        this.foodTypeOther = foodTypeOther;
    }

    public void setHiveId(String hiveId) {
        this.hiveId = hiveId;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setProducer(String producer) {
        this.producer = producer;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public void setQuantity(String quantity) {
        this.quantity = quantity;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }
}
