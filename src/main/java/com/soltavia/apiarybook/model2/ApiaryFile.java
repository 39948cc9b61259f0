/*
 * Holds one file entry: its date, name, type and description, and the note, apiary and hive ids it
 * relates to. Gson maps each String field to and from JSON through the key in its @SerializedName;
 * accessors read and replace fields without checks.
 */
package com.soltavia.apiarybook.model2;

import com.google.gson.annotations.SerializedName;

public class ApiaryFile {
    @SerializedName("id")
    private String id;
    @SerializedName("filedate")
    private String fileDate;
    @SerializedName("filename")
    private String fileName;
    @SerializedName("filetype")
    private String fileType;
    /**
     * noteid, apiaryid and hiveid are plain strings that can all be set at once; the class does
     * not require any of them or check that they name existing records.
     */
    @SerializedName("noteid")
    private String noteId;
    @SerializedName("apiaryid")
    private String apiaryId;
    @SerializedName("description")
    private String description;
    @SerializedName("hiveid")
    private String hiveId;

    public String getApiaryId() {
        return apiaryId;
    }

    public String getFileDate() {
        return fileDate;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFileType() {
        return fileType;
    }

    public String getHiveId() {
        return hiveId;
    }

    public String getId() {
        return id;
    }

    public String getNoteId() {
        return noteId;
    }

    public void setApiaryId(String apiaryId) {
        this.apiaryId = apiaryId;
    }

    public void setFileDate(String fileDate) {
        this.fileDate = fileDate;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public void setHiveId(String hiveId) {
        this.hiveId = hiveId;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setNoteId(String noteId) {
        this.noteId = noteId;
    }
}
