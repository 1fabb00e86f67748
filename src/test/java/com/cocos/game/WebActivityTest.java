/*
 * Robolectric tests that drive WebActivity through its JavaScript bridge as the page would,
 * calling the AndroidtoJs methods directly and reading back what the bridge sends to the WebView,
 * which the shadow records as the last loaded javascript: URL. start builds the activity and takes
 * its bridge; page and pageCallsUntil run the posted UI work and collect those calls. Hot update
 * tests reuse HomeActivityTest's MockWebServer helpers, and SDK tests read the SDK's fixed answers
 * from toasts, logs and page calls.
 */
package com.cocos.game;

import static com.cocos.game.HomeActivityTest.nextStarted;
import static com.cocos.game.HomeActivityTest.serve;
import static com.cocos.game.HomeActivityTest.write;
import static com.cocos.game.HomeActivityTest.writeVersionFile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.leyougame.jfzy.R;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final MockWebServer server = new MockWebServer();
    private WebActivity web;
    private AndroidtoJs js;

    @After
    public void stopServer() throws IOException {
        server.shutdown();
    }

    private void start(int needupdate) {
        // localversion is 1 in every test here; needupdate 1 makes WebActivity create a HotUpdate,
        // 0 leaves it out.
        Intent it = new Intent(app, WebActivity.class).putExtra("localversion", 1).putExtra("needupdate", needupdate);
        web = Robolectric.buildActivity(WebActivity.class, it).setup().get();
        js = (AndroidtoJs) shadowOf(web.mWebView).getJavascriptInterface("AndroidtoJs");
    }

    // the page's last load or call, once the UI thread has run what was posted to it
    private String page() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(web.mWebView).getLastLoadedUrl();
    }

    // the page's calls from background work, in order, until one tells the given hot update state
    private List<String> pageCallsUntil(String state) throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        List<String> calls = new ArrayList<>(List.of(page()));
        // Runs one main-thread task at a time so that two calls posted back to back are both seen;
        // reading only the last URL after idling would lose 1/2 behind 2/2. Stops once the newest
        // call names the state, or after 400 rounds.
        for (int i = 0; i < 400 && !calls.get(calls.size() - 1).contains("('" + state + "'"); i++) {
            if (looper.isIdle()) {
                Thread.sleep(25);
            } else {
                looper.runOneTask();
                String url = shadowOf(web.mWebView).getLastLoadedUrl();
                // Tasks that send nothing leave the last URL as it was, so only a changed URL
                // counts as a new call.
                if (!url.equals(calls.get(calls.size() - 1))) {
                    calls.add(url);
                }
            }
        }
        return calls.subList(1, calls.size());
    }

    private void startInitedSdk() {
        start(0);
        js.initSdk();
        page();
    }

    private static String hotUpdate(String state, String data) {
        // Builds the exact URL that HotUpdate.tellPage leads to, with data quoted as a JSON
        // string: hotUpdate("need_update", "2") gives
        // javascript:SDKPlatformAndroid.hotUpdate('need_update',"2").
        return "javascript:SDKPlatformAndroid.hotUpdate('" + state + "'," + JSONObject.quote(data) + ")";
    }

    @Test
    public void showsTheBundledPageBehindTheLogoUntilLoadFinish() {
        start(0);
        assertEquals("file:///android_asset/web-mobile/index.html", page());
        View logo = web.findViewById(R.id.logoView);
        // The page starts transparent behind the logo; loadFinish from the page makes it opaque
        // and hides the logo.
        assertEquals(0f, web.mWebView.getAlpha(), 0f);
        assertEquals(View.VISIBLE, logo.getVisibility());
        js.loadFinish();
        page();
        assertEquals(1f, web.mWebView.getAlpha(), 0f);
        assertEquals(View.GONE, logo.getVisibility());
    }

    @Test
    public void showsTheHotUpdatedPage() throws IOException {
        File index = write(new File(app.getFilesDir(), "hotupdate/index.html"), "<p>v2</p>");
        start(0);
        assertEquals("file://" + index.getAbsolutePath(), page());
    }

    @Test
    public void checkUpdateAsksTheUpdateServer() throws Exception {
        serve(server, Map.of("/version.json", "{\"version\":\"2\"}"));
        writeVersionFile(app, "1", server.url("/version.json"));
        start(1);
        js.checkUpdate();
        // Local 1 against remote 2 gives need_update with the remote version as data.
        assertEquals(List.of(hotUpdate("need_update", "2")), pageCallsUntil("need_update"));
        // Rewriting the local file to version 2 makes the same server answer no longer newer.
        writeVersionFile(app, "2", server.url("/version.json"));
        js.checkUpdate();
        assertEquals(List.of(hotUpdate("no_need_update", "")), pageCallsUntil("no_need_update"));

        start(0); // started with no update needed: no hot update at all
        js.checkUpdate();
        // Without a HotUpdate the bridge answers by itself, with '' in place of the quoted ""
        // HotUpdate sends and with no background thread, so page() is enough.
        assertEquals("javascript:SDKPlatformAndroid.hotUpdate('no_need_update','')", page());
    }

    @Test
    public void startUpdateStoresTheFilesAndTheNewVersion() throws Exception {
        HttpUrl url = server.url("/version.json");
        // Carries remoteVersionUrl so that, once saved as the local version file, the next start
        // can still reach the server.
        String remote = "{\"version\":\"2\",\"remoteVersionUrl\":\"" + url + "\",\"files\":[\"index.html\",\"js/main.js\"]}";
        serve(server, Map.of("/version.json", remote, "/index.html", "<p>v2</p>", "/js/main.js", "main()"));
        writeVersionFile(app, "1", url);
        start(1);
        js.startUpdate();
        assertEquals(List.of(hotUpdate("update_progress", "1/2"), hotUpdate("update_progress", "2/2"),
                hotUpdate("update_finish", "")), pageCallsUntil("update_finish"));
        assertEquals("main()", Files.readString(new File(app.getFilesDir(), "hotupdate/js/main.js").toPath()));
        assertEquals(remote, GameCommon.loadTempFile(app));

        Robolectric.buildActivity(HomeActivity.class).setup(); // the next start takes version 2
        Intent it = nextStarted();
        assertEquals(2, it.getIntExtra("localversion", 0));
        // The server still answers version 2, equal to the saved one, so no further update is
        // asked for.
        assertEquals(0, it.getIntExtra("needupdate", 1));
    }

    @Test
    public void failedUpdateKeepsTheOldVersion() throws Exception {
        HttpUrl url = server.url("/version.json");
        // Lists index.html, which the dispatcher does not serve, so the first download gets a 404.
        serve(server, Map.of("/version.json", "{\"version\":\"2\",\"files\":[\"index.html\"]}"));
        writeVersionFile(app, "1", url);
        String old = GameCommon.loadTempFile(app);
        start(1);
        js.startUpdate();
        List<String> calls = pageCallsUntil("update_fail");
        // A single call: the failure comes before any progress, and its data carries the HTTP code
        // from HotUpdate.download.
        assertEquals(1, calls.size());
        assertTrue(calls.get(0).contains("HTTP 404"));
        // The old version file survives because version.json is written only after all listed
        // files.
        assertEquals(old, GameCommon.loadTempFile(app));
    }

    @Test
    public void openWebviewShowsThePageWithClose() {
        start(0);
        js.openWebview("公告", "http://localhost/notice.html");
        page();
        // openWebview starts GamewebviewActivity; that intent is then used to build the screen
        // itself.
        Intent it = shadowOf(web).getNextStartedActivity();
        GamewebviewActivity screen = Robolectric.buildActivity(GamewebviewActivity.class, it).setup().get();
        assertEquals("公告", ((TextView) screen.findViewById(R.id.title)).getText().toString());
        WebView view = screen.findViewById(R.id.webView);
        assertEquals("http://localhost/notice.html", shadowOf(view).getLastLoadedUrl());
        screen.findViewById(R.id.close).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void openCgPlaysTheVideoThenClosesCgInThePage() {
        start(0);
        js.openCg();
        page();
        // openCg starts CgActivity for a result, which is later handed back to WebActivity by
        // hand.
        ShadowActivity.IntentForResult request = shadowOf(web).getNextStartedActivityForResult();
        CgActivity cg = Robolectric.buildActivity(CgActivity.class, request.intent).setup().get();
        View jump = cg.findViewById(R.id.jump_btn);
        assertEquals(View.GONE, jump.getVisibility());
        cg.findViewById(R.id.splash).performClick();
        assertEquals(View.VISIBLE, jump.getVisibility());
        jump.performClick();
        assertTrue(cg.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(cg).getResultCode());
        // Robolectric does not pass the finished CgActivity's result on by itself, so it is given
        // to WebActivity here, which then tells the page closeCg.
        shadowOf(web).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertEquals("javascript:SDKPlatformAndroid.closeCg()", page());
    }

    @Test
    public void openUrlAndQQGroupStartViewIntents() {
        start(0);
        js.openUrl("http://localhost/news");
        Intent view = shadowOf(web).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("http://localhost/news"), view.getData());
        js.openQQGroup("abc");
        page();
        // The QQ group key is URL-encoded at the end of the intent's data.
        assertTrue(shadowOf(web).getNextStartedActivity().getDataString().endsWith("%26k%3Dabc"));
        // From here Robolectric only starts intents that some installed activity can handle, and
        // none handles the QQ link, so openQQGroup starts nothing and does not throw.
        shadowOf(app).checkActivities(true); // no QQ app: nothing happens
        js.openQQGroup("abc");
        page();
        assertNull(shadowOf(web).getNextStartedActivity());
    }

    @Test
    public void clearCacheRestartsAndOverGameFinishes() throws IOException {
        File cached = write(new File(app.getFilesDir(), "hotupdate/index.html"), "<p>v2</p>");
        start(0);
        js.clearCache();
        assertFalse(cached.getParentFile().exists());
        Intent it = shadowOf(web).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), it.getComponent().getClassName());
        // The restart intent carries CLEAR_TASK, so the old game screen does not stay behind it.
        assertTrue((it.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(web.isFinishing());

        start(0);
        js.overGame();
        assertTrue(web.isFinishing());
    }

    @Test
    public void answersThePage() {
        start(0);
        // For this test build the page gets the version as 1.0(1).
        assertEquals("1.0(1)", js.getVersion());
        String device = js.getDeviceName();
        // The device name only has to contain the brand, model and release; its layout is left
        // open.
        assertTrue(device.contains(Build.BRAND) && device.contains(Build.MODEL) && device.contains(Build.VERSION.RELEASE));
        assertTrue(js.hasSdk());
        assertEquals("zh_cn", js.getLanguage());
        assertTrue(js.hasNativeHotupdate());
    }

    @Test
    public void sdkWaitsForInitThenLogsInToThePage() {
        start(0);
        js.dologin();
        // Before initSdk, login is refused with a toast and events are dropped, so the SDK logs
        // nothing.
        assertEquals("正在初始化游戏中", ShadowToast.getTextOfLatestToast());
        js.sdkEvent("open");
        js.sdkEvent2("open", "{}");
        page();
        assertTrue(ShadowLog.getLogsForTag("MYXChannelSDK").isEmpty());
        js.initSdk();
        page();
        // initSdk reaches MYXChannelSDK.onInit, which needs a non-empty app id and key; the bridge
        // then reports isinited 1.
        assertEquals(1, js.isinited);
        js.sdkEvent("open");
        page();
        assertEquals(1, ShadowLog.getLogsForTag("MYXChannelSDK").size());
        js.dologin();
        String first = page();
        assertTrue(first.startsWith("javascript:SDKPlatformAndroid.onLoginRespIos(\""));
        js.dologinWithUI();
        String second = page();
        // MYXChannelSDK creates a new random session for every login, so the second response
        // cannot equal the first.
        assertTrue(second.startsWith("javascript:SDKPlatformAndroid.onLoginRespIos(\"") && !second.equals(first));
    }

    @Test
    public void storedNeedUiAsksForTheLoginUiOnce() {
        SharedPreferences status = app.getSharedPreferences("login_status", 0);
        status.edit().putBoolean("needUI", true).commit();
        startInitedSdk();
        js.dologin();
        assertTrue(page().startsWith("javascript:SDKPlatformAndroid.onLoginRespIos("));
        assertFalse(status.getBoolean("needUI", true));
    }

    @Test
    public void logoutToLoginKeepsTheGameOtherwiseRestarts() throws Exception {
        startInitedSdk();
        js.dologout("login");
        page();
        // Logging out to the login screen keeps the game running, with nothing started.
        assertNull(shadowOf(web).getNextStartedActivity());
        js.dologout("switch");
        page();
        // Switching accounts stores needUI so the restarted game asks for the login UI, then
        // restarts at HomeActivity and finishes this screen.
        assertTrue(app.getSharedPreferences("login_status", 0).getBoolean("needUI", false));
        assertEquals(HomeActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(web.isFinishing());
    }

    @Test
    public void roleBindingAndPaymentReachTheSdk() {
        startInitedSdk();
        js.uploadRole("{\"serverId\":1,\"serverName\":\"s1\",\"roleId\":\"r1\",\"roleName\":\"n\","
                + "\"roleLevel\":3,\"roleVip\":0,\"uId\":\"u1\"}");
        js.dopay("{\"price\":\"6\",\"serverName\":\"s1\",\"serverId\":1,\"roleName\":\"n\",\"roleId\":\"r1\","
                + "\"roleLevel\":3,\"goodsName\":\"g\",\"goodsId\":7,\"cpOrder\":\"o1\","
                + "\"extends\":{\"a\":[1]},\"notifyUrl\":\"http://localhost/notify\"}");
        page();
        // MYXChannelSDK answers every payment with result -3; the test expects one log line under
        // zhifu for it.
        assertEquals(1, ShadowLog.getLogsForTag("zhifu").size()); // unpaid: the -3 result
        js.bindAccount();
        page();
        // MYXChannelSDK fails every phone binding, which the app shows as a failure toast.
        assertEquals("手机号绑定失败", ShadowToast.getTextOfLatestToast());

        Map<String, Object> map = js.jsonToMap(" [1,{\"a\":[\"b\"]}] ");
        // jsonToMap accepts surrounding spaces and a top-level array, keying elements by their
        // index as strings; the number 1 comes back as "1", and nested objects and arrays become
        // maps in the same way.
        assertEquals("1", map.get("0"));
        assertEquals(Map.of("a", Map.of("0", "b")), map.get("1"));
    }
}
