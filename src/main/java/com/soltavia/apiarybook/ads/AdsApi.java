/*
 * Records an ad click with the ad server, without waiting for or checking the result. fetchAds
 * builds a Retrofit client with a Gson converter, creates the ApiService proxy and enqueues
 * recordAdClick with its five string arguments unchanged.
 */
package com.soltavia.apiarybook.ads;

import com.soltavia.apiarybook.api.ApiService;
import com.soltavia.apiarybook.api.response.ApiResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class AdsApi {
    public static void fetchAds(String m, String h, String c, String r, String t){
        Retrofit.Builder builder = new Retrofit.Builder();
        builder.baseUrl("https://ads.hivekeeper.example/");
        builder.addConverterFactory(GsonConverterFactory.create());
        Retrofit retrofit = builder.build();
        ApiService service = retrofit.create(ApiService.class);
        // The five arguments are passed to recordAdClick in the same order they arrive.
        Call<ApiResponse> response = service.recordAdClick(m, h, c, r, t);
        // enqueue runs the request off the calling thread, and both callbacks return at once, so
        // the outcome and any error are silently dropped.
        response.enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                return;
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                return;
            }
        });
    }
}
