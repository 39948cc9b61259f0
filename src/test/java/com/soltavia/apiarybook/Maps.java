package com.soltavia.apiarybook;

import com.google.android.gms.internal.maps.zzi;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * Google Play services don't run here, so a map screen never gets its map. This hands it one as
 * they would, whose drawing side keeps what the screen shows: its markers, the map type chosen and
 * the my-location layer.
 */
final class Maps {

    /** Gives the screen in front its map; the list then holds its markers as "title lat,lon", "type N", "my location". */
    static List<String> ready(AppHost host) {
        List<String> markers = new ArrayList<>();
        CameraUpdateFactory.zza(fake(ICameraUpdateFactoryDelegate.class, markers));
        BitmapDescriptorFactory.zza(fake(zzi.class, markers));
        ((OnMapReadyCallback) host.top()).onMapReady(new GoogleMap(fake(IGoogleMapDelegate.class, markers)));
        host.settle();
        return markers;
    }

    /** Taps the map at the point, then confirms the place in the dialog that asks. */
    static AppHost tap(AppHost host, double lat, double lon) {
        ((GoogleMap.OnMapClickListener) host.top()).onMapClick(new LatLng(lat, lon));
        return Records.confirm(host.settle());
    }

    @SuppressWarnings("unchecked")
    private static <T> T fake(Class<T> type, List<String> markers) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            if (method.getName().equals("addMarker")) {
                MarkerOptions marker = (MarkerOptions) args[0];
                markers.add(marker.getTitle() + " " + marker.getPosition().latitude + "," + marker.getPosition().longitude);
            } else if (method.getName().equals("clear")) {
                markers.clear();
            } else if (method.getName().equals("setMapType")) {
                markers.add("type " + args[0]);
            } else if (method.getName().equals("setMyLocationEnabled")) {
                markers.add("my location");
            }
            Class<?> answer = method.getReturnType();
            if (answer.isInterface()) {
                return fake(answer, markers);
            }
            return answer.isPrimitive() && answer != void.class ? Array.get(Array.newInstance(answer, 1), 0) : null;
        });
    }
}
