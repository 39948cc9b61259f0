/*
 * Holds one census entry for an apiary on a given date: a starting count, incoming counts split
 * into purchases, transfers and swarming, outgoing counts split into sales, transfers, unification
 * and loss, their two totals, a final count and a description. Every value, counts included, is a
 * String that Gson maps through the key in its @SerializedName. Getters and setters only store and
 * return these strings; no arithmetic happens here.
 */
package com.soltavia.apiarybook.model2;

import com.google.gson.annotations.SerializedName;

public class HiveCensus {
    @SerializedName("id")
    private String id;
    @SerializedName("beehivedate")
    private String beehiveDate;
    @SerializedName("initialno")
    private String initialNo;
    @SerializedName("inpurchases")
    private String inPurchases;
    @SerializedName("intransfer")
    private String inTransfer;
    @SerializedName("inswarming")
    private String inSwarming;
    /**
     * inTotal is stored, not derived: setting inPurchases, inTransfer or inSwarming leaves it
     * unchanged, so a caller that edits one part must also set the total if the two are to match.
     */
    @SerializedName("intotal")
    private String inTotal;
    @SerializedName("outsales")
    private String outSales;
    @SerializedName("outtransfer")
    private String outTransfer;
    @SerializedName("outunification")
    private String outUnification;
    @SerializedName("outloss")
    private String outLoss;
    /**
     * outTotal is likewise a stored string; the class never sums outSales, outTransfer,
     * outUnification and outLoss into it.
     */
    @SerializedName("outtotal")
    private String outTotal;
    /**
     * finalNo is kept as given too; since counts are text, a caller that sums them must parse each
     * one and handle null or non-numeric strings, such as an unset field.
     */
    @SerializedName("finalno")
    private String finalNo;
    @SerializedName("apiaryid")
    private String apiaryId;
    @SerializedName("description")
    private String description;

    public void setOutSales(String outSales) {
        this.outSales = outSales;
    }

    public void setOutTotal(String outTotal) {
        this.outTotal = outTotal;
    }

    public void setOutTransfer(String outTransfer) {
        this.outTransfer = outTransfer;
    }

    public void setOutUnification(String outUnification) {
        this.outUnification = outUnification;
    }

    public String getApiaryId() {
        return apiaryId;
    }

    public String getBeehiveDate() {
        return beehiveDate;
    }

    public String getDescription() {
        return description;
    }

    public String getFinalNo() {
        return finalNo;
    }

    public String getId() {
        return id;
    }

    public String getInPurchases() {
        return inPurchases;
    }

    public String getInSwarming() {
        return inSwarming;
    }

    public String getInTotal() {
        return inTotal;
    }

    public String getInTransfer() {
        return inTransfer;
    }

    public String getInitialNo() {
        return initialNo;
    }

    public String getOutLoss() {
        return outLoss;
    }

    public String getOutSales() {
        return outSales;
    }

    public String getOutTotal() {
        return outTotal;
    }

    public String getOutTransfer() {
        return outTransfer;
    }

    public String getOutUnification() {
        return outUnification;
    }

    public void setApiaryId(String apiaryId) {
        this.apiaryId = apiaryId;
    }

    public void setBeehiveDate(String beehiveDate) {
        this.beehiveDate = beehiveDate;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setFinalNo(String finalNo) {
        this.finalNo = finalNo;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setInPurchases(String inPurchases) {
        this.inPurchases = inPurchases;
    }

    public void setInSwarming(String inSwarming) {
        this.inSwarming = inSwarming;
    }

    public void setInTotal(String inTotal) {
        this.inTotal = inTotal;
    }

    public void setInTransfer(String inTransfer) {
        this.inTransfer = inTransfer;
    }

    public void setInitialNo(String initialNo) {
        this.initialNo = initialNo;
    }

    public void setOutLoss(String outLoss) {
        this.outLoss = outLoss;
    }
}
