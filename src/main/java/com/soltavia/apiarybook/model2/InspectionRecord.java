/*
 * Holds one inspection entry as text fields that Gson maps to and from JSON by each
 * @SerializedName key, setting the fields directly so the accessors add no checks. Unlike the
 * entries here that carry a hiveid, it has only apiaryid. The inspection is therefore tied to no
 * single hive by this class.
 */
package com.soltavia.apiarybook.model2;

import com.google.gson.annotations.SerializedName;

public class InspectionRecord {

    @SerializedName("id")
    private String id;
    @SerializedName("checkdate")
    private String checkDate;
    @SerializedName("examined")
    private String examined;
    /**
     * condition, samples and conclusion are free text, set and read independently, with no
     * required order or format.
     */
    @SerializedName("condition")
    private String condition;
    @SerializedName("samples")
    private String samples;
    @SerializedName("conclusion")
    private String conclusion;
    /**
     * person is plain text; nothing here links it to any other record.
     */
    @SerializedName("person")
    private String person;

    @SerializedName("apiaryid")
    private String apiaryId;

    public String getApiaryId() {
        return apiaryId;
    }

    public void setApiaryId(String apiaryId) {
        this.apiaryId = apiaryId;
    }

    public String getCheckDate() {
        return checkDate;
    }

    public void setCheckDate(String checkDate) {
        this.checkDate = checkDate;
    }

    public String getConclusion() {
        return conclusion;
    }

    public void setConclusion(String conclusion) {
        this.conclusion = conclusion;
    }

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public String getExamined() {
        return examined;
    }

    public void setExamined(String examined) {
        this.examined = examined;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPerson() {
        return person;
    }

    public void setPerson(String person) {
        this.person = person;
    }

    public String getSamples() {
        return samples;
    }

    public void setSamples(String samples) {
        this.samples = samples;
    }

}
