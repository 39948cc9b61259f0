/*
 * Holds one financial entry as text fields that Gson maps to and from JSON by the lowercase keys
 * in each @SerializedName, reading and writing the fields directly rather than through the
 * accessors. The amount is a String kept beside a separate currency string. Summing or converting
 * entries therefore needs the caller to parse the amount and to match currencies itself.
 */
package com.soltavia.apiarybook.model2;

import com.google.gson.annotations.SerializedName;

public class FinancialEntry {

    @SerializedName("id")
    private String id;
    @SerializedName("financialdate")
    private String financialDate;
    @SerializedName("type")
    private String type;
    @SerializedName("category")
    private String category;
    /**
     * Stored as text exactly as received, so "12.50" stays the string "12.50". An unparsable value
     * only shows up where a caller converts it.
     */
    @SerializedName("amount")
    private String amount;
    @SerializedName("currency")
    private String currency;
    @SerializedName("description")
    private String description;

    @SerializedName("apiaryid")
    private String apiaryId;

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getApiaryId() {
        return apiaryId;
    }

    public void setApiaryId(String apiaryId) {
        this.apiaryId = apiaryId;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getFinancialDate() {
        return financialDate;
    }

    public void setFinancialDate(String financialDate) {
        this.financialDate = financialDate;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

}
