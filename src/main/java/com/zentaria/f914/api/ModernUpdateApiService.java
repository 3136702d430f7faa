/*
 * Declares a single Retrofit GET for update checks under a "v1/" prefix. It takes the same
 * company, osType, lang, id and version values as ApiService.getLatestVersion and returns an
 * unexecuted Call.
 */
package com.zentaria.f914.api;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface ModernUpdateApiService {

    /**
     * 检查更新
     */
    @GET("v1/clientUpdate/getLatestVersion/{company}/{osType}")
    Call<JsonObject> checkUpdate(@Path("company") String company,
                                 @Path("osType") String osType,
                                 @Query("lang") String lang,
                                 @Query("id") String id,
                                 @Query("version") String version);
}
