/*
 * Wraps each server call in an RxJava 1 Observable that runs a blocking RestTemplate request only
 * when subscribed, then emits the ResponseEntity and completes (sendLocations only completes).
 * Calls that need a session read the token from UserService and send it in the x-auth-token
 * header, and multipart bodies are assembled by small builder helpers. On a 401, most calls share
 * the isAttemptingRefresh flag so that one caller logs in again through attemptSessionRefresh with
 * the stored motorist's app object while the others fail with "Refreshing token". A re-login
 * rejected with 401 or 403 clears the local session and opens LoginActivity on a fresh task. login
 * and register turn HTTP error statuses into emitted responses rather than errors, so their
 * callers branch on the status code.
 */
package com.lanberen.siga.api;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.lanberen.siga.model.Account;
import com.lanberen.siga.model.Denouncement;
import com.lanberen.siga.model.DenouncementCategory;
import com.lanberen.siga.model.LocationEvent;
import com.lanberen.siga.model.Motorist;
import com.lanberen.siga.model.Record;
import com.lanberen.siga.model.Violation;
import com.lanberen.siga.service.UserService;
import com.lanberen.siga.ui.activities.LoginActivity;
import com.lanberen.siga.ui.activities.PasswordActivity;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.springframework.core.io.FileSystemResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.RestTemplate;

import rx.Observable;
import rx.Subscriber;

public class SigaRestApi {

    /**
     * Base address taken from the siga.api.url system property, with a default otherwise; every
     * endpoint path is appended with a leading "/", so a value ending in "/" would produce URLs
     * such as ".../" + "/api/records/...".
     */
    private static String url = System.getProperty("siga.api.url", "https://api.example");
    private static Gson gson = new Gson();
    /**
     * One RestTemplate shared by every call and every thread, configured once in the static block
     * below.
     */
    private static RestTemplate restTemplate;
    /**
     * Set by compareAndSet(false, true) before a session refresh and cleared after
     * attemptSessionRefresh returns, so at most one guarded 401 handler is re-logging in at any
     * moment.
     */
    private static final AtomicBoolean isAttemptingRefresh = new AtomicBoolean(false);
    static {

        // HttpComponents request factory, which, unlike the plain HttpURLConnection factory, can
        // send the PATCH requests used by associate, disassociate and the update calls; 30000 ms
        // gives a 30-second limit for both connecting and reading.
        HttpComponentsClientHttpRequestFactory rf = new HttpComponentsClientHttpRequestFactory();
        rf.setReadTimeout(30000);
        rf.setConnectTimeout(30000);
        restTemplate = new RestTemplate(rf);
        // Appended after the default converters, which RestTemplate tries in list order, so
        // Jackson handles the JSON bodies (Record, Motorist, arrays) and the String converter the
        // plain-text responses.
        restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
        restTemplate.getMessageConverters().add(new StringHttpMessageConverter());
    }

    /**
     * POSTs the record as multipart to /api/records/{id}; a null record id throws inside the try
     * and reaches the subscriber through handleException as onError.
     */
    public static Observable<ResponseEntity<Record>> createRecord (Record record, Context context) {
        return  Observable.create((Subscriber<? super ResponseEntity<Record>> subscriber) -> {
            try {
                ResponseEntity<Record> responseEntity = restTemplate.postForEntity(url + "/api/records/" + record.getId().toString(),
                                                                        getMultiEntityWithTokenHeader(buildBodyCreateRecord(record),context),
                                                                                                                            Record.class);
                subscriber.onNext(responseEntity);
                subscriber.onCompleted();

            } catch (Exception e) {
                handleException(subscriber,e,context);

            }
        });
    }


