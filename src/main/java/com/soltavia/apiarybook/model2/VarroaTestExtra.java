/*
 * Extends VarroaTest with one remarks string, returned exactly as set.
 */
package com.soltavia.apiarybook.model2;

public class VarroaTestExtra extends VarroaTest {

    private String remarks;

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

}
