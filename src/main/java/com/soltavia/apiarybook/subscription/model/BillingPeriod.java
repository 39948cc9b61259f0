/*
 * Gson-mapped billing period read from the JSON keys "Months" and "Name"; only the name has a
 * getter.
 */
package com.soltavia.apiarybook.subscription.model;

public class BillingPeriod {
    @com.google.gson.annotations.SerializedName("Months")
    private String months;
    @com.google.gson.annotations.SerializedName("Name")
    private String name;

    public String getName() {
        return this.name;
    }
}
