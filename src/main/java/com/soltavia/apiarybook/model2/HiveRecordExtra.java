/*
 * Extends HiveRecord with four queen-related strings that are stored and returned as given. Two
 * further setters accept identifier strings but keep nothing, so no getter can return those
 * values.
 */
package com.soltavia.apiarybook.model2;

public class HiveRecordExtra extends HiveRecord {

    private String queenName;
    private String queenYear;
    private String queenState;
    private String queenStatus;

    public String getQueenName() {
        return queenName;
    }

    public String getQueenState() {
        return queenState;
    }

    public String getQueenStatus() {
        return queenStatus;
    }

    public String getQueenYear() {
        return queenYear;
    }

    // Intentionally does nothing.
    public void setHiveQueenId(String hiveQueenId) {
    }

    // Intentionally does nothing.
    public void setQueenId(String queenId) {
    }

    
    public void setQueenName(String queenName) {
        this.queenName = queenName;
    }

    public void setQueenState(String queenState) {
        this.queenState = queenState;
    }

    public void setQueenStatus(String queenStatus) {
        this.queenStatus = queenStatus;
    }

    public void setQueenYear(String queenYear) {
        this.queenYear = queenYear;
    }

}
