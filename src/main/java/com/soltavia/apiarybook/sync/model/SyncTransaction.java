package com.soltavia.apiarybook.sync.model;

import com.google.gson.annotations.SerializedName;

/**
 * One sync exchange as stored in the transactions table. code takes the GET_CODE or PUT_CODE
 * value, status takes the STARTED_STATUS or COMPLETED_STATUS value, and transactionId holds the
 * table's _id as read back by SyncDao.
 */
public class SyncTransaction {

    /**
     * These strings are stored in the code column, and findTransaction matches on them exactly.
     */
    public static String GET_CODE = "GET";
    public static String PUT_CODE = "PUT";

    /**
     * These strings are stored in the status column.
     */
    public static String STARTED_STATUS = "STARTED";
    public static String COMPLETED_STATUS = "COMPLETED";

    @SerializedName("ID") private String transactionId;
    @SerializedName("Code") private String code;
    @SerializedName("Status") private String status;
    @SerializedName("TransactionDate") private String transactionDate;
    @SerializedName("Type") private String type;

    public String getCode() {
        return code;
    }

    public String getId() {
        return transactionId;
    }

    public String getStatus() {
        return status;
    }

    public String getTransactionDate() {
        return transactionDate;
    }

    public String getType() {
        return type;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setId(String id) {
        this.transactionId = id;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setTransactionDate(String transactionDate) {
        this.transactionDate = transactionDate;
    }

    public void setType(String type) {
        this.type = type;
    }
}
