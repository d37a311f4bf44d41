/*
 * Stand-in for the app's servers, which can't be had here: the distribution server (app config, issue
 * list, authenticate, issues_authorization, download_info, refreshtoken, bookmarks and the files the app
 * config points at), the entitlements worker, IAP verify and the ad server (user token, event uploads, ad
 * selector, MRAID script). It serves the files under <data>/served as they are (ETag and If-None-Match,
 * Range), with {{BASE_URL}} in text files replaced by its own base URL; issue archives and metadata go out AES-encrypted with their issue's key. The
 * answers that depend on the request are computed from <data>/server.json (users, issue keys, the valid
 * in-app purchase tokens and the served app config whose key and iv protect the issue keys) and from the
 * served files.
 *
 * Standalone: java -cp <gson jar> stubs/server/standin/AppdataServer.java [data folder] [port]
 * In tests: new AppdataServer(new File("stubs/data"), 0).start(), then point the settings at baseUrl(); overlay
 * serves a test's own files in place of the same paths under <data>/served.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class AppdataServer {
    public static final String BASE_URL_PLACEHOLDER = "{{BASE_URL}}";

    private final File mServed;
    private final JsonObject mServerData;
    private final HttpServer mServer;
    /** Tokens and authorization blobs handed out, each to the user name it stands for. */
    private final Map<String, String> mTokens = new ConcurrentHashMap<>();
    private final Map<String, List<JsonObject>> mBookmarks = new ConcurrentHashMap<>();
    /** The body of the last push registration POST. */
    public volatile String lastPushRegistration;
    /** The paths asked for, in order. */
    public final List<String> requestedPaths = new java.util.concurrent.CopyOnWriteArrayList<>();
    /** A folder laid like <data>/served whose files stand in for the same paths there: a test's own config. */
    public volatile File overlay;

    public AppdataServer(File dataDir, int port) throws IOException {
        mServed = new File(dataDir, "served");
        mServerData = JsonParser.parseString(Files.readString(new File(dataDir, "server.json").toPath())).getAsJsonObject();
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this::handle);
        mServer.setExecutor(Executors.newCachedThreadPool());
    }

    public static void main(String[] args) throws IOException {
        AppdataServer server = new AppdataServer(new File(args.length > 0 ? args[0] : "stubs/data"),
                args.length > 1 ? Integer.parseInt(args[1]) : 8080).start();
        System.out.println("Serving " + server.baseUrl() + " - run the app with -Dfi.selbenix.maggio.dist.baseUrl="
                + server.baseUrl() + " -Dfi.selbenix.ads.baseUrl=" + server.baseUrl());
    }

    /** Starts over stubs/data on a free port of this machine and points the app's host settings at it. */
    public static AppdataServer startForApp() throws IOException {
        AppdataServer server = new AppdataServer(new File("stubs/data"), 0).start();
        System.setProperty("fi.selbenix.maggio.dist.baseUrl", server.baseUrl());
        System.setProperty("fi.selbenix.ads.baseUrl", server.baseUrl());
        return server;
    }

    public AppdataServer start() {
        mServer.start();
        return this;
    }

    public void stop() {
        mServer.stop(0);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            requestedPaths.add(path);
            String user = userFor(exchange.getRequestHeaders().getFirst("Authorization"));
            if (path.endsWith("/authenticate/")) {
                authenticate(exchange, user);
            } else if (path.endsWith("/v3/issues_authorization.json")) {
                issuesAuthorization(exchange, user);
            } else if (path.endsWith("/v3/download_info.json")) {
                downloadInfo(exchange, path.substring(0, path.length() - "download_info.json".length()));
            } else if (path.equals("/entitlements/v1/entitlements")) {
                entitlements(exchange, user);
            } else if (path.equals("/iapverify/v1")) {
                iapVerify(exchange);
            } else if (path.equals("/auth/v1/refreshtoken")) {
                sendJson(exchange, user == null ? 401 : 200, user == null ? new JsonObject() : object("refreshed_token", newToken(user)));
            } else if (path.equals("/bookmarks/v1/bookmarks")) {
                bookmarks(exchange, user);
            } else if (path.equals("/push/v1/register") || path.equals("/push/v1/acknowledge")) {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                if (path.endsWith("register")) {
                    lastPushRegistration = body;
                }
                send(exchange, 200, new byte[0], "text/plain");
            } else if (path.equals("/analytics-upload/v1/new-token")) {
                sendJson(exchange, 200, object("token", UUID.randomUUID().toString()));
            } else if (path.equals("/analytics-upload/v2/events")) {
                exchange.getRequestBody().readAllBytes();
                send(exchange, 200, new byte[0], "text/plain");
            } else {
                serveFile(exchange, path);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, new byte[0], "text/plain");
        } finally {
            exchange.close();
        }
    }

    /** The user that an Authorization header names: Basic user name and password, or a token handed out here. */
    private String userFor(String authorization) {
        if (authorization == null) {
            return null;
        }
        if (authorization.startsWith("Basic ")) {
            String[] credentials;
            try {
                credentials = new String(Base64.getUrlDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
            } catch (IllegalArgumentException e) {
                return null;
            }
            JsonObject user = userNamed(credentials[0]);
            return user != null && credentials.length == 2 && user.get("password").getAsString().equals(credentials[1]) ? credentials[0] : null;
        }
        return mTokens.get(authorization.substring(authorization.indexOf(' ') + 1));
    }

    private JsonObject userNamed(String name) {
        for (JsonElement user : mServerData.getAsJsonArray("users")) {
            if (user.getAsJsonObject().get("username").getAsString().equals(name)) {
                return user.getAsJsonObject();
            }
        }
        return null;
    }

    private boolean hasAllAccess(String user) {
        JsonElement allAccess = userNamed(user).get("all_access");
        return allAccess != null && allAccess.getAsBoolean();
    }

    /** A day from now in the pattern, in GMT. */
    private static String expiry(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date(System.currentTimeMillis() + 24 * 3600 * 1000L));
    }

    private String newToken(String user) {
        String token = UUID.randomUUID().toString();
        mTokens.put(token, user);
        return token;
    }

    private void authenticate(HttpExchange exchange, String user) throws IOException {
        if (user == null) {
            sendJson(exchange, 401, object("error", "Wrong user name or password"));
        } else {
            sendJson(exchange, 200, object("maggio_bearer_token", newToken(user)));
        }
    }

    private void issuesAuthorization(HttpExchange exchange, String user) throws IOException {
        if (user == null && exchange.getRequestHeaders().containsKey("Authorization")) {
            sendJson(exchange, 401, new JsonObject());
            return;
        }
        JsonObject entitlements = new JsonObject();
        JsonObject authorization = object("blob", user == null ? "anonymous" : newToken(user));
        authorization.addProperty("expires", expiry("yyyy-MM-dd'T'HH:mm:ss'Z'"));
        authorization.add("entitlements", entitlements);
        JsonObject response = object("authorization", authorization);
        if (user == null) {
            entitlements.add("guids", new JsonArray());
        } else {
            JsonArray products = new JsonArray();
            for (JsonElement tag : userNamed(user).getAsJsonArray("products")) {
                products.add(object("product_tag", tag.getAsString()));
            }
            entitlements.add("products", products);
            authorization.add("user", object("display_name", userNamed(user).get("display_name").getAsString()));
            response.addProperty("authenticated", true);
            response.addProperty("login_credentials_authorized", true);
        }
        sendJson(exchange, 200, response);
    }

    /**
     * The entitlements worker, for a token handed out here: whether its user has all access, a JWT that stands for
     * the user where the app sends it back, the JWT's expiry and a fresh token.
     */
    private void entitlements(HttpExchange exchange, String user) throws IOException {
        if (user == null) {
            sendJson(exchange, 401, new JsonObject());
            return;
        }
        JsonObject entitlement = new JsonObject();
        entitlement.addProperty("all_access", hasAllAccess(user));
        JsonArray entitlements = new JsonArray();
        entitlements.add(entitlement);
        JsonObject response = object("entitlements", entitlements);
        response.addProperty("jwt", newToken(user));
        response.addProperty("expires", expiry("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
        response.addProperty("refreshed_token", newToken(user));
        sendJson(exchange, 200, response);
    }

    /**
     * IAP verify: each purchase sent, single or subscription, with its receipt as sent and a result: the period that
     * server.json gives its token when it lists the token as valid for the purchase's product, else an error.
     */
    private void iapVerify(HttpExchange exchange) throws IOException {
        JsonObject purchases = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        JsonObject response = new JsonObject();
        for (String kind : new String[] {"singles", "subscriptions"}) {
            JsonArray verified = new JsonArray();
            for (JsonElement receipt : purchases.getAsJsonArray(kind)) {
                JsonElement valid = mServerData.getAsJsonObject("iap_purchase_tokens").get(receipt.getAsJsonObject().get("purchaseToken").getAsString());
                JsonObject result = object("error", "unknown purchase token");
                if (valid != null && valid.getAsJsonObject().get("productId").equals(receipt.getAsJsonObject().get("productId"))) {
                    result = object("error", JsonNull.INSTANCE);
                    result.add("info", valid);
                }
                JsonObject entry = object("receipt", receipt);
                entry.add("result", result);
                verified.add(entry);
            }
            response.add(kind, verified);
        }
        sendJson(exchange, 200, response);
    }

    /**
     * The issue's archive and metadata and its key, for a blob or JWT handed out here whose user has all access or the
     * issue's product.
     */
    private void downloadInfo(HttpExchange exchange, String v3Path) throws Exception {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] nameAndValue = pair.split("=", 2);
            form.put(nameAndValue[0], nameAndValue.length > 1 ? URLDecoder.decode(nameAndValue[1], StandardCharsets.UTF_8) : "");
        }
        String credential = form.containsKey("blob") ? form.get("blob") : form.get("jwt");
        String user = credential == null ? null : mTokens.get(credential);
        JsonObject issue = null;
        JsonObject issues = JsonParser.parseString(Files.readString(new File(mServed, v3Path + "issues_metadata.json").toPath())).getAsJsonObject();
        for (JsonElement candidate : issues.getAsJsonArray("issues")) {
            if (candidate.getAsJsonObject().get("guid").getAsString().equals(form.get("issue_guid"))) {
                issue = candidate.getAsJsonObject();
            }
        }
        if (user == null || issue == null || !hasAllAccess(user) && !userNamed(user).getAsJsonArray("products").contains(issue.get("product_tag"))) {
            sendJson(exchange, 200, new JsonObject());
            return;
        }
        JsonObject variants = issue.getAsJsonObject("all_variants");
        String variantName = variants.keySet().iterator().next();
        for (String accepted : form.getOrDefault("accepted_variants", "").split(",")) {
            if (variants.has(accepted)) {
                variantName = accepted;
                break;
            }
        }
        JsonObject variant = variants.getAsJsonObject(variantName);
        JsonObject appConfig = appConfig();
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(hex(appConfig.get("key").getAsString()), "AES"),
                new IvParameterSpec(hex(appConfig.get("iv").getAsString())));
        JsonObject info = object("archive_url", variant.get("archive_url").getAsString().replace(BASE_URL_PLACEHOLDER, baseUrl()));
        info.addProperty("metadata_url", variant.get("metadata_url").getAsString().replace(BASE_URL_PLACEHOLDER, baseUrl()));
        info.addProperty("variant_name", variantName);
        info.add("metadata_version", issue.getAsJsonObject("version_state").get("metadata_version"));
        info.add("package_version", issue.getAsJsonObject("version_state").get("package_version"));
        info.addProperty("iv", appConfig.get("iv").getAsString());
        info.addProperty("key", HexFormat.of().formatHex(cipher.doFinal(hex(issueKey(issue.get("guid").getAsString())))));
        sendJson(exchange, 200, info);
    }

    private JsonObject appConfig() throws IOException {
        return JsonParser.parseString(Files.readString(new File(mServed, mServerData.get("app_config").getAsString()).toPath())).getAsJsonObject();
    }

    private String issueKey(String guid) {
        return mServerData.getAsJsonObject("issue_keys").get(guid).getAsString();
    }

    private void bookmarks(HttpExchange exchange, String user) throws IOException {
        if (user == null) {
            sendJson(exchange, 403, new JsonObject());
            return;
        }
        List<JsonObject> bookmarks = mBookmarks.computeIfAbsent(user, u -> new ArrayList<>());
        String method = exchange.getRequestMethod();
        synchronized (bookmarks) {
            if (method.equals("POST") || method.equals("DELETE")) {
                JsonObject body = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
                List<JsonElement> removed = new ArrayList<>();
                if (method.equals("POST")) {
                    removed.add(body);
                } else {
                    body.getAsJsonArray("deletions").forEach(removed::add);
                }
                for (JsonElement gone : removed) {
                    bookmarks.removeIf(b -> b.get("issue_uuid").equals(gone.getAsJsonObject().get("issue_uuid"))
                            && b.get("page_number").equals(gone.getAsJsonObject().get("page_number")));
                }
                if (method.equals("POST")) {
                    String cover = "issues/" + body.get("issue_uuid").getAsString() + "/cover.png";
                    if (new File(mServed, cover).isFile()) {
                        body.addProperty("thumbnail_url", baseUrl() + cover);
                    }
                    bookmarks.add(body);
                }
            }
            JsonArray list = new JsonArray();
            bookmarks.forEach(list::add);
            sendJson(exchange, 200, object("bookmarks", list));
        }
    }

    private void serveFile(HttpExchange exchange, String path) throws Exception {
        String relative = path.endsWith("/") ? path + "index.json" : path;
        File served = overlay != null && new File(overlay, relative).isFile() ? overlay : mServed;
        File file = new File(served, relative).getCanonicalFile();
        if (!file.toPath().startsWith(served.getCanonicalFile().toPath()) || !file.isFile()) {
            send(exchange, 404, new byte[0], "text/plain");
            return;
        }
        String name = file.getName();
        byte[] body = Files.readAllBytes(file.toPath());
        if (name.endsWith(".json") || name.endsWith(".xml") || name.endsWith(".js") || name.endsWith(".html")) {
            body = new String(body, StandardCharsets.UTF_8).replace(BASE_URL_PLACEHOLDER, baseUrl()).getBytes(StandardCharsets.UTF_8);
        }
        if (name.equals("metadata.xml") && body.length % 16 != 0) {
            // Padded with spaces after the XML, so that it fills whole cipher blocks.
            body = (new String(body, StandardCharsets.UTF_8) + " ".repeat(16 - body.length % 16)).getBytes(StandardCharsets.UTF_8);
        }
        if (name.equals("Archive.tar") || name.equals("metadata.xml")) {
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(hex(issueKey(file.getParentFile().getName())), "AES"),
                    new IvParameterSpec(hex(appConfig().get("iv").getAsString())));
            body = cipher.doFinal(body);
        }
        String etag = "\"" + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(body), 0, 16) + "\"";
        exchange.getResponseHeaders().set("ETag", etag);
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        String type = name.endsWith(".json") ? "application/json" : name.endsWith(".xml") ? "application/xml"
                : name.endsWith(".png") ? "image/png" : name.endsWith(".js") ? "application/javascript" : "application/octet-stream";
        String range = exchange.getRequestHeaders().getFirst("Range");
        // If-None-Match is compared with this file's ETag as one exact string, so a header listing
        // several tags or * never gets 304 here, where HTTP has a server match any listed tag and
        // treat * as matching.
        if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
            send(exchange, 304, new byte[0], type);
        } else if (range != null && range.matches("bytes=\\d+-\\d*")) {
            String[] bounds = range.substring(6).split("-", -1);
            int start = Integer.parseInt(bounds[0]);
            int end = bounds[1].isEmpty() ? body.length - 1 : Math.min(Integer.parseInt(bounds[1]), body.length - 1);
            if (start >= body.length || start > end) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + body.length);
                send(exchange, 416, new byte[0], type);
            } else {
                exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + body.length);
                byte[] part = new byte[end - start + 1];
                System.arraycopy(body, start, part, 0, part.length);
                send(exchange, 206, part, type);
            }
        } else {
            send(exchange, 200, body, type);
        }
    }

    private static JsonObject object(String name, Object value) {
        JsonObject object = new JsonObject();
        if (value instanceof JsonElement) {
            object.add(name, (JsonElement) value);
        } else {
            object.addProperty(name, (String) value);
        }
        return object;
    }

    private static byte[] hex(String hex) {
        return HexFormat.of().parseHex(hex);
    }

    private static void sendJson(HttpExchange exchange, int status, JsonObject body) throws IOException {
        send(exchange, status, body.toString().getBytes(StandardCharsets.UTF_8), "application/json");
    }

    private static void send(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        boolean noBody = body.length == 0 || exchange.getRequestMethod().equals("HEAD");
        exchange.sendResponseHeaders(status, noBody ? -1 : body.length);
        if (!noBody) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
