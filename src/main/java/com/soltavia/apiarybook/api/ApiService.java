/*
 * Declares the HTTP endpoints the app calls, as a Retrofit interface: each method's annotations
 * give the verb, the path relative to the caller's base URL, and where each argument goes (form
 * field, query parameter, header, JSON body or multipart part). A caller builds a Retrofit
 * instance with a base URL and converter, creates this interface, and executes or enqueues the
 * returned Call; nothing is sent before that. Most account, team, messaging and sync methods take
 * the Authorization header value as their first argument, which callers such as the subscription
 * worker build as "Bearer " plus the stored access token. Registration, the token endpoints, the
 * php scripts, the ad endpoints and the weather queries take no such header. Several paths are
 * shared by two methods that differ only in query parameters and result type.
 */
package com.soltavia.apiarybook.api;

import com.soltavia.apiarybook.messaging.Message;
import com.soltavia.apiarybook.mentorship.Mentorship;
import com.soltavia.apiarybook.model.Article;
import com.soltavia.apiarybook.model.Comment;
import com.soltavia.apiarybook.model.events.EventsResponse;
import com.soltavia.apiarybook.model2.Inspection;
import com.soltavia.apiarybook.community.model.Post;
import com.soltavia.apiarybook.subscription.model.SubscriptionPlan;
import com.soltavia.apiarybook.subscription.model.SubscriptionStatus;
import com.soltavia.apiarybook.sync.model.SyncLog;
import com.soltavia.apiarybook.sync.model.SyncResponse;
import com.soltavia.apiarybook.team.model.Team;
import com.soltavia.apiarybook.user.model.AuthToken;
import com.soltavia.apiarybook.user.model.ProfileState;
import com.soltavia.apiarybook.user.model.RegisterRequest;
import com.soltavia.apiarybook.user.model.SocialLinks;
import com.soltavia.apiarybook.user.model.UserBio;
import com.soltavia.apiarybook.user.model.UserProfile;
import com.soltavia.apiarybook.user.model.UserStats;
import com.soltavia.apiarybook.weather.model.CurrentWeather;
import com.soltavia.apiarybook.weather.model.Forecast;
import com.soltavia.apiarybook.ads.model.AdItem;
import com.soltavia.apiarybook.api.response.ApiResponse;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

import java.util.List;
import java.util.Map;

public interface ApiService {
    /**
     * Password grant in OAuth2 form style: the three values are sent as a form-encoded body to the
     * Token path, and callers pass "password" as grantType. The reply carries the access token,
     * its expiry and a refresh token.
     */
    @POST("Token")
    @FormUrlEncoded
    Call<AuthToken> loginWithPassword(@Field("grant_type") String grantType,
                                      @Field("username") String username,
                                      @Field("password") String password);

    /**
     * Uses the same Token path with the refresh grant: callers pass "refresh_token" and the stored
     * refresh token, so a new AuthToken is obtained without the password.
     */
    @POST("Token")
    @FormUrlEncoded
    Call<AuthToken> refreshToken(@Field("grant_type") String grantType,
                                 @Field("refresh_token") String refreshToken);

    /**
     * Needs no Authorization header; the converter serializes the request object to JSON, and only
     * the status code comes back.
     */
    @Headers("Content-Type: application/json")
    @POST("api/Account/Register")
    Call<Void> register(@Body RegisterRequest body);

    /**
     * Each element of the list becomes one part of the request, so the caller must already have
     * named and typed every part. The reply is returned as an unparsed body.
     */
    @Multipart
    @POST("api/Backup/Upload")
    Call<ResponseBody> uploadBackup(@Header("Authorization") String credential,
                                    @Part List<MultipartBody.Part> file);

    /**
     * Returns the backup as a raw ResponseBody so the caller can read the bytes itself; the wanted
     * file goes in the filename query parameter.
     */
    @GET("api/Backup/Download")
    Call<ResponseBody> downloadBackup(@Header("Authorization") String credential,
                                      @Query("filename") String fileName);

    /**
     * Returns the plan title, status, end date and limit that SubscriptionWorker copies into
     * preferences; that worker also handles the 401 and 404 replies.
     */
    @GET("api/Subscription/Info")
    Call<SubscriptionStatus> getSubscriptionInfo(@Header("Authorization") String credential);

