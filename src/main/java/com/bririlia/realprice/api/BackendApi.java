/*
 * Retrofit service for the app's backend; RetrofitHelper.getClient turns it into a client, and
 * each method only builds a Call that the caller must execute or enqueue. Answers are parsed by
 * the Gson converter into the api model classes, while the zip downloads and the form POSTs return
 * a raw ResponseBody. The project list and the match report each pair a version endpoint, which
 * takes no arguments and returns the version as text, with a data endpoint that takes a version
 * query. Most calls carry the app version, and the user calls also carry a token.
 */
package com.bririlia.realprice.api;

import com.bririlia.realprice.utils.houseads.HouseAd;

import java.util.ArrayList;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * The backend's endpoints. The filters and addrs queries are Base64 of UTF-8 text: the filter rules
 * (k=v;...) and addresses joined by ",". version is the app version ("Android-v<code>").
 */
public interface BackendApi {

    /**
     * Gson skips the transient Address.visited, so every parsed Address starts with visited 0
     * (unknown).
     */
    @GET("addresses")
    Call<ArrayList<Address>> getAddresses(@Query("filters") String filterRules,
                                          @Query("version") String version);

    /**
     * Retrofit URL-encodes the keyword and leaves out any query whose value is null.
     */
    @GET("addresses/search")
    Call<ArrayList<Address>> searchAddress(@Query("country") String country,
                                           @Query("keyword") String keyword,
                                           @Query("version") String version);

    /**
     * The box is given by its south-west and north-east corners; the answer's y and py arrays are
     * parallel, one year per index.
     */
    @GET("region/summary")
    Call<RegionSummary> queryRegionSummary(@Query("filters") String filterRules,
                                           @Query("sw_lat") double swLat,
                                           @Query("sw_lng") double swLng,
                                           @Query("ne_lat") double neLat,
                                           @Query("ne_lng") double neLng);

    /**
     * Unlike region/summary, this takes a country instead of filter rules and answers with one
     * AnalysisData per building type.
     */
    @GET("region/analysis")
    Call<RegionAnalysis> queryRegionAnalysis(@Query("country") String country,
                                             @Query("sw_lat") double swLat,
                                             @Query("sw_lng") double swLng,
                                             @Query("ne_lat") double neLat,
                                             @Query("ne_lng") double neLng,
                                             @Query("version") String version);

    /**
     * projectId is text, as in ProjectData.Project.id; Address.p is an int, so a caller starting
     * from an Address must turn it into text, and 0 there means no project.
     */
    @GET("txs/project")
    Call<ArrayList<Transaction>> queryTxsByProject(@Query("project_id") String projectId,
                                                   @Query("token") String token,
                                                   @Query("version") String version);

    /**
     * addrs is encoded once for the whole joined list, not once per address.
     */
    @GET("txs/addresses")
    Call<ArrayList<Transaction>> queryTxsByAddresses(@Query("country") String country,
                                                     @Query("addrs") String addrs,
                                                     @Query("token") String token,
                                                     @Query("version") String version);

    /**
     * Same shape as the sale queries, but it sends no token.
     */
    @GET("rentals/project")
    Call<ArrayList<RentalTx>> queryRentalTxsByProject(@Query("project_id") String projectId,
                                                      @Query("version") String version);

    @GET("rentals/addresses")
    Call<ArrayList<RentalTx>> queryRentalTxsByAddresses(@Query("country") String country,
                                                        @Query("addrs") String addrs,
                                                        @Query("version") String version);

    /**
     * Compare the answer with the version already held before fetching the zip from getProjects.
     */
    @GET("projects/version")
    Call<ProjectVersion> getProjectVersion();

    /**
     * A zip holding projects.json.
     */
    @GET("projects/data")
    Call<ResponseBody> getProjects(@Query("version") String version);

    /**
     * Plays the same role for the match report as getProjectVersion does for the project list.
     */
    @GET("projects/match-report/version")
    Call<ProjectMatchReportVersion> getProjectMatchReportVersion();

    /**
     * A zip holding project-match-report.json.
     */
    @GET("projects/match-report/data")
    Call<ResponseBody> getProjectMatchReport(@Query("version") String version);

    /**
     * Popular projects, projects with new transactions and ad placements of a country.
     */
    @GET("projects/highlight")
    Call<ProjectData.Highlight> queryProjectHighlight(@Query("country") String country);

    /**
     * placementId comes from ProjectData.AdPlacement.placement_id; the answer is a raw body, which
     * the caller should close.
     */
    @FormUrlEncoded
    @POST("projects/placement-event")
    Call<ResponseBody> onVipProjectEvent(@Field("placement_id") String placementId,
                                         @Field("position") String position,
                                         @Field("event") String event,
                                         @Field("token") String token);

    /**
     * lat and lng are sent as decimal text in the form body.
     */
    @FormUrlEncoded
    @POST("projects/report-problems")
    Call<ResponseBody> reportProblems(@Field("project_id") String projectId,
                                      @Field("project_name") String projectName,
                                      @Field("project_company") String projectCompany,
                                      @Field("comment") String comment,
                                      @Field("lat") double lat,
                                      @Field("lng") double lng,
                                      @Field("reporter_name") String reporterName,
                                      @Field("reporter_email") String reporterEmail,
                                      @Field("token") String token);

    /**
     * Registers the token with the backend; the answer body is not parsed.
     */
    @FormUrlEncoded
    @POST("users/register")
    Call<ResponseBody> register(@Field("token") String token,
                                @Field("version") String version);

    /**
     * interested is a JSON array of project ids; notify is 1 when notifications are enabled.
     */
    @FormUrlEncoded
    @POST("users/update")
    Call<ResponseBody> updateUserInfo(@Field("token") String token,
                                      @Field("region") String region,
                                      @Field("filter_rules") String filterRules,
                                      @Field("interested") String interestedProjectIds,
                                      @Field("notify") int notify,
                                      @Field("version") String version);

    /**
     * Sent as form fields rather than as a query, like the other users calls.
     */
    @FormUrlEncoded
    @POST("users/launch")
    Call<ResponseBody> notifyLaunch(@Field("token") String token,
                                    @Field("version") String version);

    /**
     * Gson fills a list of HouseAd; platform and country choose which ads come back.
     */
    @GET("ads")
    Call<ArrayList<HouseAd>> getAds(@Query("token") String token,
                                    @Query("platform") String platform,
                                    @Query("country") String country,
                                    @Query("version") String version);

    /**
     * adId is the int id of a HouseAd; action and placement name what happened to it and where.
     */
    @FormUrlEncoded
    @POST("ads/event")
    Call<ResponseBody> onAdEvent(@Field("ad_id") int adId,
                                 @Field("action") String action,
                                 @Field("placement") String placement,
                                 @Field("platform") String platform,
                                 @Field("country") String country,
                                 @Field("token") String token);
}
