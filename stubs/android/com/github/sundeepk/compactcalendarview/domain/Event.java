// Stand-in for compact-calendar-view (com.github.sundeepk:compact-calendar-view), which is not
// served here with its dependencies. Only the members the app calls: a coloured marker at a time,
// carrying any payload.
package com.github.sundeepk.compactcalendarview.domain;

public class Event {

    private final int color;
    private final long timeInMillis;
    private final Object data;

    public Event(int color, long timeInMillis, Object data) {
        this.color = color;
        this.timeInMillis = timeInMillis;
        this.data = data;
    }

    public int getColor() {
        return color;
    }

    public long getTimeInMillis() {
        return timeInMillis;
    }

    public Object getData() {
        return data;
    }
}
