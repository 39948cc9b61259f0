/*
 * Holds one contact card: name, organization and title, three phone numbers, email, website, home
 * address, an apiary address with coordinates, notes, birthday, a starred flag and a label. Each
 * is a String that Gson maps to and from JSON under the lower-case key in its @SerializedName, so
 * the camel-case Java names never appear in the JSON. Getters and setters only read and replace
 * fields; no value is parsed, trimmed or validated, so format rules for phones, dates or
 * coordinates must be enforced by callers.
 */
package com.soltavia.apiarybook.model2;

import com.google.gson.annotations.SerializedName;

public class Contact {
    @SerializedName("id")
    private String id;
    @SerializedName("name")
    private String name;
    @SerializedName("organization")
    private String organization;
    @SerializedName("title")
    private String title;
    @SerializedName("mobilephone")
    private String mobilePhone;
    @SerializedName("homephone")
    private String homePhone;
    @SerializedName("workphone")
    private String workPhone;
    /**
     * Email and website are kept as given, without format checks.
     */
    @SerializedName("email")
    private String email;
    @SerializedName("website")
    private String website;
    @SerializedName("homeaddress")
    private String homeAddress;
    /**
     * The contact's apiary location is stored apart from homeAddress, with its own latitude and
     * longitude as text; nothing here links it to an Apiary record.
     */
    @SerializedName("apiaryaddress")
    private String apiaryAddress;
    @SerializedName("apiarylatitude")
    private String apiaryLatitude;
    @SerializedName("apiarylongitude")
    private String apiaryLongitude;
    @SerializedName("notes")
    private String notes;
    /**
     * Birthday is free text, with no date format imposed by this class.
     */
    @SerializedName("birthday")
    private String birthday;
    /**
     * starred is a String rather than a boolean, so a JSON object without the key leaves it null
     * instead of false.
     */
    @SerializedName("starred")
    private String starred;
    @SerializedName("label")
    private String label;

    public void setMobilePhone(String mobilePhone) {
        this.mobilePhone = mobilePhone;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public void setOrganization(String organization) {
        this.organization = organization;
    }

    public void setStarred(String starred) {
        this.starred = starred;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public void setWorkPhone(String workPhone) {
        this.workPhone = workPhone;
    }

    public String getApiaryAddress() {
        return apiaryAddress;
    }

    public String getApiaryLatitude() {
        return apiaryLatitude;
    }

    public String getApiaryLongitude() {
        return apiaryLongitude;
    }

    public String getBirthday() {
        return birthday;
    }

    public String getEmail() {
        return email;
    }

    public String getHomeAddress() {
        return homeAddress;
    }

    public String getHomePhone() {
        return homePhone;
    }

    public String getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public String getMobilePhone() {
        return mobilePhone;
    }

    public String getName() {
        return name;
    }

    public String getNotes() {
        return notes;
    }

    public String getOrganization() {
        return organization;
    }

    public String getStarred() {
        return starred;
    }

    public String getTitle() {
        return title;
    }

    public String getWebsite() {
        return website;
    }

    public String getWorkPhone() {
        return workPhone;
    }

    public void setApiaryAddress(String apiaryAddress) {
        this.apiaryAddress = apiaryAddress;
    }

    public void setApiaryLatitude(String apiaryLatitude) {
        this.apiaryLatitude = apiaryLatitude;
    }

    public void setApiaryLongitude(String apiaryLongitude) {
        this.apiaryLongitude = apiaryLongitude;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setHomeAddress(String homeAddress) {
        this.homeAddress = homeAddress;
    }

    public void setHomePhone(String homePhone) {
        this.homePhone = homePhone;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
