package com.soltavia.apiarybook.ads;

import com.soltavia.apiarybook.remote.model.RemoteResult;
import com.soltavia.apiarybook.api.ApiService;

import i.b_2;
import i.d_2;
import i.r;
import i.s;

public class AdsApi {
    /**
     * Sends the five fields to recordAdClick; both callback methods return without reading their
     * arguments, so nothing about the outcome reaches the caller.
     */
    public static void fetchAds(String m, String h, String c, String r, String t){
        s.b_2 builder = new s.b_2();
        builder.b("https://ads.hivekeeper.example/");
        builder.a(i.x.a.a.f());
        s retrofit = builder.d();
        ApiService service = retrofit.b(ApiService.class);
        b_2<RemoteResult> response = service.recordAdClick(m, h, c, r, t);
        response.K0(new d_2<RemoteResult>() {
            @Override
            public void a(b_2<RemoteResult> call, r<RemoteResult> response) {
                return;
            }

            @Override
            public void b(b_2<RemoteResult> call, Throwable t) {
                return;
            }
        });
    }
}
