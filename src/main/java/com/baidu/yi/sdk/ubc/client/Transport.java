/*
 * Posts byte bodies to the statistics server over HttpURLConnection and turns each outcome into a
 * RawResponse. The two public methods differ only in content type and in whether the priority and
 * MD5 headers are sent; both go through post. post adds the sender query with withSender, streams
 * the body with a fixed length, and reads the reply with readAll, unzipping it with gunzip when it
 * can. One instance is kept per process, built by getInstance around the application context.
 */
package com.baidu.yi.sdk.ubc.client;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.yi.sdk.ubc.UBCStatistic;
import com.baidu.yi.sdk.ubc.bean.AppConfig;
import com.baidu.yi.sdk.ubc.bean.RawResponse;
import com.calvilor.appdeliversdk.web.internal.util.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.zip.GZIPInputStream;

/**
 * HTTP transport of the UBC SDK to the statistics server (Configuration.getServerUrl()).
 * Every post carries a gzipped body: a chunk of metric items (application/octet-stream; its
 * priority and the MD5 of the gzipped bytes go in the X-UBC-Priority and X-UBC-MD5 headers), or an
 * XML request such as the check-in (text/xml). The query names the sender: appid, cuid, uid,
 * channel, version, package.
 * The server answers 200 with a gzipped XML response: status HTTP_STATUS_OK with the unzipped XML.
 * A body that is not gzipped gives HTTP_STATUS_GZIP_ERROR with the body as it came; failures give
 * the other RawResponse statuses.
 */
public class Transport {
    private static final String TAG = Transport.class.getSimpleName();

    /**
     * Connect and read limits of 15 s and 30 s; when either runs out, a SocketTimeoutException
     * surfaces and post reports HTTP_STATUS_CONNECTION_FAILURE.
     */
    private static final int CONNECT_TIMEOUT = 15 * 1000;
    private static final int READ_TIMEOUT = 30 * 1000;
    private static final String TYPE_DATA = "application/octet-stream";
    private static final String TYPE_REQUEST = "text/xml; charset=utf-8";

    /**
     * The single shared instance created by getInstance.
     */
    private static Transport mInstance = null;

    private final Context mContext;

    private Transport(Context context) {
        mContext = context;
    }

    /**
     * Synchronized so that concurrent first calls build only one instance; the application context
     * is kept so no activity is held, with the given context used when it has none.
     */
    public static synchronized Transport getInstance(Context context) {
        if (mInstance == null) {
            Context appContext = context.getApplicationContext();
            mInstance = new Transport(appContext != null ? appContext : context);
        }
        return mInstance;
    }

    /**
     * Posts a gzipped chunk of metric items.
     */
    public RawResponse postData_sync(String url, byte[] data, int priority, String md5) {
        return post(url, TYPE_DATA, data, priority, md5);
    }

    /**
     * Posts a gzipped XML request.
     */
    public RawResponse postRequest_sync(String url, byte[] gzipped) {
        // A priority of -1 and a null MD5 make post leave out both X-UBC headers.
        return post(url, TYPE_REQUEST, gzipped, -1, null);
    }

    private RawResponse post(String url, String contentType, byte[] body, int priority, String md5) {
        // A new RawResponse per call; the null-body case below returns it without setting any
        // status.
        RawResponse response = new RawResponse();
        if (TextUtils.isEmpty(url)) {
            Logger.e(TAG, "no server url");
            response.setStatus(RawResponse.HTTP_STATUS_URL_ERROR);
            return response;
        }
        if (body == null) {
            Logger.e(TAG, "nothing to post");
            return response;
        }

        HttpURLConnection conn = null;
        try {
            // withSender can throw UnsupportedEncodingException, an IOException, which ends in the
            // HTTP_STATUS_IO_ERROR branch.
            conn = (HttpURLConnection) new URL(withSender(url)).openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("Content-Type", contentType);
            if (priority >= 0) {
                conn.setRequestProperty("X-UBC-Priority", String.valueOf(priority));
            }
            if (md5 != null) {
                conn.setRequestProperty("X-UBC-MD5", md5);
            }
            // Fixed-length streaming sends the body's exact size as Content-Length instead of
            // buffering the whole body inside the connection first.
            conn.setFixedLengthStreamingMode(body.length);
            OutputStream out = conn.getOutputStream();
            out.write(body);
            // The output stream is closed before getResponseCode, which then completes the request
            // and reads the status line.
            out.close();

            int code = conn.getResponseCode();
            Logger.d(TAG, "POST " + body.length + " bytes (" + contentType + ") to " + url + ": HTTP " + code);
            // Any status other than 200, including other 2xx codes, counts as a protocol error,
            // and the reply body is not read.
            if (code != HttpURLConnection.HTTP_OK) {
                response.setStatus(RawResponse.HTTP_STATUS_PROTOCOL_ERROR);
                return response;
            }
            byte[] raw = readAll(conn.getInputStream());
            // If unzipping fails, the raw bytes are still stored so the caller can inspect a reply
            // that came back uncompressed.
            try {
                response.setRespXml(gunzip(raw));
                response.setStatus(RawResponse.HTTP_STATUS_OK);
            } catch (IOException e) {
                Logger.d(TAG, "response is not gzipped: " + e.getMessage());
                response.setRespXml(raw);
                response.setStatus(RawResponse.HTTP_STATUS_GZIP_ERROR);
            }
        } catch (MalformedURLException e) {
            Logger.e(TAG, "bad url " + url + ": " + e.getMessage());
            response.setStatus(RawResponse.HTTP_STATUS_URL_ERROR);
        } catch (UnknownHostException | ConnectException | SocketTimeoutException e) {
            Logger.e(TAG, "cannot reach " + url + ": " + e);
            response.setStatus(RawResponse.HTTP_STATUS_CONNECTION_FAILURE);
        } catch (IOException e) {
            Logger.e(TAG, "post to " + url + " failed: " + e);
            response.setStatus(RawResponse.HTTP_STATUS_IO_ERROR);
        } finally {
            // Disconnect runs on every path, including the early return on a non-200 status.
            if (conn != null) {
                conn.disconnect();
            }
        }
        return response;
    }

    /**
     * @return url with the sender's identity added to its query
     */
    private String withSender(String url) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder(url);
        char sep = url.indexOf('?') < 0 ? '?' : '&';
        String[] params = {
                "appid", String.valueOf(AppConfig.APP_ID),
                "cuid", AppConfig.Uid,
                "uid", UBCStatistic.getUID(),
                "channel", AppConfig.CHANNEL,
                "version", UBCStatistic.getVersionName(),
                "package", mContext.getPackageName()
        };
        // params alternates name and value, so the loop steps by two and reads the value at i + 1.
        for (int i = 0; i < params.length; i += 2) {
            if (params[i + 1] != null) {
                sb.append(sep).append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
                // After the first appended pair every later pair must use '&', whatever the URL
                // started with.
                sep = '&';
            }
        }
        return sb.toString();
    }

    /**
     * GZIPInputStream throws an IOException on data without a gzip header, which post turns into
     * HTTP_STATUS_GZIP_ERROR.
     */
    private static byte[] gunzip(byte[] data) throws IOException {
        return readAll(new GZIPInputStream(new ByteArrayInputStream(data)));
    }

    /**
     * Copies the stream in 4 KB reads until end of stream and closes it on every path; for gunzip,
     * closing the gzip stream also closes the wrapped byte stream.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                bout.write(buf, 0, n);
            }
            return bout.toByteArray();
        } finally {
            in.close();
        }
    }
}
