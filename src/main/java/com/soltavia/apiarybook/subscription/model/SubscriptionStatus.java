/*
 * Gson-mapped subscription status returned by the server; CloudSyncService.fetchSubscription
 * copies all four fields into preferences after a 200 response.
 */
package com.soltavia.apiarybook.subscription.model;

public class SubscriptionStatus {
    @com.google.gson.annotations.SerializedName("EndDate")
    private String endDate;
    /**
     * A primitive int, so a response without a "Limit" key leaves 0 here.
     */
    @com.google.gson.annotations.SerializedName("Limit")
    private int limit;
    @com.google.gson.annotations.SerializedName("Status")
    private String status;
    @com.google.gson.annotations.SerializedName("Title")
    private String title;

    public String getEndDate() {
        return this.endDate;
    }

    public int getLimit() {
        return this.limit;
    }

    public String getStatus() {
        return this.status;
    }

    public String getTitle() {
        return this.title;
    }
}
