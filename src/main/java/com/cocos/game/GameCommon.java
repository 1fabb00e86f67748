/*
 * Static helpers shared by the activities: the installed versionName, the SDK id and key from
 * string resources, recursive deletion, reading the downloaded or bundled version.json as text,
 * and restarting the app at HomeActivity. Both loaders turn every failure into "", so callers such
 * as HotUpdate.currentVersion test for "" and fall back from the downloaded file to the bundled
 * one.
 */
package com.cocos.game;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.leyougame.jfzy.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class GameCommon {
    public static boolean useSdk = true;

    public static String getVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // A package name the system does not know gives "" rather than an exception.
            return "";
        }
    }

    public static String getSdkAppId(Context context) {
        return context.getString(R.string.sdk_app_id);
    }

    public static String getSdkAppKey(Context context) {
        return context.getString(R.string.sdk_app_key);
    }

    public static void DeleteFolder(String path) {
        File file = new File(path);
        // listFiles gives null for a plain file or a missing path, so the same call removes a
        // single file and passes over what does not exist; children go first because File.delete
        // fails on a directory that is not empty.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                DeleteFolder(child.getAbsolutePath());
            }
        }
        file.delete();
    }

    // hotupdate/version.json, left by the last hot update, or "" when there is none
    public static String loadTempFile(Context context) {
        File file = new File(context.getFilesDir(), "hotupdate/version.json");
        if (!file.exists()) {
            return "";
        }
        try {
            return readText(new FileInputStream(file));
        } catch (IOException e) {
            return "";
        }
    }

    // the version.json bundled in the assets
    public static String loadLocalFile(Context context) {
        try {
            return readText(context.getAssets().open("version.json"));
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * The try-with-resources closes the stream the caller opened, also when reading throws.
     */
    private static String readText(InputStream in) throws IOException {
        try (InputStream stream = in) {
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    public static void restartGame(Activity activity) {
        Intent it = new Intent(activity, HomeActivity.class);
        // CLEAR_TASK together with NEW_TASK drops every activity of the task, so HomeActivity
        // starts again as its only screen.
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(it);
        activity.finish();
    }
}
