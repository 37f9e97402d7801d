// Stand-in for the guide REST server and the screen-matching server, which can't be had here: one
// small in-memory HTTP server that answers the JSON the SDK's Retrofit models expect. State is
// loaded from <dataDir>/guides.json at start and then kept only in memory; media and step images
// are served from <dataDir>/files. Every answer is computed from the request and that state.
// Written for Java 8 (the test sources are compiled at that level), JDK classes and Gson only.
package guideserver;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.color.ColorSpace;
import java.awt.image.*;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;
import java.util.stream.Collectors;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

/**
 * Routes (relative to {@link #url()}): the v3 guide API (sign-in by organisation JWT or by e-mail
 * and password, token refresh, tour list/detail/create/edit/delete/publish/unlock, step add/delete,
 * image upload), signed downloads under files/, and screen matching under api/find.
 */
public final class GuideServer {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final double MATCH_THRESHOLD = 0.9;
    private static final String BAD_KEY = "OrganizationKey Or SecretKey Invalid";
    private static final Map<String, Object> CONTENT_TYPES = obj("png", "image/png", "jpg", "image/jpeg",
            "jpeg", "image/jpeg", "gif", "image/gif", "mp4", "video/mp4", "pdf", "application/pdf",
            "wav", "audio/wav", "mp3", "audio/mpeg");

    private final Path filesDir;
    private final HttpServer http;
    private final ExecutorService pool;
    private final List<JsonObject> orgs = new ArrayList<>(), users = new ArrayList<>(), tours = new ArrayList<>();
    private final Map<String, Session> sessions = new HashMap<>(); // access token -> its sign-in
    private final Set<String> signatures = new HashSet<>(); // issued values of the "signature" query
    private final Map<String, byte[]> uploads = new HashMap<>(); // uploaded file name -> bytes
    private final Map<String, String> images = new HashMap<>(); // image_id -> uploaded file name
    private int nextTourId = 1, nextStepId = 1, nextImageId = 1;

    /** One sign-in: the user and the CDN signature issued with it. */
    private static final class Session {
        final JsonObject user;
        final String cdnSignature;

        Session(JsonObject user, String cdnSignature) {
            this.user = user;
            this.cdnSignature = cdnSignature;
        }
    }

    /** Ends a request with the error body {"error":true,"code":code,"message":[message]}. */
    private static final class HttpError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status, code;

        HttpError(int status, int code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }

