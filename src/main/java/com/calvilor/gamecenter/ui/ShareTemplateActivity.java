/*
 * Displays a rendered template image whose file path and template id arrive in the launching
 * intent, and lets the user either share that file or copy it into the public Pictures directory.
 * Both actions first record a statistics event tagged with the template id. An empty path shows a
 * failure toast and finishes the activity.
 */
package com.calvilor.gamecenter.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.calvilor.gamecenter.downloads.Helpers;
import com.calvilor.gamecenter.utils.FontUtils;
import com.calvilor.gamecenter.utils.StatisticsUtils;
import com.alrorio.fontcon.R;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

public class ShareTemplateActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Intent key for the absolute path of the image file that is previewed, shared and copied.
     */
    public static final String EXTRA_PATH = "extra.path";
    /**
     * Intent key for the template id, which is used only for statistics events.
     */
    public static final String EXTRA_ID = "extra.id";

    private String mPath;
    private int mTplId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupActionBar();

        mPath = getIntent().getStringExtra(EXTRA_PATH);
        // Is -1 when the caller passes no id; it is forwarded unchanged to the statistics calls.
        mTplId = getIntent().getIntExtra(EXTRA_ID, -1);
        if (TextUtils.isEmpty(mPath)) {
            Toast.makeText(this, R.string.share_fail, Toast.LENGTH_SHORT).show();
            finish();
        }

        setContentView(R.layout.activity_share_template);
        findViewById(R.id.share_btn).setOnClickListener(this);
        findViewById(R.id.save_btn).setOnClickListener(this);
        try {
            ImageView iv = (ImageView) findViewById(R.id.imageView);
            // decodeFile returns null instead of throwing when the file cannot be decoded, in
            // which case the image view is simply left empty.
            Bitmap bm = BitmapFactory.decodeFile(mPath);
            iv.setImageBitmap(bm);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.share_fail, Toast.LENGTH_SHORT).show();
            finish();
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) { // 响应上方操作条的操作
        switch (item.getItemId()) {
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    private void share() {
        StatisticsUtils.templateShareBtnClick(this, mTplId);
        Intent intent = new Intent(Intent.ACTION_SEND);
        // Shares the file at mPath in place, without copying it first.
        Uri uri = Uri.fromFile(new File(mPath));
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.setType("image/jpeg");
        startActivity(Intent.createChooser(intent, "模板分享"));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.share_btn:
                share();
                break;
            case R.id.save_btn:
                saveToGallery();
                break;
        }
    }

    private void saveToGallery() {
        StatisticsUtils.templateShareSaveBtnClick(this, mTplId);
        // Without mounted external media, nothing is written and only a toast explains why.
        if (!Helpers.isExternalMediaMounted()) {
            Toast.makeText(this, R.string.sdcard_not_mounted, Toast.LENGTH_LONG).show();
        } else {
            String dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath();
            // A random UUID name means repeated saves of the same card create separate files
            // instead of overwriting each other.
            String name = UUID.randomUUID().toString() + ".png";
            String dst = dir + File.separator + name;
            try {
                // The success toast shows the full destination path; an IOException from the copy
                // shows a failure toast instead.
                FontUtils.copy(mPath, dst);
                Toast.makeText(this, getString(R.string.save_card_to, dst), Toast.LENGTH_LONG).show();
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(this, R.string.save_card_failed, Toast.LENGTH_LONG).show();
            }
        }
    }

}
