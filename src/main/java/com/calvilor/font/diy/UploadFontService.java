/*
 * Runs each upload request on the IntentService worker thread: onHandleIntent reads the four
 * extras, rejects a missing or non-file path without touching the network, and otherwise calls
 * upload, whose null result means success. Every outcome, success or failure, ends in one long
 * toast, posted to the main thread.
 */
package com.calvilor.font.diy;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.calvilor.gamecenter.network.Request;
import com.calvilor.gamecenter.utils.Logger;
import com.alrorio.fontcon.R;

import org.apache.http.Consts;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;

/**
 * Uploads a DIY font (DiyFontFragment): a multipart POST to Request.FILE_SERVER with the font name, the
 * user's name and QQ number and the TTF file; the server answers {"errno":0,...} when it took the font.
 * The uploads run one after another on the service's worker thread; each result is shown as a toast.
 */
public class UploadFontService extends IntentService {
    private static final String TAG = "UploadFontService";

    private static final String EXTRA_FONTNAME = "extra_fontname";
    private static final String EXTRA_QQ = "extra_qq";
    private static final String EXTRA_USER = "extra_user";
    private static final String EXTRA_FONTPATH = "extra_fontpath";

    /**
     * Ten seconds to connect, and sixty seconds of waiting on the socket for data once connected.
     */
    private static final int CONNECTION_TIMEOUT = 10 * 1000;
    private static final int SOCKET_TIMEOUT = 60 * 1000;

    private Handler mHandler;

    public UploadFontService() {
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Toasts need the main looper, while onHandleIntent runs on the worker thread, so results
        // are posted through this handler.
        mHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fontName = intent.getStringExtra(EXTRA_FONTNAME);
        String qq = intent.getStringExtra(EXTRA_QQ);
        String user = intent.getStringExtra(EXTRA_USER);
        String path = intent.getStringExtra(EXTRA_FONTPATH);
        Logger.d(TAG, "upload " + fontName + " from " + path);

        // A null or empty path and a path that is not a regular file both end in the no-file
        // message.
        File font = TextUtils.isEmpty(path) ? null : new File(path);
        String error;
        if (font == null || !font.isFile()) {
            error = getString(R.string.upload_font_no_file);
        } else {
            error = upload(fontName, user, qq, font);
        }
        if (error == null) {
            Logger.i(TAG, "uploaded " + fontName);
            showToast(getString(R.string.upload_font_success, fontName));
        } else {
            Logger.w(TAG, "upload of " + fontName + " failed: " + error);
            showToast(getString(R.string.upload_font_failed, fontName, error));
        }
    }

    /** Posts the font; returns null when the server accepted it, else what went wrong. */
    private String upload(String fontName, String user, String qq, File font) {
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(params, SOCKET_TIMEOUT);
        DefaultHttpClient client = new DefaultHttpClient(params);
        try {
            ContentType text = ContentType.create("text/plain", Consts.UTF_8);
            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
            builder.setCharset(Consts.UTF_8);
            // Null extras go out as empty strings so every text part is present.
            builder.addTextBody("fontname", nonNull(fontName), text);
            builder.addTextBody("user", nonNull(user), text);
            builder.addTextBody("qq", nonNull(qq), text);
            builder.addBinaryBody("file", font, ContentType.APPLICATION_OCTET_STREAM, font.getName());

            HttpPost post = new HttpPost(Request.FILE_SERVER);
            post.setEntity(builder.build());
            HttpResponse response = client.execute(post);
            int status = response.getStatusLine().getStatusCode();
            // The body is read before the status check so it can be logged; a reply without an
            // entity becomes an empty string, which the JSON parse below rejects.
            String body = response.getEntity() == null ? ""
                    : EntityUtils.toString(response.getEntity(), "UTF-8");
            Logger.d(TAG, "status " + status + ", reply " + body);
            // Each failure is returned as text for the toast: a non-200 status gives, e.g., HTTP
            // 500.
            if (status != 200) {
                return "HTTP " + status;
            }
            JSONObject reply = new JSONObject(body);
            // A missing errno counts as -1, so only an explicit 0 is success; {"errno":3} without
            // a msg gives errno 3.
            int errno = reply.optInt("errno", -1);
            if (errno != 0) {
                String msg = reply.optString("msg");
                return TextUtils.isEmpty(msg) ? "errno " + errno : msg;
            }
            return null;
        } catch (IOException e) {
            Logger.w(TAG, "upload failed: " + e);
            return getString(R.string.upload_font_network_error);
        } catch (JSONException e) {
            Logger.w(TAG, "bad reply: " + e);
            // A body that is not a JSON object returns the parser's message.
            return e.getMessage();
        } finally {
            // Each call builds its own client, and shutting its connection manager down here
            // releases it on success and on every exception path alike.
            client.getConnectionManager().shutdown();
        }
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }

    private void showToast(final String text) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
            }
        });
    }
}
