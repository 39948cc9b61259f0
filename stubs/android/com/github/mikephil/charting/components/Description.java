// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart), which is not served here.
package com.github.mikephil.charting.components;

/** Text drawn in the bottom right corner of the chart. */
public class Description extends ComponentBase {

    private String text = "Description Label";

    public Description() {
        textSize = 8f;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
