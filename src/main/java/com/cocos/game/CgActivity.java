/*
 * Plays a bundled video full screen and returns to the caller when it ends, fails or is skipped.
 * Every exit path sets RESULT_OK before finishing, so the caller cannot tell a skip or an error
 * from a full play. Tapping the video reveals the hidden skip button.
 */
package com.cocos.game;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.leyougame.jfzy.R;

public class CgActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Immersive sticky flags hide the status and navigation bars; onWindowFocusChanged sets
        // them again because the system may clear them while the window is out of focus.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        setContentView(R.layout.cg_view);
        VideoView vv = findViewById(R.id.splash);
        // Loads the raw video resource through an android.resource URI built from this app's
        // package name.
        vv.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.cg));
        vv.start();
        vv.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                setResult(RESULT_OK, null);
                finish();
            }
        });
        vv.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                setResult(RESULT_OK, null);
                finish();
                // Returning false marks the error as unhandled, so VideoView then also calls the
                // completion listener above.
                return false;
            }
        });
        Button jumpBtn = findViewById(R.id.jump_btn);
        // The skip button starts hidden; the first tap on the video shows it, and later taps
        // change nothing.
        jumpBtn.setVisibility(View.GONE);
        vv.setOnClickListener((v)-> {
            jumpBtn.setVisibility(View.VISIBLE);
        });
        jumpBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK, null);
                finish();
            }
        });
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs only when the window regains focus, to restore the full-screen flags.
        if (hasFocus && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }
}
