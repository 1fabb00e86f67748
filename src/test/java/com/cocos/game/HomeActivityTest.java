/*
 * Robolectric tests of the start screen: they arrange the network state, the downloaded version
 * file, the stored lastVersion and a MockWebServer acting as the update server, then build
 * HomeActivity and check which activity it starts and with what extras. WebActivityTest reuses the
 * static helpers. Because HomeActivity answers from background work, nextStarted polls the main
 * looper until some activity is started.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final MockWebServer server = new MockWebServer();

    @After
    public void stopServer() throws IOException {
        server.shutdown();
    }

    // the update server: serves the given paths, 404 for the rest
    static void serve(MockWebServer server, Map<String, String> files) {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Requests are matched on their path alone, so the map keys are paths such as
                // /version.json.
                String body = files.get(request.getPath());
                return body == null ? new MockResponse().setResponseCode(404) : new MockResponse().setBody(body);
            }
        });
    }

    // a version file left by an earlier hot update, under the current app version
    static void writeVersionFile(Context context, String version, HttpUrl url) throws IOException {
        // lastVersion 1.0 is the app version, the value newAppVersionClearsTheHotUpdateCache finds
        // stored after a mismatch, so HomeActivity keeps the hotupdate folder rather than clearing
        // it.
        context.getSharedPreferences("gameStatus", 0).edit().putString("lastVersion", "1.0").commit();
        write(new File(context.getFilesDir(), "hotupdate/version.json"),
                "{\"version\":\"" + version + "\",\"remoteVersionUrl\":\"" + url + "\"}");
    }

    static File write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
        return file;
    }

    static Intent nextStarted() throws InterruptedException {
        // Up to 400 rounds of 25 ms, about ten seconds; each round first runs what was posted to
        // the main thread and then looks for a started activity.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent it = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (it != null) {
                return it;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("no activity started");
    }

    @Test
    public void newerRemoteVersionOpensWebActivityToUpdate() throws Exception {
        serve(server, Map.of("/version.json", "{\"version\":\"2\"}"));
        server.start(8000); // the update server of the bundled version.json
        Robolectric.buildActivity(HomeActivity.class).setup();
        Intent it = nextStarted();
        assertEquals(WebActivity.class.getName(), it.getComponent().getClassName());
        // localversion 1 comes from the bundled version.json, since no downloaded file exists in
        // this test.
        assertEquals(1, it.getIntExtra("localversion", 0));
        assertEquals(1, it.getIntExtra("needupdate", 0));
    }

    @Test
    public void hotUpdatedVersionFileWinsOverTheBundledOneAndAFailedRequestStillOpensTheGame() throws Exception {
        // The first answer has the same version as the local file; the second is not JSON, as from
        // a failing server. Both must open the game with version 3 from the downloaded file and no
        // update.
        for (String answer : new String[] {"{\"version\":\"3\"}", "<html>not found</html>"}) {
            serve(server, Map.of("/version.json", answer));
            writeVersionFile(app, "3", server.url("/version.json"));
            Robolectric.buildActivity(HomeActivity.class).setup();
            Intent it = nextStarted();
            assertEquals(answer, 3, it.getIntExtra("localversion", 0));
            assertEquals(answer, 0, it.getIntExtra("needupdate", 1));
        }
    }

    @Test
    public void newAppVersionClearsTheHotUpdateCache() throws Exception {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        writeVersionFile(app, "5", server.url("/version.json"));
        app.getSharedPreferences("gameStatus", 0).edit().putString("lastVersion", "0.9").commit();
        Robolectric.buildActivity(HomeActivity.class).setup();
        // Checked straight after setup without waiting, so the clearing happens during creation,
        // even with no network.
        assertFalse(new File(app.getFilesDir(), "hotupdate").exists());
        assertEquals("1.0", app.getSharedPreferences("gameStatus", 0).getString("lastVersion", ""));
    }

    @Test
    public void noNetworkDialogOpensSettingsOrRestarts() throws Exception {
        // An active but disconnected Wi-Fi network, which makes HomeActivity show its no-network
        // dialog.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, false));
        Robolectric.buildActivity(HomeActivity.class).setup();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, nextStarted().getAction());

        // A fresh HomeActivity gives a new dialog whose negative button restarts the start screen.
        Robolectric.buildActivity(HomeActivity.class).setup();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(HomeActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
