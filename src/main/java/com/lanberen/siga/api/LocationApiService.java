/*
 * Uploads a batch of location events by PUT with the x-auth-token header; the Completable reports
 * only completion or error.
 */
package com.lanberen.siga.api;

import com.lanberen.siga.model.LocationEvent;

import io.reactivex.Completable;

import java.util.List;

import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.PUT;

public interface LocationApiService {

    @PUT("/api/motorists/app/locations")
    Completable sendLocations(@Header("x-auth-token") final String token, @Body List<LocationEvent> locations);

}
