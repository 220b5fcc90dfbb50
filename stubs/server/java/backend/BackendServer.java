/*
 * start() binds an HttpServer on ADDRESS:80 and, when a keystore file exists, an HttpsServer on
 * :443, and routes both to handle(). handle() splits the path and serves stored picture bytes for
 * Account/Picture and Order/VerifyImage. For any other path it looks up the action in the
 * case-insensitive ROUTES table that the static block fills, builds a Req, and wraps the result or
 * a Fail in the JSON envelope. Actions run one at a time under the class lock, against the store
 * that reset() replaces. Plain-http calls are also noted in store.cleartext.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stands in for the app's backend (every /api/Controller/Action the app calls, on whatever host):
 * an in-memory server on 127.0.0.1:80 (http) and :443 (https, key from the store named by
 * -Djavax.net.ssl.trustStore, made at build time by stubs/server/prepare.sh). Every JSON reply is
 * HTTP 200 with {"IsSuccess","IsLogout","Message","Data"}; Data is an object on success.
 */
public final class BackendServer {
    static final Gson GSON = new GsonBuilder().serializeNulls().create();
    /** Base of the URLs this server hands out (pictures); every name in stubs/server/hosts reaches it. */
    static final String BASE = "http://delivery.example/api/";

    interface Action { JsonObject run(Req r) throws Fail; }

    private static final Map<String, Action> ROUTES = new java.util.TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private static HttpServer http, https;
    private static volatile Store store = new Store();

    static {
        Accounts.register(ROUTES);
        Orders.register(ROUTES);
        TrustShippers.register(ROUTES);
    }

    private BackendServer() {
    }

    /** -Dbackend.address (the pom sets it; the tests' hosts file points at the same address). */
    static final String ADDRESS = System.getProperty("backend.address", "127.0.0.1");

    /** Starts both listeners once; later calls do nothing. */
    public static synchronized void start() {
        if (http != null) return;
        try {
            http = HttpServer.create(new InetSocketAddress(ADDRESS, 80), 0);
            http.createContext("/", BackendServer::handle);
            http.start();
            SSLContext ssl = sslContext();
            if (ssl != null) {
                https = HttpsServer.create(new InetSocketAddress(ADDRESS, 443), 0);
                ((HttpsServer) https).setHttpsConfigurator(new HttpsConfigurator(ssl));
                https.createContext("/", BackendServer::handle);
                https.start();
            } else {
                System.err.println("BackendServer: no keystore, https://...:443 not served");
            }
        } catch (IOException e) {
            throw new IllegalStateException("BackendServer: cannot listen on " + ADDRESS + ":80/443", e);
        }
    }

    /** Forgets everything stored (for tests). */
    public static synchronized void reset() {
        store = new Store();
    }

    public static Store store() {
        return store;
    }

    private static SSLContext sslContext() {
        String path = System.getProperty("backend.keystore", System.getProperty("javax.net.ssl.trustStore", "target/server.jks"));
        String pass = System.getProperty("javax.net.ssl.trustStorePassword", "changeit");
        if (!new File(path).isFile()) return null;
        try (InputStream in = new FileInputStream(path)) {
            KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
            ks.load(in, pass.toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pass.toCharArray());
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            return ctx;
        } catch (Exception e) {
            throw new IllegalStateException("BackendServer: bad keystore " + path, e);
        }
    }

    // ------------------------------------------------------------------ request handling

