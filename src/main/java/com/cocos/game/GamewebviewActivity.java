/*
 * Full-screen page opened from the game: shows the title extra in the header, loads the url extra
 * in a JavaScript-enabled WebView, and the close button finishes it, returning to the activity
 * below.
 */
package com.cocos.game;

import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.leyougame.jfzy.R;

public class GamewebviewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gamewebview);
        ((TextView) findViewById(R.id.title)).setText(getIntent().getStringExtra("title"));
        WebView webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(getIntent().getStringExtra("url"));
        findViewById(R.id.close).setOnClickListener(v -> finish());
    }
}
