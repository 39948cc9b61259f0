/*
 * Stand-in for the app's REST backend, which is not served here. A small HTTPS server on
 * 127.0.0.1:443 that answers the calls of api/ApiService (and the newsletter sign-up) under every
 * host name the app uses: the build maps those names to 127.0.0.1 through a hosts file and makes
 * the certificate with keytool (see pom.xml). Its data lives in memory for the life of the JVM and
 * every answer comes from earlier requests; sign-in, ads, weather and events are computed from the
 * request itself. Subscriptions always answer unpaid: only test code can set a user paid.
 */
package com.soltavia.apiarybook.backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.net.ssl.SSLContext;

public final class BackendServer {

    private static final Gson GSON = new Gson();
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    private static final DateTimeFormatter SYNC_STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS");
    private static final int PAGE_SIZE = 10;
    private static final int TEAM_LIMIT = 10;
    /** Reference columns of synced rows and the tables they point at. */
    private static final Map<String, String> REFERENCES = Map.of("apiaryid", "apiaries", "hiveid", "hives",
            "fileid", "files", "queenid", "queens", "hivequeenid", "hivequeens", "rearingid", "rearings");

    private static final String OWNER_THREAD = "backend-owner";
    private static BackendServer instance;

    private final HttpsServer server;
    /** Lives as long as the server; interrupting it stops the server. */
    private final Thread owner;
    private final Map<String, Route> routes = new HashMap<>();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Token> accessTokens = new HashMap<>();
    private final Map<String, User> refreshTokens = new HashMap<>();
    private final List<Team> teams = new ArrayList<>();
    private final List<Conversation> conversations = new ArrayList<>();
    private final List<Mentorship> mentorships = new ArrayList<>();
    private final List<Post> posts = new ArrayList<>();
    private final List<Article> articles = new ArrayList<>();
    private final List<JsonObject> reports = new ArrayList<>();
    private final Set<String> adsShown = new HashSet<>();
    private final List<Map<String, String>> adClicks = new ArrayList<>();
    private final Set<String> newsletter = new HashSet<>();
    private String publishedVersion;
    private long tokenLifetimeSeconds = 3600;