    private static void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = readAll(ex.getRequestBody());
            // "/api/Account/GetUserPicture/" -> [Account, GetUserPicture]; "/api/Order/VerifyImage/7" -> [.., 7]
            List<String> parts = new ArrayList<>();
            for (String s : ex.getRequestURI().getPath().split("/")) if (!s.isEmpty()) parts.add(s);
            if (parts.size() < 3 || !parts.get(0).equalsIgnoreCase("api")) {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String key = (parts.get(1) + "/" + parts.get(2)).toLowerCase(Locale.ROOT);
            Store.Picture pic = picture(key, parts);
            if (pic != null) {
                send(ex, 200, pic.contentType(), pic.bytes);
                return;
            }
            JsonObject reply = new JsonObject();
            Action action = ROUTES.get(key);
            synchronized (BackendServer.class) {
                if (!(ex instanceof HttpsExchange)) store.cleartext.add(parts.get(1) + "/" + parts.get(2));
                try {
                    if (action == null) throw new Fail("Không hỗ trợ " + parts.get(1) + "/" + parts.get(2));
                    Req r = new Req(store, ex, body, parts.subList(3, parts.size()));
                    JsonObject data = action.run(r);
                    reply.addProperty("IsSuccess", true);
                    reply.addProperty("IsLogout", false);
                    reply.addProperty("Message", "");
                    reply.add("Data", data == null ? new JsonObject() : data);
                } catch (Fail | RuntimeException f) {
                    if (!(f instanceof Fail)) f.printStackTrace(); // a server slip still answers, so the app shows it
                    reply.addProperty("IsSuccess", false);
                    reply.addProperty("IsLogout", f instanceof Fail && ((Fail) f).logout);
                    reply.addProperty("Message", f instanceof Fail ? f.getMessage() : "Lỗi máy chủ: " + f);
                    reply.add("Data", null);
                }
            }
            send(ex, 200, "application/json; charset=utf-8", GSON.toJson(reply).getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    /** GET Account/Picture/{id} and Order/VerifyImage/{orderId} serve stored bytes. */
    private static Store.Picture picture(String key, List<String> parts) {
        if (parts.size() < 4 || !(key.equals("account/picture") || key.equals("order/verifyimage"))) return null;
        synchronized (BackendServer.class) {
            try {
                long id = Long.parseLong(parts.get(3));
                if (key.equals("account/picture")) return store.pictures.get(id);
                Store.Order o = store.orders.get(id);
                return o == null ? null : store.pictures.get(o.verifyPictureId);
            } catch (NumberFormatException e) {
                return null;
            }
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    // ------------------------------------------------------------------ request model

    /** A refusal: IsSuccess false with a Message the app shows; logout marks an unknown/ended token. */
    static class Fail extends Exception {
        private static final long serialVersionUID = 1L;
        final boolean logout;

        Fail(String message) {
            this(message, false);
        }

        Fail(String message, boolean logout) {
            super(message);
            this.logout = logout;
        }
    }

    /** Case-insensitive view of a JSON object (the app mixes AuthToken/authToken, pageIndex/PageIndex...). */
    static class P {
        final Map<String, JsonElement> map = new java.util.TreeMap<>(String.CASE_INSENSITIVE_ORDER);

        P(JsonObject o) {
            if (o != null) for (Map.Entry<String, JsonElement> e : o.entrySet()) map.put(e.getKey(), e.getValue());
        }

        private JsonPrimitive prim(String k) {
            JsonElement e = map.get(k);
            return e != null && e.isJsonPrimitive() ? e.getAsJsonPrimitive() : null;
        }

        boolean has(String k) {
            return prim(k) != null;
        }

        String str(String k) {
            JsonPrimitive p = prim(k);
            return p == null ? null : p.getAsString().trim();
        }

        /** Untrimmed text (passwords); "" when absent. */
        String raw(String k) {
            JsonPrimitive p = prim(k);
            return p == null ? "" : p.getAsString();
        }

        double num(String k, double def) {
            try {
                JsonPrimitive p = prim(k);
                return p == null || p.getAsString().trim().isEmpty() ? def : Double.parseDouble(p.getAsString().trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }

        long lng(String k, long def) {
            return (long) num(k, def);
        }

        int integer(String k, int def) {
            return (int) num(k, def);
        }

        boolean bool(String k) {
            JsonPrimitive p = prim(k);
            return p != null && (p.isBoolean() ? p.getAsBoolean() : "true".equalsIgnoreCase(p.getAsString().trim()));
        }

        P obj(String k) {
            JsonElement e = map.get(k);
            return new P(e != null && e.isJsonObject() ? e.getAsJsonObject() : null);
        }
    }

    /** One request: query, JSON body and multipart parts merged into p; uploaded files in files. */
    static class Req {
        final Store s;
        final P p;
        final List<String> rest;
        final List<Multipart.Part> files = new ArrayList<>();
        final String token;

        Req(Store s, HttpExchange ex, byte[] body, List<String> rest) {
            this.s = s;
            this.rest = rest;
            JsonObject all = new JsonObject();
            String query = ex.getRequestURI().getRawQuery();
            if (query != null) {
                for (String pair : query.split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) all.addProperty(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
                }
            }
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")) {
                for (Multipart.Part part : Multipart.parse(body, type)) {
                    if (part.fileName != null) {
                        files.add(part);
                        continue;
                    }
                    String text = part.text();
                    all.addProperty(part.name, text);
                    merge(all, text); // the "Data" part holds the request's JSON fields
                }
            } else if (body.length > 0) {
                merge(all, new String(body, StandardCharsets.UTF_8));
            }
            p = new P(all);
            token = p.str("AuthToken");
        }

        private static void merge(JsonObject into, String text) {
            try {
                JsonElement e = new JsonParser().parse(text);
                if (e.isJsonObject()) for (Map.Entry<String, JsonElement> en : e.getAsJsonObject().entrySet()) into.add(en.getKey(), en.getValue());
            } catch (RuntimeException ignored) {
                // a plain text part (e.g. the AuthToken part of UploadPicture)
            }
        }

        private static String decode(String s) {
            try {
                return URLDecoder.decode(s, "UTF-8");
            } catch (java.io.UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }

        /** The signed-in user; an unknown or ended token is a logout. Lat/Lng on the call update the position. */
        Store.User user() throws Fail {
            Store.User u = s.userByToken(token);
            if (u == null) throw new Fail("Phiên làm việc đã hết. Vui lòng đăng nhập lại", true);
            double lat = p.num("Lat", 0), lng = p.num("Lng", 0);
            if (lat != 0 || lng != 0) {
                u.lat = lat;
                u.lng = lng;
                u.posTime = Store.now();
            }
            return u;
        }

        Multipart.Part image() {
            for (Multipart.Part f : files) if ("Image".equalsIgnoreCase(f.name) && f.data.length > 0) return f;
            return null;
        }
    }

    static JsonObject data(Object... keyValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keyValues.length; i += 2) o.add((String) keyValues[i], GSON.toJsonTree(keyValues[i + 1]));
        return o;
    }
}
