/*
 * Exercises the app's HTTP backend through Retrofit clients built for three different host names,
 * and checks that all three see the same accounts and profiles. One unique account is registered,
 * logged into, edited under one host and read back under another. The test then checks that a
 * refresh token works only once and that an expired access token is refused. The token lifetime is
 * backend-wide state, so it is put back in a finally block for the tests that run after.
 */
package com.soltavia.apiarybook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.soltavia.apiarybook.api.ApiService;
import com.soltavia.apiarybook.backend.BackendServer;
import com.soltavia.apiarybook.user.model.AuthToken;
import com.soltavia.apiarybook.user.model.RegisterRequest;
import com.soltavia.apiarybook.user.model.UserProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/** The backend stand-in, reached under an app host name the way the screens build their calls. */
@RunWith(RobolectricTestRunner.class)
public class BackendTest {

    /**
     * A new client is built on each call with Gson conversion; each base URL passed in ends in a
     * slash, which Retrofit requires so that the relative API paths resolve under the host.
     */
    private static ApiService service(String baseUrl) {
        Retrofit.Builder builder = new Retrofit.Builder();
        builder.baseUrl(baseUrl);
        builder.addConverterFactory(GsonConverterFactory.create());
        return builder.build().create(ApiService.class);
    }

    @Test
    public void answersFromEarlierCallsAndGuardsTokens() throws Exception {
        BackendServer backend = BackendServer.start();
        // The nanoTime suffix keeps the e-mail unused on each run, so the first registration
        // succeeds and only the repeat one hits the duplicate case.
        String email = "ann" + System.nanoTime() + "@example.com";
        RegisterRequest request = new RegisterRequest();
        request.setEmail(email);
        request.setPassword("Secret1!");
        request.setConfirmPassword("Secret1!");
        request.setName("Ann");
        request.setSurname("Bee");
        assertEquals(200, service("https://web.honeyhub.example/").register(request).execute().code());
        // The same request again is refused with 400 because the e-mail is now taken.
        assertEquals(400, service("https://web.honeyhub.example/").register(request).execute().code());

        ApiService api = service("https://web.hivenotes.example/");
        // A wrong password gets 400, while an unknown bearer token on a protected call gets 401;
        // the test relies on these two codes differing.
        assertEquals(400, api.loginWithPassword("password", email, "wrong").execute().code());
        assertEquals(401, api.getProfile("Bearer none").execute().code());
        AuthToken token = api.loginWithPassword("password", email, "Secret1!").execute().body();
        String bearer = "Bearer " + token.getAccessToken();
        UserProfile profile = api.getProfile(bearer).execute().body();
        assertEquals("Ann", profile.getName());
        profile.setCity("Ghent");
        assertEquals(200, api.updateProfile(bearer, profile).execute().code());
        // Reading through a third host name still returns the city written through the second, so
        // the hosts share one store of profiles.
        assertEquals("Ghent", service("https://web.apiarybook.com/").getProfile(bearer).execute().body().getCity());
        // A newly registered account has no subscription, and the endpoint answers 404 for it.
        assertEquals(404, api.getSubscriptionInfo(bearer).execute().code());

        // a refresh token is good once; an expired access token is refused
        AuthToken renewed = api.refreshToken("refresh_token", token.getRefreshToken()).execute().body();
        assertNotEquals(token.getAccessToken(), renewed.getAccessToken());
        assertEquals(400, api.refreshToken("refresh_token", token.getRefreshToken()).execute().code());
        // From here on, every token the backend issues expires at once, so the access token from
        // the next refresh is already refused when it is used.
        backend.setTokenLifetime(0);
        try {
            AuthToken expired = api.refreshToken("refresh_token", renewed.getRefreshToken()).execute().body();
            assertEquals(401, api.getProfile("Bearer " + expired.getAccessToken()).execute().code());
        } finally {
            // The lifetime is restored even if an assertion fails; otherwise later tests would get
            // tokens that are already expired.
            backend.setTokenLifetime(3600);
        }
    }
}
