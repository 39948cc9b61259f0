/*
 * Holds one task: start and due dates, subject, description, a completed marker, a priority, and
 * the hive and apiary ids it is tied to. Gson maps each String field through the key in its
 * @SerializedName; accessors only read and replace fields without checks.
 */
package com.soltavia.apiarybook.model2;

import com.google.gson.annotations.SerializedName;

public class Task {
    @SerializedName("id")
    private String id;
    @SerializedName("startdate")
    private String startDate;
    /**
     * Both dates are text; nothing here checks that the due date is on or after the start date.
     */
    @SerializedName("duedate")
    private String dueDate;
    @SerializedName("subject")
    private String subject;
    @SerializedName("description")
    private String description;
    /**
     * completed and priority are Strings, so a missing key leaves each null, and ordering by
     * priority needs the caller to parse or rank the text.
     */
    @SerializedName("completed")
    private String completed;
    @SerializedName("priority")
    private String priority;
    @SerializedName("hiveid")
    private String hiveId;
    @SerializedName("apiaryid")
    private String apiaryId;

    public String getApiaryId() {
        return apiaryId;
    }

    public String getCompleted() {
        return completed;
    }

    public String getDescription() {
        return description;
    }

    public String getDueDate() {
        return dueDate;
    }

    public String getHiveId() {
        return hiveId;
    }

    public String getId() {
        return id;
    }

    public String getPriority() {
        return priority;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getSubject() {
        return subject;
    }

    public void setApiaryId(String apiaryId) {
        this.apiaryId = apiaryId;
    }

    public void setCompleted(String completed) {
        this.completed = completed;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDueDate(String dueDate) {
        this.dueDate = dueDate;
    }

    public void setHiveId(String hiveId) {
        this.hiveId = hiveId;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setPriority(String priority) {
        this.priority = priority;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }
}
