// Stands in for the SIGA backend REST server (SigaRestApi and the Retrofit services of UtilsApi):
// an in-memory server on 127.0.0.1 that answers the app's calls from what it has stored.
package com.lanberen.siga.stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The backend stand-in. Settings, read at start as JVM system properties:
 * `siga.server.data` (data folder, default `stubs/server/data`, relative to the working directory),
 * `siga.server.minAppVersion` (lowest app version code allowed to log in, default 0) and
 * `siga.server.recoveryIntervalSeconds` (time before the same user may ask for a password recovery
 * again, default 60). The lowest app version can also be changed on a running server.
 */
public class BackendServer {

    /** The body LoginActivity compares with to show the obsolete-version message. */
    static final String OBSOLETE_APP_VERSION = "obsolete app version";

    private static final Pattern REGISTER = Pattern.compile("/api/motorists/app/users/([^/]+)/register");
    private static final Pattern MOTORIST = Pattern.compile("/api/motorists/([^/]+)");
    private static final Pattern SUBSCRIPTION = Pattern.compile("/api/motorists/accounts/([^/]+)/subscription");
    private static final Pattern RECORD = Pattern.compile("/api/records/([^/]+)");
    private static final Pattern DENOUNCEMENT = Pattern.compile("/api/denouncements/([^/]+)/create");
    private static final Pattern IMAGE = Pattern.compile("/images/([^/]+)");

    /** Device-side file paths that Jackson writes from the Motorist; the server keeps none. */
    private static final String[] LOCAL_FIELDS = {"profileImageFile", "documentImageFile"};

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final HttpServer server;
    private final JsonArray accounts;
    private final JsonArray categories;
    private volatile int minAppVersion;
    private final long recoveryIntervalMillis;

    private final Map<String, JsonObject> motorists = new LinkedHashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, StoredFile> files = new HashMap<>();
    private final Map<String, List<JsonObject>> locations = new HashMap<>();
    private final Map<String, List<JsonObject>> violations = new HashMap<>();
    private final List<JsonObject> records = new ArrayList<>();
    private final List<JsonObject> denouncements = new ArrayList<>();
    private final List<JsonObject> recoveryRequests = new ArrayList<>();
    private final Map<String, Long> lastRecovery = new HashMap<>();

    private static final class StoredFile {
        final String contentType;
        final byte[] bytes;

        StoredFile(String contentType, byte[] bytes) {
            this.contentType = contentType;
            this.bytes = bytes;
        }
    }

