package com.lanberen.siga;

import android.content.Context;

import com.lanberen.siga.api.SigaRestApi;
import com.lanberen.siga.model.App;
import com.lanberen.siga.model.Credentials;
import com.lanberen.siga.model.Motorist;
import com.lanberen.siga.model.Terms;
import com.lanberen.siga.service.UserService;
import com.lanberen.siga.stubs.server.BackendServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.UUID;

/**
 * The backend stand-in for tests, on the port the build reserved and handed to the app as
 * siga.api.url; started once per test JVM.
 */
public final class Backend {

    public static final String PASSWORD = "secret-1";
    private static BackendServer server;

    private Backend() {
    }

    public static synchronized BackendServer server() {
        if (server == null) {
            String url = System.getProperty("siga.api.url");
            try {
                server = BackendServer.start(Integer.parseInt(url.substring(url.lastIndexOf(':') + 1)));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return server;
    }

    /**
     * A new motorist registered on the server through the app's REST client, with the terms of
     * the asset accepted, not logged in.
     */
    public static Motorist registeredMotorist(Context context) {
        server();
        String name = "driver" + UUID.randomUUID().toString().substring(0, 8);
        Motorist motorist = new Motorist();
        motorist.setId(UUID.randomUUID());
        motorist.setFirstName("Ana");
        motorist.setLastName("Silva");
        motorist.setEmail(name + "@example.com");
        motorist.setCountry("br");
        motorist.setDocumentId(newCpf());
        motorist.setDateOfBirth(631152000000L);
        com.lanberen.siga.model.Address address = new com.lanberen.siga.model.Address();
        address.setComplete("Rua das Flores 10, Curitiba");
        motorist.setAddress(address);
        Credentials credentials = new Credentials();
        credentials.setUsername(motorist.getEmail());
        credentials.setPassword(PASSWORD);
        motorist.setCredentials(credentials);
        Terms terms = new Terms();
        terms.setVersion(22);
        terms.setDate(System.currentTimeMillis());
        App app = new App();
        app.addTerms(terms);
        motorist.setApp(app);
        motorist.setProfileImageFile(image(context, "profile"));
        motorist.setDocumentImageFile(image(context, "document"));
        SigaRestApi.register(context, motorist).toBlocking().first();
        return motorist;
    }

    /**
     * A registered motorist logged in through SigaRestApi.login, as after LoginActivity: token
     * and motorist stored, logged-in flag set.
     */
    public static Motorist loggedInMotorist(Context context) {
        Motorist motorist = registeredMotorist(context);
        App app = new App();
        app.setUsername(motorist.getEmail());
        app.setPassword(PASSWORD);
        app.setVersion(BuildConfig.VERSION_CODE);
        motorist.setApp(app);
        SigaRestApi.login(motorist, context).toBlocking().first();
        UserService.setLoggedIn(context);
        return UserService.getMotorist(context);
    }

    /**
     * The motorist as the server stores it.
     */
    public static com.google.gson.JsonObject serverMotorist(Motorist motorist) {
        for (com.google.gson.JsonObject stored : server().motorists()) {
            if (motorist.getId().toString().equals(stored.get("id").getAsString())) {
                return stored;
            }
        }
        throw new AssertionError("motorist not on the server");
    }

    /**
     * Runs the main looper (where RxAndroid and the stand-ins deliver) until the condition holds,
     * while the app's io threads talk to the server; fails after 10 s.
     */
    public static void await(java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met within 10 s");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * A random valid CPF (nine digits and their two check digits), unique per motorist.
     */
    private static String newCpf() {
        StringBuilder cpf = new StringBuilder();
        java.util.Random random = new java.util.Random();
        for (int i = 0; i < 9; i++) {
            cpf.append(random.nextInt(10));
        }
        for (int length = 9; length <= 10; length++) {
            int sum = 0;
            for (int i = 0; i < length; i++) {
                sum += (cpf.charAt(i) - '0') * (length + 1 - i);
            }
            cpf.append(sum * 10 % 11 % 10);
        }
        return cpf.toString();
    }

    /**
     * A small PNG file in the app's cache.
     */
    public static File image(Context context, String name) {
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF2E7D32);
        File file = new File(context.getCacheDir(), name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return file;
    }
}