    /**
     * Builds the multipart parts in insertion order: "record", then the signature pair, then one
     * "document" and one "attachment" part per path. The signer's name is sent only together with
     * a signature image, and null paths are skipped, so a document list of [a, null] yields a
     * single "document" part.
     */
    private static MultiValueMap<String, Object> buildBodyCreateRecord(Record record) {
        MultiValueMap<String, Object> body = new LinkedMultiValueMap<>();

        body.add("record", record);

        if(record.getSignatureImage()!= null) {

            body.add("signatureResponsibleName", record.getSignatureResponsibleName());
            // FileSystemResource only wraps the path; the file is read when the request body is
            // written during postForEntity.
            body.add("signature", new FileSystemResource(new File(record.getSignatureImage())));
        }

        if(record.getDocumentImages()!= null && record.getDocumentImages().size() > 0 ) {

            for (String image:
                 record.getDocumentImages()) {

                if(image != null)
                    body.add("document", new FileSystemResource(new File(image)));
            }
        }

        if(record.getAttachmentImages()!= null && record.getAttachmentImages().size() > 0 ) {

            for (String image:
                    record.getAttachmentImages()) {

                if(image != null)
                    body.add("attachment", new FileSystemResource(new File(image)));
            }

        }

        return body;
    }

    /**
     * Same token header as getEntityWithTokenHeader plus a multipart/form-data content type, so
     * the MultiValueMap body is written as form parts with each object part serialized by the
     * matching converter.
     */
    private static HttpEntity getMultiEntityWithTokenHeader(Object body, Context context) {
        HttpHeaders headers = null;
        System.out.println("Token");

        headers = new HttpHeaders();
        headers.add("x-auth-token", UserService.getToken(context));
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);

