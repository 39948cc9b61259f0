/*
 * Holds one varroa test entry as text fields that Gson maps to and from JSON by each
 * @SerializedName key, setting the fields directly so the accessors add no checks. It carries
 * hiveid and apiaryid strings alongside the test values. A key absent from the JSON leaves its
 * field null.
 */
package com.soltavia.apiarybook.model2;

import com.google.gson.annotations.SerializedName;

public class VarroaTest {

    @SerializedName("id")
    private String id;
    /**
     * The date stays text, so date comparison requires parsing by the caller.
     */
    @SerializedName("varroadate")
    private String varroaDate;
    /**
     * number, level and infestation are separate strings and none is derived from another here. A
     * caller needing a rate must parse and relate them itself.
     */
    @SerializedName("number")
    private String number;
    @SerializedName("level")
    private String level;
    @SerializedName("method")
    private String method;
    @SerializedName("infestation")
    private String infestation;
    @SerializedName("description")
    private String description;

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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getHiveId() {
        return hiveId;
    }

    public void setHiveId(String hiveId) {
        this.hiveId = hiveId;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getInfestation() {
        return infestation;
    }

    public void setInfestation(String infestation) {
        this.infestation = infestation;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getVarroaDate() {
        return varroaDate;
    }

    public void setVarroaDate(String varroaDate) {
        this.varroaDate = varroaDate;
    }

}
