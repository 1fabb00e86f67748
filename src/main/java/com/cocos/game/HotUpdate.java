/*
 * Runs each check or download on a new thread of its own and reports back by posting a
 * SDKPlatformAndroid.hotUpdate call through the bridge on the UI thread. Both entry points read
 * the current version file, which is the downloaded hotupdate/version.json when present and the
 * bundled asset otherwise, and take the server address from its remoteVersionUrl. startHotUpdate
 * writes each listed file first and the new version.json last.
 */
package com.cocos.game;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

// The game's hot update: compares the current version file with the update server's and
// downloads the listed files into files/hotupdate, telling the page SDKPlatformAndroid.hotUpdate.
public class HotUpdate {
    private final WebActivity activity;
    private final AndroidtoJs bridge;
    private final OkHttpClient client = new OkHttpClient();

    public HotUpdate(WebActivity activity, AndroidtoJs bridge) {
        this.activity = activity;
        this.bridge = bridge;
    }

    public void checkUpdate() {
        new Thread(() -> {
            try {
                JSONObject local = new JSONObject(currentVersion());
                JSONObject remote = new JSONObject(fetch(HttpUrl.get(local.getString("remoteVersionUrl"))));
                String remoteVersion = remote.getString("version");
                // Versions are whole numbers held as strings: local "1" against remote "2" gives
                // need_update with "2", and an equal or lower remote version gives no_need_update.
                // A non-numeric version, a missing key or a failed request lands in the catch and
                // is reported as no_need_update too.
                if (Integer.parseInt(local.getString("version")) < Integer.parseInt(remoteVersion)) {
                    tellPage("need_update", remoteVersion);
                } else {
                    tellPage("no_need_update", "");
                }
            } catch (Exception e) {
                tellPage("no_need_update", "");
            }
        }).start();
    }

    public void startHotUpdate() {
        new Thread(() -> {
            try {
                HttpUrl versionUrl = HttpUrl.get(new JSONObject(currentVersion()).getString("remoteVersionUrl"));
                String remoteText = fetch(versionUrl);
                JSONArray files = new JSONObject(remoteText).getJSONArray("files");
                File dir = new File(activity.getFilesDir(), "hotupdate");
                for (int i = 0; i < files.length(); i++) {
                    String name = files.getString(i);
                    // Each name is resolved against the version file's URL, so a URL ending in
                    // /version.json with the name js/main.js fetches .../js/main.js and writes
                    // files/hotupdate/js/main.js; progress follows each file, 1/2 then 2/2 for two
                    // files.
                    write(new File(dir, name), download(versionUrl.resolve(name)));
                    tellPage("update_progress", (i + 1) + "/" + files.length());
                }
                // Written only after every file succeeded, so a failed download leaves the old
                // version file and the next check still sees the old version.
                write(new File(dir, "version.json"), remoteText.getBytes(StandardCharsets.UTF_8));
                tellPage("update_finish", "");
            } catch (Exception e) {
                // A null exception message reaches the page as the text "null".
                tellPage("update_fail", String.valueOf(e.getMessage()));
            }
        }).start();
    }

    private String currentVersion() {
        String text = GameCommon.loadTempFile(activity);
        return text.equals("") ? GameCommon.loadLocalFile(activity) : text;
    }

    private String fetch(HttpUrl url) throws IOException {
        return new String(download(url), StandardCharsets.UTF_8);
    }

    private byte[] download(HttpUrl url) throws IOException {
        try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException(url + ": HTTP " + response.code());
            }
            return response.body().bytes();
        }
    }

    private static void write(File file, byte[] data) throws IOException {
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }

    private void tellPage(String state, String data) {
        activity.runOnUiThread(() -> bridge.calljs(
                "SDKPlatformAndroid.hotUpdate('" + state + "'," + JSONObject.quote(data) + ")"));
    }
}
