// Stand-in servers: local replacements, written from the app's callers, for the outside servers the
// app reads (preview service, design profiles, hub API, image scaler, files, library service,
// event tracker). One http server on 127.0.0.1:80 and one https server on 127.0.0.1:443 serve every
// host, told apart by the Host header. Everything is read from stubs/data on each request; a request
// no dynamic handler takes is answered from the file stubs/data/<host>/<path>.
package stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Answers every host the app contacts from local data: both servers pass each exchange to handle,
 * which routes by Host header, method and path to the profile, hub, image scaler or tracker
 * handler, and falls back to a file under the data folder when no handler matches or the handler
 * returns null. Calling start more than once has no further effect, and the tracker's events
 * gather in one shared list that trackedEvents copies.
 */
public final class StandIns {

    static final Path STUBS = Paths.get(System.getProperty("user.dir"), "stubs");
    static final Path DATA = STUBS.resolve("data");

    private static final String PROFILES = "profiles.magazine-platform.example";
    private static final String TRACKER = "tracker.magazine-platform.example";
    private static final List<String> HUB_HOSTS = List.of(
            "hub.magazine-platform.example", "hubs.magazine-platform.example",
            "hub.publisher.example", "hubs.publisher.example");
    private static final List<String> SCALER_HOSTS = List.of(
            "img-scaler.example", "img-scaler.publisher.example");

    private static final long DAY = 86400000L;

    private static final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private static boolean started;

    private StandIns() {
    }

    /** A response: status, content type and body. */
    static final class Answer {
        final int status;
        final String type;
        final byte[] body;

        Answer(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Answer text(int status, String type, String body) {
            return new Answer(status, type, body.getBytes(StandardCharsets.UTF_8));
        }

        /** Written compactly, with no spaces: the app looks for the literal text "isSuccess":true. */
        static Answer json(JsonElement value) {
            return text(200, "application/json; charset=utf-8", value.toString());
        }

        static Answer notFound() {
            return text(404, "text/plain; charset=utf-8", "not found");
        }
    }