    /**
     * Both the search text and the max count travel as query parameters; the reply is decoded as a
     * list of profiles.
     */
    @GET("api/Users")
    Call<List<UserProfile>> searchUsers(@Header("Authorization") String credential,
                                        @Query("query") String query,
                                        @Query("max") int max);

    @GET("api/Subscription/Plans")
    Call<List<SubscriptionPlan>> getSubscriptionPlans(@Header("Authorization") String credential);

    @GET("api/Account/Profile")
    Call<UserProfile> getProfile(@Header("Authorization") String credential);

    @GET("api/Account/SocialLinks")
    Call<SocialLinks> getSocialLinks(@Header("Authorization") String credential);

    @GET("api/Account/ShortBio")
    Call<UserBio> getShortBio(@Header("Authorization") String credential);

    @GET("api/Account/PublicProfile")
    Call<ProfileState> getPublicProfile(@Header("Authorization") String credential);

    @GET("api/User/Info")
    Call<UserStats> getUserInfo(@Header("Authorization") String credential);

    /**
     * Shares its path with getBestPractice: this variant sends no id and is decoded as a list of
     * articles.
     */
    @GET("api/BestPractices")
    Call<List<Article>> getBestPractices(@Header("Authorization") String credential);

    /**
     * Returns the comments for the article given by the id query parameter.
     */
    @GET("api/BestPractices/Comments")
    Call<List<Comment>> getBestPracticeComments(@Header("Authorization") String credential,
                                                 @Query("id") String id);

    /**
     * Reads sync data: transaction and since go as query parameters and the reply is decoded into
     * a SyncResponse. syncData posts to the same path.
     */
    @GET("api/Sync")
    Call<SyncResponse> getSync(@Header("Authorization") String credential,
                               @Query("transaction") String transaction,
                               @Query("since") String since);

    /**
     * Uploads local change logs as a JSON array in the body, under the same transaction query
     * parameter, and gets a SyncResponse back.
     */
    @POST("api/Sync")
    Call<SyncResponse> syncData(@Header("Authorization") String credential,
                                            @Query("transaction") String transaction,
                                            @Body List<SyncLog> body);

    /**
     * The event scripts live under php/ on the same base URL and take no credential. Both return
     * an EventsResponse, selected either by country or by a single event id.
     */
    @GET("php/getEvents.php")
    Call<EventsResponse> getEvents(@Query("country") String country);

    @GET("php/getEvent.php")
    Call<EventsResponse> getEvent(@Query("id") String id);

    @GET("php/getAppInfo.php")
    Call<ApiResponse> getAppInfo();

    /**
     * Same path as getBestPractices, but with an id, and decoded as a single Article rather than a
     * list.
     */
    @GET("api/BestPractices")
    Call<Article> getBestPractice(@Header("Authorization") String credential,
                                  @Query("id") String id);

    /**
     * Replaces the team named by the id query parameter with the JSON body and returns the team as
     * the server stores it.
     */
    @PUT("api/Teams")
    Call<Team> updateTeam(@Header("Authorization") String credential,
                          @Query("id") String id,
                          @Body Team body);

    /**
     * getTeam and getTeams share this path; only the id parameter and the single or list result
     * type tell them apart.
     */
    @GET("api/Teams")
    Call<Team> getTeam(@Header("Authorization") String credential,
                       @Query("id") String id);

    @GET("api/Teams")
    Call<List<Team>> getTeams(@Header("Authorization") String credential);

    @POST("api/Teams")
    Call<Team> createTeam(@Header("Authorization") String credential,
                  @Body Team body);

    /**
     * With participantId the messaging path gives one conversation; getMessages calls the same
     * path without that parameter.
     */
    @GET("api/Messaging")
    Call<List<Message>> getConversation(@Header("Authorization") String credential,
                                            @Query("participantId") String participantId);

    @GET("api/Messaging")
    Call<List<Message>> getMessages(@Header("Authorization") String credential);

    /**
     * Sends the message as JSON; callers fill its content and participant, and receive the stored
     * Message back.
     */
    @POST("api/Messaging")
    Call<Message> sendMessage(@Header("Authorization") String credential,
                                   @Body Message body);

    @GET("api/Mentorship")
    Call<Mentorship> getMentorship(@Header("Authorization") String credential);

    /**
     * Same path as getMentorship, with an id query parameter added.
     */
    @GET("api/Mentorship")
    Call<Mentorship> getMentorshipById(@Header("Authorization") String credential,
                                       @Query("id") String id);

