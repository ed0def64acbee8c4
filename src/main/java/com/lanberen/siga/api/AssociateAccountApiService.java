/*
 * Declares Retrofit HTTP endpoints for listing subscribers, subscribing to or unsubscribing from a
 * company account named by a CNPJ path segment, and mirroring or unmirroring a motorist with that
 * company. Every call sends the caller's token in the x-auth-token header and emits its parsed
 * result through an RxJava Observable.
 */
package com.lanberen.siga.api;

import com.lanberen.siga.model.Motorist;
import com.lanberen.siga.model.Subscriber;

import io.reactivex.Observable;

import java.util.List;
import java.util.UUID;

import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface AssociateAccountApiService {

    @GET("/api/motorists/subscribers")
    Observable<List<Subscriber>> getSubscribers(@Header("x-auth-token") String token);

    /**
     * With encoded = true, the cnpj value goes into the path as given, without percent-encoding,
     * so it must already be valid in a URL.
     */
    @POST("/api/motorists/accounts/{cnpj}/subscription")
    Observable<Motorist> requestCompanySubscription(@Path(value = "cnpj", encoded = true) String cnpj, @Header("x-auth-token") String token);

    @DELETE("/api/motorists/accounts/{cnpj}/subscription")
    Observable<Motorist> requestCompanyUnsubscription(@Path(value = "cnpj", encoded = true) String cnpj, @Header("x-auth-token") String token);

    @POST("/api/motorists/{motoristId}/mirror/{cnpj}")
    Observable<Motorist> associate(@Path(value = "motoristId", encoded = true) UUID motoristId, @Path(value = "cnpj", encoded = true) String cnpj,
                                   @Header("x-auth-token") String token);

    @POST("/api/motorists/{motoristId}/unmirror/{cnpj}")
    Observable<Motorist> disassociate(@Path(value = "motoristId", encoded = true) UUID motoristId, @Path(value = "cnpj", encoded = true) String cnpj,
                                      @Header("x-auth-token") String token);

}
