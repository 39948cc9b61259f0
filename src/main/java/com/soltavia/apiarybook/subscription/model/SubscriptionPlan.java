/*
 * Gson-mapped subscription plan that nests a BillingPeriod and a Currency object under the
 * matching JSON keys, next to plain text fields. Gson fills the fields by reflection, and the
 * class exposes them only through read-only getters, with no setters or constructors.
 */
package com.soltavia.apiarybook.subscription.model;

public class SubscriptionPlan {
    @com.google.gson.annotations.SerializedName("BillingPeriod")
    private BillingPeriod billingPeriod;
    @com.google.gson.annotations.SerializedName("Currency")
    private Currency currency;
    @com.google.gson.annotations.SerializedName("Description")
    private String description;
    @com.google.gson.annotations.SerializedName("Name")
    private String name;
    /**
     * Price stays as the raw JSON text, so any arithmetic on it needs parsing by the caller.
     */
    @com.google.gson.annotations.SerializedName("Price")
    private String price;
    @com.google.gson.annotations.SerializedName("Title")
    private String title;

    public BillingPeriod getBillingPeriod() {
        return this.billingPeriod;
    }

    public Currency getCurrency() {
        return this.currency;
    }

    public String getDescription() {
        return this.description;
    }

    public String getName() {
        return this.name;
    }

    public String getPrice() {
        return this.price;
    }

    public String getTitle() {
        return this.title;
    }
}