        HttpError(int status, String message) {
            this(status, status, message);
        }
    }

    private static final class Part {
        final String name, filename;
        final byte[] data;

        Part(String name, String filename, byte[] data) {
            this.name = name;
            this.filename = filename;
            this.data = data;
        }
    }

    private GuideServer(Path dataDir) throws IOException {
        filesDir = dataDir.resolve("files");
        byte[] text = Files.readAllBytes(dataDir.resolve("guides.json"));
        JsonObject data = GSON.fromJson(new String(text, StandardCharsets.UTF_8), JsonObject.class);
        data.getAsJsonArray("organizations").forEach(e -> orgs.add(e.getAsJsonObject()));
        data.getAsJsonArray("users").forEach(e -> users.add(e.getAsJsonObject()));
        for (JsonElement e : data.getAsJsonArray("tours")) {
            JsonObject t = e.getAsJsonObject();
            tours.add(t);
            if (!t.has("steps")) t.add("steps", new JsonArray());
            if (!t.has("creation_date")) t.addProperty("creation_date", System.currentTimeMillis() / 1000);
            nextTourId = Math.max(nextTourId, t.get("tour_id").getAsInt() + 1);
            for (JsonElement s : t.getAsJsonArray("steps")) {
                nextStepId = Math.max(nextStepId, s.getAsJsonObject().get("step_id").getAsInt() + 1);
            }
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "guide-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
    }

    /** Loads dataDir/guides.json, binds 127.0.0.1 on a free port and starts serving. */
    public static GuideServer start(Path dataDir) throws IOException {
        GuideServer server = new GuideServer(dataDir);
        server.http.start();
        return server;
    }

    /** The base URL, with a trailing slash: http://127.0.0.1:PORT/ */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] a) throws IOException {
        System.out.println(start(Paths.get(a.length > 0 ? a[0] : "stubs/server/data")).url());
    }

    // ---- dispatch -----------------------------------------------------------------------------

    private void handle(HttpExchange ex) {
        try {
            byte[] body = readAll(ex.getRequestBody());
            String path = ex.getRequestURI().getRawPath().replaceAll("^/+|/+$", "");
            String method = ex.getRequestMethod();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            if (method.equals("GET") && path.startsWith("files/")) {
                serveFile(ex, path.substring("files/".length()), q.get("signature"));
            } else if (method.equals("POST") && path.equals("api/find/step")) { // no AccessToken needed
                List<Part> parts = multipart(ex, body);
                Part screen = parts.stream().filter(p -> "screen".equals(p.name)).findFirst()
                        .orElse(parts.isEmpty() ? null : parts.get(0));
                if (screen == null) throw new HttpError(400, "Expected a part named screen");
                send(ex, 200, match(screen.data, templateOfStep(q.get("step_id"))));
            } else if (method.equals("POST") && path.equals("api/find")) { // screen first, template second
                List<Part> parts = multipart(ex, body);
                if (parts.size() < 2) throw new HttpError(400, "Expected a screen part and a template part");
                send(ex, 200, match(parts.get(0).data, parts.get(1).data));
            } else {
                send(ex, 200, api(ex, method + " " + path, q, body));
            }
        } catch (HttpError e) {
            send(ex, e.status, error(e.code, e.getMessage()));
        } catch (JsonParseException | IllegalStateException | UnsupportedOperationException e) {
            send(ex, 400, error(400, "Bad request body: " + e.getMessage()));
        } catch (RuntimeException | IOException e) {
            send(ex, 500, error(500, e.toString()));
        } finally {
            ex.close();
        }
    }

    /** The v3 guide API; every route but the two sign-ins needs the AccessToken of a sign-in. */
    private synchronized Object api(HttpExchange ex, String route, Map<String, String> q, byte[] body) {
        if (route.equals("POST v3/user/keyservices/signin")) {
            return signInByKey(ex.getRequestHeaders().getFirst("Authorization"));
        }
        if (route.equals("POST v3/user/signin")) {
            JsonObject b = json(body);
            String email = String.valueOf(str(b, "email_id")), password = String.valueOf(str(b, "password"));
            return signIn(users.stream().filter(u -> email.equalsIgnoreCase(str(u, "user_email"))
                    && password.equals(str(u, "password"))).findFirst()
                    .orElseThrow(() -> new HttpError(401, 1001, "Email Or Password Invalid")));
        }
        if (!route.contains(" v3/")) throw new HttpError(404, "No route " + route);
        String token = ex.getRequestHeaders().getFirst("AccessToken");
        Session s = token == null ? null : sessions.get(token);
        if (s == null) throw new HttpError(401, "AccessToken missing or invalid");
        switch (route) {
            case "GET v3/user/token": { // the new token is valid too; the old one stays valid
                String access = newToken();
                sessions.put(access, s);
                return ok(1000, "Token refreshed", obj("accesstoken", access, "refreshtoken", newToken()));
            }
            case "GET v3/tour/list":
                return tourList(s, q);
            case "GET v3/tour":
                return ok(1000, "Guide details", obj("tour", tourDetail(tour(q.get("tour_id")))));
            case "POST v3/tour": {
                JsonObject b = json(body);
                String title = str(b, "tour_title");
                if (title == null || title.trim().isEmpty()) throw new HttpError(400, "tour_title is required");
                JsonObject t = new JsonObject();
                t.addProperty("tour_id", nextTourId++);
                t.addProperty("organization_id", str(s.user, "organization_id"));
                t.addProperty("user_id", str(s.user, "user_id"));
                t.addProperty("category_id", b.has("category_id") ? str(b, "category_id") : "0");
                t.addProperty("tour_title", title);
                t.addProperty("tour_description", str(b, "tour_description"));
                t.addProperty("is_published", "0");
                t.addProperty("is_locked", "0");
                t.addProperty("creation_date", System.currentTimeMillis() / 1000);
                t.add("steps", new JsonArray());
                tours.add(t);
                return ok(1000, "Guide created successfully", obj("tour", tourInfo(t, false, false)));
            }
            case "PUT v3/tour": {
                JsonObject b = json(body), t = tour(str(b, "tour_id"));
                for (String k : new String[]{"tour_title", "tour_description"}) {
                    if (str(b, k) != null) t.addProperty(k, str(b, k));
                }
                return ok(1000, "Guide updated successfully", obj("tour", tourInfo(t, true, true)));
            }
            case "DELETE v3/tour":
                tours.remove(tour(str(json(body), "tour_id")));
                return ok(1000, "Guide deleted successfully", null);
            case "POST v3/tour/publish": {
                JsonObject t = tour(str(json(body), "tour_id"));
                boolean publish = !"1".equals(str(t, "is_published"));
                t.addProperty("is_published", publish ? "1" : "0");
                return ok(1000, publish ? "Guide published successfully" : "Guide unpublished successfully", null);
            }
            case "POST v3/tour/unlock":
                tour(str(json(body), "tour_id")).addProperty("is_locked", "0");
                return ok(1000, "Guide unlocked successfully", null);
            case "POST v3/step":
                return addStep(json(body));
            case "DELETE v3/step": {
                String id = str(json(body), "step_id");
                for (JsonObject t : tours) {
                    JsonArray steps = t.getAsJsonArray("steps");
                    for (int i = 0; i < steps.size(); i++) {
                        if (str(steps.get(i).getAsJsonObject(), "step_id").equals(id)) {
                            steps.remove(i);
                            return ok(1000, "Step deleted successfully", null);
                        }
                    }
                }
                throw new HttpError(404, "Step not found: " + id);
            }
            case "POST v3/file/image": {
                Part image = multipart(ex, body).stream().filter(p -> "image".equals(p.name)).findFirst()
                        .orElseThrow(() -> new HttpError(400, "Expected a part named image"));
                int id = nextImageId++;
                String fn = String.valueOf(image.filename).toLowerCase(Locale.ROOT);
                String ext = fn.matches(".*\\.[a-z0-9]{1,5}") ? fn.substring(fn.lastIndexOf('.')) : ".jpg";
                String name = "upload-" + id + ext;
                uploads.put(name, image.data);
                images.put(String.valueOf(id), name);
                return ok(1000, "Image uploaded successfully", obj("image_id", id, "image_path", fileUrl(name)));
            }
            default:
                throw new HttpError(404, "No route " + route);
        }
    }

    // ---- sign-in ------------------------------------------------------------------------------

    /** Checks a compact HS256 JWT whose org_key claim names an organisation; key = its secret's UTF-8 bytes. */
    private Object signInByKey(String authorization) {
        JsonObject org;
        try {
            String[] p = authorization.trim().replaceFirst("(?i)^Bearer\\s+", "").split("\\.");
            Base64.Decoder b64 = Base64.getUrlDecoder();
            JsonObject header = json(b64.decode(p[0])), claims = json(b64.decode(p[1]));
            String orgKey = str(claims, "org_key");
            org = orgs.stream().filter(o -> str(o, "org_key").equals(orgKey)).findFirst().orElse(null);
            if (org == null || p.length != 3 || !"HS256".equals(str(header, "alg"))) throw new SecurityException();
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(str(org, "secret").getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] expected = mac.doFinal((p[0] + "." + p[1]).getBytes(StandardCharsets.US_ASCII));
            if (!MessageDigest.isEqual(expected, b64.decode(p[2]))) throw new SecurityException();
        } catch (Exception e) { // also no header, bad base64 or JSON, too few parts
            throw new HttpError(401, 1001, BAD_KEY);
        }
        String orgId = str(org, "organization_id");
        return signIn(users.stream().filter(u -> orgId.equals(str(u, "organization_id"))).findFirst().orElseGet(() -> {
            JsonObject u = new JsonObject(); // an organisation without users signs in as itself
            u.addProperty("user_id", "0");
            u.addProperty("first_name", str(org, "name"));
            u.addProperty("organization_id", orgId);
            return u;
        }));
    }

    /** Issues an access token, a refresh token and a CDN signature ("?signature=<value>") for user. */
    private Object signIn(JsonObject user) {
        String access = newToken(), signature = newToken();
        signatures.add(signature);
        Session s = new Session(user, "?signature=" + signature);
        sessions.put(access, s);
        Map<String, Object> u = obj("user_id", str(user, "user_id"), "first_name", str(user, "first_name"),
                "last_name", str(user, "last_name"), "user_email", str(user, "user_email"),
                "organization_id", str(user, "organization_id"), "accesstoken", access,
                "refreshtoken", newToken(), "cdn_signature", s.cdnSignature);
        return ok(1000, "Login successful", obj("token", access, "user", u));
    }

    // ---- tours and steps ----------------------------------------------------------------------

    /** One organisation's tours (default: the caller's), filtered, ordered by tour_id, then paged. */
    private Object tourList(Session s, Map<String, String> q) {
        String org = q.containsKey("organization_id") ? q.get("organization_id") : str(s.user, "organization_id");
        boolean onlyPublished = "1".equals(q.get("published_guides"));
        String search = q.containsKey("search_text") ? q.get("search_text").toLowerCase(Locale.ROOT) : "";
        int offset = intParam(q, "offset", 0), limit = intParam(q, "limit", -1);
        List<Object> items = tours.stream()
                .filter(t -> org.equals(str(t, "organization_id")))
                .filter(t -> !onlyPublished || "1".equals(str(t, "is_published")))
                .filter(t -> String.valueOf(str(t, "tour_title")).toLowerCase(Locale.ROOT).contains(search))
                .sorted(Comparator.comparingInt(t -> t.get("tour_id").getAsInt()))
                .skip(Math.max(offset, 0)).limit(limit < 0 ? Long.MAX_VALUE : limit)
                .map(t -> tourInfo(t, true, false)).collect(Collectors.toList());
        Map<String, Object> answer = ok(1000, "Guides fetched successfully", obj("tours", items));
        answer.put("cdn_signature", s.cdnSignature);
        return answer;
    }

    /**
     * A tour as the list (ids ints, flags strings), edit (all ints) and create (all strings)
     * answers want it; tour_id is always an int.
     */
    private Map<String, Object> tourInfo(JsonObject t, boolean intIds, boolean intFlags) {
        Map<String, Object> m = obj("tour_id", t.get("tour_id").getAsInt());
        for (String k : new String[]{"category_id", "user_id", "organization_id"}) m.put(k, typed(str(t, k), intIds));
        m.put("tour_title", str(t, "tour_title"));
        m.put("tour_description", str(t, "tour_description"));
        m.put("type", "tour");
        m.put("creation_date", typed(str(t, "creation_date"), intFlags));
        m.put("is_published", typed(str(t, "is_published"), intFlags));
        m.put("is_locked", typed(str(t, "is_locked"), intFlags));
        m.put("step_count", typed(String.valueOf(t.getAsJsonArray("steps").size()), intFlags));
        return m;
    }

    private Map<String, Object> tourDetail(JsonObject t) {
        List<Object> steps = new ArrayList<>(), media = new ArrayList<>();
        t.getAsJsonArray("steps").forEach(e -> steps.add(stepInfo(e.getAsJsonObject())));
        JsonObject m = t.getAsJsonObject("media_files"); // absent: the tour has no media
        if (m != null) {
            media.add(obj("video", fileUrl(str(m, "video")), "gify", fileUrl(str(m, "gify")),
                    "pdf", fileUrl(str(m, "pdf"))));
        }
        return obj("tour_id", str(t, "tour_id"), "tour_title", str(t, "tour_title"),
                "tour_description", str(t, "tour_description"), "is_published", str(t, "is_published"),
                "is_locked", str(t, "is_locked"), "steps", steps, "media_files", media);
    }

    /** A step as TourSteps; step_settings is a JSON string, built from the step unless one was posted. */
    private Map<String, Object> stepInfo(JsonObject st) {
        String template = fileUrl(str(st, "template")), settings = str(st, "step_settings");
        if (settings == null) {
            settings = GSON.toJson(obj("title", str(st, "step_title"), "patch_image_url", template,
                    "shape_list", Collections.singletonList(obj("instruction_text", str(st, "instruction_text")))));
        }
        return obj("step_id", str(st, "step_id"), "step_title", str(st, "step_title"),
                "step_description", str(st, "step_description"), "screen_url", fileUrl(str(st, "screen")),
                "image_url", template, "step_audio", fileUrl(str(st, "audio")),
                "step_audio_text", str(st, "instruction_text"), "step_settings", settings);
    }

    /** Appends a step; step_image and step_screen may name uploaded images (its template and screenshot). */
    private Object addStep(JsonObject b) {
        JsonObject t = tour(str(b, "tour_id")), st = new JsonObject();
        st.addProperty("step_id", nextStepId++);
        for (String[] k : new String[][]{{"step_title", "step_title"}, {"step_description", "step_description"},
                {"step_audio_text", "instruction_text"}, {"step_settings", "step_settings"}, {"step_audio", "audio"}}) {
            String v = str(b, k[0]);
            if (v != null && !v.isEmpty()) st.addProperty(k[1], v);
        }
        st.addProperty("template", images.get(str(b, "step_image")));
        st.addProperty("screen", images.get(str(b, "step_screen")));
        t.getAsJsonArray("steps").add(st);
        Map<String, Object> step = stepInfo(st);
        step.putAll(obj("tour_id", str(t, "tour_id"), "organization_id", str(t, "organization_id"),
                "step_type", str(b, "step_type"), "step_order", String.valueOf(t.getAsJsonArray("steps").size()),
                "step_image", str(b, "step_image"), "step_screen", str(b, "step_screen")));
        return ok(1000, "Step added successfully", obj("step", step));
    }

    private JsonObject tour(String id) {
        return tours.stream().filter(t -> str(t, "tour_id").equals(id == null ? null : id.trim())).findFirst()
                .orElseThrow(() -> new HttpError(404, "Guide not found: " + id));
    }

    /** The absolute URL of a file (the SDK appends the cdn_signature); URLs are kept as they are. */
    private String fileUrl(String name) {
        return name == null ? null : name.contains("://") ? name : url() + "files/" + name;
    }

    // ---- files --------------------------------------------------------------------------------

    private void serveFile(HttpExchange ex, String name, String signature) throws IOException {
        byte[] data;
        synchronized (this) {
            if (!signatures.contains(signature)) throw new HttpError(403, "Missing or unknown signature");
            data = uploads.get(name);
        }
        if (data == null) data = readDataFile(name);
        if (data == null) throw new HttpError(404, "No file " + name);
        Object type = CONTENT_TYPES.get(name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT));
        ex.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : (String) type);
        ex.sendResponseHeaders(200, data.length == 0 ? -1 : data.length);
        ex.getResponseBody().write(data);
    }

    /** A file of the data folder; only plain names (no folders, no leading dot). */
    private byte[] readDataFile(String name) throws IOException {
        if (name == null || !name.matches("[A-Za-z0-9][A-Za-z0-9._-]*")) return null;
        Path p = filesDir.resolve(name);
        return Files.isRegularFile(p) ? Files.readAllBytes(p) : null;
    }

    // ---- screen matching ----------------------------------------------------------------------

    private byte[] templateOfStep(String stepId) throws IOException {
        String name = null;
        boolean found = false;
        synchronized (this) {
            for (JsonObject t : tours) {
                for (JsonElement e : t.getAsJsonArray("steps")) {
                    if (str(e.getAsJsonObject(), "step_id").equals(stepId)) {
                        found = true;
                        name = str(e.getAsJsonObject(), "template");
                    }
                }
            }
            if (!found) throw new HttpError(404, "Step not found: " + stepId);
            if (uploads.containsKey(name)) return uploads.get(name);
        }
        byte[] data = readDataFile(name);
        if (data == null) throw new HttpError(404, "Step " + stepId + " has no template image");
        return data;
    }

    /** Finds the template in the screen; a best NCC score of at least 0.9 is a match (top-left, screen pixels). */
    private static Object match(byte[] screenImage, byte[] templateImage) {
        Gray screen = Gray.decode(screenImage, "screen"), template = Gray.decode(templateImage, "template");
        double[] best = template.w > screen.w || template.h > screen.h ? null : bestMatch(screen, template);
        if (best == null || best[2] < MATCH_THRESHOLD) return error(null, "No match");
        Map<String, Object> detected = obj("x", (int) best[0], "y", (int) best[1], "w", template.w, "h", template.h,
                "screen_w", screen.w, "screen_h", screen.h);
        return obj("error", false, "message", Collections.singletonList("Match found"),
                "data", obj("detected", detected, "score", best[2]));
    }

    /** A luminance image (0..255), row by row. */
    private static final class Gray {
        final int w, h;
        final double[] p;

        Gray(int w, int h) {
            this.w = w;
            this.h = h;
            p = new double[w * h];
        }

        static Gray decode(byte[] bytes, String what) {
            BufferedImage img = null;
            try {
                img = ImageIO.read(new ByteArrayInputStream(bytes));
            } catch (IOException ignored) {
                // reported below
            }
            if (img == null) throw new HttpError(400, "The " + what + " is not a readable image");
            Gray g = new Gray(img.getWidth(), img.getHeight());
            ColorModel cm = img.getColorModel();
            if (!(cm instanceof IndexColorModel) && cm.getColorSpace().getType() == ColorSpace.TYPE_GRAY) {
                // raw samples, as getRGB would push grey through a linear-to-sRGB curve
                double scale = 255.0 / ((1L << cm.getComponentSize(0)) - 1);
                for (int y = 0; y < g.h; y++) {
                    for (int x = 0; x < g.w; x++) g.p[y * g.w + x] = img.getRaster().getSample(x, y, 0) * scale;
                }
            } else {
                int[] argb = img.getRGB(0, 0, g.w, g.h, null, 0, g.w);
                for (int i = 0; i < argb.length; i++) {
                    g.p[i] = 0.299 * (argb[i] >> 16 & 255) + 0.587 * (argb[i] >> 8 & 255) + 0.114 * (argb[i] & 255);
                }
            }
            return g;
        }

        /** Averages f x f blocks. */
        Gray shrink(int f) {
            Gray g = new Gray(w / f, h / f);
            for (int y = 0; y < g.h * f; y++) {
                for (int x = 0; x < g.w * f; x++) g.p[(y / f) * g.w + x / f] += p[y * w + x] / (f * f);
            }
            return g;
        }
    }

    /** Zero-mean normalised cross-correlation of a template over a screen; window sums from integral images. */
    private static final class Ncc {
        final Gray s, t;
        final double[] tz, sum, sq; // template minus its mean; integral images of the screen, (w+1) x (h+1)
        final double tNorm;
        final int maxX, maxY;

        Ncc(Gray s, Gray t) {
            this.s = s;
            this.t = t;
            double mean = Arrays.stream(t.p).average().orElse(0);
            tz = Arrays.stream(t.p).map(v -> v - mean).toArray();
            tNorm = Math.sqrt(Arrays.stream(tz).map(v -> v * v).sum());
            sum = new double[(s.w + 1) * (s.h + 1)];
            sq = new double[sum.length];
            for (int y = 0; y < s.h; y++) {
                double row = 0, rowSq = 0;
                for (int x = 0; x < s.w; x++) {
                    double v = s.p[y * s.w + x];
                    row += v;
                    rowSq += v * v;
                    sum[(y + 1) * (s.w + 1) + x + 1] = sum[y * (s.w + 1) + x + 1] + row;
                    sq[(y + 1) * (s.w + 1) + x + 1] = sq[y * (s.w + 1) + x + 1] + rowSq;
                }
            }
            maxX = s.w - t.w;
            maxY = s.h - t.h;
        }

        double window(double[] ii, int x, int y) {
            int w1 = s.w + 1;
            return ii[(y + t.h) * w1 + x + t.w] - ii[y * w1 + x + t.w] - ii[(y + t.h) * w1 + x] + ii[y * w1 + x];
        }

        double at(int x, int y) {
            double n = t.w * t.h, winSum = window(sum, x, y), var = window(sq, x, y) - winSum * winSum / n;
            if (tNorm < 1e-6 || var < 1e-6) return 0; // a flat patch correlates with nothing
            double num = 0;
            for (int j = 0; j < t.h; j++) {
                for (int i = 0, so = (y + j) * s.w + x, to = j * t.w; i < t.w; i++) num += tz[to + i] * s.p[so + i];
            }
            return num / (tNorm * Math.sqrt(var));
        }

        /** The best {x, y, score} over offsets [x0, x1] x [y0, y1], clipped to the screen. */
        double[] best(int x0, int x1, int y0, int y1) {
            double[] best = {0, 0, -2};
            for (int y = Math.max(0, y0); y <= Math.min(maxY, y1); y++) {
                for (int x = Math.max(0, x0); x <= Math.min(maxX, x1); x++) {
                    double v = at(x, y);
                    if (v > best[2]) best = new double[]{x, y, v};
                }
            }
            return best;
        }
    }

    /**
     * Exhaustive search when cheap. Otherwise search copies shrunk by f (a power of two, keeping the
     * template at least 8 pixels a side), then refine the five best separated coarse peaks at full
     * size within f + 1 pixels.
     */
    private static double[] bestMatch(Gray screen, Gray template) {
        int f = 1;
        while (work(screen, template, f) > 2e7 && Math.min(template.w, template.h) / (2 * f) >= 8) f *= 2;
        Ncc fine = new Ncc(screen, template);
        if (f == 1) return fine.best(0, fine.maxX, 0, fine.maxY);
        Ncc coarse = new Ncc(screen.shrink(f), template.shrink(f));
        int cw = coarse.maxX + 1, ch = coarse.maxY + 1;
        double[] scores = new double[cw * ch], best = {0, 0, -2};
        for (int i = 0; i < scores.length; i++) scores[i] = coarse.at(i % cw, i / cw);
        for (int k = 0; k < 5; k++) {
            int peak = 0;
            for (int i = 1; i < scores.length; i++) if (scores[i] > scores[peak]) peak = i;
            if (scores[peak] == -1e9) break;
            int px = peak % cw, py = peak / cw, rx = coarse.t.w / 2, ry = coarse.t.h / 2;
            for (int y = Math.max(0, py - ry); y <= Math.min(ch - 1, py + ry); y++) { // suppress its neighbourhood
                for (int x = Math.max(0, px - rx); x <= Math.min(cw - 1, px + rx); x++) scores[y * cw + x] = -1e9;
            }
            double[] r = fine.best(px * f - f - 1, px * f + f + 1, py * f - f - 1, py * f + f + 1);
            if (r[2] > best[2]) best = r;
        }
        return best;
    }

    private static double work(Gray s, Gray t, int f) {
        return (double) (s.w / f - t.w / f + 1) * (s.h / f - t.h / f + 1) * (t.w / f) * (t.h / f);
    }

    // ---- small helpers ------------------------------------------------------------------------

    /** The parts of a multipart/form-data body; the boundary comes from Content-Type, else the first line. */
    private static List<Part> multipart(HttpExchange ex, byte[] body) {
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        Matcher m = Pattern.compile("(?i)boundary=\"?([^\";]+)\"?").matcher(type);
        String first = new String(body, 0, Math.min(body.length, 200), StandardCharsets.ISO_8859_1).split("\r\n", 2)[0];
        String boundary = m.find() ? m.group(1).trim() : first.startsWith("--") ? first.substring(2).trim() : null;
        if (boundary == null) throw new HttpError(400, "Expected a multipart/form-data body");
        byte[] delim = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        List<Part> parts = new ArrayList<>();
        int pos = indexOf(body, Arrays.copyOfRange(delim, 2, delim.length), 0); // the first delimiter needs no CRLF
        while (pos >= 0) {
            int start = pos + delim.length - 2;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break; // the closing one
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = headEnd < 0 ? -1 : indexOf(body, delim, headEnd + 2);
            if (next < 0) break;
            String headers = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            Matcher name = Pattern.compile("(?i)[;\\s]name=\"([^\"]*)\"").matcher(headers);
            Matcher file = Pattern.compile("(?i)filename=\"([^\"]*)\"").matcher(headers);
            parts.add(new Part(name.find() ? name.group(1) : null, file.find() ? file.group(1) : null,
                    Arrays.copyOfRange(body, Math.min(headEnd + 4, next), next)));
            pos = next + 2;
        }
        return parts;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    /** Query parameters; an empty value counts as absent. */
    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        for (String kv : raw == null ? new String[0] : raw.split("&")) {
            String[] p = kv.split("=", 2);
            try {
                String v = p.length > 1 ? URLDecoder.decode(p[1], "UTF-8") : "";
                if (!v.isEmpty()) q.put(URLDecoder.decode(p[0], "UTF-8"), v);
            } catch (IOException | IllegalArgumentException e) {
                throw new HttpError(400, "Bad query string");
            }
        }
        return q;
    }

    private static int intParam(Map<String, String> q, String key, int fallback) {
        try {
            return q.containsKey(key) ? Integer.parseInt(q.get(key).trim()) : fallback;
        } catch (NumberFormatException e) {
            throw new HttpError(400, key + " must be a whole number");
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static JsonObject json(byte[] body) {
        JsonObject o = GSON.fromJson(new String(body, StandardCharsets.UTF_8), JsonObject.class);
        if (o == null) throw new HttpError(400, "Expected a JSON body");
        return o;
    }

    /** A member as text (numbers too); null when absent or JSON null. */
    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static Object typed(String v, boolean asInt) {
        return asInt ? (Object) Integer.parseInt(v == null ? "0" : v) : v == null ? "0" : v;
    }

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static Map<String, Object> ok(Object code, String message, Object data) {
        Map<String, Object> m = obj("error", false, "code", code, "message", Collections.singletonList(message));
        if (data != null) m.put("data", data);
        return m;
    }

    /** {"error":true,"code":code,"message":[message]}; without code when it is null. */
    private static Map<String, Object> error(Integer code, String message) {
        Map<String, Object> m = obj("error", true, "code", code, "message", Collections.singletonList(message));
        if (code == null) m.remove("code");
        return m;
    }

    private static String newToken() {
        byte[] b = new byte[18];
        RANDOM.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private static void send(HttpExchange ex, int status, Object body) {
        try {
            byte[] b = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(status, b.length);
            ex.getResponseBody().write(b);
        } catch (IOException ignored) {
            // the client went away, or the answer had started already
        }
    }
}
