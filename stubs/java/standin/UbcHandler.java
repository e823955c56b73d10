/*
 * Stand-in for the app's UBC statistics server (http://cloud.gamecenter.example/ubc/upload, the server_url
 * of assets/ubcconfig.xml), which can't be had here. It serves POST /ubc/upload as the UBC SDK
 * (com.baidu.yi.sdk.ubc.client.Transport) posts to it; every body is gzipped:
 * - text/xml: a request of MessageFactory, the check-in <Request><Header><RequestType>0</RequestType></Header>
 *   <Body><ProfileVersion>n</ProfileVersion></Body></Request>. Answer: <Response/> when n is the version of
 *   stubs/data/ubc/profile.xml or newer, else <Response><Task> with ResponseType 3 and that profile (what
 *   ProfileManager.parseResponse reads).
 * - application/octet-stream: a chunk of metric items, each [metric id, uint32 LE][data length, uint32 LE][data]
 *   (StorageManager.writeData2UploadData, BytesUtil.getUploadMetaInfo); X-UBC-MD5 is the MD5 of the gzipped
 *   body. Items whose data has MetricBuilder's (INT time, STRINGZ label, STRINGZ value, SHORT flag) layout,
 *   little-endian, are decoded. Answer: <Response><Header><ResponseType>6</ResponseType></Header><Body>
 *   <TotalChunk>1</TotalChunk><Status>1</Status></Body></Response> when the chunk is whole and its MD5 matches
 *   (MessageFactory.parseUploadDataResponse: uploaded), Status 0 otherwise (send it again).
 * Answers are gzipped XML with HTTP 200; a body that isn't gzip gets HTTP 400.
 * The metric items received stay in memory: received() / clear(). GET /ubc/upload lists them as JSON and
 * DELETE /ubc/upload clears them, so a class loader whose server is attached to another one's reads them too.
 * JDK only. Data folder: the constructor's, or the system property standin.data (default stubs/data).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class UbcHandler implements HttpHandler {
    public static final String PATH = "/ubc/upload";

    private static final List<Map<String, String>> sReceived = new ArrayList<>();
    /** Whether a handler of this class loader serves (else received()/clear() ask the server over HTTP). */
    private static volatile boolean sServing;

    private final File mProfile;

    public UbcHandler() {
        this(new File(System.getProperty("standin.data", "stubs/data")));
    }

    public UbcHandler(File data) {
        mProfile = new File(data, "ubc/profile.xml");
        sServing = true;
    }

    /**
     * The metric items received, oldest first; each: metricid (decimal), data (hex), and when decoded time,
     * label, value, flag; with the sender's appid, cuid, uid, channel, version, package (query) and priority.
     */
    @SuppressWarnings("unchecked")
    public static List<Map<String, String>> received() {
        if (!sServing) {
            return (List<Map<String, String>>) Json.parse(new String(control("GET"), UTF_8));
        }
        synchronized (sReceived) {
            return new ArrayList<>(sReceived);
        }
    }

    public static void clear() {
        if (!sServing) {
            control("DELETE");
        }
        synchronized (sReceived) {
            sReceived.clear();
        }
    }

    private static byte[] control(String method) {
        try {
            URL url = new URL("http://127.0.0.1:" + Integer.getInteger("standin.port", 80) + PATH);
            HttpURLConnection c = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
            c.setRequestMethod(method);
            if (c.getResponseCode() != 200) {
                throw new IOException(method + " " + PATH + ": HTTP " + c.getResponseCode());
            }
            return c.getInputStream().readAllBytes();
        } catch (IOException e) {
            throw new IllegalStateException("stand-in UBC server: " + e.getMessage(), e);
        }
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            switch (ex.getRequestMethod()) {
                case "GET" -> send(ex, 200, "application/json; charset=utf-8", Json.write(received()).getBytes(UTF_8));
                case "DELETE" -> {
                    clear();
                    send(ex, 200, "text/plain", "ok".getBytes(UTF_8));
                }
                case "POST" -> post(ex);
                default -> send(ex, 405, "text/plain", "GET, POST or DELETE".getBytes(UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(UTF_8));
        } finally {
            ex.close();
        }
    }

    private void post(HttpExchange ex) throws IOException {
        byte[] gzipped = ex.getRequestBody().readAllBytes();
        byte[] body;
        try {
            body = new GZIPInputStream(new ByteArrayInputStream(gzipped)).readAllBytes();
        } catch (IOException e) {
            send(ex, 400, "text/plain", ("body is not gzipped: " + e.getMessage()).getBytes(UTF_8));
            return;
        }
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        String answer;
        if (type.startsWith("text/xml")) {
            answer = checkin(body);
        } else {
            Map<String, String> sender = query(ex.getRequestURI().getRawQuery());
            String priority = ex.getRequestHeaders().getFirst("X-UBC-Priority");
            if (priority != null) {
                sender.put("priority", priority);
            }
            String md5 = ex.getRequestHeaders().getFirst("X-UBC-MD5");
            boolean whole = (md5 == null || md5.equalsIgnoreCase(md5(gzipped))) && items(body, sender);
            answer = "<Response><Header><ResponseType>6</ResponseType></Header><Body><TotalChunk>1</TotalChunk>"
                    + "<Status>" + (whole ? 1 : 0) + "</Status></Body></Response>";
        }
        send(ex, 200, "application/octet-stream", gzip(("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + answer)
                .getBytes(UTF_8)));
    }

    /** Splits a chunk into its items and keeps them; false (nothing kept) if the chunk is not whole. */
    private static boolean items(byte[] body, Map<String, String> sender) {
        ByteBuffer b = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN);
        List<Map<String, String>> items = new ArrayList<>();
        try {
            while (b.hasRemaining()) {
                long id = b.getInt() & 0xffffffffL;
                byte[] data = new byte[b.getInt()];
                b.get(data);
                Map<String, String> item = new LinkedHashMap<>();
                item.put("metricid", Long.toString(id));
                item.put("data", HexFormat.of().formatHex(data));
                item.putAll(decode(data));
                item.putAll(sender);
                items.add(item);
            }
        } catch (BufferUnderflowException | IndexOutOfBoundsException | NegativeArraySizeException e) {
            return false;
        }
        synchronized (sReceived) {
            sReceived.addAll(items);
        }
        return !items.isEmpty();
    }

    /** time, label, value, flag of data in MetricBuilder's (INT, STRINGZ, STRINGZ, SHORT) layout; else none. */
    private static Map<String, String> decode(byte[] data) {
        Map<String, String> fields = new LinkedHashMap<>();
        ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        try {
            int time = b.getInt();
            String label = stringZ(b);
            String value = stringZ(b);
            short flag = b.getShort();
            if (!b.hasRemaining()) {
                fields.put("time", Integer.toString(time));
                fields.put("label", label);
                fields.put("value", value);
                fields.put("flag", Short.toString(flag));
            }
        } catch (BufferUnderflowException | IndexOutOfBoundsException | NegativeArraySizeException e) {
            fields.clear();
        }
        return fields;
    }

    private static String stringZ(ByteBuffer b) {
        byte[] bytes = new byte[b.getInt()];
        b.get(bytes);
        return new String(bytes, UTF_8);
    }

    /** The answer to a check-in: the server's profile if the client's is older. */
    private String checkin(byte[] request) {
        Document req = xml(new ByteArrayInputStream(request));
        if (req == null || !"0".equals(text(req.getDocumentElement(), "RequestType"))) {
            return "<Response/>";
        }
        int clientVersion = number(text(req.getDocumentElement(), "ProfileVersion"));
        Document profile = xml(mProfile);
        if (profile == null) {
            throw new IllegalStateException("no UBC profile in " + mProfile);
        }
        Element root = profile.getDocumentElement();
        int version = number(text(root, "ProfileVersion"));
        if (clientVersion >= version) {
            return "<Response/>";
        }
        StringBuilder sb = new StringBuilder("<Response><Task><Header><VerDTD>1.0</VerDTD>"
                + "<ResponseType>3</ResponseType></Header><Body>");
        sb.append("<ProfileVersion>").append(version).append("</ProfileVersion>");
        String threshold = text(root, "FlowThreshold");
        if (threshold != null) {
            sb.append("<Settings><FlowThreshold>").append(esc(threshold)).append("</FlowThreshold></Settings>");
        }
        NodeList metrics = root.getElementsByTagName("Metric");
        for (int i = 0; i < metrics.getLength(); i++) {
            sb.append("<Metric>");
            for (Node n = metrics.item(i).getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n.getNodeType() == Node.ELEMENT_NODE) {
                    String name = n.getNodeName();
                    sb.append('<').append(name).append('>').append(esc(n.getTextContent().trim()))
                            .append("</").append(name).append('>');
                }
            }
            sb.append("</Metric>");
        }
        return sb.append("</Body></Task></Response>").toString();
    }

    private static Document xml(Object source) {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            try {
                f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException e) {
                // a parser without the feature: the documents are the app's and stubs/data's
            }
            return source instanceof File file ? f.newDocumentBuilder().parse(file)
                    : f.newDocumentBuilder().parse((ByteArrayInputStream) source);
        } catch (Exception e) {
            return null;
        }
    }

    private static String text(Element parent, String tag) {
        NodeList nl = parent.getElementsByTagName(tag);
        return nl.getLength() == 0 ? null : nl.item(0).getTextContent().trim();
    }

    private static int number(String s) {
        try {
            return s == null ? 0 : Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), UTF_8);
                q.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), UTF_8));
            }
        }
        return q;
    }

    private static String md5(byte[] data) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] gzip(byte[] data) throws IOException {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(bout)) {
            out.write(data);
        }
        return bout.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
    }
}
