/*
 * Holds one treatment entry as text fields that Gson maps to and from JSON by each @SerializedName
 * key, setting the fields directly so the accessors add no checks. It carries a start date under
 * treatmentdate and an end date under enddate, plus hiveid and apiaryid strings. Counts, doses and
 * quantity are all text, so any calculation over them is left to the caller.
 */
package com.soltavia.apiarybook.model2;

import com.google.gson.annotations.SerializedName;

public class TreatmentRecord {

    @SerializedName("id")
    private String id;
    @SerializedName("treatmentdate")
    private String treatmentDate;
    @SerializedName("disease")
    private String disease;
    @SerializedName("product")
    private String product;
    /**
     * familyNo, familyDoses and quantity are independent strings. No code here computes one from
     * the others, so any total such as a count times a dose must be worked out by the caller after
     * parsing.
     */
    @SerializedName("familyno")
    private String familyNo;
    @SerializedName("familydoses")
    private String familyDoses;
    @SerializedName("quantity")
    private String quantity;
    @SerializedName("person")
    private String person;
    @SerializedName("hiveid")
    private String hiveId;

    @SerializedName("apiaryid")
    private String apiaryId;
    /**
     * endDate has its own key, separate from treatmentDate. Nothing checks that it is present or
     * later than the start.
     */
    @SerializedName("enddate")
    private String endDate;

    public String getApiaryId() {
        return apiaryId;
    }

    public void setApiaryId(String apiaryId) {
        this.apiaryId = apiaryId;
    }

    public String getDisease() {
        return disease;
    }

    public void setDisease(String disease) {
        this.disease = disease;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public String getFamilyDoses() {
        return familyDoses;
    }

    public void setFamilyDoses(String familyDoses) {
        this.familyDoses = familyDoses;
    }

    public String getFamilyNo() {
        return familyNo;
    }

    public void setFamilyNo(String familyNo) {
        this.familyNo = familyNo;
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

    public String getPerson() {
        return person;
    }

    public void setPerson(String person) {
        this.person = person;
    }

    public String getProduct() {
        return product;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public String getQuantity() {
        return quantity;
    }

    public void setQuantity(String quantity) {
        this.quantity = quantity;
    }

    public String getTreatmentDate() {
        return treatmentDate;
    }

    public void setTreatmentDate(String treatmentDate) {
        this.treatmentDate = treatmentDate;
    }

}
