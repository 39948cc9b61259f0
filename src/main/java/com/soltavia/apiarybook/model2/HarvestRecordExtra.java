/*
 * Extends HarvestRecord with one harvestNotes string, kept as given and without a @SerializedName
 * key.
 */
package com.soltavia.apiarybook.model2;

public class HarvestRecordExtra extends HarvestRecord {

    private String harvestNotes;

    public String getHarvestNotes() {
        return harvestNotes;
    }

    public void setHarvestNotes(String harvestNotes) {
        this.harvestNotes = harvestNotes;
    }

}
