package com.alrorio.fontcon;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.calvilor.gamecenter.network.Request;
import com.calvilor.gamecenter.network.RequestFactory;
import com.calvilor.gamecenter.network.TaskListener;
import com.calvilor.gamecenter.network.TransportOperator;
import com.calvilor.gamecenter.utils.Logger;
import com.calvilor.gamecenter.utils.StatisticsUtils;
import com.calvilor.gamecenter.utils.Store;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;

/**
 * Exit ads: an app recommended when the user leaves the home screen.
 * checkAds asks the server for them (request 132); the home screen hands the reply to Store.updateExitAds,
 * which keeps the ads of apps not installed and has DownloadImages cache their images.
 * showExitAds, called on the first Back press ("press again to exit"), shows one of them whose image is cached
 * and whose app is still not installed: tapping the image opens the app's page in the market, the close button
 * dismisses it, and Back pressed on it leaves the screen as the second press would.
 */
public class ExitAds {
    private static final String TAG = "ExitAds";
    private static final int REQ_EXIT_ADS = 132;
    private static final Random sRandom = new Random();

    /** Requests the exit ads; the reply (request type 132) goes to the listener. */
    public static void checkAds(Activity activity, TaskListener listener) {
        Request request = RequestFactory.build(REQ_EXIT_ADS);
        TransportOperator.getInstance(activity).sendRequest(activity, request, null, listener, REQ_EXIT_ADS);
    }

    /** Shows one of the kept exit ads, if one can be shown. */
    public static void showExitAds(final Activity activity) {
        if (activity.isFinishing()) {
            return;
        }
        ArrayList<Ads> candidates = new ArrayList<Ads>();
        int count = Store.getExitAdsCount(activity);
        for (int i = 0; i < count; i++) {
            Ads ads = Store.getExitAds(activity, i);
            if (ads == null || TextUtils.isEmpty(ads.packageName) || TextUtils.isEmpty(ads.image)) {
                continue;
            }
            if (Store.isAlreadyInstalled(activity, ads.packageName)) {
                continue;
            }
            if (DownloadImages.getImageFile(activity, ads.image).isFile()) {
                candidates.add(ads);
            }
        }
        Logger.d(TAG, "showExitAds, kept = " + count + ", can show = " + candidates.size());
        if (candidates.isEmpty()) {
            return;
        }

        final Ads ads = candidates.get(sRandom.nextInt(candidates.size()));
        File imageFile = DownloadImages.getImageFile(activity, ads.image);
        Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getPath());
        if (bitmap == null) {
            Logger.w(TAG, "bad image " + imageFile + " of " + ads.packageName);
            imageFile.delete();
            return;
        }

        final Dialog dialog = new Dialog(activity, R.style.MyDialog);
        dialog.setContentView(R.layout.exit_ads_dialog);
        ImageView image = (ImageView) dialog.findViewById(R.id.exit_ads_image);
        image.setImageBitmap(bitmap);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatisticsUtils.clickExitAds(activity, ads.packageName);
                dialog.dismiss();
                openMarket(activity, ads.packageName);
            }
        });
        dialog.findViewById(R.id.exit_ads_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatisticsUtils.closeExitAds(activity, ads.packageName);
                dialog.dismiss();
            }
        });
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface d, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    // the second Back press: leave, as the toast "press again to exit" says
                    dialog.dismiss();
                    activity.finish();
                }
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        });
        dialog.show();
        StatisticsUtils.showExitAds(activity, ads.packageName);
    }

    private static void openMarket(Activity activity, String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.w(TAG, "no market for " + packageName);
            Toast.makeText(activity, R.string.exit_ads_no_market, Toast.LENGTH_SHORT).show();
        }
    }
}