        return new HttpEntity<Object>(body, headers);


    }

    /**
     * Token header only; with no content type set, the converter is chosen from the body's type
     * when the request is written.
     */
    private static HttpEntity getEntityWithTokenHeader(Object body, Context context) {
        HttpHeaders headers = null;

        headers = new HttpHeaders();
        headers.add("x-auth-token", UserService.getToken(context));

        return new HttpEntity<Object>(body, headers);
    }

    /**
     * Only an HttpClientErrorException with status 401 triggers a refresh; 5xx, timeouts and any
     * other exception go to onError unchanged. The thread that wins compareAndSet refreshes
     * synchronously, then clears the flag so a later 401 can refresh again, while threads arriving
     * during that time fail with "Refreshing token" instead of starting a second login.
     */
    private static void handleException(Subscriber subscriber, Exception e, Context context) {
        if(e instanceof HttpClientErrorException && ((HttpClientErrorException) e).getStatusCode() == HttpStatus.UNAUTHORIZED) {
            if(isAttemptingRefresh.compareAndSet(false,true)) {
                attemptSessionRefresh(subscriber, context);
                isAttemptingRefresh.set(false);
            }
            else {
                subscriber.onError(new Exception("Refreshing token"));
            }
        } else {
            subscriber.onError(e);
        }
    }


    /**
     * POSTs to /api/denouncements/{id}/create; attachment paths come from the separate list rather
     * than from the denouncement, and errors follow the same 401 handling as createRecord.
     */
    public static Observable<ResponseEntity<Denouncement>> createDenouncement  (Denouncement denouncement,List<String> attachments, Context context) {
        return  Observable.create((Subscriber<? super ResponseEntity<Denouncement>> subscriber) -> {
            try {
                ResponseEntity<Denouncement> responseEntity = restTemplate.postForEntity(url + "/api/denouncements/" + denouncement.getId().toString()+"/create",
                        getMultiEntityWithTokenHeader(buildBodyCreateDenouncement(denouncement,attachments),context),
                        Denouncement.class);
                subscriber.onNext(responseEntity);
                subscriber.onCompleted();

            } catch (Exception e) {
                handleException(subscriber,e,context);

            }
        });
    }

    /**
     * One "denouncement" part followed by one "attachment" part per non-null path; a null or empty
     * list sends the denouncement alone.
     */
    private static MultiValueMap<String, Object> buildBodyCreateDenouncement(Denouncement denouncement,List<String> attachments) {
        MultiValueMap<String, Object> body = new LinkedMultiValueMap<>();

        body.add("denouncement", denouncement);


        if(attachments!= null && attachments.size() > 0 ) {

            for (String image:
                    attachments) {

                if(image != null)
                    body.add("attachment", new FileSystemResource(new File(image)));
            }

        }

        return body;
    }

    /**
     * PUTs the batch to /api/motorists/app/locations after stamping every event with the current
     * motorist's subscriber list, so the passed LocationEvent objects are changed in place. On
     * success only onCompleted is signalled, so callers must react there rather than in onNext.
     */
    public static Observable<ResponseEntity<String>> sendLocations(List<LocationEvent> locations, Context context) {
        return Observable.create((Subscriber<? super ResponseEntity<String>> subscriber) -> {


            HttpHeaders headers = new HttpHeaders();

            headers.add("x-auth-token", UserService.getToken(context));

            // The entity holds the locations list, which is serialized only when put runs, after
            // the loop below has set the subscribers.
            HttpEntity<Object> locationsEntity = new HttpEntity<Object>(locations, headers);


            // Requires a stored motorist; the same subscriber list object is given to every
            // location.
            List subscribers = UserService.getMotorist(context).getSubscribers();

            locations.forEach(location -> {
                location.setSubscribers(subscribers);
            });

            try {
                // put returns nothing, which is why no response is passed to the subscriber.
                restTemplate.put(url + "/api/motorists/app/locations", locationsEntity);
                subscriber.onCompleted();


                Log.i("API SERVICE", "Locations sent \n");

            } catch (Exception e) {
                Log.i("API SERVICE", "Locations error: " + e + "\n");


                // On a 401, the first caller to take the flag logs in again synchronously and
                // then fails, as its locations were not sent. The flag is then cleared so a later
                // 401 can refresh again. Callers that arrive meanwhile fail with "Refreshing
                // token".
                if(e instanceof HttpClientErrorException && ((HttpClientErrorException) e).getStatusCode() == HttpStatus.UNAUTHORIZED) {
                    if(isAttemptingRefresh.compareAndSet(false,true)) {
                        attemptSessionRefresh(subscriber, context);
                        isAttemptingRefresh.set(false);
                    }
                    else {
                        subscriber.onError(new Exception("Refreshing token"));
                    }
                } else {
                    subscriber.onError(e);
                }

            }
        });
    }

    /**
     * POSTs the violations as JSON to /api/motorist/violations and emits the server's reply as a
     * String; a 401 follows the same guarded refresh as the other authenticated calls.
     */
    public static Observable<ResponseEntity<String>> sendViolations(List<Violation> violations, Context context) {

        return Observable.create((Subscriber<? super ResponseEntity<String>> subscriber) -> {
            HttpHeaders headers = new HttpHeaders();

            headers.add("x-auth-token", UserService.getToken(context));

            HttpEntity<Object> violationsEntity = new HttpEntity<Object>(violations, headers);

            try {

                ResponseEntity<String> response = restTemplate.postForEntity(url + "/api/motorist/violations", violationsEntity, String.class);
                subscriber.onNext(response);
                subscriber.onCompleted();


            } catch (Exception e) {
                if(e instanceof HttpClientErrorException && ((HttpClientErrorException) e).getStatusCode() == HttpStatus.UNAUTHORIZED) {
                    if(isAttemptingRefresh.compareAndSet(false,true)) {
                        attemptSessionRefresh(subscriber, context);
                        isAttemptingRefresh.set(false);
                    }
                    else {
                        subscriber.onError(new Exception("Refreshing token"));
                    }

                } else {
                    subscriber.onError(e);
                }

            }
        });
    }

    /**
     * Sends no token, since it creates the account: a multipart body with the motorist object plus
     * the profile and document image files, POSTed to /api/motorists/app/users/{id}/register.
     */
    public static Observable<ResponseEntity<String>> register(Context context,Motorist motorist) {

        return Observable.create((Subscriber<? super ResponseEntity<String>> subscriber) -> {
            try {

                HttpHeaders headers = new HttpHeaders();
                headers.setContentType(MediaType.MULTIPART_FORM_DATA);

                MultiValueMap<String, Object> body = new LinkedMultiValueMap<>();

                body.add("motorist", motorist);
                body.add("profile", new FileSystemResource(motorist.getProfileImageFile()));
                body.add("document", new FileSystemResource(motorist.getDocumentImageFile()));

                HttpEntity<Object> registerEntity = new HttpEntity<>(body, headers);

                ResponseEntity<String> response = restTemplate.postForEntity(url + "/api/motorists/app/users/" + motorist.getId() +"/register", registerEntity, String.class);
                subscriber.onNext(response);
                subscriber.onCompleted();

                Log.i("API SERVICE", "Registered \n");

            } catch (Exception e) {
                Log.i("API SERVICE", "Register error: " + e + "\n");
                // Any 4xx or 5xx is emitted as a body-less ResponseEntity carrying only the
                // status, followed by onCompleted, so a 400 reply arrives in onNext with
                // getStatusCode() 400; only non-HTTP failures such as timeouts reach onError.
                if (e instanceof HttpClientErrorException) {

                    subscriber.onNext(new ResponseEntity<String>(((HttpClientErrorException) e).getStatusCode()));
                    subscriber.onCompleted();
                }
                else if (e instanceof HttpServerErrorException) {
                    subscriber.onNext(new ResponseEntity<String>(((HttpServerErrorException) e).getStatusCode()));
                    subscriber.onCompleted();
                }else {
                    subscriber.onError(e);
                }



            }
        });
    }

    /**
     * PATCHes the account list as JSON to /api/motorists/{id}/accounts/associate and emits the
     * reply; 401 handling matches the other authenticated calls.
     */
    public static Observable<ResponseEntity<String>> associate(Context context, UUID id, List<Account> accountList) {

        return Observable.create((Subscriber<? super ResponseEntity<String>> subscriber) -> {
            try {

                HttpHeaders headers = new HttpHeaders();
                headers.add("x-auth-token", UserService.getToken(context));
                headers.add("Content-Type", "application/json");

                HttpEntity<Object> associateEntity = new HttpEntity<>(accountList, headers);

                ResponseEntity<String> responseStatus = restTemplate.exchange(url + "/api/motorists/"+ id +"/accounts/associate", HttpMethod.PATCH, associateEntity, String.class);

                subscriber.onNext(responseStatus);
                subscriber.onCompleted();

                Log.i("API SERVICE", "Registered \n");


            } catch (Exception e) {

                Log.i("API SERVICE", "Locations error: " + e + "\n");


                if(e instanceof HttpClientErrorException && ((HttpClientErrorException) e).getStatusCode() == HttpStatus.UNAUTHORIZED) {
                    if(isAttemptingRefresh.compareAndSet(false,true)) {
                        attemptSessionRefresh(subscriber, context);
                        isAttemptingRefresh.set(false);
                    }
                    else {
                        subscriber.onError(new Exception("Refreshing token"));
                    }
                } else {
                    subscriber.onError(e);
                }

            }
        });
    }

    /**
     * Sends only the subscribers' ids, so an empty list sends [] and a null list throws inside the
     * try and reaches onError; the PATCH goes to /accounts/disassociate under the given motorist
     * id.
     */
    public static Observable<ResponseEntity<String>> disassociate(Context context, UUID id, List<com.lanberen.siga.model.Subscriber> subscriberList) {

        return Observable.create((Subscriber<? super ResponseEntity<String>> subscriber) -> {
            try {

                HttpHeaders headers = new HttpHeaders();
                headers.add("x-auth-token", UserService.getToken(context));

                List<UUID> subscriberIds = new ArrayList<>();

                for (com.lanberen.siga.model.Subscriber companySubscriber : subscriberList) {
                    subscriberIds.add(companySubscriber.getId());
                }

                HttpEntity<Object> disassociateEntity = new HttpEntity<>(subscriberIds, headers);

                ResponseEntity<String> responseStatus = restTemplate.exchange(url + "/api/motorists/"+ id +"/accounts/disassociate", HttpMethod.PATCH, disassociateEntity, String.class);

                subscriber.onNext(responseStatus);
                subscriber.onCompleted();

                Log.i("API SERVICE", "Registered \n");


            } catch (Exception e) {

                Log.i("API SERVICE", "Locations error: " + e + "\n");


                if(e instanceof HttpClientErrorException && ((HttpClientErrorException) e).getStatusCode() == HttpStatus.UNAUTHORIZED) {
                    if(isAttemptingRefresh.compareAndSet(false,true)) {
                        attemptSessionRefresh(subscriber, context);
                        isAttemptingRefresh.set(false);
                    }
                    else {
                        subscriber.onError(new Exception("Refreshing token"));
                    }
                } else {
                    subscriber.onError(e);
                }

            }
        });
    }

    /**
     * Sends no token; the three-key map is serialized as JSON with action fixed to "RECOVERY" and
     * replyChannel set to the recovery method's toString(). Every failure goes straight to
     * onError, with no refresh.
     */
    public static Observable<ResponseEntity<String>> requestPasswordReset(String userIdentity, PasswordActivity.RecoveryMethod recoveryMethod) {

        return Observable.create((Subscriber<? super ResponseEntity<String>> subscriber) -> {
            try {

                Map<String, String> userDetails = new HashMap<>();

                userDetails.put("userIdentity", userIdentity);
                userDetails.put("action", "RECOVERY");
                userDetails.put("replyChannel", recoveryMethod.toString());

                ResponseEntity<String> response = restTemplate.postForEntity(url + "/api/motorists/app/users/password/recovery", userDetails, String.class);
                subscriber.onNext(response);
                subscriber.onCompleted();

                Log.i("API SERVICE", "Reset sent \n");

            } catch (Exception e) {
                Log.i("API SERVICE", "Reset password error: " + e + "\n");

                    subscriber.onError(e);

            }
        });
    }

    public static Observable<ResponseEntity<Account[]>> getAccounts( Context context,String term) {

        return Observable.create((Subscriber<? super ResponseEntity<Account[]>> subscriber) -> {
            System.out.println("getAccounts: "+term);
            try {
                HttpHeaders headers = new HttpHeaders();
                headers.add("x-auth-token", UserService.getToken(context));
                headers.add("Content-Type", "application/json");

                HttpEntity<Object> requestEntity = new HttpEntity<>(headers);



                // Filled into the {query} and {allowAutoAssociating} placeholders of the URI
                // template by RestTemplate; allowAutoAssociating is always sent as true.
                Map<String, Object> urlVariables = new HashMap<>();
                urlVariables.put("query", term);
                urlVariables.put("allowAutoAssociating", true);

                ResponseEntity<Account[]> response = restTemplate.exchange(url + "/api/accounts?query={query}&allowAutoAssociating={allowAutoAssociating}",
                        HttpMethod.GET,
                        requestEntity,
                        Account[].class,
                        urlVariables);


                subscriber.onNext(response);
                subscriber.onCompleted();

                Log.i("API SERVICE", "Reset sent \n");

            } catch (Exception e) {
                e.printStackTrace();
                Log.i("API SERVICE", "Locations error: " + e + "\n");


                // Reports a 401 as "Refreshing token" without starting a refresh or touching
                // isAttemptingRefresh, so the session is renewed only if another call triggers it.
                if(e instanceof HttpClientErrorException && ((HttpClientErrorException) e).getStatusCode() == HttpStatus.UNAUTHORIZED) {
                    subscriber.onError(new Exception("Refreshing token"));
                } else {
                    subscriber.onError(e);
                }

            }
        });
    }


    /**
     * GETs the category list as an array; every failure, 401 included, goes directly to onError.
     */
    public static Observable<ResponseEntity<DenouncementCategory[]>> getDenouncementCategories(Context context) {

        return Observable.create((Subscriber<? super ResponseEntity<DenouncementCategory[]>> subscriber) -> {
            try {
                HttpHeaders headers = new HttpHeaders();
                headers.add("x-auth-token", "");

                HttpEntity<Object> requestEntity = new HttpEntity<>(headers);



                ResponseEntity<DenouncementCategory[]> response = restTemplate.exchange(url + "/api/denouncements/categories", HttpMethod.GET, requestEntity, DenouncementCategory[].class);
                subscriber.onNext(response);
                subscriber.onCompleted();

                Log.i("API SERVICE", "Reset sent \n");

            } catch (Exception e) {
                subscriber.onError(e);
            }
        });
    }

    /**
     * Copies only the id and app object into a new Motorist and sends the last element of its
     * terms list; an empty terms list makes get(-1) throw, which reaches the subscriber as
     * onError.
     */
    public static Observable<ResponseEntity<Motorist>> updateUserTermsMotorist(Context context, Motorist motorist) {

        return Observable.create((Subscriber<? super ResponseEntity<Motorist>> subscriber) -> {
            try {
                HttpHeaders headers = new HttpHeaders();
                headers.add("Content-Type", "application/json");
                headers.add("x-auth-token", UserService.getToken(context));

                Motorist m = new Motorist();
                m.setId(motorist.getId());
                m.setApp(motorist.getApp());

                // Only the most recently accepted terms entry is sent
                HttpEntity<Object> termsEntity = new HttpEntity<>(m.getApp().getTerms().get(m.getApp().getTerms().size()-1), headers);

                ResponseEntity<Motorist> response = restTemplate.exchange(url + "/api/motorists/app/users/terms", HttpMethod.PATCH, termsEntity, Motorist.class);

                subscriber.onNext(response);
                subscriber.onCompleted();

                Log.i("API SERVICE", "Updated \n");


            } catch (Exception e) {

                Log.i("API SERVICE", "Locations error: " + e + "\n");


                if(e instanceof HttpClientErrorException && ((HttpClientErrorException) e).getStatusCode() == HttpStatus.UNAUTHORIZED) {
                    if(isAttemptingRefresh.compareAndSet(false,true)) {
                        attemptSessionRefresh(subscriber, context);
                        isAttemptingRefresh.set(false);
                    }
                    else {
                        subscriber.onError(new Exception("Refreshing token"));
                    }
                } else {
                    subscriber.onError(e);
                }

            }
        });
    }

    /**
     * PATCHes a MultiValueMap without an explicit content type; because the "motorist" part is not
     * a String, Spring's form converter writes it as multipart. The profile and document parts are
     * added only when their files are non-null, so a motorist-only update is possible.
     */
    public static Observable<ResponseEntity<Motorist>> updateProfileMotorist(Context context, Motorist motorist, File profileImage, File document) {

        return Observable.create((Subscriber<? super ResponseEntity<Motorist>> subscriber) -> {
            try {
                HttpHeaders headers = new HttpHeaders();
                headers.add("x-auth-token", UserService.getToken(context));

                MultiValueMap<String, Object> body = new LinkedMultiValueMap<>();

                body.add("motorist", motorist);
                if(profileImage != null)
                    body.add("profile", new FileSystemResource(profileImage));

                if(document != null)
                    body.add("document", new FileSystemResource(document));

                HttpEntity<Object> updateEntity = new HttpEntity<>(body,headers);



                ResponseEntity<Motorist> response = restTemplate.exchange(url + "/api/motorists/" +motorist.getId(), HttpMethod.PATCH, updateEntity, Motorist.class);

                subscriber.onNext(response);
                subscriber.onCompleted();

                Log.i("API SERVICE", "Updated \n");


            } catch (Exception e) {

                Log.i("API SERVICE", "Locations error: " + e + "\n");


                if(e instanceof HttpClientErrorException && ((HttpClientErrorException) e).getStatusCode() == HttpStatus.UNAUTHORIZED) {
                    if(isAttemptingRefresh.compareAndSet(false,true)) {
                        attemptSessionRefresh(subscriber, context);
                        isAttemptingRefresh.set(false);
                    }
                    else {
                        subscriber.onError(new Exception("Refreshing token"));
                    }
                } else {
                    subscriber.onError(e);
                }

            }
        });
    }

    /**
     * POSTs the motorist's app object as JSON to the login endpoint; on success the first
     * x-auth-token response header is stored as the new token (the old one is passed alongside)
     * and the returned motorist is saved before the response is emitted.
     */
    public static Observable<ResponseEntity<Motorist>> login(Motorist motorist, Context context) {

        return Observable.create((Subscriber<? super ResponseEntity<Motorist>> subscriber) -> {
            try {
                HttpHeaders headers = new HttpHeaders();
                headers.add("Content-Type", "application/json");

                HttpEntity<Object> motoristEntity = new HttpEntity<>(motorist.getApp(), headers);

                ResponseEntity<Motorist> response = restTemplate.postForEntity(url + "/api/motorists/app/users/login", motoristEntity, Motorist.class);

                System.out.println(response.getStatusCode());

                // A response without the x-auth-token header throws here; that is not an HTTP
                // exception, so it ends in onError.
                UserService.setToken(UserService.getToken(context),response.getHeaders().get("x-auth-token").get(0),context);
                UserService.setMotorist(response.getBody(),context);

                subscriber.onNext(response);
                subscriber.onCompleted();

                Log.i("API SERVICE", "Logged in \n");


            } catch (Exception e) {
                Log.i("API SERVICE", "Login error: " + e + "\n");

                // HTTP errors are delivered as responses carrying the status and body
                if(e instanceof HttpClientErrorException) {
                    HttpClientErrorException ex = ((HttpClientErrorException) e);
                    // On an error status the body is the raw response text rather than a Motorist,
                    // so callers must check getStatusCode() before using getBody() as a Motorist;
                    // no onCompleted follows in these branches.
                    subscriber.onNext((ResponseEntity<Motorist>) new ResponseEntity(ex.getResponseBodyAsString(), ex.getStatusCode()));
                } else if(e instanceof HttpServerErrorException) {
                    HttpServerErrorException ex = ((HttpServerErrorException) e);
                    subscriber.onNext((ResponseEntity<Motorist>) new ResponseEntity(ex.getResponseBodyAsString(), ex.getStatusCode()));
                } else {
                    subscriber.onError(e);
                }
            }
        });
    }

    public static Observable logout(Motorist motorist, Context context)
    {
        // The token is read when logout() is called, not at subscription, so a later subscription
        // still sends this token. Only the server request is made here; local session state is not
        // cleared by this method.
        String token = UserService.getToken(context);
        return Observable.create(subscriber -> {

            HttpHeaders headers = new HttpHeaders();
            headers.add("x-auth-token", token);
            headers.add("Content-Type", "application/json");

            HttpEntity<Object> motoristEntity = new HttpEntity<>(null, headers);

            try {
                ResponseEntity<String> response = restTemplate.postForEntity(url + "/logout", motoristEntity, String.class);


                subscriber.onNext(response);
                subscriber.onCompleted();

                Log.i("API SERVICE", "Logged out \n");


            } catch (Exception e) {
                Log.i("API SERVICE", "Log out error: " + e + "\n");
                subscriber.onError(e);
            }

        });

    }

    /**
     * Logs in again with the stored app object and current token. On success the new motorist and
     * token are stored and the caller's subscriber, whose request met the 401 and was not carried
     * out, gets an error, so that it keeps or resends its data.
     */
    public static void attemptSessionRefresh(Subscriber subscriber,Context context) {
        Log.i("API SERVICE", "Refreshing token \n");


        HttpHeaders headers = new HttpHeaders();
        headers.add("x-auth-token", UserService.getToken(context));
        headers.add("Content-Type", "application/json");

        // Re-login uses the stored motorist's app object as the body, the same body that login
        // sends, and requires a motorist to be stored.
        HttpEntity<Object> motoristEntity = new HttpEntity<>(UserService.getMotorist(context).getApp(), headers);

        System.out.println(UserService.getMotorist(context).getApp().toString());

        try {
            System.out.println();
            ResponseEntity<Motorist> response = restTemplate.postForEntity(url + "/api/motorists/app/users/login", motoristEntity, Motorist.class);
            UserService.setMotorist(response.getBody(),context);
            // The refreshed motorist is stored first, then the first x-auth-token header value
            // replaces the token; a missing header throws and falls into the final else branch as
            // onError.
            UserService.setToken(UserService.getToken(context),response.getHeaders().get("x-auth-token").get(0),context);

            subscriber.onError(new Exception("Session refreshed"));

            Log.i("API SERVICE", "refresh successful \n");
        } catch(Exception e) {
            // A 401 or 403 on re-login ends the subscriber with onCompleted and no value, then
            // clears the session and opens the login screen; any other failure keeps the session
            // and passes the exception to onError.
            if(e instanceof HttpClientErrorException && ((HttpClientErrorException) e).getStatusCode() == HttpStatus.UNAUTHORIZED) {
                Log.i("API SERVICE", "refresh failed: token mismatch \n");
                subscriber.onCompleted();
                doLogout(context);
            } else if(e instanceof HttpClientErrorException && ((HttpClientErrorException) e).getStatusCode() == HttpStatus.FORBIDDEN) {
                Log.i("API SERVICE", "refresh failed: Obsolete app version \n");
                subscriber.onCompleted();
                doLogout(context);
            } else {
                Log.i("API SERVICE", "refresh failed: could not reach service \n");
                subscriber.onError(e);
            }
        }
    }

    /**
     * Standalone form of the refresh above: a success emits the login response and completes, 401
     * or 403 completes and logs out, other failures go to onError.
     */
    public static Observable<ResponseEntity> attemptSessionRefresh(Context context) {
        // Not guarded by isAttemptingRefresh, so it can run alongside a refresh started from a 401
        // handler.
        return Observable.create(subscriber -> {

            HttpHeaders headers = new HttpHeaders();
            headers.add("x-auth-token", UserService.getToken(context));
            headers.add("Content-Type", "application/json");

            HttpEntity<Object> motoristEntity = new HttpEntity<>(UserService.getMotorist(context).getApp(), headers);

            System.out.println(UserService.getMotorist(context).getApp().toString());

            try {
                System.out.println();
                ResponseEntity<Motorist> response = restTemplate.postForEntity(url + "/api/motorists/app/users/login", motoristEntity, Motorist.class);
                UserService.setMotorist(response.getBody(),context);
                UserService.setToken(UserService.getToken(context),response.getHeaders().get("x-auth-token").get(0),context);

                subscriber.onNext(response);
                subscriber.onCompleted();

                Log.i("API SERVICE", "refresh successful \n");
            } catch(Exception e) {
                if(e instanceof HttpClientErrorException && ((HttpClientErrorException) e).getStatusCode() == HttpStatus.UNAUTHORIZED) {
                    Log.i("API SERVICE", "refresh failed: token mismatch \n");
                    subscriber.onCompleted();
                    doLogout(context);
                } else if(e instanceof HttpClientErrorException && ((HttpClientErrorException) e).getStatusCode() == HttpStatus.FORBIDDEN) {
                    Log.i("API SERVICE", "refresh failed: Obsolete app version \n");
                    subscriber.onCompleted();
                    doLogout(context);
                } else {
                    Log.i("API SERVICE", "refresh failed: could not reach service \n");
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Clears the stored session through UserService, then starts LoginActivity.
     * FLAG_ACTIVITY_NEW_TASK is required when the context is not an Activity, and
     * FLAG_ACTIVITY_CLEAR_TASK removes the existing activities so that Back cannot return to a
     * logged-in screen.
     */
    private static void doLogout(Context context) {
        Log.i("API SERVICE", "Log out");

        UserService.logout(context);
        Intent startLogin = new Intent(context, LoginActivity.class);
        startLogin.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(startLogin);
    }
}
