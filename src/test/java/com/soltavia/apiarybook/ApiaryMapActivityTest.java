package com.soltavia.apiarybook;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.EditText;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiaryMapActivityTest {

    @Test
    public void aPlacePickedOnTheMapFillsTheApiaryForm() {
        AppHost host = AppHost.open(ApiaryActivity.class).type("apiary_name", "Hill").click("apiary_button_map");
        assertEquals(List.of(), Maps.ready(host));
        Maps.tap(host, 45.5, -25.25);
        assertEquals(ApiaryActivity.class, host.top().getClass());
        assertEquals("45.5", host.<EditText>view("apiary_latitude").getText().toString());
        assertEquals("-25.25", host.<EditText>view("apiary_longitude").getText().toString());
        host.click("apiary_button_save");
        assertEquals("-25.25", ApiaryActivityTest.apiaries().get(0).getLongitude());
    }

    @Test
    public void showsTheApiaryAndOpensItInTheMapsApp() throws Exception {
        AppHost.installApp("com.google.android.apps.maps", Intent.ACTION_VIEW, "geo");
        AppHost host = AppHost.open(ApiaryMapActivity.class, "mode", "view", "name", "Hill", "lat", "45.5", "lon", "25.1");
        List<String> markers = Maps.ready(host);
        assertEquals(List.of("Hill 45.5,25.1"), markers);
        ((com.google.android.gms.maps.GoogleMap.OnMapClickListener) host.top()).onMapClick(new com.google.android.gms.maps.model.LatLng(1, 2));
        assertEquals(List.of("Hill 45.5,25.1"), markers);

        host.menu("action_maps");
        assertEquals("geo:0,0?q=45.5,25.1(Hill)", host.sent().get(host.sent().size() - 1).getDataString());
    }
}
