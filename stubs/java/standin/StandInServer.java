/*
 * Stand-in for the app's servers, which can't be had here: the font API on cloud.gamecenter.example
 * (/yi_source_api/font/<path>; the font upload and UBC statistics there are UploadHandler and UbcHandler),
 * the self-update service on updates.example (/cloud/app/: UpdateHandler), the help page on help.example,
 * and the file hosts fontcdn.example / files.example. stubs/hosts maps those names to 127.0.0.1, so this one
 * server on 127.0.0.1:80 answers for all of them. Every answer is computed from stubs/data/catalog.json, the
 * files under stubs/data/files/ and the request (paging by pn/rn, keyword filter, lookup by id, echoes).
 * JDK only: it runs inside Robolectric tests (start()) and from the command line (main()).
 * System properties: standin.port (default 80), standin.data (default stubs/data).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class StandInServer {
    public static final String API = "/yi_source_api/font/";
    static final String[] FONT_KEYS = {"docid", "sname", "packagename", "versioncode", "versionname",
        "downloadurl", "iconurl", "shorturl", "size", "md5", "score", "description", "editorcomment", "cateid",
        "downloadtimes", "channelid", "tags", "ribbons", "catetags", "contenttags", "rocket", "weekdownload",
        "hasstrategy", "imgurl", "brief"};
    static final String[] AD_KEYS = {"type", "data", "docid", "sname", "title", "iconurl", "imgurl", "position",
        "catename", "packagename", "downloadurl", "versionname", "versioncode", "channelid", "brief"};
    static final List<String> NUMBERS = Arrays.asList("versioncode", "size", "score", "downloadtimes", "channelid",
        "rocket", "weekdownload", "position");
    static final String ROOT_SEPARATOR = "  @  ";
    private static final String JSON = "application/json; charset=utf-8";
    private static final List<String> TYPES = Arrays.asList("png", "image/png", "ttf", "font/ttf", "zip",
        "application/zip", "apk", "application/vnd.android.package-archive", "html", "text/html; charset=utf-8");

    private static StandInServer sInstance;

    private final int mPort;
    private final File mData;
    private final File mFiles;
    private final Map<String, Object> mCatalog;
    private final Map<String, Map<String, Object>> mFonts = new LinkedHashMap<>();
    private final Map<String, List<Map<String, String>>> mReceived = new LinkedHashMap<>();
    private boolean mAttached;

    /** Thrown by an API handler: answered as {"errno":errno,"msg":msg} without data. */
    private static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int mErrno;

        ApiError(int errno, String msg) {
            super(msg);
            mErrno = errno;
        }
    }

    @SuppressWarnings("unchecked")
    private StandInServer(int port, File data) throws IOException {
        mPort = port;
        mData = data;
        mFiles = new File(data, "files").getCanonicalFile();
        mCatalog = (Map<String, Object>) Json.parse(new String(bytes(new File(data, "catalog.json")), UTF_8));
        list("fonts").forEach(f -> mFonts.put(str(f.get("docid")), font(f)));
    }

    /** Starts the server once per JVM (or attaches to the one another class loader started) and returns it. */
    public static synchronized StandInServer start() {
        if (sInstance != null) {
            return sInstance;
        }
        int port = Integer.getInteger("standin.port", 80);
        try {
            StandInServer s = new StandInServer(port, new File(System.getProperty("standin.data", "stubs/data")));
            try {
                HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port),
                        50);
                server.setExecutor(Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "standin-http");
                    t.setDaemon(true);
                    return t;
                }));
                server.createContext("/", s::handle);
                server.createContext(UploadHandler.PATH, new UploadHandler());
                server.createContext(UbcHandler.PATH, new UbcHandler());
                server.createContext("/cloud/app/", new UpdateHandler());
                Thread daemon = new Thread(server::start); // its dispatcher thread inherits being a daemon
                daemon.setDaemon(true);
                daemon.start();
                daemon.join();
            } catch (BindException e) {
                // Another class loader (e.g. a second Robolectric sandbox) may run it already: check, then attach.
                s.control("/standin/received?path=%2F");
                s.mAttached = true;
            }
            return sInstance = s;
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException("stand-in server cannot start on port " + port, e);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        StandInServer s = start();
        System.out.println("stand-in server on 127.0.0.1:" + s.mPort + (s.mAttached ? " (already running)" : ""));
        Thread.currentThread().join();
    }

    public int port() {
        return mPort;
    }

    /** Fields of the POSTs received on a path ("feedback" stands for API + "feedback"), oldest first. */
    @SuppressWarnings("unchecked")
    public List<Map<String, String>> received(String path) {
        String key = path.startsWith("/") ? path : API + path;
        if (mAttached) {
            return (List<Map<String, String>>) Json.parse(control("/standin/received?path="
                    + URLEncoder.encode(key, UTF_8)));
        }
        synchronized (mReceived) {
            return new ArrayList<>(mReceived.getOrDefault(key, List.of()));
        }
    }

    public void clearReceived() {
        if (mAttached) {
            control("/standin/clear");
        }
        synchronized (mReceived) {
            mReceived.clear();
        }
    }

    private String control(String path) {
        try {
            URL url = new URL("http://127.0.0.1:" + mPort + path);
            HttpURLConnection c = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
            if (c.getResponseCode() != 200) {
                throw new IOException("port " + mPort + " is taken by something else");
            }
            return new String(c.getInputStream().readAllBytes(), UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("stand-in server: " + e.getMessage(), e);
        }
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            boolean raw = type.contains("json") || path.startsWith("/cloud/");
            Map<String, String> fields = form(raw ? "" : new String(body, UTF_8));
            if (raw && body.length > 0) {
                fields.put("body", new String(body, UTF_8));
            }
            if (ex.getRequestMethod().equals("POST")) {
                synchronized (mReceived) {
                    mReceived.computeIfAbsent(path, k -> new ArrayList<>()).add(fields);
                }
            }
            Map<String, String> params = form(ex.getRequestURI().getRawQuery());
            params.putAll(fields);
            Object data;
            if (path.equals(API + "help")) {
                String page = new String(bytes(new File(mData, "help.html")), UTF_8);
                String version = params.getOrDefault("v", "").replaceAll("[^\\w.]", "");
                send(ex, 200, TYPES.get(9), page.replace("$v", version));
            } else if (path.startsWith(API) && (data = api(path.substring(API.length()), params)) != null) {
                send(ex, 200, JSON, Json.write(data instanceof ApiError e
                        ? obj("errno", e.mErrno, "msg", e.getMessage()) : obj("errno", 0, "msg", "", "data", data)));
            } else if (path.equals("/standin/received")) {
                send(ex, 200, JSON, Json.write(received(params.getOrDefault("path", "/"))));
            } else if (path.equals("/standin/clear")) {
                clearReceived();
                send(ex, 200, "text/plain", "ok");
            } else {
                file(ex, path);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    /** GET or HEAD of a file under stubs/data/files, with Content-Length, and "Range: bytes=N-" for resuming. */
    private void file(HttpExchange ex, String path) throws IOException {
        File f = new File(mFiles, path).getCanonicalFile();
        boolean head = ex.getRequestMethod().equals("HEAD");
        if (!(head || ex.getRequestMethod().equals("GET")) || !f.isFile()
                || !f.getPath().startsWith(mFiles.getPath() + File.separator)) {
            send(ex, 404, "text/plain", "not found: " + path);
            return;
        }
        byte[] data = bytes(f);
        String range = String.valueOf(ex.getRequestHeaders().getFirst("Range"));
        int from = range.matches("bytes=\\d{1,9}-") ? Integer.parseInt(range.substring(6, range.length() - 1)) : 0;
        from = from < data.length ? from : 0;
        int t = TYPES.indexOf(f.getName().replaceFirst(".*\\.", "").toLowerCase(Locale.ROOT));
        String type = t < 0 || t % 2 == 1 ? "application/octet-stream" : TYPES.get(t + 1);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (from > 0) {
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
        }
        if (head) {
            ex.getResponseHeaders().set("Content-Length", Integer.toString(data.length - from));
        }
        ex.sendResponseHeaders(from > 0 ? 206 : 200, head ? -1 : data.length - from);
        ex.getResponseBody().write(data, from, head ? 0 : data.length - from);
    }

    // ---------------------------------------------------------------- font API

    /** The payload for an API path (protocol.md §3.5), an ApiError to answer, or null when the path is unknown. */
    private Object api(String name, Map<String, String> p) {
        String id = p.getOrDefault("id", "");
        try {
            return switch (name) {
                case "reclist" -> page(fonts(mCatalog.get("reclist")), p, obj());
                case "welcgames" -> page(fonts(mCatalog.get("welcome")), p, obj());
                case "banner" -> obj("list", list("banners").stream().map(this::ad).toList());
                case "popads" -> obj("list", list("popads").stream().map(this::ad).toList());
                case "cate" -> !p.containsKey("id") && !p.containsKey("pn")
                        ? pickAll(list("categories"), "id", "name", "type", "icon")
                        : page(mFonts.values().stream().filter(f -> f.get("cateid").equals(id)).toList(), p, obj());
                case "board" -> page(fonts(find(list("boards"), "id", id).get("fonts")), p,
                        find(list("boards"), "id", id));
                case "ranktab" -> list("boards").stream().filter(b -> "rank".equals(b.get("kind")))
                        .map(b -> obj("boardid", b.get("id"), "sname", b.get("sname"))).toList();
                case "hotwords" -> mCatalog.get("hotwords");
                case "search" -> search(p);
                case "tipwords" -> tipwords(p.getOrDefault("word", ""));
                case "detail" -> Optional.ofNullable(mFonts.get(id))
                        .orElseThrow(() -> new ApiError(1, "no font with id " + id));
                case "tpls" -> slice(list("templates"), p, 10).stream()
                        .map(g -> obj("name", g.get("name"), "list", pickAll(maps(g.get("list")), "id", "thumb")))
                        .toList();
                case "tpl_detail" -> template(id);
                case "share" -> pick(map("share"), "text", "imageurl");
                case "configs" -> pick(map("configs"), "rewards_url", "rewards_markets");
                case "root" -> root();
                case "qq" -> pick(map("qq"), "key");
                case "gamecenterpackage" -> pick(map("gamecenterpackage"), "url");
                case "getpagead" -> map("pagead") == null ? obj() : ad(map("pagead"));
                case "getleaveads" -> pickAll(list("leaveads"), "packagename", "image");
                case "splash" -> {
                    String url = map("splash") == null ? "" : str(map("splash").get("imgurl"));
                    int state = url.isEmpty() ? 0 : url.equals(dec(p.getOrDefault("imgurl", ""))) ? 1 : 2;
                    yield obj("state", state, "imgurl", url);
                }
                case "feedback" -> Optional.of(obj()).filter(o -> !p.getOrDefault("content", "").isBlank())
                        .orElseThrow(() -> new ApiError(10001, "empty feedback content"));
                case "check", "update" -> check(p.get("apps"), name.equals("update"));
                case "collection", "message" -> obj("action", p.getOrDefault("action", "").matches("-?\\d{1,9}")
                        ? (Object) Long.valueOf(p.get("action")) : p.getOrDefault("action", ""), "list", List.of());
                case "adtabs" -> pickAll(list("adtabs"), "boardid", "sname");
                case "adapps" -> page(maps(find(list("adtabs"), "boardid", p.get("boardid")).get("apps")).stream()
                        .map(this::font).toList(), p, obj());
                default -> null;
            };
        } catch (ApiError e) {
            return e;
        }
    }

    /** The list payload: items [pn, pn+rn) of all (pn is an item offset, rn 12 by default); a topic's imgurl/brief. */
    private static Map<String, Object> page(List<Map<String, Object>> all, Map<String, String> p,
            Map<String, Object> topic) {
        List<Map<String, Object>> page = slice(all, p, 12);
        boolean more = !page.isEmpty() && Math.max(0, num(p.get("pn"))) + page.size() < all.size();
        return obj("list", page, "has_more", more, "imgurl", str(topic.get("imgurl")),
                "brief", str(topic.get("brief")));
    }

    private static <T> List<T> slice(List<T> all, Map<String, String> p, int defaultRn) {
        int pn = Math.max(0, num(p.get("pn")));
        int rn = num(p.get("rn")) > 0 ? num(p.get("rn")) : defaultRn;
        return new ArrayList<>(all.subList(Math.min(pn, all.size()), Math.min(pn + rn, all.size())));
    }

    /** keyword in sname, tags or description (case and white space ignored); no match: total 0 and recommended. */
    private Map<String, Object> search(Map<String, String> p) {
        String key = norm(p.get("keyword"));
        List<Map<String, Object>> hits = mFonts.values().stream().filter(f -> !key.isEmpty()
                && norm(f.get("sname") + "\n" + f.get("tags") + "\n" + f.get("description")).contains(key)).toList();
        List<Map<String, Object>> list = hits.isEmpty() ? fonts(mCatalog.get("recommend")) : slice(hits, p, 12);
        return obj("total", hits.size(), "list", list);
    }

    /** The word as received and up to 10 hot words (without their "#@colour") and font names containing it. */
    private Map<String, Object> tipwords(String word) {
        List<String> all = new ArrayList<>(strings(mCatalog.get("hotwords")).stream()
                .map(w -> w.split("#@")[0]).toList());
        mFonts.values().forEach(f -> all.add(str(f.get("sname"))));
        return obj("word", word, "list", all.stream().distinct()
                .filter(w -> !norm(word).isEmpty() && norm(w).contains(norm(word))).limit(10).toList());
    }

    private Map<String, Object> template(String id) {
        for (Map<String, Object> g : list("templates")) {
            Map<String, Object> t = find(maps(g.get("list")), "id", id);
            if (!t.isEmpty()) {
                Map<String, Object> out = pick(t, "fontcolor", "fontsize", "posx", "posy", "textcontent", "textimg",
                        "bgurl", "font_id");
                out.put("fontinfo", mFonts.get(str(t.get("font_id"))));
                return out;
            }
        }
        throw new ApiError(1, "no template with id " + id);
    }

    /** RootInfo: adsnames and adsurls are joined with RootInfo.SEPARATOR. */
    private Map<String, Object> root() {
        Map<String, Object> root = pick(map("root"), "title", "type", "adsnames", "adsurls", "rooturl", "adstext");
        root.put("adsnames", String.join(ROOT_SEPARATOR, strings(map("root").get("adsnames"))));
        root.put("adsurls", String.join(ROOT_SEPARATOR, strings(map("root").get("adsurls"))));
        return root;
    }

    /**
     * apps = JSON array of {"packagename","versioncode",...} (or plain package names).
     * check (10): the catalogue fonts among them; update (11): those with a newer catalogue versioncode.
     */
    private List<Object> check(String apps, boolean update) {
        if (!(parse(apps) instanceof List<?> list)) {
            throw new ApiError(10001, "apps must be a JSON array");
        }
        List<Object> out = new ArrayList<>();
        for (Object o : list) {
            Map<?, ?> a = o instanceof Map<?, ?> m ? m : obj("packagename", o);
            for (Map<String, Object> f : mFonts.values()) {
                if (!f.get("packagename").equals(a.get("packagename"))) {
                    continue;
                } else if (!update) {
                    out.add(f);
                } else if (num(str(f.get("versioncode"))) > num(str(a.get("versioncode")))) {
                    out.add(obj("sname", f.get("sname"), "packagename", f.get("packagename"),
                            "versioncode", f.get("versioncode"), "versionname", f.get("versionname"),
                            "url", f.get("downloadurl"), "docid", f.get("docid")));
                }
            }
        }
        return out;
    }

    // ---------------------------------------------------------------- shaping data

    /** A FONT object: every key of FONT_KEYS, with size and md5 computed from the download file. */
    private Map<String, Object> font(Map<String, Object> src) {
        Map<String, Object> f = shape(src, FONT_KEYS);
        File file = fileFor(str(src.get("downloadurl")));
        f.put("size", file.length());
        f.put("md5", ttfMd5s(file));
        if (!src.containsKey("catetags")) {
            f.put("catetags", str(find(list("categories"), "id", str(f.get("cateid"))).get("name")));
        }
        return f;
    }

    /** An AD object: the missing fields are filled from the font, board (topic) or category it points at. */
    private Map<String, Object> ad(Map<String, Object> src) {
        Map<String, Object> a = new LinkedHashMap<>();
        String type = str(src.get("type"));
        String id = str(src.get("docid"));
        Map<String, Object> f = type.equals("font") ? mFonts.getOrDefault(id, obj()) : obj();
        Map<String, Object> b = find(type.equals("board") ? list("boards") : List.of(), "id", id);
        Object cate = find(type.equals("category") ? list("categories") : List.of(), "id", id).get("name");
        if (!f.isEmpty()) {
            a.putAll(pick(f, "sname", "packagename", "downloadurl", "versionname", "versioncode", "channelid",
                    "iconurl", "brief"));
            a.putAll(obj("title", f.get("sname"), "catename", f.get("catetags"), "data", id));
        } else if (!b.isEmpty()) {
            a.putAll(obj("sname", b.get("sname"), "title", b.get("sname"), "data", id, "brief", b.get("brief")));
        } else if (cate != null) {
            a.putAll(obj("sname", cate, "title", cate, "data", cate, "catename", cate));
        }
        a.putAll(src);
        return shape(a, AD_KEYS);
    }

    /** Exactly the given keys, with "" / 0 / false for those the source lacks. */
    private static Map<String, Object> shape(Map<String, Object> src, String[] keys) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (String k : keys) {
            Object v = src.get(k);
            out.put(k, v != null ? v : NUMBERS.contains(k) ? (Object) 0L : k.equals("hasstrategy") ? false : "");
        }
        return out;
    }

    private List<Map<String, Object>> fonts(Object docids) {
        return strings(docids).stream().map(id -> Optional.ofNullable(mFonts.get(id))
                .orElseThrow(() -> new IllegalStateException("catalog.json: unknown docid " + id))).toList();
    }

    /** The local file behind a file-host URL such as http://fontcdn.example/fonts/f01.zip. */
    private File fileFor(String url) {
        File f = new File(mFiles, url.replaceFirst("^https?://[^/]+/", ""));
        if (!f.isFile()) {
            throw new IllegalStateException("stand-in data: no file for " + url + " (" + f + ")");
        }
        return f;
    }

    /** The lowercase hex MD5s of the .ttf files inside a zip, joined with ';' (of the file itself for a .ttf). */
    private static String ttfMd5s(File file) {
        byte[] data = bytes(file);
        if (file.getName().endsWith(".ttf")) {
            return md5(data);
        }
        List<String> sums = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(data))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                if (e.getName().endsWith(".ttf")) {
                    sums.add(md5(zip.readAllBytes()));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("bad zip " + file, e);
        }
        return String.join(";", sums);
    }

    // ---------------------------------------------------------------- small helpers

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    /** The given keys of src ("" for a missing one). */
    private static Map<String, Object> pick(Map<String, Object> src, String... keys) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (String k : keys) {
            m.put(k, src == null || src.get(k) == null ? "" : src.get(k));
        }
        return m;
    }

    private static List<Object> pickAll(List<Map<String, Object>> src, String... keys) {
        return src.stream().map(m -> (Object) pick(m, keys)).toList();
    }

    /** The first map whose key equals value (as a string), or an empty map. */
    private static Map<String, Object> find(List<Map<String, Object>> src, String key, String value) {
        return src.stream().filter(m -> str(m.get(key)).equals(value)).findFirst().orElse(obj());
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> map(String key) {
        return (Map<String, Object>) mCatalog.get(key);
    }

    private List<Map<String, Object>> list(String key) {
        return maps(mCatalog.get(key));
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> maps(Object o) {
        return o == null ? List.of() : (List<Map<String, Object>>) o;
    }

    private static List<String> strings(Object o) {
        return new ArrayList<>((o == null ? List.of() : (List<?>) o).stream().map(StandInServer::str).toList());
    }

    private static String str(Object o) {
        return o == null ? "" : o instanceof Number ? Json.write(o) : o.toString();
    }

    private static int num(String s) {
        try {
            return s == null ? 0 : (int) Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Lower case without white space: the client strips spaces from keyword and word. */
    private static String norm(Object o) {
        return str(o).replaceAll("\\s+", "").toLowerCase(Locale.ROOT);
    }

    /** The JSON value of text, or null when it is none. */
    private static Object parse(String text) {
        try {
            return Json.parse(text == null ? "" : text);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static String dec(String s) {
        try {
            return URLDecoder.decode(s, UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    /** Decodes a query string or form body; the first value of a repeated name wins. */
    private static Map<String, String> form(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String pair : s == null || s.isEmpty() ? new String[0] : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = dec(eq < 0 ? pair : pair.substring(0, eq));
            if (!k.isEmpty()) {
                m.putIfAbsent(k, eq < 0 ? "" : dec(pair.substring(eq + 1)));
            }
        }
        return m;
    }

    private static String md5(byte[] data) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(data));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] bytes(File f) {
        try {
            return Files.readAllBytes(f.toPath());
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + f, e);
        }
    }
}
