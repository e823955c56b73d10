package com.calvilor.gamecenter.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import com.calvilor.gamecenter.utils.Logger;
import com.alrorio.fontcon.R;

/**
 * The dialog PackageUtils opens (from any context, in a new task) when an install fails because the
 * phone's internal storage is low: it says so and offers the storage settings to free space.
 */
public class DialogActivity extends Activity {

    private static final String TAG = "DialogActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.low_storage_title);
        setContentView(R.layout.dialog_activity);

        findViewById(R.id.dialog_ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openStorageSettings();
                finish();
            }
        });
        findViewById(R.id.dialog_cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void openStorageSettings() {
        try {
            startActivity(new Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS));
        } catch (ActivityNotFoundException e) {
            Logger.w(TAG, "no storage settings: " + e);
            try {
                startActivity(new Intent(Settings.ACTION_SETTINGS));
            } catch (ActivityNotFoundException e2) {
                Logger.w(TAG, "no settings: " + e2);
            }
        }
    }
}
