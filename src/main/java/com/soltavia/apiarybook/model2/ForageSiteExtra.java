/*
 * Extends Task with one notes string, stored and returned as given.
 */
package com.soltavia.apiarybook.model2;

public class ForageSiteExtra extends Task {

    private String notes;

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }
    
}
