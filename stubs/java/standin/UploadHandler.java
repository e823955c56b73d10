/*
 * Stands in for the font upload server of cloud.gamecenter.example (network.Request.FILE_SERVER,
 * POST /file_service/uploader/uploadfont), which can't be had here. It takes the multipart/form-data body that
 * UploadFontService sends (text fields fontname, user, qq and the font file in the part "file"), checks that a
 * named TrueType/OpenType font came, keeps the fields and the file bytes in memory (uploads(), for tests) and
 * saves the file under target/uploads/ (system property standin.uploads). Answers in the API envelope:
 * {"errno":0,"msg":"","data":{"fontname","filename","size","md5"}}, or a non-zero errno with the reason.
 * JDK only.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public final class UploadHandler implements HttpHandler {
    public static final String PATH = "/file_service/uploader/uploadfont";
    public static final String FILE_PART = "file";

    /** One upload the handler accepted. */
    public static final class Upload {
        /** The text fields (fontname, user, qq, ...), in the order received. */
        public final Map<String, String> fields;
        /** The file name the client gave for the font part. */
        public final String fileName;
        /** The bytes of the font file. */
        public final byte[] data;
        /** Where the handler saved it. */
        public final File saved;

        Upload(Map<String, String> fields, String fileName, byte[] data, File saved) {
            this.fields = Collections.unmodifiableMap(fields);
            this.fileName = fileName;
            this.data = data;
            this.saved = saved;
        }
    }

    private static final List<Upload> sUploads = new ArrayList<>();

    /** The uploads accepted so far, oldest first. */
    public static List<Upload> uploads() {
        synchronized (sUploads) {
            return new ArrayList<>(sUploads);
        }
    }

    public static void clear() {
        synchronized (sUploads) {
            sUploads.clear();
        }
    }

    private final File mDir;

    public UploadHandler() {
        this(new File(System.getProperty("standin.uploads", "target/uploads")));
    }

    public UploadHandler(File dir) {
        mDir = dir;
    }

    /** A part of a multipart body. */
    private static final class Part {
        String name;
        String fileName;
        byte[] content;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            if (!ex.getRequestMethod().equals("POST")) {
                reply(ex, 405, error(10001, "POST a multipart/form-data body"));
                return;
            }
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
            if (!type.toLowerCase().startsWith("multipart/form-data") || !b.find()) {
                reply(ex, 400, error(10001, "not a multipart/form-data body"));
                return;
            }
            Map<String, String> fields = new LinkedHashMap<>();
            Part file = null;
            for (Part p : parts(body, b.group(1))) {
                if (p.fileName != null) {
                    file = p.name.equals(FILE_PART) || file == null ? p : file;
                } else {
                    fields.putIfAbsent(p.name, new String(p.content, UTF_8));
                }
            }
            String fontName = fields.getOrDefault("fontname", "").trim();
            if (file == null || file.content.length == 0) {
                reply(ex, 200, error(10001, "no font file in the upload"));
            } else if (fontName.isEmpty()) {
                reply(ex, 200, error(10002, "the font name is missing"));
            } else if (!isFont(file.content)) {
                reply(ex, 200, error(10003, "not a TrueType or OpenType font: " + file.fileName));
            } else {
                File saved = save(file);
                synchronized (sUploads) {
                    sUploads.add(new Upload(fields, file.fileName, file.content, saved));
                }
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("fontname", fontName);
                data.put("filename", file.fileName);
                data.put("size", file.content.length);
                data.put("md5", md5(file.content));
                Map<String, Object> ok = new LinkedHashMap<>();
                ok.put("errno", 0);
                ok.put("msg", "");
                ok.put("data", data);
                reply(ex, 200, ok);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply(ex, 500, error(10000, String.valueOf(e)));
        } finally {
            ex.close();
        }
    }

    /** The parts between the boundary lines; headers are read as UTF-8 (httpmime's browser-compatible mode). */
    private static List<Part> parts(byte[] body, String boundary) {
        List<Part> parts = new ArrayList<>();
        byte[] delimiter = ("--" + boundary).getBytes(ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int from = start + delimiter.length;
            if (from + 1 < body.length && body[from] == '-' && body[from + 1] == '-') {
                break; // closing delimiter
            }
            from = skipLineEnd(body, from);
            int next = indexOf(body, delimiter, from);
            if (next < 0) {
                break;
            }
            int end = next;
            if (end >= 2 && body[end - 2] == '\r' && body[end - 1] == '\n') {
                end -= 2;
            } else if (end >= 1 && body[end - 1] == '\n') {
                end -= 1;
            }
            byte[] crlf2 = "\r\n\r\n".getBytes(ISO_8859_1);
            int head = indexOf(body, crlf2, from);
            if (head >= 0 && head <= end) {
                String headers = new String(body, from, head - from, UTF_8);
                Part p = new Part();
                p.name = param(headers, "name");
                p.fileName = param(headers, "filename");
                p.content = Arrays.copyOfRange(body, head + crlf2.length, Math.max(end, head + crlf2.length));
                if (p.name != null) {
                    parts.add(p);
                }
            }
            start = next;
        }
        return parts;
    }

    /** A parameter of the Content-Disposition header, e.g. name="x" (null when absent). */
    private static String param(String headers, String key) {
        Matcher m = Pattern.compile("(?i)content-disposition:[^\r\n]*?[; ]" + key + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static int skipLineEnd(byte[] body, int i) {
        if (i < body.length && body[i] == '\r') {
            i++;
        }
        if (i < body.length && body[i] == '\n') {
            i++;
        }
        return i;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** The sfnt versions a font file starts with: TrueType 1.0, 'true', OpenType 'OTTO', a collection 'ttcf'. */
    private static boolean isFont(byte[] data) {
        if (data.length < 12) {
            return false;
        }
        String tag = new String(data, 0, 4, ISO_8859_1);
        return (data[0] == 0 && data[1] == 1 && data[2] == 0 && data[3] == 0)
                || tag.equals("true") || tag.equals("OTTO") || tag.equals("ttcf");
    }

    private File save(Part file) {
        String name = new File(file.fileName.replace('\\', '/')).getName().replaceAll("[^\\p{L}\\p{N}._\\-]", "_");
        if (name.isEmpty() || name.startsWith(".")) {
            name = "font" + name;
        }
        try {
            Files.createDirectories(mDir.toPath());
            File out = new File(mDir, name);
            Files.write(out.toPath(), file.content);
            return out;
        } catch (IOException e) {
            throw new IllegalStateException("cannot save the upload in " + mDir, e);
        }
    }

    private static Map<String, Object> error(int errno, String msg) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("errno", errno);
        m.put("msg", msg);
        return m;
    }

    private static void reply(HttpExchange ex, int status, Map<String, Object> answer) throws IOException {
        byte[] bytes = Json.write(answer).getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    private static String md5(byte[] data) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
