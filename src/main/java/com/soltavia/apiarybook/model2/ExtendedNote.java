/*
 * Adds one free-text field to Note and inherits all of Note's JSON-mapped fields.
 */
package com.soltavia.apiarybook.model2;

public class ExtendedNote extends Note {
    private String extraInfo;

    public String getExtraInfo() {
        return extraInfo;
    }

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }
}