    /**
     * Starts the server on port 443 of the loopback address the build's hosts file names
     * (-Dbackend.address, 127.0.0.1 by default) unless it runs already, and returns it. The certificate
     * comes from the JVM's key store (-Djavax.net.ssl.keyStore, set by the build).
     */
    public static synchronized BackendServer start() throws IOException {
        if (instance == null || !instance.owner.isAlive()) {
            // Robolectric loads this class anew for each sandbox: a server that another copy of
            // the class started holds the port, so it stops first, and its data goes with it
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread.getName().equals(OWNER_THREAD)) {
                    thread.interrupt();
                    try {
                        thread.join();
                    } catch (InterruptedException e) {
                        throw new IOException(e);
                    }
                }
            }
            instance = new BackendServer();
        }
        return instance;
    }

    public static void main(String[] args) throws IOException {
        start();
    }

    private BackendServer() throws IOException {
        try {
            server = HttpsServer.create(new InetSocketAddress(System.getProperty("backend.address", "127.0.0.1"), 443), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        server.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "backend");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", this::serve);

        on("POST Token", false, this::token);
        on("POST api/Account/Register", false, this::register);
        for (String document : List.of("Profile", "SocialLinks", "ShortBio", "PublicProfile")) {
            on("GET api/Account/" + document, true, r -> r.user.documents.computeIfAbsent(document, k -> new JsonObject()));
            on("POST api/Account/" + document, true, r -> saveDocument(r, document));
        }
        on("GET api/Users", true, this::searchUsers);
        on("GET api/User/Info", true, this::userInfo);
        on("POST api/FcmToken", true, this::registerFcmToken);
        on("POST api/Backup/Upload", true, this::uploadBackup);
        on("GET api/Backup/Download", true, this::downloadBackup);
        on("GET api/Subscription/Info", true, this::subscription);
        on("GET api/Subscription/Plans", true, r -> plans());
        on("GET api/Sync", true, this::pullChanges);
        on("POST api/Sync", true, this::pushChanges);
        on("GET api/Teams", true, this::getTeams);
        on("POST api/Teams", true, r -> saveTeam(r, null));
        on("PUT api/Teams", true, r -> saveTeam(r, findTeam(r.q("id"))));
        on("POST api/Teams/Invite", true, this::invite);
        on("POST api/Teams/Action", true, this::teamAction);
        on("GET api/Messaging", true, this::getMessages);
        on("POST api/Messaging", true, this::sendMessage);
        on("GET api/Mentorship", true, this::getMentorship);
        on("POST api/Mentorship", true, this::saveMentorship);
        on("GET api/Mentorships", true, this::getMentorships);
        on("GET api/Posts", true, this::getPosts);
        on("POST api/Posts", true, this::createPost);
        on("GET api/BestPractices", true, this::getBestPractices);
        on("GET api/BestPractices/Comments", true, r -> findArticle(r.q("id")).commentList);
        on("POST api/BestPractices/Comment", true, this::comment);
        on("POST api/BestPractices/Reaction", true, this::react);
        on("POST api/ReportsApi", true, this::report);
        on("GET api/Adopt/Enrollment", true, r -> Boolean.TRUE.equals(r.user.enrolled) ? null : error(404, "NotEnrolled"));
        on("POST api/Adopt/Enrollment", true, this::enroll);
        on("GET api/AdsApi", false, this::ad);
        on("GET api/AdsApi/Logo", false, this::adLogo);
        on("POST api/AdClicksApi", false, this::adClick);
        on("GET php/getEvents.php", false, r -> events(r.q("country"), null));
        on("GET php/getEvent.php", false, r -> events(null, r.q("id")));
        on("GET php/getAppInfo.php", false, r -> publishedVersion == null ? failure("No version published", null)
                : failure(null, json("Version", publishedVersion)));
        on("GET php/newsletter.php", false, this::subscribeNewsletter);
        on("GET data/2.5/weather", false, r -> weather(r, false));
        on("GET data/2.5/forecast/daily", false, r -> weather(r, true));
        server.start();
        owner = new Thread(() -> {
            try {
                Thread.sleep(Long.MAX_VALUE);
            } catch (InterruptedException e) {
                server.stop(0);
            }
        }, OWNER_THREAD);
        owner.setDaemon(true);
        owner.start();
    }

    // ---- what only tests may do -------------------------------------------------------------

    /** Gives the user a paid subscription: Status "Active" until endDate (yyyy-MM-ddTHH:mm:ss). */
    public synchronized void setPaid(String email, String title, int limit, String endDate) {
        User user = users.get(email.toLowerCase(Locale.ROOT));
        user.subscription = json("Title", title);
        user.subscription.addProperty("Status", "Active");
        user.subscription.addProperty("EndDate", endDate);
        user.subscription.addProperty("Limit", limit);
    }

    /** Publishes a best practice article, as the site's editors do; returns its id. */
    public synchronized String publishBestPractice(String title, String summary, String details) {
        Article article = new Article();
        article.title = title;
        article.summary = summary;
        article.details = details;
        article.createdate = now();
        articles.add(article);
        return article.id;
    }

    /** Publishes the app version that the app-info call reports. */
    public synchronized void publishVersion(String version) {
        publishedVersion = version;
    }

    /** Lifetime of the access tokens handed out from now on. */
    public synchronized void setTokenLifetime(long seconds) {
        tokenLifetimeSeconds = seconds;
    }

    // ---- plumbing ----------------------------------------------------------------------------

    private interface Handler {
        Object handle(Request request) throws IOException;
    }

    private static final class Route {
        final boolean authorized;
        final Handler handler;

        Route(boolean authorized, Handler handler) {
            this.authorized = authorized;
            this.handler = handler;
        }
    }

    private static final class Request {
        final HttpExchange exchange;
        final String host;
        final Map<String, String> query;
        final byte[] body;
        User user;

        Request(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            host = exchange.getRequestHeaders().getFirst("Host");
            query = decodeForm(exchange.getRequestURI().getRawQuery());
            body = exchange.getRequestBody().readAllBytes();
        }

        String q(String name) {
            return query.get(name);
        }

        JsonObject json() {
            return JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    /** An answer other than "200 with this object as JSON". */
    private static final class Reply {
        final int code;
        final String type;
        final byte[] body;

        Reply(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }
    }

    private static final class NotFound extends RuntimeException {
        NotFound(String message) {
            super(message);
        }
    }

    private void on(String route, boolean authorized, Handler handler) {
        routes.put(route, new Route(authorized, handler));
    }

    private void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Request request = new Request(exchange);
            String path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "");
            Route route = routes.get(exchange.getRequestMethod() + " " + path);
            synchronized (this) {
                if (route == null) {
                    reply = error(404, "No HTTP resource was found that matches the request URI.");
                } else if (route.authorized && (request.user = authorize(exchange)) == null) {
                    reply = error(401, "Authorization has been denied for this request.");
                } else {
                    Object answer = route.handler.handle(request);
                    reply = answer instanceof Reply ? (Reply) answer
                            : answer == null ? new Reply(200, null, new byte[0])
                            : new Reply(200, "application/json; charset=utf-8", GSON.toJson(answer).getBytes(StandardCharsets.UTF_8));
                }
            }
        } catch (NotFound e) {
            reply = error(404, e.getMessage());
        } catch (JsonParseException | IllegalStateException | IllegalArgumentException | NullPointerException | DateTimeParseException e) {
            reply = error(400, "The request is invalid.");
        } catch (RuntimeException e) {
            reply = error(500, e.toString());
        }
        if (reply.type != null) {
            exchange.getResponseHeaders().set("Content-Type", reply.type);
        }
        exchange.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    /** The signed-in user of an "Authorization: Bearer token" header, or null. */
    private User authorize(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        Token token = header == null || !header.startsWith("Bearer ") ? null : accessTokens.get(header.substring(7));
        return token == null || token.expires.isBefore(Instant.now()) ? null : token.user;
    }

    private static Reply error(int code, String message) {
        return new Reply(code, "application/json; charset=utf-8", GSON.toJson(json("Message", message)).getBytes(StandardCharsets.UTF_8));
    }

    /** The {error, error_msg, data} envelope of the php calls. */
    private static JsonObject failure(String message, JsonElement data) {
        JsonObject answer = new JsonObject();
        answer.addProperty("error", message != null);
        if (message != null) {
            answer.addProperty("error_msg", message);
        }
        answer.add("data", data);
        return answer;
    }

    private static JsonObject json(String key, String value) {
        JsonObject object = new JsonObject();
        object.addProperty(key, value);
        return object;
    }

    private static String text(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static boolean empty(String value) {
        return value == null || value.trim().isEmpty();
    }

    private static Map<String, String> decodeForm(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    values.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return values;
    }

    private static String newId() {
        return UUID.randomUUID().toString();
    }

    private static String now() {
        return LocalDateTime.now(ZoneOffset.UTC).format(STAMP);
    }

    // ---- accounts and tokens -----------------------------------------------------------------

    private static final class User {
        final String id = newId();
        final String email;
        final String password;
        /** The Account/* documents (Profile, SocialLinks, ShortBio, PublicProfile) as last saved. */
        final Map<String, JsonObject> documents = new HashMap<>();
        final Map<String, byte[]> backups = new HashMap<>();
        final List<JsonObject> syncLog = new ArrayList<>();
        final List<String> fcmTokens = new ArrayList<>();
        /** When the user last read each kind of list, for the counts of what is new. */
        final Map<String, String> seen = new HashMap<>();
        Boolean enrolled;
        JsonObject subscription;

        User(String email, String password) {
            this.email = email;
            this.password = password;
        }

        String name() {
            JsonObject profile = documents.get("Profile");
            return ((empty(text(profile, "Name")) ? "" : text(profile, "Name")) + " "
                    + (empty(text(profile, "Surname")) ? "" : text(profile, "Surname"))).trim();
        }
    }

    private static final class Token {
        final User user;
        final Instant expires;

        Token(User user, Instant expires) {
            this.user = user;
            this.expires = expires;
        }
    }

    private Object register(Request r) {
        JsonObject body = r.json();
        String email = text(body, "Email");
        String password = text(body, "Password");
        if (empty(email) || empty(password) || (body.has("ConfirmPassword") && !password.equals(text(body, "ConfirmPassword")))) {
            return error(400, "The request is invalid.");
        }
        if (users.containsKey(email.toLowerCase(Locale.ROOT))) {
            return error(400, "Email '" + email + "' is already taken.");
        }
        User user = new User(email, password);
        JsonObject profile = json("Id", user.id);
        profile.addProperty("Name", text(body, "Name"));
        profile.addProperty("Surname", text(body, "Surname"));
        user.documents.put("Profile", profile);
        users.put(email.toLowerCase(Locale.ROOT), user);
        return null;
    }

    /** OAuth password and refresh_token grants; a refresh token is good for one use. */
    private Object token(Request r) {
        Map<String, String> form = decodeForm(new String(r.body, StandardCharsets.UTF_8));
        User user;
        if ("password".equals(form.get("grant_type"))) {
            user = form.get("username") == null ? null : users.get(form.get("username").toLowerCase(Locale.ROOT));
            if (user == null || !user.password.equals(form.get("password"))) {
                return oauthError("invalid_grant", "The user name or password is incorrect.");
            }
        } else if ("refresh_token".equals(form.get("grant_type"))) {
            user = refreshTokens.remove(String.valueOf(form.get("refresh_token")));
            if (user == null) {
                return oauthError("invalid_grant", "The refresh token is invalid.");
            }
        } else {
            return oauthError("unsupported_grant_type", null);
        }
        ZonedDateTime issued = ZonedDateTime.now(ZoneOffset.UTC);
        ZonedDateTime expires = issued.plusSeconds(tokenLifetimeSeconds);
        JsonObject answer = json("access_token", newId().replace("-", ""));
        answer.addProperty("token_type", "bearer");
        answer.addProperty("expires_in", tokenLifetimeSeconds);
        answer.addProperty("refresh_token", newId().replace("-", ""));
        answer.addProperty("userName", user.email);
        answer.addProperty(".issued", issued.format(DateTimeFormatter.RFC_1123_DATE_TIME));
        answer.addProperty(".expires", expires.format(DateTimeFormatter.RFC_1123_DATE_TIME));
        accessTokens.put(text(answer, "access_token"), new Token(user, expires.toInstant()));
        refreshTokens.put(text(answer, "refresh_token"), user);
        return answer;
    }

    private static Reply oauthError(String error, String description) {
        JsonObject answer = json("error", error);
        answer.addProperty("error_description", description);
        return new Reply(400, "application/json; charset=utf-8", GSON.toJson(answer).getBytes(StandardCharsets.UTF_8));
    }

    private Object saveDocument(Request r, String name) {
        JsonObject saved = r.user.documents.computeIfAbsent(name, k -> new JsonObject());
        JsonObject body = r.json();
        if (name.equals("PublicProfile") && !empty(text(body, "CustomUrl")) && users.values().stream().anyMatch(other -> other != r.user
                && other.documents.containsKey(name) && text(body, "CustomUrl").equalsIgnoreCase(text(other.documents.get(name), "CustomUrl")))) {
            return error(409, "CustomUrlTaken");
        }
        body.entrySet().forEach(entry -> saved.add(entry.getKey(), entry.getValue()));
        if (name.equals("Profile")) {
            saved.addProperty("Id", r.user.id);
        }
        return null;
    }

    private Object searchUsers(Request r) {
        // "all" is what the users screen asks while no search is active
        String query = r.q("query") == null || r.q("query").equals("all") ? "" : r.q("query").toLowerCase(Locale.ROOT);
        int max = r.q("max") == null ? 0 : Integer.parseInt(r.q("max"));
        return users.values().stream()
                .filter(user -> user != r.user && (user.name().toLowerCase(Locale.ROOT).contains(query) || user.email.toLowerCase(Locale.ROOT).contains(query)))
                .limit(max > 0 ? max : Long.MAX_VALUE)
                .map(user -> user.documents.get("Profile"))
                .collect(Collectors.toList());
    }

    private User userById(String id) {
        return users.values().stream().filter(user -> user.id.equals(id)).findFirst().orElse(null);
    }

    /** What appeared since the user last read each list, written by others. */
    private Object userInfo(Request r) {
        User me = r.user;
        JsonObject answer = new JsonObject();
        String practicesSince = me.seen.getOrDefault("bestpractices", "");
        answer.addProperty("bestpractices", articles.stream().filter(a -> a.createdate.compareTo(practicesSince) > 0).count());
        String mentorsSince = me.seen.getOrDefault("mentors", "");
        answer.addProperty("mentors", mentorships.stream().filter(m -> m.created.compareTo(mentorsSince) > 0 && !m.userid.equals(me.id)).count());
        String messagesSince = me.seen.getOrDefault("messages", "");
        answer.addProperty("messages", conversations.stream().filter(c -> c.a == me || c.b == me).flatMap(c -> c.messages.stream())
                .filter(m -> m.messagedate.compareTo(messagesSince) > 0 && !m.userid.equals(me.id)).count());
        String postsSince = me.seen.getOrDefault("posts", "");
        answer.addProperty("posts", posts.stream().filter(p -> p.created.compareTo(postsSince) > 0 && !p.participantId.equals(me.id)).count());
        answer.addProperty("mentorship", mentorships.stream().anyMatch(m -> m.userid.equals(me.id)));
        return answer;
    }

    private Object registerFcmToken(Request r) {
        if (empty(r.q("token"))) {
            return error(400, "The request is invalid.");
        }
        if (!r.user.fcmTokens.contains(r.q("token"))) {
            r.user.fcmTokens.add(r.q("token"));
        }
        return null;
    }

    private Object subscription(Request r) {
        return r.user.subscription == null ? error(404, "NoSubscription") : r.user.subscription;
    }

    private static JsonArray plans() {
        JsonArray plans = new JsonArray();
        String[][] catalogue = {{"ProMonthly", "Pro", "Every feature, billed monthly", "2.99", "1", "Month"},
                {"ProYearly", "Pro", "Every feature, billed yearly", "29.99", "12", "Year"}};
        for (String[] row : catalogue) {
            JsonObject plan = json("Name", row[0]);
            plan.addProperty("Title", row[1]);
            plan.addProperty("Description", row[2]);
            plan.addProperty("Price", row[3]);
            JsonObject currency = json("Abrv", "EUR");
            currency.addProperty("Name", "Euro");
            plan.add("Currency", currency);
            JsonObject period = json("Months", row[4]);
            period.addProperty("Name", row[5]);
            plan.add("BillingPeriod", period);
            plans.add(plan);
        }
        return plans;
    }

    // ---- backups -----------------------------------------------------------------------------

    /** Keeps each uploaded file of the multipart body under its file name. */
    private Object uploadBackup(Request r) {
        String type = r.exchange.getRequestHeaders().getFirst("Content-Type");
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(type == null ? "" : type);
        if (!boundary.find()) {
            return error(400, "The request is invalid.");
        }
        byte[] delimiter = ("--" + boundary.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        List<String> stored = new ArrayList<>();
        int part = indexOf(r.body, delimiter, 0);
        while (part >= 0) {
            int headers = part + delimiter.length + 2;
            int content = indexOf(r.body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headers);
            int next = content < 0 ? -1 : indexOf(r.body, delimiter, content + 4);
            if (next < 0) {
                break;
            }
            Matcher name = Pattern.compile("filename=\"([^\"]*)\"").matcher(new String(r.body, headers, content - headers, StandardCharsets.UTF_8));
            if (name.find()) {
                r.user.backups.put(name.group(1), Arrays.copyOfRange(r.body, content + 4, next - 2));
                stored.add(name.group(1));
            }
            part = next;
        }
        return stored.isEmpty() ? error(400, "NoFile") : stored;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private Object downloadBackup(Request r) {
        byte[] file = r.user.backups.get(String.valueOf(r.q("filename")));
        return file == null ? error(404, "FileNotFound") : new Reply(200, "application/octet-stream", file);
    }

    // ---- cloud sync --------------------------------------------------------------------------

    /** The user's logged changes after "since" (UTC), in the order they were logged. */
    private Object pullChanges(Request r) {
        String since = r.q("since").replace(' ', 'T');
        Instant after = LocalDateTime.parse(since.length() > 19 ? since : since + ".000", SYNC_STAMP).toInstant(ZoneOffset.UTC);
        JsonArray logs = new JsonArray();
        r.user.syncLog.stream()
                .filter(log -> LocalDateTime.parse(text(log, "SyncDate"), SYNC_STAMP).toInstant(ZoneOffset.UTC).isAfter(after))
                .forEach(logs::add);
        return syncAnswer(r, logs);
    }

    private static JsonObject syncAnswer(Request r, JsonArray logs) {
        JsonObject answer = json("LastSyncDate", LocalDateTime.now(ZoneOffset.UTC).format(SYNC_STAMP));
        answer.add("SyncLogs", logs);
        answer.addProperty("Transaction", r.q("transaction"));
        return answer;
    }

    /**
     * Logs the uploaded changes and answers, for each, its SyncID with the uploader's own row id in
     * SyncData. Logged rows carry SyncIDs in their reference columns, so another device can find
     * the rows they point at; their local id ("_id" of a table row, "id" of a record the app's
     * screens log) means nothing there and is left out.
     */
    private Object pushChanges(Request r) {
        JsonArray uploaded = JsonParser.parseString(new String(r.body, StandardCharsets.UTF_8)).getAsJsonArray();
        Map<String, String> created = new HashMap<>();
        JsonArray answered = new JsonArray();
        for (JsonElement element : uploaded) {
            JsonObject log = element.getAsJsonObject();
            String table = text(log, "TableName");
            String operation = text(log, "Operation");
            String rowId = text(log, "RowId");
            String syncId = text(log, "SyncId");
            if ("CREATE".equals(operation)) {
                syncId = newId();
                created.put(table + ":" + number(rowId), syncId);
            } else if (syncId == null) {
                syncId = created.get(table + ":" + number(rowId));
            }
            String date = LocalDateTime.now(ZoneOffset.UTC).format(SYNC_STAMP);
            JsonObject entry = json("Operation", operation);
            entry.addProperty("TableName", table);
            entry.addProperty("SyncID", syncId);
            entry.addProperty("SyncDate", date);
            entry.addProperty("UserID", r.user.id);
            if (syncId != null) {
                JsonObject logged = entry.deepCopy();
                logged.addProperty("SyncData", translate(text(log, "RowData"), text(log, "SyncData"), created));
                r.user.syncLog.add(logged);
            }
            entry.addProperty("SyncData", rowId);
            answered.add(entry);
        }
        return syncAnswer(r, answered);
    }

    /** Swaps the uploader's row ids in reference columns for SyncIDs (rows are Base64 JSON). */
    private static String translate(String rowData, String mappingData, Map<String, String> created) {
        if (empty(rowData)) {
            return rowData;
        }
        JsonObject row = JsonParser.parseString(new String(Base64.getDecoder().decode(rowData), StandardCharsets.UTF_8)).getAsJsonObject();
        Map<String, String> known = new HashMap<>(created);
        if (!empty(mappingData)) {
            for (JsonElement mapping : JsonParser.parseString(new String(Base64.getDecoder().decode(mappingData), StandardCharsets.UTF_8)).getAsJsonArray()) {
                JsonObject m = mapping.getAsJsonObject();
                if (text(m, "SyncId") != null) {
                    known.put(text(m, "TableName") + ":" + number(text(m, "RowId")), text(m, "SyncId"));
                }
            }
        }
        row.remove("_id");
        row.remove("id");
        // dates are kept as dates: rows come down with them in ISO form, which the app turns back
        for (Map.Entry<String, JsonElement> column : row.entrySet()) {
            String value = column.getKey().contains("date") && !column.getValue().isJsonNull() ? column.getValue().getAsString() : "";
            if (value.matches("\\d{2}/\\d{2}/\\d{4}")) {
                column.setValue(new JsonPrimitive(value.substring(6) + "-" + value.substring(3, 5) + "-" + value.substring(0, 2)));
            }
        }
        for (Map.Entry<String, String> reference : REFERENCES.entrySet()) {
            String value = text(row, reference.getKey());
            String syncId = value == null ? null : known.get(reference.getValue() + ":" + number(value));
            if (syncId != null) {
                row.addProperty(reference.getKey(), syncId);
            }
        }
        return Base64.getEncoder().encodeToString(row.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** "5", "5.0" and 5 name the same row. */
    private static String number(String value) {
        return value != null && value.matches("\\d+\\.0+") ? value.substring(0, value.indexOf('.')) : value;
    }

    // ---- teams -------------------------------------------------------------------------------

    private static final class Team {
        final String id = newId();
        String name;
        String description;
        final List<TeamUser> teamusers = new ArrayList<>();
    }

    private static final class TeamUser {
        final String id = newId();
        String userid;
        String description;
        String email;
        TeamRole teamrole;
    }

    /** Owner, Member or Invited. */
    private static final class TeamRole {
        final String id;
        final String role;
        final String description;

        TeamRole(String role) {
            this.id = role.toLowerCase(Locale.ROOT);
            this.role = role;
            this.description = role;
        }
    }

    /** A team as its reader sees it: "userid" names the reader. */
    private static JsonObject view(Team team, User reader) {
        JsonObject answer = GSON.toJsonTree(team).getAsJsonObject();
        answer.addProperty("userid", reader.id);
        return answer;
    }

    private Team findTeam(String id) {
        return teams.stream().filter(team -> team.id.equals(id)).findFirst().orElseThrow(() -> new NotFound("TeamNotFound"));
    }

    private Team teamOf(User user) {
        return teams.stream().filter(team -> team.teamusers.stream().anyMatch(member -> member.userid.equals(user.id)
                && !member.teamrole.role.equals("Invited"))).findFirst().orElse(null);
    }

    private static TeamUser member(User user, String role) {
        TeamUser member = new TeamUser();
        member.userid = user.id;
        member.description = user.name().isEmpty() ? user.email : user.name();
        member.email = user.email;
        member.teamrole = new TeamRole(role);
        return member;
    }

    private Object getTeams(Request r) {
        if (r.q("id") != null) {
            return view(findTeam(r.q("id")), r.user);
        }
        return teams.stream().filter(team -> team.teamusers.stream().anyMatch(member -> member.userid.equals(r.user.id)))
                .map(team -> view(team, r.user)).collect(Collectors.toList());
    }

    /** Creates a team owned by the caller (team == null) or renames the caller's team. */
    private Object saveTeam(Request r, Team team) {
        JsonObject body = r.json();
        if (empty(text(body, "name"))) {
            return error(400, "The request is invalid.");
        }
        if (team == null) {
            if (teamOf(r.user) != null) {
                return error(400, "UserOtherTeam");
            }
            team = new Team();
            team.teamusers.add(member(r.user, "Owner"));
            teams.add(team);
        } else if (team.teamusers.stream().noneMatch(member -> member.userid.equals(r.user.id) && member.teamrole.role.equals("Owner"))) {
            return error(403, "NotTeamOwner");
        }
        team.name = text(body, "name");
        team.description = text(body, "description");
        return view(team, r.user);
    }

    private Object invite(Request r) {
        Team team = teams.stream().filter(t -> t.id.equals(r.q("teamId"))).findFirst().orElse(null);
        User invited = r.q("email") == null ? null : users.get(r.q("email").toLowerCase(Locale.ROOT));
        if (team == null) {
            return error(400, "TeamNotFound");
        } else if (invited == null) {
            return error(400, "EmailNotFound");
        } else if (team.teamusers.stream().anyMatch(member -> member.userid.equals(invited.id))) {
            return error(400, "UserAlreadyInvited");
        } else if (teamOf(invited) != null) {
            return error(400, "UserOtherTeam");
        } else if (team.teamusers.size() >= TEAM_LIMIT) {
            return error(400, "TeamLimit");
        }
        team.teamusers.add(member(invited, "Invited"));
        return null;
    }

    /** "Accept" by the invited user joins the team; "Cancel" drops an invitation or a member. */
    private Object teamAction(Request r) {
        for (Team team : teams) {
            for (TeamUser member : team.teamusers) {
                if (!member.id.equals(r.q("id"))) {
                    continue;
                }
                if ("Accept".equals(r.q("action")) && member.userid.equals(r.user.id) && member.teamrole.role.equals("Invited")) {
                    member.teamrole = new TeamRole("Member");
                } else if ("Cancel".equals(r.q("action")) && !member.teamrole.role.equals("Owner")) {
                    team.teamusers.remove(member);
                } else {
                    return error(400, "ActionNotAllowed");
                }
                return null;
            }
        }
        return error(404, "TeamUserNotFound");
    }

    // ---- messages ----------------------------------------------------------------------------

    private static final class Conversation {
        final String id = newId();
        final User a;
        final User b;
        final List<Message> messages = new ArrayList<>();

        Conversation(User a, User b) {
            this.a = a;
            this.b = b;
        }

        User other(User user) {
            return user == a ? b : a;
        }
    }

    private static final class Message {
        final String id = newId();
        String conversationid;
        String userid;
        String content;
        String messagedate;
    }

    /** A message as the reader sees it: participantid is the other side, info a name. */
    private static JsonObject view(Conversation conversation, Message message, User reader, String info) {
        JsonObject answer = GSON.toJsonTree(message).getAsJsonObject();
        answer.addProperty("participantid", conversation.other(reader).id);
        answer.addProperty("info", info);
        return answer;
    }

    private Conversation conversation(User user, User other) {
        return conversations.stream().filter(c -> (c.a == user && c.b == other) || (c.a == other && c.b == user)).findFirst().orElse(null);
    }

    private Object getMessages(Request r) {
        r.user.seen.put("messages", now());
        if (r.q("participantId") != null) {
            User other = userById(r.q("participantId"));
            if (other == null) {
                return error(404, "UserNotFound");
            }
            Conversation conversation = conversation(r.user, other);
            return conversation == null ? List.of() : conversation.messages.stream()
                    .map(m -> view(conversation, m, r.user, userById(m.userid).name())).collect(Collectors.toList());
        }
        return conversations.stream().filter(c -> !c.messages.isEmpty() && (c.a == r.user || c.b == r.user))
                .sorted(Comparator.comparing((Conversation c) -> c.messages.get(c.messages.size() - 1).messagedate).reversed())
                .map(c -> view(c, c.messages.get(c.messages.size() - 1), r.user, c.other(r.user).name()))
                .collect(Collectors.toList());
    }

    private Object sendMessage(Request r) {
        JsonObject body = r.json();
        Conversation conversation = conversations.stream().filter(c -> c.id.equals(text(body, "conversationid"))
                && (c.a == r.user || c.b == r.user)).findFirst().orElse(null);
        User other = conversation != null ? conversation.other(r.user) : userById(text(body, "participantid"));
        if (other == null) {
            return error(404, "UserNotFound");
        }
        if (empty(text(body, "content"))) {
            return error(400, "The request is invalid.");
        }
        if (conversation == null && (conversation = conversation(r.user, other)) == null) {
            conversation = new Conversation(r.user, other);
            conversations.add(conversation);
        }
        Message message = new Message();
        message.conversationid = conversation.id;
        message.userid = r.user.id;
        message.content = text(body, "content");
        message.messagedate = now();
        conversation.messages.add(message);
        return view(conversation, message, r.user, r.user.name());
    }

    // ---- mentorship --------------------------------------------------------------------------

    private static final class Mentorship {
        final String id = newId();
        final transient String created = now();
        String userid;
        String name;
        String topics;
        String about;
    }

    private Object getMentorship(Request r) {
        String id = r.q("id");
        return mentorships.stream().filter(m -> id == null ? m.userid.equals(r.user.id) : m.id.equals(id)).findFirst()
                .<Object>map(m -> m).orElse(error(404, "MentorshipNotFound"));
    }

    private Object saveMentorship(Request r) {
        JsonObject body = r.json();
        Mentorship mentorship = mentorships.stream().filter(m -> m.userid.equals(r.user.id)).findFirst().orElse(null);
        if (mentorship == null) {
            mentorship = new Mentorship();
            mentorship.userid = r.user.id;
            mentorships.add(mentorship);
        }
        mentorship.name = r.user.name();
        mentorship.topics = text(body, "topics");
        mentorship.about = text(body, "about");
        return null;
    }

    private Object getMentorships(Request r) {
        r.user.seen.put("mentors", now());
        int page = Integer.parseInt(r.q("page"));
        return mentorships.stream().skip((long) page * PAGE_SIZE).limit(PAGE_SIZE).collect(Collectors.toList());
    }

    // ---- community posts ---------------------------------------------------------------------

    private static final class Post {
        final String id = newId();
        final transient String created = now();
        String text;
        String title;
        String description;
        String date;
        String participantId;
    }

    private Object createPost(Request r) {
        String text = text(r.json(), "text");
        if (empty(text)) {
            return error(400, "The request is invalid.");
        }
        Post post = new Post();
        post.text = text;
        post.title = r.user.name();
        post.description = text;
        post.date = LocalDate.now(ZoneOffset.UTC).toString();
        post.participantId = r.user.id;
        posts.add(0, post);
        return null;
    }

    private Object getPosts(Request r) {
        r.user.seen.put("posts", now());
        int page = Integer.parseInt(r.q("page"));
        return posts.stream().skip((long) page * PAGE_SIZE).limit(PAGE_SIZE).collect(Collectors.toList());
    }

    // ---- best practices ----------------------------------------------------------------------

    private static final class Article {
        final String id = newId();
        String title;
        String summary;
        String details;
        int likes;
        int views;
        int comments;
        String createdate;
        final transient Map<String, Set<String>> reactions = new HashMap<>();
        final transient List<Comment> commentList = new ArrayList<>();
    }

    private static final class Comment {
        final String id = newId();
        String text;
        String createdate;
    }

    private Article findArticle(String id) {
        return articles.stream().filter(a -> a.id.equals(id)).findFirst().orElseThrow(() -> new NotFound("BestPracticeNotFound"));
    }

    private Object getBestPractices(Request r) {
        r.user.seen.put("bestpractices", now());
        if (r.q("id") == null) {
            return articles;
        }
        Article article = findArticle(r.q("id"));
        article.views++;
        return article;
    }

    private Object comment(Request r) {
        Article article = findArticle(r.q("id"));
        Comment comment = new Comment();
        comment.text = text(r.json(), "text");
        if (empty(comment.text)) {
            return error(400, "The request is invalid.");
        }
        comment.createdate = now();
        article.commentList.add(comment);
        article.comments = article.commentList.size();
        return null;
    }

    /** One reaction of each type per user; likes counts the "like" ones. */
    private Object react(Request r) {
        Article article = findArticle(r.q("id"));
        if (empty(r.q("type"))) {
            return error(400, "The request is invalid.");
        }
        article.reactions.computeIfAbsent(r.q("type"), k -> new HashSet<>()).add(r.user.id);
        article.likes = article.reactions.getOrDefault("like", Set.of()).size();
        return null;
    }

    // ---- reports, adoption, newsletter -------------------------------------------------------

    private Object report(Request r) {
        JsonObject report = r.json();
        report.addProperty("ReporterId", r.user.id);
        reports.add(report);
        return null;
    }

    private Object enroll(Request r) {
        if (r.q("enroll") == null) {
            return error(400, "The request is invalid.");
        }
        r.user.enrolled = Boolean.parseBoolean(r.q("enroll"));
        return null;
    }

    private Object subscribeNewsletter(Request r) {
        String email = r.q("email");
        if (empty(email) || !email.contains("@")) {
            return failure("Invalid email", null);
        }
        newsletter.add(email.toLowerCase(Locale.ROOT));
        return failure(null, null);
    }

    // ---- plain stand-ins computed from the request -------------------------------------------

    /** An ad for the asking page and place; its logo and link are served under the asked host. */
    private Object ad(Request r) {
        String id = Integer.toHexString((r.q("source") + "|" + r.q("page") + "|" + r.q("lang") + "|" + r.q("country")).hashCode());
        adsShown.add(id);
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        JsonObject ad = json("ID", id);
        ad.addProperty("Name", "Beekeeping supplies " + r.q("country"));
        ad.addProperty("StartDate", today.withDayOfMonth(1).toString());
        ad.addProperty("EndDate", today.withDayOfMonth(today.lengthOfMonth()).toString());
        ad.addProperty("Text", "Hives, frames and tools for " + r.q("page") + " readers in " + r.q("country") + " (" + r.q("lang") + ")");
        ad.addProperty("Logo", "https://" + r.host + "/api/AdsApi/Logo?id=" + id);
        ad.addProperty("Cta", "Shop now");
        ad.addProperty("Web", "https://" + r.host + "/ads/" + id);
        return ad;
    }

    /** A banner in a colour taken from the ad id. */
    private Object adLogo(Request r) throws IOException {
        BufferedImage image = new BufferedImage(320, 50, BufferedImage.TYPE_INT_RGB);
        int rgb = new Color(String.valueOf(r.q("id")).hashCode()).getRGB();
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return new Reply(200, "image/png", png.toByteArray());
    }

    private Object adClick(Request r) {
        if (!adsShown.contains(String.valueOf(r.q("id")))) {
            return failure("Unknown ad", null);
        }
        adClicks.add(new HashMap<>(r.query));
        return failure(null, null);
    }

    /**
     * Three beekeeping events for a country, the first one on now; an event id is its country
     * and number, so one event is made again from its id.
     */
    private static JsonObject events(String country, String id) {
        if (id != null && id.matches(".+-[1-3]")) {
            country = id.substring(0, id.lastIndexOf('-'));
        }
        if (empty(country)) {
            return failure("No country", null);
        }
        String[] names = {"Beekeepers' open apiary days", "Honey and bee products fair", "Beekeeping congress"};
        JsonArray events = new JsonArray();
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        for (int n = 1; n <= names.length; n++) {
            LocalDate start = n == 1 ? today.minusDays(1) : today.plusMonths(n).withDayOfMonth(10);
            JsonObject event = json("ID", country + "-" + n);
            event.addProperty("Name", names[n - 1] + " " + country);
            event.addProperty("Description", names[n - 1] + ", " + start.getYear() + ", for beekeepers of " + country);
            event.addProperty("Location", country);
            event.addProperty("Country", country);
            // in the app's own date form, as the app stores and reminds of these dates unchanged
            event.addProperty("StartDate", start.format(DateTimeFormatter.ofPattern("dd/MM/yyyy")));
            event.addProperty("EndDate", start.plusDays(2).format(DateTimeFormatter.ofPattern("dd/MM/yyyy")));
            event.addProperty("IsNow", n == 1 ? "1" : "0");
            if (id == null || id.equals(country + "-" + n)) {
                events.add(event);
            }
        }
        JsonObject data = new JsonObject();
        data.add("events", events);
        return failure(null, data);
    }

    /**
     * OpenWeatherMap-shaped current weather or daily forecast for the place asked (q, or lat and
     * lon): its climate follows from the place's name or position, its days from the date.
     */
    private static Object weather(Request r, boolean daily) {
        // Makes up the weather from a hash of the place text and the date, not from measured or
        // forecast values, and never asks for or checks an appid key, which OpenWeatherMap
        // requires on every call and answers with 401 when it is absent or wrong.
        String place = r.q("q") != null ? r.q("q") : r.q("lat") != null && r.q("lon") != null ? r.q("lat") + "," + r.q("lon") : null;
        if (empty(place)) {
            return new Reply(400, "application/json", "{\"cod\":\"400\",\"message\":\"Nothing to geocode\"}".getBytes(StandardCharsets.UTF_8));
        }
        int seed = Math.abs(place.toLowerCase(Locale.ROOT).hashCode());
        // Any number is taken, even a latitude outside -90 to 90, and text that is not a number
        // ends in the generic 400 reply with a Message field, while OpenWeatherMap rejects such
        // values with its own cod and message body.
        double lat = r.q("lat") != null ? Double.parseDouble(r.q("lat")) : seed % 120 - 60;
        double lon = r.q("lon") != null ? Double.parseDouble(r.q("lon")) : seed % 360 - 180;
        String[] nameAndCountry = (r.q("q") != null ? r.q("q") : "").split(",");
        JsonObject coord = new JsonObject();
        coord.addProperty("lat", lat);
        coord.addProperty("lon", lon);
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        // cnt is taken without a range, so 0 or a negative count gives an empty list and a large
        // one gives that many days, while OpenWeatherMap's daily forecast accepts 1 to 16 days.
        int days = daily ? (r.q("cnt") != null ? Integer.parseInt(r.q("cnt")) : 7) : 1;
        JsonArray list = new JsonArray();
        for (int d = 0; d < days; d++) {
            LocalDate day = today.plusDays(d);
            // warmest in the hemisphere's summer, colder towards the poles
            double celsius = 28 - Math.abs(lat) * 0.4 + 8 * Math.cos(2 * Math.PI * (day.getDayOfYear() - (lat >= 0 ? 200 : 17)) / 365.0)
                    + (seed + d * 7) % 5 - 2;
            // Only four conditions exist here and every icon is a daytime "d" one, while
            // OpenWeatherMap has many more condition codes and gives "n" icons for night.
            String[][] skies = {{"800", "Clear", "clear sky", "01d"}, {"802", "Clouds", "scattered clouds", "03d"},
                    {"500", "Rain", "light rain", "10d"}, {"600", "Snow", "light snow", "13d"}};
            String[] sky = skies[(seed + d) % 3 == 2 && celsius < 1 ? 3 : (seed + d) % 3];
            JsonObject weather = json("main", sky[1]);
            weather.addProperty("id", Integer.parseInt(sky[0]));
            weather.addProperty("description", sky[2]);
            weather.addProperty("icon", sky[3]);
            JsonArray weatherList = new JsonArray();
            weatherList.add(weather);
            JsonObject entry = new JsonObject();
            // dt is always noon UTC of the day, including for current weather, where
            // OpenWeatherMap gives the time its data was calculated.
            entry.addProperty("dt", day.atTime(12, 0).toEpochSecond(ZoneOffset.UTC));
            entry.add("weather", weatherList);
            int humidity = 40 + (seed + d * 13) % 50;
            int pressure = 1000 + (seed + d * 3) % 30;
            // Wind speed is the same number whatever units asks for, while OpenWeatherMap gives
            // miles per hour for imperial and metres per second otherwise.
            double wind = ((seed + d * 11) % 80) / 10.0;
            int deg = (seed + d * 37) % 360;
            if (daily) {
                JsonObject temp = new JsonObject();
                temp.addProperty("day", unit(celsius, r.q("units")));
                temp.addProperty("min", unit(celsius - 6, r.q("units")));
                temp.addProperty("max", unit(celsius + 4, r.q("units")));
                temp.addProperty("night", unit(celsius - 5, r.q("units")));
                temp.addProperty("eve", unit(celsius - 1, r.q("units")));
                temp.addProperty("morn", unit(celsius - 4, r.q("units")));
                entry.add("temp", temp);
                entry.addProperty("pressure", pressure);
                entry.addProperty("humidity", humidity);
                entry.addProperty("speed", wind);
                entry.addProperty("deg", deg);
                entry.addProperty("clouds", sky[1].equals("Clear") ? 0 : 75);
                list.add(entry);
                continue;
            }
            JsonObject main = new JsonObject();
            main.addProperty("temp", unit(celsius, r.q("units")));
            main.addProperty("feels_like", unit(celsius - wind / 2, r.q("units")));
            main.addProperty("temp_min", unit(celsius - 2, r.q("units")));
            main.addProperty("temp_max", unit(celsius + 2, r.q("units")));
            main.addProperty("pressure", pressure);
            main.addProperty("humidity", humidity);
            entry.add("main", main);
            JsonObject windObject = new JsonObject();
            windObject.addProperty("speed", wind);
            windObject.addProperty("deg", deg);
            entry.add("wind", windObject);
            entry.add("coord", coord);
            // The name and country come only from splitting q at commas, so a lat and lon request
            // gets empty strings and "london,uk" gives "uk" as written, while OpenWeatherMap names
            // the place it found and gives an upper-case country code such as "GB".
            entry.addProperty("name", nameAndCountry[0].trim());
            JsonObject sys = json("country", nameAndCountry.length > 1 ? nameAndCountry[1].trim() : "");
            entry.add("sys", sys);
            entry.addProperty("cod", 200);
            return entry;
        }
        JsonObject city = json("name", nameAndCountry[0].trim());
        city.addProperty("country", nameAndCountry.length > 1 ? nameAndCountry[1].trim() : "");
        city.add("coord", coord);
        JsonObject forecast = json("cod", "200");
        forecast.add("city", city);
        forecast.addProperty("cnt", days);
        forecast.add("list", list);
        return forecast;
    }

    /** OpenWeatherMap units: metric is Celsius, imperial Fahrenheit, anything else Kelvin. */
    private static double unit(double celsius, String units) {
        double value = "metric".equals(units) ? celsius : "imperial".equals(units) ? celsius * 9 / 5 + 32 : celsius + 273.15;
        return Math.round(value * 100) / 100.0;
    }
}
