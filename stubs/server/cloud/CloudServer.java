package cloud;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the Vue cloud server (a server that commands the cameras; plain stand-in). It serves the
 * REST calls of com.cydenia.vuesdk.internal.RestClient over HTTPS on loopback, with the key the build
 * makes (system property test.keystore, password changeit). Its state lives in memory, seeded from a JSON
 * file (seed.json beside this file: users, cameras with owner and auth key, setting templates that each
 * user and camera gets a copy of, events, and runs of media items; times at or below 0 count seconds back
 * from the start). Media files are served from the folder media/ beside the seed: a camera's image is
 * media/<identifier>.jpg and every video clip is media/clip.ts. The e-mails it would send (verification
 * and password reset links, vue://... as the app's manifest takes them) go to an outbox.
 */
public class CloudServer {

    private static final char[] KEYSTORE_PASSWORD = "changeit".toCharArray();

    /** An e-mail that the server would have sent. */
    public static class Mail {
        public final String to;
        public final String subject;
        public final String link;

        Mail(String to, String subject, String link) {
            this.to = to;
            this.subject = subject;
            this.link = link;
        }

        @Override
        public String toString() {
            return "To: " + to + " | " + subject + " | " + link;
        }
    }

    private static class User {
        String userName;
        String password;
        boolean verified;
        String verificationCode;
        String resetCode;
        JsonObject settings;
        Set<String> pushTokens = new LinkedHashSet<>();
    }

    private static class Camera {
        String identifier;
        String owner;
        String name;
        String authKey;
        String status;
        String version;
        JsonObject settings;
    }

    private static class Item {
        String cameraId;
        String type;
        long utcTime;
    }

    private static class Event extends Item {
        String id;
        String subType;
    }

    private static class Media extends Item {
        int id;
        long duration;
        int contiguous;
        String key;
    }

    /** A seed entry: count media items of one type, every seconds apart. */
    private static class MediaRun extends Item {
        int count = 1;
        int every;
    }

    private static class Seed {
        List<User> users;
        JsonObject userSettings;
        List<Camera> cameras;
        JsonObject cameraSettings;
        List<Event> events;
        List<MediaRun> media;
    }

    private static class Refused extends RuntimeException {
        final int status;

        Refused(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final Seed seed;
    private final File mediaFolder;
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Camera> cameras = new LinkedHashMap<>();
    private final List<Event> events = new ArrayList<>();
    private final List<Media> media = new ArrayList<>();
    private final Map<String, String> accessTokens = new HashMap<>();
    private final Map<String, String> refreshTokens = new HashMap<>();
    private final List<Mail> outbox = new ArrayList<>();
    private HttpsServer server;
    private ExecutorService executor;
    private String hostPort;

    public CloudServer(File seedFile) throws IOException {
        try (Reader reader = new FileReader(seedFile, StandardCharsets.UTF_8)) {
            seed = gson.fromJson(reader, Seed.class);
        }
        mediaFolder = new File(seedFile.getParentFile(), "media");
        for (User user : seed.users) {
            addUser(user);
        }
        for (Camera camera : seed.cameras) {
            camera.settings = seed.cameraSettings.deepCopy();
            cameras.put(camera.identifier, camera);
        }
        long now = Instant.now().getEpochSecond();
        for (Event event : seed.events) {
            event.utcTime = event.utcTime > 0 ? event.utcTime : now + event.utcTime;
            event.id = String.valueOf(events.size() + 1);
            events.add(event);
        }
        for (MediaRun run : seed.media) {
            for (int i = 0; i < run.count; i++) {
                Media item = new Media();
                item.id = media.size() + 1;
                item.cameraId = run.cameraId;
                item.type = run.type;
                item.utcTime = (run.utcTime > 0 ? run.utcTime : now + run.utcTime) + (long) i * run.every;
                item.duration = "video".equals(run.type) ? run.every * 1000L : 0;
                item.contiguous = i > 0 ? 1 : 0;
                item.key = run.cameraId + "/" + item.id;
                media.add(item);
            }
        }
    }

    /** Listens on 127.0.0.1 at the given port (0 = any free port). */
    public void start(int port) throws IOException, GeneralSecurityException {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("test.keystore"))) {
            keyStore.load(in, KEYSTORE_PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, KEYSTORE_PASSWORD);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagers.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext("/", this::handle);
        server.createContext("/media/", this::serveFile);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
        hostPort = "127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** "127.0.0.1:port", the form the app's debug_server setting takes. */
    public String hostPort() {
        return hostPort;
    }

    public synchronized List<Mail> outbox() {
        return new ArrayList<>(outbox);
    }

    public synchronized List<String> pushTokens(String userName) {
        return new ArrayList<>(users.get(userName).pushTokens);
    }

    //region --HTTP--

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JsonElement answer;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
            if (exchange.getRequestMethod().equals("POST") && exchange.getRequestURI().getPath().equals("/oauth/token")) {
                params.putAll(parse(body));
            }
            answer = answer(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), params, body);
        } catch (RuntimeException e) {
            status = e instanceof Refused ? ((Refused) e).status : 400;
            JsonObject error = new JsonObject();
            error.addProperty("error_description", e.getMessage());
            answer = error;
        }
        byte[] bytes = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        send(exchange, status, bytes);
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/media/".length());
        File file = new File(mediaFolder, new File(name).getName());
        if (!file.isFile()) {
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            send(exchange, 404, "{\"error_description\":\"Not found\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        // an online camera keeps sending new images, so its image is as new as the request
        long modified = isOnline(name.replace(".jpg", "")) ? Instant.now().toEpochMilli() : file.lastModified();
        exchange.getResponseHeaders().set("Content-Type", name.endsWith(".jpg") ? "image/jpeg" : "video/mp2t");
        exchange.getResponseHeaders().set("Last-Modified",
                DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(modified).atOffset(ZoneOffset.UTC)));
        send(exchange, 200, Files.readAllBytes(file.toPath()));
    }

    private static void send(HttpExchange exchange, int status, byte[] bytes) throws IOException {
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> params = new HashMap<>();
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return params;
    }

    //endregion

    //region --Endpoints--

    private synchronized JsonElement answer(String method, String path, Map<String, String> params, String body) {
        String route = method + " " + path;
        switch (route) {
            case "POST /oauth/token":
                return token(params);
            case "POST /api/1/users":
                return createUser(params);
            case "POST /api/1/users/resetPassword": {
                User user = knownUser(params.get("userName"));
                user.resetCode = code();
                mail(user, "Reset your Vue password", "/verifyPasswordChange/" + user.userName + "/" + user.resetCode);
                return data(null, null);
            }
            case "POST /api/1/users/changePassword": {
                User user = knownUser(params.get("userName"));
                if (user.resetCode == null || !user.resetCode.equals(params.get("verificationCode"))) {
                    throw new Refused(400, "Invalid verification code");
                }
                user.password = required(params, "password");
                user.resetCode = null;
                return data(null, null);
            }
            default:
                break;
        }
        if (route.matches("POST /api/1/users/[^/]+/verify")) {
            User user = knownUser(path.split("/")[4]);
            if (user.verificationCode == null || !user.verificationCode.equals(params.get("verificationCode"))) {
                throw new Refused(400, "Invalid verification code");
            }
            user.verified = true;
            user.verificationCode = null;
            return data(null, null);
        }

        User user = users.get(accessTokens.get(params.get("access_token")));
        if (user == null) {
            throw new Refused(401, "Invalid access token");
        }
        switch (route) {
            case "DELETE /api/1/session":
                accessTokens.remove(params.get("access_token"));
                return data(null, null);
            case "POST /api/1/users/notifications/token":
                user.pushTokens.add(required(params, "deviceToken"));
                return data(null, null);
            case "DELETE /api/1/users/notifications/token":
                if (params.containsKey("deviceToken")) {
                    user.pushTokens.remove(params.get("deviceToken"));
                } else {
                    user.pushTokens.clear();
                }
                return data(null, null);
            case "GET /api/1/settings":
                return data("baseSettings", user.settings);
            case "POST /api/1/settings":
                updateSettings(user.settings, body);
                return data(null, null);
            case "GET /api/1/cameras":
                return data("cameras", cameras.values().stream()
                        .filter(camera -> user.userName.equals(camera.owner))
                        .map(this::listed).collect(Collectors.toList()));
            case "POST /api/1/cameras":
                return provision(user, params);
            case "GET /api/1/events":
                return data("events", select(events, user, null, params));
            case "GET /api/1/media":
                return data("media", media(user, null, params));
            default:
                break;
        }
        if (!path.startsWith("/api/1/cameras/")) {
            throw new Refused(404, "Not found");
        }
        String identifier = path.split("/")[4];
        Camera camera = cameras.get(identifier);
        if (camera == null || !user.userName.equals(camera.owner)) {
            throw new Refused(404, "Unknown camera " + identifier);
        }
        switch (method + " " + path.substring(("/api/1/cameras/" + identifier).length())) {
            case "DELETE ":
                camera.owner = null;
                return data(null, null);
            case "PUT ":
                camera.name = required(params, "name");
                return data(null, null);
            case "GET /version":
                return data("version", camera.version);
            case "GET /sleep":
                return data("sleepStatus", camera.status);
            case "POST /wake":
                if ("sleeping".equals(camera.status)) {
                    camera.status = "online";
                }
                return data(null, null);
            case "GET /events":
                return data("events", select(events, user, identifier, params));
            case "GET /media":
                return data("media", media(user, identifier, params));
            case "GET /media/videoAvailable":
                params.put("type", "video");
                return data("media", select(media, user, identifier, params).stream()
                        .map(item -> {
                            JsonObject available = new JsonObject();
                            available.addProperty("utcTime", item.utcTime);
                            available.addProperty("duration", item.duration);
                            available.addProperty("contiguous", item.contiguous);
                            return available;
                        }).collect(Collectors.toList()));
            case "GET /settings":
                return data("baseSettings", camera.settings);
            case "POST /settings":
                updateSettings(camera.settings, body);
                return data(null, null);
            default:
                throw new Refused(404, "Not found");
        }
    }

    private JsonElement token(Map<String, String> params) {
        User user;
        if ("password".equals(params.get("grant_type"))) {
            user = users.get(params.get("username"));
            if (user == null || !user.password.equals(params.get("password"))) {
                throw new Refused(400, "Invalid user name or password");
            }
        } else if ("refresh_token".equals(params.get("grant_type"))) {
            user = users.get(refreshTokens.remove(params.get("refresh_token")));
            if (user == null) {
                throw new Refused(400, "Invalid refresh token");
            }
        } else {
            throw new Refused(400, "Unsupported grant type");
        }
        String accessToken = UUID.randomUUID().toString();
        String refreshToken = UUID.randomUUID().toString();
        accessTokens.put(accessToken, user.userName);
        refreshTokens.put(refreshToken, user.userName);
        JsonObject answer = new JsonObject();
        answer.addProperty("access_token", accessToken);
        answer.addProperty("refresh_token", refreshToken);
        answer.addProperty("token_type", "bearer");
        answer.addProperty("verified", user.verified);
        return answer;
    }

    private JsonElement createUser(Map<String, String> params) {
        String userName = required(params, "userName");
        if (users.containsKey(userName)) {
            throw new Refused(409, "A user named " + userName + " already exists");
        }
        User user = new User();
        user.userName = userName;
        user.password = required(params, "password");
        user.verificationCode = code();
        addUser(user);
        mail(user, "Verify your Vue account", "/verifyUser/" + userName + "/" + user.verificationCode);
        return data(null, null);
    }

    private JsonElement provision(User user, Map<String, String> params) {
        Camera camera = cameras.get(params.get("cameraId"));
        if (camera == null || !camera.authKey.equals(params.get("authKey"))) {
            throw new Refused(400, "Unknown camera or wrong auth key");
        }
        if (camera.owner != null) {
            throw new Refused(409, "The camera belongs to an account already");
        }
        camera.owner = user.userName;
        if (params.get("name") != null && !params.get("name").isEmpty()) {
            camera.name = params.get("name");
        }
        return data(null, null);
    }

    //endregion

    //region --State--

    private synchronized boolean isOnline(String identifier) {
        return cameras.containsKey(identifier) && "online".equals(cameras.get(identifier).status);
    }

    private void addUser(User user) {
        user.settings = seed.userSettings.deepCopy();
        users.put(user.userName, user);
    }

    private User knownUser(String userName) {
        User user = users.get(userName);
        if (user == null) {
            throw new Refused(404, "Unknown user " + userName);
        }
        return user;
    }

    private String code() {
        return String.format("%06d", random.nextInt(1000000));
    }

    private void mail(User user, String subject, String path) {
        outbox.add(new Mail(user.userName, subject, "vue:/" + path));
    }

    private JsonObject listed(Camera camera) {
        JsonObject listed = new JsonObject();
        listed.addProperty("identifier", camera.identifier);
        listed.addProperty("name", camera.name);
        // the list knows online and offline; a sleeping camera says so through /sleep
        listed.addProperty("status", "online".equals(camera.status) ? "online" : "offline");
        listed.addProperty("thumbnailUrl", "https://" + hostPort + "/media/" + camera.identifier + ".jpg");
        return listed;
    }

    private List<JsonObject> media(User user, String cameraId, Map<String, String> params) {
        return select(media, user, cameraId, params).stream().map(item -> {
            JsonObject json = gson.toJsonTree(item).getAsJsonObject();
            if ("true".equals(params.get("requestStorageUrls"))) {
                JsonObject storage = new JsonObject();
                storage.addProperty("url", "https://" + hostPort + "/media/"
                        + ("video".equals(item.type) ? "clip.ts" : item.cameraId + ".jpg"));
                json.add("storage", storage);
            }
            return json;
        }).collect(Collectors.toList());
    }

    /** The user's items (of one camera if given) in the startTime/seconds window, one page: events newest first, media oldest first. */
    private <T extends Item> List<T> select(List<T> items, User user, String cameraId, Map<String, String> params) {
        long startTime = number(params, "startTime");
        long endTime = number(params, "seconds") > 0 ? startTime + number(params, "seconds") : Long.MAX_VALUE;
        long maxCount = number(params, "maxCount");
        Comparator<T> byTime = Comparator.comparingLong(item -> item.utcTime);
        return items.stream()
                .filter(item -> cameraId != null ? item.cameraId.equals(cameraId)
                        : user.userName.equals(cameras.get(item.cameraId).owner))
                .filter(item -> params.get("type") == null || params.get("type").equals(item.type))
                .filter(item -> item.utcTime >= startTime && item.utcTime < endTime)
                .sorted(items == media ? byTime : byTime.reversed())
                .skip(maxCount > 0 ? maxCount * number(params, "pageOffset") : 0)
                .limit(maxCount > 0 ? maxCount : Long.MAX_VALUE)
                .collect(Collectors.toList());
    }

    private static void updateSettings(JsonObject settings, String body) {
        JsonObject changes = JsonParser.parseString(body).getAsJsonObject().getAsJsonObject("baseSettings");
        for (Map.Entry<String, JsonElement> change : changes.entrySet()) {
            JsonObject setting = settings.getAsJsonObject(change.getKey());
            if (setting == null) {
                throw new Refused(400, "Unknown setting " + change.getKey());
            }
            setting.add("state", change.getValue().getAsJsonObject().get("state"));
        }
    }

    private JsonObject data(String key, Object value) {
        JsonObject data = new JsonObject();
        data.addProperty("code", 0);
        data.addProperty("description", "OK");
        if (key != null) {
            data.add(key, gson.toJsonTree(value));
        }
        JsonObject answer = new JsonObject();
        answer.add("data", data);
        return answer;
    }

    private static String required(Map<String, String> params, String name) {
        String value = params.get(name);
        if (value == null || value.isEmpty()) {
            throw new Refused(400, name + " is required");
        }
        return value;
    }

    private static long number(Map<String, String> params, String name) {
        try {
            return params.containsKey(name) ? Long.parseLong(params.get(name)) : 0;
        } catch (NumberFormatException e) {
            throw new Refused(400, name + " must be a number");
        }
    }

    //endregion
}