    /**
     * page is a primitive int, so it is always sent; posts use the same paging scheme.
     */
    @GET("api/Mentorships")
    Call<List<Mentorship>> getMentorships(@Header("Authorization") String credential,
                                          @Query("page") int page);

    @POST("api/Posts")
    Call<Void> createPost(@Header("Authorization") String credential,
                          @Body Post body);

    @GET("api/Posts")
    Call<List<Post>> getPosts(@Header("Authorization") String credential,
                              @Query("page") int page);

    /**
     * Sends an Inspection object as the JSON body of a report, with an explicit JSON content-type
     * header.
     */
    @POST("api/ReportsApi")
    @Headers("Content-Type: application/json")
    Call<Void> reportContent(@Header("Authorization") String credential,
                             @Body Inspection body);

    /**
     * The team id and the action identifier both travel as query parameters; no body is declared.
     */
    @POST("api/Teams/Action")
    Call<Void> performTeamAction(@Header("Authorization") String credential,
                                 @Query("id") String id,
                                 @Query("action") String actionId);

    /**
     * The reaction type goes as the type query parameter next to the article id.
     */
    @POST("api/BestPractices/Reaction")
    Call<Void> reactToBestPractice(@Header("Authorization") String credential,
                                   @Query("id") String id,
                                   @Query("type") String reaction);

    /**
     * The article id is a query parameter while the comment itself is the JSON body.
     */
    @POST("api/BestPractices/Comment")
    Call<Void> commentOnBestPractice(@Header("Authorization") String credential,
                                     @Query("id") String id,
                                     @Body Comment body);

    /**
     * The invitation carries the team id and the recipient's email as query parameters only.
     */
    @POST("api/Teams/Invite")
    Call<Void> inviteToTeam(@Header("Authorization") String credential,
                            @Query("teamId") String id,
                            @Query("email") String recipientEmail);

    /**
     * The profile update methods post the whole object to the same path that the matching getter
     * reads from.
     */
    @POST("api/Account/Profile")
    Call<Void> updateProfile(@Header("Authorization") String credential, @Body UserProfile body);

    @POST("api/Account/PublicProfile")
    Call<Void> updatePublicProfile(@Header("Authorization") String credential, @Body ProfileState body);

    @POST("api/Account/SocialLinks")
    Call<Void> updateSocialLinks(@Header("Authorization") String credential,
                                 @Body SocialLinks body);

    @POST("api/Account/ShortBio")
    Call<Void> updateShortBio(@Header("Authorization") String credential,
                              @Body UserBio body);

    @POST("api/Mentorship")
    Call<Void> createMentorship(@Header("Authorization") String credential,
                               @Body Mentorship body);

    /**
     * The push token travels as the token query parameter; no body is declared.
     */
    @Headers("Content-Type: application/json")
    @POST("api/FcmToken")
    Call<Void> registerFcmToken(@Header("Authorization") String credential,
                              @Query("token") String token);

    /**
     * enroll is a boxed Boolean, sent as its text value in the enroll query parameter.
     */
    @POST("api/Adopt/Enrollment")
    Call<Void> setAdoptEnrollment(@Header("Authorization") String credential,
                                  @Query("enroll") Boolean enroll);

    /**
     * The result type is Void, so callers see only the status code.
     */
    @GET("api/Adopt/Enrollment")
    Call<Void> getAdoptEnrollment(@Header("Authorization") String credential);

    /**
     * The ad endpoints take no credential; the click record and the ad request share the source,
     * page, lang and country parameters, and the click adds the ad id.
     */
    @POST("api/AdClicksApi")
    Call<ApiResponse> recordAdClick(@Query("id") String id,
                                           @Query("source") String source,
                                           @Query("page") String page,
                                           @Query("lang") String lang,
                                           @Query("country") String country);

    @GET("api/AdsApi")
    Call<AdItem> getAds(@Query("source") String source,
                        @Query("page") String page,
                        @Query("lang") String lang,
                        @Query("country") String country);

    /**
     * Each map entry becomes one query parameter after the path, so the caller decides the whole
     * query; the forecast call below works the same way.
     */
    @GET("data/2.5/weather?")
    Call<CurrentWeather> getWeather(@QueryMap Map<String, String> options);

    @GET("data/2.5/forecast/daily?")
    Call<Forecast> getForecast(@QueryMap Map<String, String> options);
}
