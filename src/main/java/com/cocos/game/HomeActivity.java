/*
 * Startup screen that runs before the game. It clears the hot-update cache when the installed app
 * version changes. With no network it stops at a blocking dialog. Otherwise it decides on a
 * background thread whether a hot update is needed. It then opens WebActivity with "localversion"
 * and "needupdate" extras and finishes itself. The local version comes from a temp version file,
 * or from the local file when the temp one is empty, and the remote version is fetched over HTTP
 * with OkHttp.
 */
package com.cocos.game;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.leyougame.jfzy.R;

import java.io.File;
import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeActivity   extends AppCompatActivity {
    /**
     * Set to the newest instance in onCreate; the dialog buttons and the worker thread use it to
     * start activities and finish.
     */
    static HomeActivity home_instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        home_instance=this;
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        String nowversion=GameCommon.getVersion(this);
        SharedPreferences gamesp=getSharedPreferences("gameStatus",Context.MODE_PRIVATE);
        String lastversion=gamesp.getString("lastVersion","");
        // A first launch, where lastVersion is empty, or any app version change deletes the
        // hot-update folder so files downloaded for the earlier install are discarded; the current
        // version is then saved.
        if(!lastversion.equals(nowversion)){
            //更新了版本，需要更新缓存
            File fileDir = getFilesDir();
            File myFileDir = new File(fileDir, "hotupdate");
            GameCommon.DeleteFolder(myFileDir.getAbsolutePath());
            SharedPreferences.Editor editor=gamesp.edit();
            editor.putString("lastVersion",nowversion);
            editor.commit();
        }
        if(!NetWorkUtil.isNetWork(this)){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // Not cancelable, and the key listener swallows SEARCH presses, so the dialog can only
            // be left through its two buttons.
            builder.setCancelable(false);
            // 设置搜索按键监听
            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if(keyCode == KeyEvent.KEYCODE_SEARCH){
                        // 如果当前有对话框处于显示状态，不继续向下传递
                        return true;
                    }
                    return false;
                }
            });
            builder.setTitle(R.string.yo_net_title)
                    .setMessage(R.string.yo_net_content)
                    .setPositiveButton(R.string.yo_net_set, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // 点击事件处理
                            Intent intent;
                            // On API levels above 10 the wireless settings action is used; older
                            // releases target the settings component directly.
                            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
                                intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                            } else {
                                intent = new Intent();
                                ComponentName component = new ComponentName("com.android.settings",
                                        "com.android.settings.WirelessSettings");
                                intent.setComponent(component);
                                intent.setAction("android.intent.action.VIEW");
                            }
                            home_instance.startActivity(intent);
                            home_instance.finish();
                        }
                    })
                    .setNegativeButton(R.string.yo_net_restart, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // 点击事件处理
                            dialog.dismiss();
                            GameCommon.restartGame(home_instance);
                        }
                    }).show();
            // No version check runs without a network: the user either opens settings, which
            // finishes this activity, or restarts the game.
            return;
        }

        checkVersion();
    }

    private void checkVersion()
    {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String tempVersionStr=GameCommon.loadTempFile(home_instance);
                // An empty result from the temp file means no stored temp version data, so the
                // local file is read instead.
                if(tempVersionStr.equals("")){
                    //本地temp不存在数据，加载旧数据
                    tempVersionStr=GameCommon.loadLocalFile(home_instance);
                }

                try {
                    JSONObject localjson=new JSONObject(tempVersionStr);
                    int localVersion=Integer.parseInt(localjson.getString("version"));
                    String remoteVersionUrl=localjson.getString("remoteVersionUrl");

                    boolean needupdate=false;
                    // A local version of 0 or less skips the remote request, so needupdate stays
                    // false. Any IO, JSON or number error during the fetch is logged, and the game
                    // opens without an update.
                    if(localVersion>0) {
                        //请求远程的version数据，失败时不更新，直接进入游戏
                        try {
                            OkHttpClient client = new OkHttpClient();
                            Request request = new Request.Builder().url(remoteVersionUrl).build();
                            Response responses = client.newCall(request).execute();
                            JSONObject remotejson = new JSONObject(responses.body().string());
                            int remoteVersion=Integer.parseInt(remotejson.getString("version"));


                            Log.i("[HotUpdate]","version="+localVersion+"|"+remoteVersion);

                            // An update is needed only when the remote version is strictly higher:
                            // local 12 with remote 13 gives needupdate 1, and remote 12 or 11
                            // gives 0.
                            if(localVersion<remoteVersion){
                                needupdate=true;
                            }
                        } catch (IOException | JSONException | NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                    if(needupdate){
                        // The two branches differ only in the needupdate extra, 1 or 0.
                        Intent it=new Intent(HomeActivity.this,WebActivity.class);
                        it.putExtra("localversion",localVersion);
                        it.putExtra("needupdate",1);
                        startActivity(it);
                        home_instance.finish();
                    }else{
                        Intent it=new Intent(HomeActivity.this,WebActivity.class);
                        it.putExtra("localversion",localVersion);
                        it.putExtra("needupdate",0);
                        startActivity(it);
                        home_instance.finish();
                    }


                } catch (JSONException e) {
                    // If the local version text is not valid JSON, or lacks "version" or
                    // "remoteVersionUrl", the thread ends here without opening WebActivity.
                    e.printStackTrace();
                }

            }
        }).start();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Restores the immersive flags each time the window regains focus, since the system may
        // have cleared them.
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
