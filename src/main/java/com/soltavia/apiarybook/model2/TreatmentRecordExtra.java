/*
 * Extends TreatmentRecord with one remarks string, kept as given and without a @SerializedName
 * key.
 */
package com.soltavia.apiarybook.model2;

public class TreatmentRecordExtra extends TreatmentRecord {

    private String remarks;

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }
    
}
