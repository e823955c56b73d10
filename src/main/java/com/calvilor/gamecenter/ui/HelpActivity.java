/*
 * Shows a help page in a WebView with JavaScript enabled, loading a fixed help address whose v
 * query parameter carries the installed app's versionName. The progress bar is hidden once a page
 * finishes or fails. On a load error the WebView is made invisible and the view with id
 * android.R.id.empty is shown in its place. Resume and pause are reported to StatisticsUtils.
 */
package com.calvilor.gamecenter.ui;

import android.annotation.SuppressLint;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.calvilor.gamecenter.utils.StatisticsUtils;
import com.alrorio.fontcon.R;

public class HelpActivity extends BaseActivity {

    private ProgressBar mProgressBar;
    
    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help_activity);
        setupActionBar();

        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
        
        PackageManager pm = this.getPackageManager();
        // Stays "0" when the package lookup fails, so the query parameter still has a value.
        String version = "0";
        try {
            PackageInfo pkgInfo = pm.getPackageInfo(this.getPackageName(), 0);
            version = pkgInfo.versionName;
        } catch (PackageManager.NameNotFoundException ex) {
            ex.printStackTrace();
        }
        
        WebView webView = (WebView) findViewById(R.id.webview);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient(){

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // On a load error the progress bar is removed first, then the empty view replaces
                // the page.
                hideProgress();
                handlerError();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Hides the bar on every finished page load, including loads after the first.
                hideProgress();
            }
            
        });
        
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        String url = "http://help.example/yi_source_api/font/help" + "?v=" + version;
        webView.loadUrl(url);
        
    }
    
    protected void handlerError(){
        findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
        // INVISIBLE hides the WebView while keeping its layout space.
        findViewById(R.id.webview).setVisibility(View.INVISIBLE);
    }
    
    protected void hideProgress(){
        mProgressBar.setVisibility(View.GONE);
    }

    protected void showProgress(){
        mProgressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();
        StatisticsUtils.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with StatisticsUtils.onResume in onResume, so each visible period is reported with
        // both a start and an end.
        StatisticsUtils.onPause(this);
    }

}