    /**
     * An answer: status, optional content type and body, extra headers.
     */
    private static final class Reply {
        final int status;
        final String contentType;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }
    }

    private BackendServer(int port) throws IOException {
        Path data = Paths.get(System.getProperty("siga.server.data", "stubs/server/data"));
        accounts = JsonParser.parseString(Files.readString(data.resolve("accounts.json"))).getAsJsonArray();
        categories = JsonParser.parseString(Files.readString(data.resolve("denouncement-categories.json"))).getAsJsonArray();
        minAppVersion = Integer.getInteger("siga.server.minAppVersion", 0);
        recoveryIntervalMillis = Long.getLong("siga.server.recoveryIntervalSeconds", 60L) * 1000;

        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
    }

    /**
     * Starts a server on 127.0.0.1; port 0 takes a free port.
     */
    public static BackendServer start(int port) throws IOException {
        BackendServer backend = new BackendServer(port);
        backend.server.start();
        return backend;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Runs the server alone: port from args[0] (default 8080), until the process is killed.
     */
    public static void main(String[] args) throws Exception {
        BackendServer backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(backend.url());
        System.out.flush();
        Thread.currentThread().join();
    }

    // Settings

    public void setMinAppVersion(int minAppVersion) {
        this.minAppVersion = minAppVersion;
    }

    // What the app stored, as copies

    public synchronized List<JsonObject> motorists() {
        return copies(motorists.values());
    }

    /** Location events the motorist with this id uploaded, in arrival order. */
    public synchronized List<JsonObject> locations(String motoristId) {
        return copies(locations.getOrDefault(motoristId, List.of()));
    }

    /** Records as stored, with the ids of their files in signature, documents and attachments. */
    public synchronized List<JsonObject> records() {
        return copies(records);
    }

    /** Denouncements as received, plus motoristId and attachmentFiles (ids of the stored files). */
    public synchronized List<JsonObject> denouncements() {
        return copies(denouncements);
    }

    /** Accepted password recovery requests: motoristId, userIdentity, action, replyChannel, time. */
    public synchronized List<JsonObject> recoveryRequests() {
        return copies(recoveryRequests);
    }

    /** The bytes of a stored image or attachment, by the id the server gave it; null if unknown. */
    public synchronized byte[] file(String id) {
        StoredFile file = files.get(id);
        return file == null ? null : file.bytes.clone();
    }

    private static List<JsonObject> copies(Iterable<JsonObject> objects) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject o : objects) {
            list.add(o.deepCopy());
        }
        return list;
    }

    // HTTP

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            synchronized (this) {
                reply = route(exchange, body);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = message(400, "bad request: " + e.getMessage());
        }
        for (Map.Entry<String, String> header : reply.headers.entrySet()) {
            exchange.getResponseHeaders().add(header.getKey(), header.getValue());
        }
        if (reply.contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        }
        if (reply.body == null || reply.body.length == 0) {
            exchange.sendResponseHeaders(reply.status, -1);
        } else {
            exchange.sendResponseHeaders(reply.status, reply.body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply.body);
            }
        }
        exchange.close();
    }

    private Reply route(HttpExchange exchange, byte[] body) {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");

        // Login, register and recovery take no session; a refresh login carries the old token,
        // which may be the very one that is no longer known.
        if (method.equals("POST") && path.equals("/api/motorists/app/users/login")) {
            return login(parse(body).getAsJsonObject());
        }
        Matcher m = REGISTER.matcher(path);
        if (method.equals("POST") && m.matches()) {
            return register(m.group(1), Multipart.parse(contentType, body));
        }
        if (method.equals("POST") && path.equals("/api/motorists/app/users/password/recovery")) {
            return recovery(parse(body).getAsJsonObject());
        }
        m = IMAGE.matcher(path);
        if (method.equals("GET") && m.matches()) {
            return image(m.group(1));
        }

        String token = exchange.getRequestHeaders().getFirst("x-auth-token");
        if (token != null && !token.isEmpty() && !tokens.containsKey(token)) {
            return message(401, "unknown token");
        }
        if (method.equals("GET") && path.equals("/api/accounts")) {
            return accounts(query(exchange.getRequestURI().getRawQuery()).getOrDefault("query", ""));
        }
        if (method.equals("GET") && path.equals("/api/denouncements/categories")) {
            return json(200, categories);
        }

        JsonObject motorist = token == null ? null : motorists.get(tokens.get(token));
        if (motorist == null) {
            return message(401, "no session");
        }
        if (method.equals("POST") && path.equals("/logout")) {
            tokens.remove(token);
            return message(200, "logged out");
        }
        if (method.equals("PATCH") && path.equals("/api/motorists/app/users/terms")) {
            return terms(motorist, parse(body).getAsJsonObject());
        }
        if (method.equals("PUT") && path.equals("/api/motorists/app/locations")) {
            store(locations, motorist, parse(body).getAsJsonArray());
            return new Reply(204, null, null);
        }
        if (method.equals("POST") && path.equals("/api/motorist/violations")) {
            store(violations, motorist, parse(body).getAsJsonArray());
            return message(201, "stored");
        }
        if (method.equals("GET") && path.equals("/api/motorists/subscribers")) {
            return json(200, subscribers(motorist));
        }
        m = SUBSCRIPTION.matcher(path);
        if (m.matches() && (method.equals("POST") || method.equals("DELETE"))) {
            return subscription(motorist, m.group(1), method.equals("POST"));
        }
        m = RECORD.matcher(path);
        if (method.equals("POST") && m.matches()) {
            return record(motorist, m.group(1), Multipart.parse(contentType, body));
        }
        m = DENOUNCEMENT.matcher(path);
        if (method.equals("POST") && m.matches()) {
            return denouncement(motorist, m.group(1), Multipart.parse(contentType, body));
        }
        m = MOTORIST.matcher(path);
        if (method.equals("PATCH") && m.matches()) {
            return updateProfile(motorist, m.group(1), Multipart.parse(contentType, body));
        }
        return message(404, "not found: " + method + " " + path);
    }

    // Motorists and sessions

    private Reply register(String id, Multipart parts) {
        Multipart.Part part = parts == null ? null : parts.first("motorist");
        if (part == null) {
            return message(400, "motorist part missing");
        }
        JsonObject motorist = parse(part.bytes).getAsJsonObject();
        motorist.addProperty("id", id);
        for (String field : LOCAL_FIELDS) {
            motorist.remove(field);
        }
        if (motorists.containsKey(id) || findByIdentity(string(motorist, "email")) != null
                || findByIdentity(string(object(motorist, "credentials"), "username")) != null
                || findByIdentity(string(motorist, "documentId")) != null) {
            return message(409, "motorist already registered");
        }
        storeImage(motorist, parts.first("profile"), "profileImage", "urlProfileImage");
        storeImage(motorist, parts.first("document"), "documentImage", "urlDocumentImage");
        if (!motorist.has("subscribers") || !motorist.get("subscribers").isJsonArray()) {
            motorist.add("subscribers", new JsonArray());
        }
        motorists.put(id, motorist);
        return json(201, motorist);
    }

    /**
     * The body is the App: username (e-mail, username or document id), password, version, ...
     */
    private Reply login(JsonObject app) {
        JsonElement version = app.get("version");
        if (version == null || !version.isJsonPrimitive() || version.getAsInt() < minAppVersion) {
            return new Reply(401, "text/plain;charset=UTF-8", OBSOLETE_APP_VERSION.getBytes(StandardCharsets.UTF_8));
        }
        JsonObject motorist = findByIdentity(string(app, "username"));
        if (motorist == null || string(app, "password") == null || !string(app, "password").equals(password(motorist))) {
            return message(401, "invalid credentials");
        }
        // The app data of this login replaces the stored one, except the accepted terms, which
        // only registration and the terms call set.
        JsonObject stored = object(motorist, "app");
        JsonObject merged = app.deepCopy();
        merged.remove("terms");
        if (stored != null && stored.has("terms")) {
            merged.add("terms", stored.get("terms"));
        }
        motorist.add("app", merged);

        String token = UUID.randomUUID().toString();
        tokens.put(token, string(motorist, "id"));
        Reply reply = json(200, motorist);
        reply.headers.put("x-auth-token", token);
        return reply;
    }

    /**
     * The password set at registration: the credentials', else the app's.
     */
    private static String password(JsonObject motorist) {
        String password = string(object(motorist, "credentials"), "password");
        return password != null ? password : string(object(motorist, "app"), "password");
    }

    /**
     * Finds a motorist by username, e-mail (case-insensitive) or document id (also by its digits
     * alone, so "123.456.789-09" finds "12345678909").
     */
    private JsonObject findByIdentity(String identity) {
        if (identity == null || identity.trim().isEmpty()) {
            return null;
        }
        String value = identity.trim();
        String digits = value.contains("@") ? "" : value.replaceAll("\\D", "");
        for (JsonObject motorist : motorists.values()) {
            String username = string(object(motorist, "credentials"), "username");
            String email = string(motorist, "email");
            String documentId = string(motorist, "documentId");
            if (value.equalsIgnoreCase(username) || value.equalsIgnoreCase(email) || value.equals(documentId)
                    || (!digits.isEmpty() && documentId != null && digits.equals(documentId.replaceAll("\\D", "")))) {
                return motorist;
            }
        }
        return null;
    }

    private Reply terms(JsonObject motorist, JsonObject terms) {
        JsonObject app = object(motorist, "app");
        if (app == null) {
            app = new JsonObject();
            motorist.add("app", app);
        }
        if (!app.has("terms") || !app.get("terms").isJsonArray()) {
            app.add("terms", new JsonArray());
        }
        app.getAsJsonArray("terms").add(terms);
        return json(200, motorist);
    }

    /**
     * Applies the non-null fields of the motorist part, except the ones the server keeps (id,
     * subscribers, image urls, app and credentials); an image id is taken only with its file.
     */
    private Reply updateProfile(JsonObject motorist, String id, Multipart parts) {
        if (!id.equals(string(motorist, "id"))) {
            return message(403, "not this session's motorist");
        }
        Multipart.Part part = parts == null ? null : parts.first("motorist");
        if (part == null) {
            return message(400, "motorist part missing");
        }
        JsonObject changes = parse(part.bytes).getAsJsonObject();
        List<String> kept = List.of("id", "subscribers", "urlProfileImage", "urlDocumentImage", "app", "credentials",
                "profileImage", "documentImage", LOCAL_FIELDS[0], LOCAL_FIELDS[1]);
        for (Map.Entry<String, JsonElement> entry : changes.entrySet()) {
            if (!entry.getValue().isJsonNull() && !kept.contains(entry.getKey())) {
                motorist.add(entry.getKey(), entry.getValue());
            }
        }
        Multipart.Part profile = parts.first("profile");
        if (profile != null) {
            motorist.add("profileImage", changes.get("profileImage"));
            storeImage(motorist, profile, "profileImage", "urlProfileImage");
        }
        Multipart.Part document = parts.first("document");
        if (document != null) {
            motorist.add("documentImage", changes.get("documentImage"));
            storeImage(motorist, document, "documentImage", "urlDocumentImage");
        }
        return json(200, motorist);
    }

    /**
     * Stores the file under the image id the motorist names (a new one if none) and puts the
     * url it is served at into urlField.
     */
    private void storeImage(JsonObject motorist, Multipart.Part part, String idField, String urlField) {
        if (part == null) {
            return;
        }
        String id = string(motorist, idField);
        if (id == null || files.containsKey(id)) {
            id = UUID.randomUUID().toString();
        }
        files.put(id, new StoredFile(part.contentType, part.bytes));
        motorist.addProperty(idField, id);
        motorist.addProperty(urlField, url() + "/images/" + id);
    }

    private Reply image(String id) {
        StoredFile file = files.get(id);
        if (file == null) {
            return message(404, "no such image");
        }
        String type = file.contentType != null && file.contentType.contains("/") ? file.contentType : "application/octet-stream";
        return new Reply(200, type, file.bytes);
    }

    /**
     * The body is {userIdentity, action, replyChannel}.
     */
    private Reply recovery(JsonObject request) {
        String identity = string(request, "userIdentity");
        JsonObject motorist = findByIdentity(identity);
        if (motorist == null) {
            return message(422, "unknown user");
        }
        String id = string(motorist, "id");
        long now = System.currentTimeMillis();
        Long last = lastRecovery.get(id);
        if (last != null && now - last < recoveryIntervalMillis) {
            return message(429, "recovery already requested, try again later");
        }
        lastRecovery.put(id, now);
        JsonObject stored = request.deepCopy();
        stored.addProperty("motoristId", id);
        stored.addProperty("time", now);
        recoveryRequests.add(stored);
        return message(200, "recovery sent by " + string(request, "replyChannel"));
    }

    // Companies

    private Reply accounts(String query) {
        String q = query.toLowerCase(Locale.ROOT);
        JsonArray found = new JsonArray();
        for (JsonElement account : accounts) {
            String name = string(account.getAsJsonObject(), "name");
            if (name != null && name.toLowerCase(Locale.ROOT).contains(q)) {
                found.add(account.deepCopy());
            }
        }
        return json(200, found);
    }

    /**
     * The path names the company by its CNPJ (companyId) or by its account id, which is also the
     * subscriber id the app sends when unsubscribing.
     */
    private Reply subscription(JsonObject motorist, String company, boolean subscribe) {
        JsonObject account = null;
        String digits = company.replaceAll("\\D", "");
        for (JsonElement element : accounts) {
            JsonObject a = element.getAsJsonObject();
            String companyId = string(a, "companyId");
            if (company.equalsIgnoreCase(string(a, "id")) || company.equals(companyId)
                    || (!digits.isEmpty() && companyId != null && digits.equals(companyId.replaceAll("\\D", "")))) {
                account = a;
            }
        }
        if (account == null) {
            return message(404, "unknown company");
        }
        JsonArray subscribers = subscribers(motorist);
        String accountId = string(account, "id");
        for (int i = subscribers.size() - 1; i >= 0; i--) {
            if (accountId.equals(string(subscribers.get(i).getAsJsonObject(), "id"))) {
                if (!subscribe) {
                    subscribers.remove(i);
                }
                return json(200, motorist);
            }
        }
        if (subscribe) {
            JsonObject subscriber = new JsonObject();
            subscriber.addProperty("id", accountId);
            subscriber.addProperty("name", string(account, "name"));
            JsonObject settings = object(account, "settings");
            subscriber.addProperty("motoristAssociate", settings != null && settings.has("motoristAssociate")
                    && settings.get("motoristAssociate").getAsBoolean());
            subscribers.add(subscriber);
        }
        return json(200, motorist);
    }

    private static JsonArray subscribers(JsonObject motorist) {
        if (!motorist.has("subscribers") || !motorist.get("subscribers").isJsonArray()) {
            motorist.add("subscribers", new JsonArray());
        }
        return motorist.getAsJsonArray("subscribers");
    }

    // Uploads

    private void store(Map<String, List<JsonObject>> byMotorist, JsonObject motorist, JsonArray items) {
        List<JsonObject> list = byMotorist.computeIfAbsent(string(motorist, "id"), k -> new ArrayList<>());
        for (JsonElement item : items) {
            list.add(item.getAsJsonObject());
        }
    }

    /**
     * Parts: record (JSON), signatureResponsibleName and signature, document*, attachment*. The
     * record is stored for the motorist's company with the ids of its files.
     */
    private Reply record(JsonObject motorist, String id, Multipart parts) {
        JsonArray subscribers = subscribers(motorist);
        if (subscribers.size() == 0) {
            return message(422, "The motorist is not subscribed to any company");
        }
        Multipart.Part part = parts == null ? null : parts.first("record");
        if (part == null) {
            return message(400, "record part missing");
        }
        JsonObject record = parse(part.bytes).getAsJsonObject();
        record.addProperty("id", id);
        record.addProperty("creatorId", string(motorist, "id"));
        JsonObject company = subscribers.get(0).getAsJsonObject();
        if (string(record, "accountId") == null) {
            record.addProperty("accountId", string(company, "id"));
            record.addProperty("accountName", string(company, "name"));
        }
        Multipart.Part responsible = parts.first("signatureResponsibleName");
        if (responsible != null) {
            record.addProperty("signatureResponsibleName", responsible.text());
        }
        Multipart.Part signature = parts.first("signature");
        if (signature != null) {
            record.addProperty("signature", storeFile(signature));
        }
        record.add("documents", storeFiles(parts.all("document")));
        record.add("attachments", storeFiles(parts.all("attachment")));
        record.addProperty("inserted", System.currentTimeMillis());
        records.add(record);
        return json(201, record);
    }

    /**
     * Parts: denouncement (JSON) and attachment*. Answers with the denouncement as sent.
     */
    private Reply denouncement(JsonObject motorist, String id, Multipart parts) {
        Multipart.Part part = parts == null ? null : parts.first("denouncement");
        if (part == null) {
            return message(400, "denouncement part missing");
        }
        JsonObject denouncement = parse(part.bytes).getAsJsonObject();
        JsonObject stored = denouncement.deepCopy();
        stored.addProperty("id", id);
        stored.addProperty("motoristId", string(motorist, "id"));
        stored.add("attachmentFiles", storeFiles(parts.all("attachment")));
        denouncements.add(stored);
        return json(201, denouncement);
    }

    private String storeFile(Multipart.Part part) {
        String id = UUID.randomUUID().toString();
        files.put(id, new StoredFile(part.contentType, part.bytes));
        return id;
    }

    private JsonArray storeFiles(List<Multipart.Part> parts) {
        JsonArray ids = new JsonArray();
        for (Multipart.Part part : parts) {
            ids.add(new JsonPrimitive(storeFile(part)));
        }
        return ids;
    }

    // Helpers

    private static JsonElement parse(byte[] body) {
        return JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
    }

    private static JsonObject object(JsonObject parent, String key) {
        if (parent == null) {
            return null;
        }
        JsonElement value = parent.get(key);
        return value != null && value.isJsonObject() ? value.getAsJsonObject() : null;
    }

    private static String string(JsonObject parent, String key) {
        if (parent == null) {
            return null;
        }
        JsonElement value = parent.get(key);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : null;
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> params = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private Reply json(int status, JsonElement body) {
        return new Reply(status, "application/json;charset=UTF-8", gson.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private Reply message(int status, String message) {
        JsonObject body = new JsonObject();
        body.addProperty("message", message);
        return json(status, body);
    }
}
