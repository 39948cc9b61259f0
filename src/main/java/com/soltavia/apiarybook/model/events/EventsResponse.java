/*
 * Events reply: inherited error fields plus a "data" object holding the EventList.
 */
package com.soltavia.apiarybook.model.events;

import com.google.gson.annotations.SerializedName;

public class EventsResponse extends BaseResponse {
    @SerializedName("data")
    private EventList data;

    public EventList getData() {
        return data;
    }
}
