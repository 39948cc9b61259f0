/*
 * Holds a hive state entry that Gson maps to and from JSON. It uses the same keys as HiveRecord
 * for hivedate, hivestate, beesource, beestrength, beestrengthtype and description, plus its own
 * hiveid. Gson sets the fields directly, and nothing here copies values between this class and
 * HiveRecord.
 */
package com.soltavia.apiarybook.model2;

import com.google.gson.annotations.SerializedName;

public class HiveStatus {

    @SerializedName("id")
    private String id;
    /**
     * The date is a String, so ordering entries by it only works through text comparison when the
     * stored format sorts that way.
     */
    @SerializedName("hivedate")
    private String hiveDate;
    @SerializedName("hivestate")
    private String hiveState;
    @SerializedName("beesource")
    private String beeSource;
    @SerializedName("beestrength")
    private String beeStrength;
    @SerializedName("beestrengthtype")
    private String beeStrengthType;
    @SerializedName("description")
    private String description;

    /**
     * hiveId holds an identifier as text; no check here confirms that it names an existing hive.
     */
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

    public String getBeeSource() {
        return beeSource;
    }

    public void setBeeSource(String beeSource) {
        this.beeSource = beeSource;
    }

    public String getBeeStrength() {
        return beeStrength;
    }

    public void setBeeStrength(String beeStrength) {
        this.beeStrength = beeStrength;
    }

    public String getBeeStrengthType() {
        return beeStrengthType;
    }

    public void setBeeStrengthType(String beeStrengthType) {
        this.beeStrengthType = beeStrengthType;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getHiveDate() {
        return hiveDate;
    }

    public void setHiveDate(String hiveDate) {
        this.hiveDate = hiveDate;
    }

    public String getHiveId() {
        return hiveId;
    }

    public void setHiveId(String hiveId) {
        this.hiveId = hiveId;
    }

    public String getHiveState() {
        return hiveState;
    }

    public void setHiveState(String hiveState) {
        this.hiveState = hiveState;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

}
