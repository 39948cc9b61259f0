/*
 * Holds a user's personal and contact details as strings mapped to capitalised JSON keys. Getters
 * cover every field, but photo and id have no setter, so those two are filled only from parsed
 * JSON and stay null on objects built in code.
 */
package com.soltavia.apiarybook.user.model;

import com.google.gson.annotations.SerializedName;

public class UserProfile {

    @SerializedName("Photo")
    private String photo;

    /**
     * Identifier taken from the reply; nothing in this class assigns it otherwise.
     */
    @SerializedName("Id")
    private String id;

    @SerializedName("Name")
    private String name;

    @SerializedName("Surname")
    private String surname;

    @SerializedName("Phone")
    private String phone;

    @SerializedName("Address")
    private String address;

    /**
     * Kept as text, so leading zeros and letters in a postal code survive unchanged.
     */
    @SerializedName("PostalCode")
    private String postalCode;

    @SerializedName("City")
    private String city;

    @SerializedName("Country")
    private String country;

    public String getAddress() {
        return address;
    }

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public String getPhoto() {
        return photo;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public String getSurname() {
        return surname;
    }

    public void setAddress(String v) { this.address = v; }

    public void setCity(String v) { this.city = v; }

    public void setCountry(String v) { this.country = v; }

    public void setName(String v) { this.name = v; }

    public void setPhone(String v) { this.phone = v; }

    public void setPostalCode(String v) { this.postalCode = v; }

    public void setSurname(String v) { this.surname = v; }


}
