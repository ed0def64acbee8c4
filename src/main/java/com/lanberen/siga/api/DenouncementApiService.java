/*
 * Declares Retrofit endpoints for fetching denouncement categories and for creating a denouncement
 * as a multipart upload, both sending the x-auth-token header.
 */
package com.lanberen.siga.api;

import com.lanberen.siga.model.Denouncement;
import com.lanberen.siga.model.DenouncementCategory;

import io.reactivex.Observable;

import java.util.List;

import okhttp3.MultipartBody;

import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;

public interface DenouncementApiService {

    @GET("/api/denouncements/categories")
    Observable<List<DenouncementCategory>> requestDenouncementCategories(@Header("x-auth-token") String token);

    /**
     * The denouncement object becomes a part named denouncement, serialized by the configured
     * converter. Each attachment part is added as built, with its own name and headers.
     */
    @Multipart
    @POST("/api/denouncements/{denouncementId}/create")
    Observable<Denouncement> createDenouncement(@Path(value = "denouncementId", encoded = true) String denouncementId, @Header("x-auth-token") String token,
                                                @Part("denouncement") Denouncement denouncement, @Part List<MultipartBody.Part> attachments);

}
