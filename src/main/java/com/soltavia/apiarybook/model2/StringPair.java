/*
 * Holds two independent strings, each null until set. It defines no equals, hashCode or toString
 * of its own.
 */
package com.soltavia.apiarybook.model2;

public class StringPair {

    private String first;
    private String second;

    public String getSecond() {
        return second;
    }

    public String getFirst() {
        return first;
    }

    public void setSecond(String second) {
        this.second = second;
    }

    public void setFirst(String first) {
        this.first = first;
    }
    
}
