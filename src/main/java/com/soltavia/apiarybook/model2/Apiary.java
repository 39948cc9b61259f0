/*
 * Holds one apiary record as String fields: its name, address, owner name, address, phone and id,
 * coordinates and description. Gson maps each field to and from JSON through the key in its
 * @SerializedName. Accessors read and write the fields directly without validation.
 */
package com.soltavia.apiarybook.model2;

import com.google.gson.annotations.SerializedName;

public class Apiary {
    @SerializedName("id")
    private String id;
    @SerializedName("apiary")
    private String apiary;
    @SerializedName("address")
    private String address;
    @SerializedName("owner")
    private String owner;
    @SerializedName("owneraddress")
    private String ownerAddress;
    @SerializedName("ownerphone")
    private String ownerPhone;
    /**
     * ownerid is stored apart from the owner name, address and phone; nothing here keeps those in
     * line with it.
     */
    @SerializedName("ownerid")
    private String ownerId;
    /**
     * Coordinates stay as text; nothing here parses or range-checks them, so a non-numeric value
     * is stored as given.
     */
    @SerializedName("latitude")
    private String latitude;
    @SerializedName("longitude")
    private String longitude;
    @SerializedName("description")
    private String description;

    public String getAddress() {
        return address;
    }

    public String getApiary() {
        return apiary;
    }

    public String getDescription() {
        return description;
    }

    public String getId() {
        return id;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getOwner() {
        return owner;
    }

    public String getOwnerAddress() {
        return ownerAddress;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public String getOwnerPhone() {
        return ownerPhone;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setApiary(String apiary) {
        this.apiary = apiary;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public void setOwnerAddress(String ownerAddress) {
        this.ownerAddress = ownerAddress;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public void setOwnerPhone(String ownerPhone) {
        this.ownerPhone = ownerPhone;
    }

    /**
     * Returns only the apiary name field rather than a composite of the record, so turning an
     * Apiary into text shows just that name, and the result is null when the name was never set.
     */
    @Override
    public String toString() {
        return apiary;
    }
}
