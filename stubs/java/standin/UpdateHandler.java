/*
 * Stands in for the self-update server of updates.example (yi.util.AppUpdateHelper), which can't be had here.
 * It holds one version of the app, in stubs/data/update.json (system property standin.data): pkg_name,
 * versioncode, versionname, url (the full APK), changelog (';' between points), force, optionally app_name,
 * patch {url, old_apk_hash} (a GDIFF patch from the APK with that MD5), markets, rec_market.
 * The files behind the URLs are under stubs/data/files/ (served by StandInServer); size and hash (uppercase MD5,
 * as AppUpdateHelper.getApkMD5 writes it) are computed from them.
 *
 * POST /cloud/app/appDiffUpgrade3 (what the app uses) and /cloud/app/appDiffUpgrade: the body is the JSON
 * AppUpdateHelper composes, {"pkgList":[{"pkg_name","version_code"(string),"version_name","signature",
 * "channel_id","hash"}],"manufacture","model","android_sdk","yi_sdk","cuid"}, in the charset of its Content-Type
 * (a StringEntity: ISO-8859-1), gunzipped first if it says Content-Encoding: gzip. The answer is
 * {"status":"0","items":[...]} with one item for each pkgList entry of this app whose version_code is lower
 * than the held one: app_name, pkg_name, url, size, hash, change_log, version_code, version_name, force,
 * patch (1 when the entry's hash is the patch's old_apk_hash: then url, size and hash are the patch's and
 * old_apk_hash is set, else 0 and the full APK), markets, rec_market (AppUpdateHelper requires both).
 * {"status":"30001"} when no entry is older, {"status":"30002"} when the body has no pkgList.
 * appDiffUpgrade3 answers plain JSON; appDiffUpgrade answers it gzipped, as AppUpdateHelper.parseResponse reads it.
 * POST /cloud/app/upgrade: the multipart/form-data fields of composeSingleUpdateCheckRequest (pkg_name,
 * version_code, ...); answers {"status":"0","data":{the item without patch, markets and rec_market}} or 30001.
 * JDK only.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public final class UpdateHandler implements HttpHandler {
    public static final String PATH_V1 = "/cloud/app/upgrade";
    public static final String PATH_V2 = "/cloud/app/appDiffUpgrade";
    public static final String PATH_V3 = "/cloud/app/appDiffUpgrade3";

    private static final String STATUS_OK = "0";
    private static final String STATUS_NO_UPDATE = "30001";
    private static final String STATUS_BAD_PARAMETERS = "30002";
    private static final Pattern CHARSET = Pattern.compile("(?i)charset=\"?([^\";\\s]+)");
    private static final Pattern BOUNDARY = Pattern.compile("(?i)boundary=\"?([^\";]+)\"?");

    private final File mData;

    /** The data folder from the system property standin.data (default stubs/data). */
    public UpdateHandler() {
        this(new File(System.getProperty("standin.data", "stubs/data")));
    }

    public UpdateHandler(File data) {
        mData = data;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (!ex.getRequestMethod().equals("POST")) {
                send(ex, 405, "text/plain; charset=utf-8", "POST only".getBytes(UTF_8));
                return;
            }
            byte[] body = ex.getRequestBody().readAllBytes();
            if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
                body = gunzip(body);
            }
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            Map<String, Object> held = held();
            switch (path) {
                case PATH_V3 -> send(ex, 200, "application/json; charset=utf-8",
                        Json.write(multiple(held, text(body, type))).getBytes(UTF_8));
                case PATH_V2 -> {
                    ex.getResponseHeaders().set("Content-Encoding", "gzip");
                    send(ex, 200, "application/json; charset=utf-8",
                            gzip(Json.write(multiple(held, text(body, type))).getBytes(UTF_8)));
                }
                case PATH_V1 -> send(ex, 200, "application/json; charset=utf-8",
                        Json.write(single(held, multipart(body, type))).getBytes(UTF_8));
                default -> send(ex, 404, "text/plain; charset=utf-8", ("not found: " + path).getBytes(UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(UTF_8));
        } finally {
            ex.close();
        }
    }

    // ---------------------------------------------------------------- answers

    /** appDiffUpgrade(3): an item for each older entry of the held app in pkgList. */
    private Map<String, Object> multiple(Map<String, Object> held, String body) {
        Object request;
        try {
            request = Json.parse(body);
        } catch (IllegalArgumentException e) {
            return obj("status", STATUS_BAD_PARAMETERS);
        }
        if (!(request instanceof Map<?, ?> req) || !(req.get("pkgList") instanceof List<?> pkgList)) {
            return obj("status", STATUS_BAD_PARAMETERS);
        }
        List<Object> items = new ArrayList<>();
        for (Object o : pkgList) {
            if (o instanceof Map<?, ?> pkg && isOlder(held, pkg.get("pkg_name"), pkg.get("version_code"))) {
                items.add(item(held, str(pkg.get("hash"))));
            }
        }
        return items.isEmpty() ? obj("status", STATUS_NO_UPDATE) : obj("status", STATUS_OK, "items", items);
    }

    /** upgrade: the held app's full APK when the form's pkg_name is it and its version_code is lower. */
    private Map<String, Object> single(Map<String, Object> held, Map<String, String> form) {
        if (!form.containsKey("pkg_name") || !form.containsKey("version_code")) {
            return obj("status", STATUS_BAD_PARAMETERS);
        }
        if (!isOlder(held, form.get("pkg_name"), form.get("version_code"))) {
            return obj("status", STATUS_NO_UPDATE);
        }
        Map<String, Object> data = item(held, "");
        for (String key : new String[] {"patch", "old_apk_hash", "markets", "rec_market"}) {
            data.remove(key);
        }
        return obj("status", STATUS_OK, "data", data);
    }

    private static boolean isOlder(Map<String, Object> held, Object pkgName, Object versionCode) {
        long code;
        try {
            code = Long.parseLong(str(versionCode).trim());
        } catch (NumberFormatException e) {
            return false;
        }
        return str(held.get("pkg_name")).equals(str(pkgName)) && code < num(held.get("versioncode"));
    }

    /** The update item: the patch when the client's APK hash is the patch's base, else the full APK. */
    private Map<String, Object> item(Map<String, Object> held, String clientHash) {
        Map<?, ?> patch = held.get("patch") instanceof Map<?, ?> m ? m : Map.of();
        String oldHash = str(patch.get("old_apk_hash"));
        boolean usePatch = !str(patch.get("url")).isEmpty() && !oldHash.isEmpty()
                && oldHash.equalsIgnoreCase(clientHash);
        String url = usePatch ? str(patch.get("url")) : str(held.get("url"));
        byte[] file = bytes(fileFor(url));
        Map<String, Object> item = obj(
                "app_name", held.containsKey("app_name") ? str(held.get("app_name")) : str(held.get("pkg_name")),
                "pkg_name", str(held.get("pkg_name")),
                "url", url,
                "size", (long) file.length,
                "hash", md5(file),
                "change_log", str(held.get("changelog")),
                "version_code", num(held.get("versioncode")),
                "version_name", str(held.get("versionname")),
                "force", num(held.get("force")),
                "patch", usePatch ? 1L : 0L);
        if (usePatch) {
            item.put("old_apk_hash", oldHash.toUpperCase(Locale.ROOT));
        }
        item.put("markets", held.get("markets") instanceof List<?> l ? l : List.of());
        item.put("rec_market", held.get("rec_market") instanceof Map<?, ?> r ? r : obj());
        return item;
    }

    // ---------------------------------------------------------------- data

    @SuppressWarnings("unchecked")
    private Map<String, Object> held() {
        Object o = Json.parse(new String(bytes(new File(mData, "update.json")), UTF_8));
        if (!(o instanceof Map<?, ?>) || str(((Map<String, Object>) o).get("pkg_name")).isEmpty()
                || str(((Map<String, Object>) o).get("url")).isEmpty()) {
            throw new IllegalStateException("stubs/data/update.json: needs pkg_name, versioncode and url");
        }
        return (Map<String, Object>) o;
    }

    /** The file under stubs/data/files behind a file-host URL such as http://files.example/update/x.apk. */
    private File fileFor(String url) {
        File files = new File(mData, "files");
        File f = new File(files, url.replaceFirst("^https?://[^/]+/", ""));
        try {
            if (!f.getCanonicalPath().startsWith(files.getCanonicalPath() + File.separator) || !f.isFile()) {
                throw new IllegalStateException("stubs/data/update.json: no file for " + url + " (" + f + ")");
            }
        } catch (IOException e) {
            throw new IllegalStateException("bad path " + f, e);
        }
        return f;
    }

    // ---------------------------------------------------------------- request bodies

    /** The body as text in the charset its Content-Type names (UTF-8 when none). */
    private static String text(byte[] body, String type) {
        Matcher m = CHARSET.matcher(type);
        Charset charset = UTF_8;
        if (m.find()) {
            try {
                charset = Charset.forName(m.group(1));
            } catch (IllegalCharsetNameException | UnsupportedCharsetException e) {
                charset = UTF_8;
            }
        }
        return new String(body, charset);
    }

    /** The text fields of a multipart/form-data body (StringBody parts, UTF-8 or ASCII). */
    private static Map<String, String> multipart(byte[] body, String type) {
        Map<String, String> fields = new LinkedHashMap<>();
        Matcher m = BOUNDARY.matcher(type);
        if (!type.toLowerCase(Locale.ROOT).startsWith("multipart/") || !m.find()) {
            return fields;
        }
        String boundary = "--" + m.group(1);
        for (String part : new String(body, ISO_8859_1).split(Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            if (head < 0) {
                continue;
            }
            Matcher name = Pattern.compile("(?i)\\bname=\"([^\"]*)\"").matcher(part.substring(0, head));
            if (name.find()) {
                String value = part.substring(head + 4).replaceFirst("\r\n$", "");
                fields.put(name.group(1), new String(value.getBytes(ISO_8859_1), UTF_8));
            }
        }
        return fields;
    }

    // ---------------------------------------------------------------- small helpers

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    private static byte[] gzip(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
            gz.write(data);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private static byte[] gunzip(byte[] data) {
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(data))) {
            return in.readAllBytes();
        } catch (IOException e) {
            throw new IllegalArgumentException("body says gzip but is not: " + e.getMessage(), e);
        }
    }

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    private static String str(Object o) {
        return o == null ? "" : o instanceof Number ? Json.write(o) : o.toString();
    }

    private static long num(Object o) {
        try {
            return o == null ? 0 : (long) Double.parseDouble(str(o).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String md5(byte[] data) {
        try {
            return HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance("MD5").digest(data));
        } catch (NoSuchAlgorithmException e) {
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
