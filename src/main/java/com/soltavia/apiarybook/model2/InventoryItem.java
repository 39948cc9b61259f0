/*
 * Holds one inventory entry for an apiary, with a date, category, item name, quantity and
 * description, as String fields that Gson maps to JSON through the key in each @SerializedName.
 * Accessors only read or replace a field; nothing is checked or converted.
 */
package com.soltavia.apiarybook.model2;

import com.google.gson.annotations.SerializedName;

public class InventoryItem {
    @SerializedName("id")
    private String id;
    /**
     * Date kept as text in whatever form the JSON carries.
     */
    @SerializedName("inventorydate")
    private String inventoryDate;
    @SerializedName("apiaryid")
    private String apiaryId;
    @SerializedName("category")
    private String category;
    @SerializedName("item")
    private String item;
    /**
     * Quantity is text, so code that totals items has to parse it and deal with null or
     * non-numeric values.
     */
    @SerializedName("quantity")
    private String quantity;
    @SerializedName("description")
    private String description;

    public String getApiaryId() {
        return apiaryId;
    }

    public String getCategory() {
        return category;
    }

    public String getDescription() {
        return description;
    }

    public String getId() {
        return id;
    }

    public String getInventoryDate() {
        return inventoryDate;
    }

    public String getItem() {
        return item;
    }

    /**
     * Returns null if the JSON had no "quantity" key and no setter has run.
     */
    public String getQuantity() {
        return quantity;
    }

    public void setApiaryId(String apiaryId) {
        this.apiaryId = apiaryId;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setInventoryDate(String inventoryDate) {
        this.inventoryDate = inventoryDate;
    }

    public void setItem(String item) {
        this.item = item;
    }

    public void setQuantity(String quantity) {
        this.quantity = quantity;
    }
}
