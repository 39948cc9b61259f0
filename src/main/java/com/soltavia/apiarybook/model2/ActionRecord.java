/*
 * Holds one action entry as text fields that Gson fills from and writes to JSON, using the key in
 * each @SerializedName rather than the Java name. Gson reads and writes the private fields
 * directly, so the getters and setters serve other Java code and place no checks on values. A key
 * absent from the JSON leaves its field null. Every value, the date and the frame counts included,
 * stays a String, so parsing, sorting and arithmetic fall to the caller.
 */
package com.soltavia.apiarybook.model2;

import com.google.gson.annotations.SerializedName;

/**
 * No constructor is declared, so Gson and callers rely on the implicit no-argument one and every
 * field starts as null.
 */
public class ActionRecord {

    @SerializedName("id")
    private String id;

    /**
     * Keys are lowercase with no separators while the Java names are camelCase: "actiondate" maps
     * to actionDate and "componentno" to componentNo. Renaming a field is harmless for JSON, but
     * changing a key stops stored data from loading into that field.
     */
    @SerializedName("actiondate")
    private String actionDate;

    @SerializedName("componentno")
    private String componentNo;

    @SerializedName("unit")
    private String unit;

    @SerializedName("type")
    private String type;

    @SerializedName("action")
    private String action;

    /**
     * frames/framesno and frames1 to frames5 with their matching ...no keys make six parallel
     * pairs. Each field is set and read on its own, so nothing keeps a pair's two values
     * consistent or requires any pair to be filled.
     */
    @SerializedName("frames")
    private String frames;
    @SerializedName("framesno")
    private String framesNo;

    @SerializedName("frames1")
    private String frames1;
    @SerializedName("frames1no")
    private String frames1No;
    @SerializedName("frames2")
    private String frames2;
    @SerializedName("frames2no")
    private String frames2No;
    @SerializedName("frames3")
    private String frames3;
    @SerializedName("frames3no")
    private String frames3No;
    @SerializedName("frames4")
    private String frames4;
    @SerializedName("frames4no")
    private String frames4No;
    @SerializedName("frames5")
    private String frames5;
    @SerializedName("frames5no")
    private String frames5No;

    /**
     * framesContent is stored apart from the six pairs; no code here derives it from them or them
     * from it.
     */
    @SerializedName("framescontent")
    private String framesContent;

    @SerializedName("description")
    private String description;

    @SerializedName("hiveid")
    private String hiveId;

    @SerializedName("apiaryid")
    private String apiaryId;

    /**
     * Each setter stores its argument as given, null and empty text included, with no trimming or
     * validation.
     */
    public void setDescription(String description) {
        this.description = description;
    }

    public void setFrames(String frames) {
        this.frames = frames;
    }

    public void setFrames1(String frames1) {
        this.frames1 = frames1;
    }

    public void setFrames1No(String frames1No) {
        this.frames1No = frames1No;
    }

    public void setFrames2(String frames2) {
        this.frames2 = frames2;
    }

    public void setFrames2No(String frames2No) {
        this.frames2No = frames2No;
    }

    public void setFrames3(String frames3) {
        this.frames3 = frames3;
    }

    public void setFrames3No(String frames3No) {
        this.frames3No = frames3No;
    }

    public void setFrames4(String frames4) {
        this.frames4 = frames4;
    }

    public void setFrames4No(String frames4No) {
        this.frames4No = frames4No;
    }

    public void setFrames5(String frames5) {
        this.frames5 = frames5;
    }

    public void setFrames5No(String frames5No) {
        this.frames5No = frames5No;
    }

    public void setFramesContent(String framesContent) {
        this.framesContent = framesContent;
    }

    public void setFramesNo(String framesNo) {
        this.framesNo = framesNo;
    }

    public void setHiveId(String hiveId) {
        this.hiveId = hiveId;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }


    public String getAction() {
        return action;
    }

    public String getActionDate() {
        return actionDate;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setActionDate(String actionDate) { this.actionDate = actionDate; }

    public String getApiaryId() {
        return apiaryId;
    }

    public void setApiaryId(String apiaryId) {
        this.apiaryId = apiaryId;
    }

    public String getComponentNo() {
        return componentNo;
    }

    public void setComponentNo(String componentNo) {
        this.componentNo = componentNo;
    }

    public String getDescription() { return description; }

    public String getFrames() {
        return frames;
    }

    public String getFrames1() {
        return frames1;
    }

    public String getFrames1No() {
        return frames1No;
    }

    public String getFrames2() {
        return frames2;
    }

    public String getFrames2No() {
        return frames2No;
    }

    public String getFrames3() {
        return frames3;
    }

    public String getFrames3No() {
        return frames3No;
    }

    public String getFrames4() {
        return frames4;
    }

    public String getFrames4No() {
        return frames4No;
    }

    public String getFrames5() {
        return frames5;
    }

    public String getFrames5No() {
        return frames5No;
    }

    public String getFramesContent() {
        return framesContent;
    }

    public String getFramesNo() {
        return framesNo;
    }

    public String getHiveId() {
        return hiveId;
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getUnit() {
        return unit;
    }
   
}
