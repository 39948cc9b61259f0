/*
 * Holds three text values and one int as plain fields with accessors, with no annotations and no
 * checks on what is stored.
 */
package com.soltavia.apiarybook.model2;

public class DataRecord {
    private String firstText;
    private String secondText;
    private String thirdText;
    /**
     * Starts at 0 rather than null, so an unset number cannot be told apart from a stored zero.
     */
    private int number;

    public String getThirdText() {
        return thirdText;
    }

    public String getFirstText() {
        return firstText;
    }

    public int getNumber() {
        return number;
    }

    public String getSecondText() {
        return secondText;
    }

    public void setFirstText(String firstText) {
        this.firstText = firstText;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public void setSecondText(String secondText) {
        this.secondText = secondText;
    }
}
