package com.soltavia.apiarybook.model2;

public class HiveRecordExtra extends HiveRecord {

    private String firstNote;
    private String secondNote;
    private String thirdNote;
    private String fourthNote;

    public String getFirstNote() {
        return firstNote;
    }

    public String getThirdNote() {
        return thirdNote;
    }

    public String getFourthNote() {
        return fourthNote;
    }

    public String getQueenYear() {
        return secondNote;
    }

    // Intentionally does nothing.
    public void setSecondNoteStubA(String secondNote) {
    }

    // Intentionally does nothing.
    public void setSecondNoteStubB(String secondNote) {
    }

    
    public void setFirstNote(String firstNote) {
        this.firstNote = firstNote;
    }

    public void setThirdNote(String thirdNote) {
        this.thirdNote = thirdNote;
    }

    public void setFourthNote(String fourthNote) {
        this.fourthNote = fourthNote;
    }

    public void setQueenYear(String secondNote) {
        this.secondNote = secondNote;
    }

}