    public static synchronized void start() {
        if (started) {
            return;
        }
        started = true;
        ExecutorService pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in");
            t.setDaemon(true);
            return t;
        });
        try {
            InetAddress local = InetAddress.getByAddress(new byte[] {127, 0, 0, 1});
            try {
                HttpServer http = HttpServer.create(new InetSocketAddress(local, 80), 0);
                http.createContext("/", StandIns::handle);
                http.setExecutor(pool);
                http.start();
            } catch (BindException e) {
                System.out.println("stand-ins: 127.0.0.1:80 already bound, using the server already there");
            }
            try {
                HttpsServer https = HttpsServer.create(new InetSocketAddress(local, 443), 0);
                https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
                https.createContext("/", StandIns::handle);
                https.setExecutor(pool);
                https.start();
            } catch (BindException e) {
                System.out.println("stand-ins: 127.0.0.1:443 already bound, using the server already there");
            }
        } catch (Exception e) {
            throw new IllegalStateException("stand-ins could not start", e);
        }
    }

    /** The tracker's events, in the order they came. */
    public static List<String> trackedEvents() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }

    private static SSLContext sslContext() throws Exception {
        char[] pass = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("JKS");
        try (InputStream in = Files.newInputStream(STUBS.resolve("standin.jks"))) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        // Started before Robolectric's first test setup (a @BeforeClass), this is the JDK's TLS,
        // which reads its EC groups once, from the first provider; Robolectric puts Conscrypt
        // first in each test, and Conscrypt refuses some groups, so they are read now.
        ctx.createSSLEngine();
        return ctx;
    }

    private static void handle(HttpExchange ex) throws IOException {
        Answer a;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            a = answer(ex, body);
        } catch (Exception e) {
            a = Answer.text(500, "text/plain; charset=utf-8", e.toString());
        }
        ex.getResponseHeaders().set("Content-Type", a.type);
        boolean head = ex.getRequestMethod().equalsIgnoreCase("HEAD");
        // A length of -1 tells the JDK server that no body follows, which HEAD requests and empty
        // answers need; a length of 0 would mean a chunked body.
        ex.sendResponseHeaders(a.status, head || a.body.length == 0 ? -1 : a.body.length);
        if (!head && a.body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(a.body);
            }
        }
        ex.close();
    }

    private static Answer answer(HttpExchange ex, byte[] body) throws Exception {
        String host = ex.getRequestHeaders().getFirst("Host");
        // The port is stripped so that "hub.publisher.example:443" matches the same host lists as
        // the plain name. A request without a Host header is answered from the localhost folder.
        host = host == null ? "localhost" : host.replaceFirst(":\\d+$", "").toLowerCase();
        String path = ex.getRequestURI().getPath();
        String rawQuery = ex.getRequestURI().getRawQuery();
        String method = ex.getRequestMethod();

        Answer a = null;
        if (host.equals(PROFILES) && method.equals("GET")) {
            a = profiles(host, path);
        } else if (HUB_HOSTS.contains(host) && method.equals("GET")) {
            a = HubApi.answer(DATA, path);
        } else if (SCALER_HOSTS.contains(host) && path.equals("/imagescaler.php")) {
            a = ImageScaler.answer(DATA, rawQuery);
        } else if (host.equals(TRACKER) && method.equals("POST") && path.startsWith("/events")) {
            a = track(ex, body);
        }
        return a != null ? a : staticFile(host, path);
    }

    /** GET /preview/<code> and GET /profiles/<name>.json. */
    private static Answer profiles(String host, String path) throws IOException {
        if (path.startsWith("/preview/")) {
            String code = path.substring("/preview/".length());
            String name = previewProfile(code);
            if (name == null) {
                return Answer.text(404, "text/plain; charset=utf-8", "void");
            }
            return Answer.text(200, "text/plain; charset=utf-8",
                    "http://" + host + "/profiles/" + name + ".json");
        }
        if (path.startsWith("/profiles/") && path.endsWith(".json")) {
            Path file = inside(DATA.resolve(host), path);
            if (file == null || !Files.isRegularFile(file)) {
                return null;
            }
            JsonObject root = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
            if (root.get("data") instanceof JsonObject) {
                JsonObject d = root.getAsJsonObject("data");
                JsonElement days = d.remove("remainingDays");
                if (days != null && days.isJsonPrimitive() && days.getAsJsonPrimitive().isNumber()) {
                    endDate(d, (long) (days.getAsDouble() * DAY));
                }
            }
            return Answer.json(root);
        }
        return null;
    }

    /** The preview end date and the days, hours and minutes left, from the time left in ms. */
    private static void endDate(JsonObject d, long left) {
        // The end date uses the signed time left, so a negative remainingDays gives an end date in
        // the past, while the counts are clamped at zero. For example, 1.5 days is 129600000 ms,
        // which gives 1 day, 12 hours and 0 minutes.
        long end = System.currentTimeMillis() + left;
        long l = Math.max(0, left);
        d.addProperty("previewEndDate", end);
        d.addProperty("previewDaysRemaining", l / DAY);
        d.addProperty("previewHoursRemaining", l % DAY / 3600000L);
        d.addProperty("previewMinutesRemaining", l % 3600000L / 60000L);
    }

    /** stubs/data/previews.txt: one "<code> <profile name>" a line; '#' starts a comment. */
    private static String previewProfile(String code) throws IOException {
        for (String line : Files.readAllLines(DATA.resolve("previews.txt"))) {
            line = line.replaceFirst("#.*", "").trim();
            String[] parts = line.split("\\s+");
            if (parts.length == 2 && parts[0].equals(code)) {
                return parts[1];
            }
        }
        return null;
    }

    /**
     * CustomEventTracker posts each event as parameters appended to the tracker URL, with an empty
     * body; what follows "/events" is the event (a body, if one is sent, is kept as well).
     */
    private static Answer track(HttpExchange ex, byte[] body) {
        String raw = ex.getRequestURI().getRawPath().substring("/events".length());
        if (ex.getRequestURI().getRawQuery() != null) {
            raw += "?" + ex.getRequestURI().getRawQuery();
        }
        String event = raw.replaceFirst("^[?&/]+", "");
        String posted = new String(body, StandardCharsets.UTF_8);
        if (!posted.isEmpty()) {
            event = event.isEmpty() ? posted : event + "&" + posted;
        }
        events.add(event);
        return Answer.text(200, "text/plain; charset=utf-8", "");
    }

    private static Answer staticFile(String host, String path) throws IOException {
        Path file = inside(DATA.resolve(host), path);
        if (file != null && Files.isDirectory(file)) {
            file = file.resolve("index.html");
        }
        if (file == null || !Files.isRegularFile(file)) {
            return Answer.notFound();
        }
        byte[] bytes = Files.readAllBytes(file);
        return new Answer(200, contentType(file.getFileName().toString(), bytes), bytes);
    }

    /** The file for a URL path under a folder, or null when the path leaves it. */
    static Path inside(Path dir, String urlPath) {
        Path p = dir.resolve(urlPath.replaceFirst("^/+", "")).normalize();
        // Comparing the normalized path with the folder stops "../" from reaching outside it; such
        // a path gives null, which callers answer as not found.
        return p.startsWith(dir.normalize()) ? p : null;
    }

    static String contentType(String name, byte[] bytes) {
        String n = name.toLowerCase();
        int dot = n.lastIndexOf('.');
        switch (dot < 0 ? "" : n.substring(dot + 1)) {
            case "png": return "image/png";
            case "jpg": case "jpeg": return "image/jpeg";
            case "gif": return "image/gif";
            case "svg": return "image/svg+xml";
            case "json": return "application/json; charset=utf-8";
            case "xml": return "text/xml; charset=utf-8";
            case "html": case "htm": return "text/html; charset=utf-8";
            case "css": return "text/css; charset=utf-8";
            case "js": return "application/javascript; charset=utf-8";
            case "txt": return "text/plain; charset=utf-8";
            case "pdf": return "application/pdf";
            case "zip": return "application/zip";
            default:
                // No extension (e.g. the library service's rest/apps/library): look at the start.
                String head = new String(bytes, 0, Math.min(bytes.length, 64), StandardCharsets.UTF_8).trim();
                if (head.startsWith("<?xml")) {
                    return "text/xml; charset=utf-8";
                }
                if (head.startsWith("{") || head.startsWith("[")) {
                    return "application/json; charset=utf-8";
                }
                if (head.startsWith("<")) {
                    return "text/html; charset=utf-8";
                }
                return "application/octet-stream";
        }
    }
}
