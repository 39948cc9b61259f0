/*
 * Wraps the JSON "events" array; getEvents is null when that key is absent.
 */
package com.soltavia.apiarybook.model.events;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class EventList {
    @SerializedName("events")
    private List<ApiaryEvent> events;

    public List<ApiaryEvent> getEvents() {
        return events;
    }
}
