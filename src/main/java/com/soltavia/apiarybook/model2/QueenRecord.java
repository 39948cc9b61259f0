/*
 * Records a dated queen entry that links an apiary, a hive and a queen by their identifiers, all
 * as String fields that Gson maps to JSON through each @SerializedName key.
 */
package com.soltavia.apiarybook.model2;

import com.google.gson.annotations.SerializedName;

public class QueenRecord {
    /**
     * id identifies this record, while queenId under the "queenid" key is a separate value;
     * passing one where the other belongs would not be caught here.
     */
    @SerializedName("id")
    private String id;
    @SerializedName("queendate")
    private String queenDate;
    @SerializedName("apiaryid")
    private String apiaryId;
    @SerializedName("hiveid")
    private String hiveId;
    @SerializedName("queenid")
    private String queenId;

    public String getApiaryId() {
        return apiaryId;
    }

    public String getHiveId() {
        return hiveId;
    }

    public String getId() {
        return id;
    }

    public String getQueenDate() {
        return queenDate;
    }

    public String getQueenId() {
        return queenId;
    }

    public void setApiaryId(String apiaryId) {
        this.apiaryId = apiaryId;
    }

    public void setHiveId(String hiveId) {
        this.hiveId = hiveId;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setQueenDate(String queenDate) {
        this.queenDate = queenDate;
    }

    public void setQueenId(String queenId) {
        this.queenId = queenId;
    }
}
