/*
 * Hosts the game page in a WebView with JavaScript and file access, exposes the bridge to it as
 * AndroidtoJs, and creates a HotUpdate only when started with needupdate 1.
 */
package com.cocos.game;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.leyougame.jfzy.R;
import com.myx.sdk.MYXChannelSDK;

import java.io.File;

public class WebActivity extends AppCompatActivity {
    public MYXChannelSDK sdk;
    public HotUpdate hotupdate;
    public WebView mWebView;
    public int localVersion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        // A missing extra gives 0, so a start without extras records version 0 and creates no
        // HotUpdate.
        localVersion = getIntent().getIntExtra("localversion", 0);
        mWebView = findViewById(R.id.webView);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setAllowFileAccess(true);
        sdk = new MYXChannelSDK();
        AndroidtoJs bridge = new AndroidtoJs(this);
        if (getIntent().getIntExtra("needupdate", 0) == 1) {
            hotupdate = new HotUpdate(this, bridge);
        }
        // Registered before loadUrl because an added interface only becomes visible to pages
        // loaded after it.
        mWebView.addJavascriptInterface(bridge, "AndroidtoJs");
        // the page left by a hot update, else the bundled one
        File index = new File(getFilesDir(), "hotupdate/index.html");
        mWebView.loadUrl(index.exists() ? "file://" + index.getAbsolutePath()
                : "file:///android_asset/web-mobile/index.html");
    }
}
