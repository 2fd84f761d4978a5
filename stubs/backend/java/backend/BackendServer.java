// Stand-in for the app's backend server (the REST API declared in data/api/RestApi.kt): a small
// in-memory HTTP server on 127.0.0.1 that issues tokens, serves the catalogue of
// stubs/backend/catalog.json by timestamp, keeps user profiles and reply messages.
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class BackendServer {

    /** The nine catalogue lists (keys of catalog.json), their paths and the /v5/check keys, in the same order. */
    public static final String[] LISTS = {"taglist", "animelist", "authors", "studious", "anime-extra",
            "seasons", "replaces", "anime-seasons", "franchise"};
    private static final String[] PATHS = {"v2/taglist", "v1/animelist", "v1/authors", "v1/studious",
            "v2/anime-extra", "v1/seasons", "v1/replaces", "v1/anime-seasons", "v1/franchise"};
    private static final String[] CHECK_IN = {"tag_timestamp", "anime_timestamp", "authors_timestamp",
            "studious_timestamp", "extra_timestamp", "seasons_timestamp", "replaces_timestamp",
            "anime_seasons_timestamp", "franchise_timestamp"};
    private static final String[] CHECK_OUT = {"tag_update", "anime_update", "authors_update",
            "studious_update", "anime_extra_update", "seasons_update", "replaces_update",
            "anime_seasons_update", "franchise_update"};

    private final Gson gson = new Gson();
    private final HttpServer http;
    private final Map<String, List<JsonObject>> catalog = new LinkedHashMap<>();
    private JsonObject appVersion;
    private String lastStamp = "";
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final Map<String, JsonObject> profiles = new ConcurrentHashMap<>();
    private final List<JsonObject> replies = new CopyOnWriteArrayList<>();
    private final List<String> calls = new CopyOnWriteArrayList<>();

    private BackendServer(int port, File catalogFile) throws IOException {
        try (Reader r = Files.newBufferedReader(catalogFile.toPath(), StandardCharsets.UTF_8)) {
            JsonObject data = new JsonParser().parse(r).getAsJsonObject();
            appVersion = data.getAsJsonObject("app_version");
            for (String list : LISTS) {
                List<JsonObject> rows = new ArrayList<>();
                for (JsonElement e : data.getAsJsonArray(list)) {
                    rows.add(e.getAsJsonObject());
                    String ts = e.getAsJsonObject().get("timestamp").getAsString();
                    if (ts.compareTo(lastStamp) > 0) lastStamp = ts;
                }
                catalog.put(list, rows);
            }
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts on 127.0.0.1 (port 0 = a free port) with stubs/backend/catalog.json. */
    public static BackendServer start(int port) throws IOException {
        return start(port, null);
    }

    /** catalogPath null: system property kokkuri.backend.catalog, else stubs/backend/catalog.json in the working dir or a parent. */
    public static BackendServer start(int port, String catalogPath) throws IOException {
        if (catalogPath == null) catalogPath = System.getProperty("kokkuri.backend.catalog");
        File file = catalogPath != null ? new File(catalogPath) : null;
        for (File dir = new File(System.getProperty("user.dir")).getAbsoluteFile(); file == null && dir != null; dir = dir.getParentFile()) {
            File f = new File(dir, "stubs/backend/catalog.json");
            if (f.isFile()) file = f;
        }
        if (file == null) throw new IOException("stubs/backend/catalog.json not found");
        return new BackendServer(port, file);
    }

    public static void main(String[] args) throws IOException {
        BackendServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0, args.length > 1 ? args[1] : null);
        System.out.println(s.port());
        System.out.flush();
    }

    public int port() { return http.getAddress().getPort(); }

    /** "http://127.0.0.1:PORT", the value for the system property kokkuri.api.url. */
    public String url() { return "http://127.0.0.1:" + port(); }

    public void stop() { http.stop(0); }

    /** Bodies of /v1/send-reply (keys subject, from, text), oldest first. */
    public List<JsonObject> replies() { return replies; }

    /** Profiles by user id, in the UserProfileResponse shape (user_id, user_email, user_name, user_anime, user_season). */
    public Map<String, JsonObject> profiles() { return profiles; }

    /** "METHOD /path" of every request received, oldest first. */
    public List<String> calls() { return calls; }

    /** A token the server accepts, as /v1/get-token would issue it. */
    public String issueToken() {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.add(token);
        return token;
    }

    public synchronized void setAppVersion(int version) { appVersion.addProperty("version", version); }

    /** A copy of a catalogue row (list as in LISTS, id = its "_id", or "anime_id" for anime-seasons), or null. */
    public synchronized JsonObject row(String list, Object id) {
        JsonObject row = find(list, String.valueOf(id));
        return row == null ? null : row.deepCopy();
    }

    /** Adds or replaces a whole row (JSON text of the response model) with a new timestamp, which it returns. */
    public synchronized String put(String list, String rowJson) {
        JsonObject row = new JsonParser().parse(rowJson).getAsJsonObject();
        JsonObject old = find(list, row.get(key(list)).getAsString());
        if (old != null) rows(list).remove(old);
        return stamp(list, row);
    }

    /** Changes some fields of an existing row (JSON text, e.g. {"status":2}) and gives it a new timestamp, which it returns. */
    public synchronized String change(String list, Object id, String fieldsJson) {
        JsonObject row = find(list, String.valueOf(id));
        if (row == null) throw new IllegalArgumentException("no row " + id + " in " + list);
        for (Map.Entry<String, JsonElement> e : new JsonParser().parse(fieldsJson).getAsJsonObject().entrySet())
            row.add(e.getKey(), e.getValue());
        rows(list).remove(row);
        return stamp(list, row);
    }

    private List<JsonObject> rows(String list) {
        List<JsonObject> rows = catalog.get(list);
        if (rows == null) throw new IllegalArgumentException("unknown list " + list);
        return rows;
    }

    private static String key(String list) { return list.equals("anime-seasons") ? "anime_id" : "_id"; }

    private JsonObject find(String list, String id) {
        for (JsonObject row : rows(list)) if (row.get(key(list)).getAsString().equals(id)) return row;
        return null;
    }

    /** Timestamp now, or one second after the newest one given out, so every change is strictly newer. */
    private String stamp(String list, JsonObject row) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String now = f.format(new Date());
        if (now.compareTo(lastStamp) <= 0) {
            try {
                now = f.format(new Date(f.parse(lastStamp).getTime() + 1000));
            } catch (ParseException e) {
                throw new IllegalStateException(e);
            }
        }
        lastStamp = now;
        row.addProperty("timestamp", now);
        rows(list).add(row);
        return now;
    }

    /** Rows changed after the timestamp, oldest first (the app keeps the last row's timestamp). */
    private List<JsonObject> newer(String list, String since) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject row : rows(list)) if (row.get("timestamp").getAsString().compareTo(since) > 0) out.add(row);
        Collections.sort(out, (a, b) -> a.get("timestamp").getAsString().compareTo(b.get("timestamp").getAsString()));
        return out;
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        calls.add(ex.getRequestMethod() + " " + path);
        Object[] reply;
        try {
            String body = read(ex.getRequestBody());
            JsonObject in = body.trim().isEmpty() ? new JsonObject() : new JsonParser().parse(body).getAsJsonObject();
            synchronized (this) {
                reply = route(ex.getRequestMethod() + " " + path.replaceFirst("^/+", ""),
                        ex.getRequestHeaders().getFirst("Authorization"), in);
            }
        } catch (RuntimeException e) {
            reply = simple(400, "bad request: " + e.getMessage());
        }
        byte[] out = reply[1] == null ? new byte[0] : reply[1].toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders((Integer) reply[0], out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private Object[] route(String call, String auth, JsonObject in) {
        if (call.equals("POST v1/get-token")) {
            if (str(in, "username").isEmpty() || str(in, "password").isEmpty())
                return simple(401, "username and password required");
            JsonObject out = new JsonObject();
            out.addProperty("token", issueToken());
            return new Object[]{200, out};
        }
        if (call.equals("GET v1/appversion")) return new Object[]{200, appVersion};
        String token = auth == null ? "" : auth.startsWith("Bearer") ? auth.substring(6).trim() : auth;
        if (!tokens.contains(token)) return simple(401, "unauthorized");
        if (call.equals("POST v5/check")) {
            JsonObject out = new JsonObject();
            for (int i = 0; i < LISTS.length; i++) out.addProperty(CHECK_OUT[i], !newer(LISTS[i], str(in, CHECK_IN[i])).isEmpty());
            return new Object[]{200, out};
        }
        for (int i = 0; i < LISTS.length; i++)
            if (call.equals("POST " + PATHS[i])) return new Object[]{200, gson.toJsonTree(newer(LISTS[i], str(in, "timestamp")))};
        if (call.equals("POST v1/send-reply")) {
            replies.add(in);
            System.out.println("send-reply: " + in);
            return new Object[]{200, null};
        }
        String userId = str(in, "user_id");
        JsonObject profile = profiles.get(userId);
        if (call.equals("PUT v1/register")) {
            if (userId.isEmpty()) return simple(400, "user_id required");
            if (profile != null) return simple(409, "user exists");
            newProfile(in);
            return simple(200, "ok");
        }
        // the put-* calls keep the data of a user id not registered yet under a new profile
        if (profile == null && !userId.isEmpty() && call.matches("PUT v1/put-(anime|season)(-list)?")) profile = newProfile(in);
        if (profile == null && call.matches("POST v1/get-profile|PATCH v1/update|PUT v1/put-(anime|season)(-list)?"))
            return simple(userId.isEmpty() ? 400 : 404, "user not found");
        switch (call) {
            case "POST v1/get-profile":
                return new Object[]{200, profile};
            case "PATCH v1/update":
                if (!str(in, "user_name").isEmpty()) profile.addProperty("user_name", str(in, "user_name"));
                if (!str(in, "user_email").isEmpty()) profile.addProperty("user_email", str(in, "user_email"));
                return simple(200, "ok");
            case "PUT v1/put-anime":
                merge(profile.getAsJsonArray("user_anime"), "anime_id", in);
                return simple(200, "ok");
            case "PUT v1/put-season":
                merge(profile.getAsJsonArray("user_season"), "season_id", in);
                return simple(200, "ok");
            case "PUT v1/put-anime-list":
                if (in.has("user_anime")) for (JsonElement e : in.getAsJsonArray("user_anime")) merge(profile.getAsJsonArray("user_anime"), "anime_id", e.getAsJsonObject());
                return simple(200, "ok");
            case "PUT v1/put-season-list":
                if (in.has("user_season")) for (JsonElement e : in.getAsJsonArray("user_season")) merge(profile.getAsJsonArray("user_season"), "season_id", e.getAsJsonObject());
                return simple(200, "ok");
            default:
                return simple(404, "not found");
        }
    }

    private JsonObject newProfile(JsonObject in) {
        JsonObject profile = new JsonObject();
        profile.addProperty("user_id", str(in, "user_id"));
        profile.addProperty("user_email", str(in, "user_email"));
        profile.addProperty("user_name", str(in, "user_name"));
        profile.add("user_anime", new JsonArray());
        profile.add("user_season", new JsonArray());
        profiles.put(str(in, "user_id"), profile);
        return profile;
    }

    /** Sets the given (non-null) fields of the item with the same id, or adds the item; user_id is not kept per item. */
    private static void merge(JsonArray items, String idKey, JsonObject item) {
        if (str(item, idKey).isEmpty()) throw new IllegalArgumentException(idKey + " required");
        JsonObject target = null;
        for (JsonElement e : items) if (str(e.getAsJsonObject(), idKey).equals(str(item, idKey))) target = e.getAsJsonObject();
        if (target == null) items.add(target = new JsonObject());
        for (Map.Entry<String, JsonElement> e : item.entrySet())
            if (!e.getKey().equals("user_id") && !e.getValue().isJsonNull()) target.add(e.getKey(), e.getValue());
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static Object[] simple(int code, String message) {
        JsonObject out = new JsonObject();
        out.addProperty("code", code);
        out.addProperty("message", message);
        return new Object[]{code, out};
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
        return new String(buf.toByteArray(), StandardCharsets.UTF_8);
    }
}
