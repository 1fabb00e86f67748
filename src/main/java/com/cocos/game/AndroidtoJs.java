/*
 * Bridges the game page in the activity's WebView to native Android. Each @JavascriptInterface
 * method can be called from page script, and native code answers through calljs, which runs
 * SDKPlatformAndroid functions in the page. The constructor hands the activity to the channel SDK
 * and registers the launcher that openCg uses. initSdk must run before the SDK-backed calls: it
 * installs the SDK listener and starts initialization, and only the listener's onInit sets
 * isinited to 1, which those methods check. The "needUI" flag in the "login_status" preferences
 * carries a login choice across restarts: a logout whose type is not "login" sets it, and dologin
 * consumes it.
 */
package com.cocos.game;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.cocos.lib.R;
import com.myx.sdk.MYXChannelListener;
import com.myx.sdk.MYXChannelSDK;
import com.myx.sdk.inner.base.LoginResult;
import com.myx.sdk.inner.platform.MyxBindingListener;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AndroidtoJs {
  private WebActivity s_instance;
  private final MYXChannelSDK sdk;


  /**
   * Registered in the constructor because the AndroidX result API only accepts registration before
   * the activity is started; openCg launches it.
   */
  private ActivityResultLauncher<Intent> resultLauncher;

  /**
   * Written by dologout and read both by its runnable and by the listener's onLogout. The value
   * "login" means the logout leads straight into a new login, so onLogout skips the restart. It
   * stays empty until the first dologout, so a logout the SDK reports before then restarts the
   * game.
   */
  private String logoutType = "";

  public AndroidtoJs(WebActivity weact) {
    s_instance = weact;
    sdk = weact.sdk;
    sdk.onActivityCreate(weact);
    isinited = 0;
    resultLauncher = weact.registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
              @Override
              public void onActivityResult(ActivityResult result) {
                // The result code and data from CgActivity are ignored; the page is only told the
                // video closed, on the UI thread because calljs drives the WebView.
                weact.runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                    calljs("SDKPlatformAndroid.closeCg()");
                  }
                });
              }
            });
  }

  /**
   * Gate checked by the bridge methods: 0 until the SDK's onInit callback sets it to 1 on the main
   * thread, and nothing here resets it.
   */
  public int isinited = 0;

  @JavascriptInterface
  public void initSdk(){


    sdk.wdSetListener(new MYXChannelListener() {

      @Override
      public void onLoginResult(LoginResult result) {
        String token = result.getSessionId();
        String uname = result.getUsername();
        // Both values go through JSONObject.quote, so they arrive as escaped string literals; a
        // token abc and a name a"b become onLoginRespIos("abc","a\"b").
        calljs("SDKPlatformAndroid.onLoginRespIos(" + JSONObject.quote(token) + "," + JSONObject.quote(uname) + ");");
      }

      @Override
      public void onPayResult( String outTradeNo) {

      }

      @Override
      public void onEnterGameResult() {

      }

      @Override
      public void onLogout() {

        Log.i("zhanguoLog-onLogOut",logoutType);

        // A logout not marked "login" sets needUI so the first dologin after the restart passes
        // true to wdLogin; commit writes synchronously, so the flag is stored before restartGame
        // runs.
        if(!logoutType.equals("login")){
          // 调用重新启动游戏
          SharedPreferences sharedPreferences = s_instance.getSharedPreferences("login_status", Context.MODE_PRIVATE);
          SharedPreferences.Editor editor = sharedPreferences.edit();
          editor.putBoolean("needUI", true);
          editor.commit();
          restartGame();
        }

      }

      @Override
      public void onInit() {
        sdk.wdRunOnMainThread(new Runnable() {
          @Override
          public void run() {
            isinited = 1;
          }
        });
      }

      @Override
      public void onResult(int stateCode, String msg) {

        // Only codes -1, -2 and -3 get handling; -2 reports to the page a login with no session by
        // sending an empty token.
        if(stateCode==-2){
          //调用登录；
          calljs("SDKPlatformAndroid.onLoginRespIos('');");
        }else if(stateCode==-1){
          // 初始化错误
          Log.e("tag","初始化失败，msg："+msg);
          sdk.wdRunOnMainThread(new Runnable() {
            @Override
            public void run() {
              Toast.makeText(s_instance,"初始化失败，msg："+msg,Toast.LENGTH_SHORT).show();
            }
          });
        }else if(stateCode==-3){
          // 支付错误没有回调
          Log.e("zhifu","支付失败，msg："+msg);
        }

      }

      @Override
      public void onIDVerification() {

      }

      @Override
      public void onIDVerification(int age, String message) {

      }
    });

    // Initialization results come back through the listener set just above, so the listener must
    // be installed before this call.
    sdk.wdInital(s_instance,GameCommon.getSdkAppId(s_instance), GameCommon.getSdkAppKey(s_instance));

  }

  @JavascriptInterface
  public void checkUpdate()
  {
    // Without a hot-update helper, the page is answered at once with 'no_need_update' so its
    // update step can go on.
    if(s_instance.hotupdate!=null){
      s_instance.hotupdate.checkUpdate();
    }else{
      s_instance.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          calljs("SDKPlatformAndroid.hotUpdate('no_need_update','')");
        }
      });
    }
  }

  @JavascriptInterface
  public void startUpdate()
  {
    s_instance.hotupdate.startHotUpdate();
  }

  @JavascriptInterface
  public void loadFinish()
  {
    s_instance.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // Reveals the game by making the WebView opaque and removing the logo overlay; both are
        // view changes, so they run on the UI thread.
        s_instance.mWebView.setAlpha(1);
        ImageView tv = s_instance.findViewById(R.id.logoView);
        tv.setVisibility(View.GONE);
      }
    });
  }

  @JavascriptInterface
  public void openWebview(String title,String url)
  {
    s_instance.runOnUiThread(() -> {
      Intent it=new Intent(s_instance,GamewebviewActivity.class);
      it.putExtra("title",title);
      it.putExtra("url",url);
      s_instance.startActivity(it);
      s_instance.overridePendingTransition(com.leyougame.jfzy.R.layout.activity_open, 0);
    });
  }

  @JavascriptInterface
  public void openCg()
  {
    s_instance.runOnUiThread(() -> {
      Intent it=new Intent(s_instance,CgActivity.class);
      // When CgActivity finishes, the launcher registered in the constructor sends closeCg() to
      // the page.
      resultLauncher.launch(it);
    });
  }

  @JavascriptInterface
  public void openQQGroup(String groupKey)
  {
    s_instance.runOnUiThread(() -> {
      Intent it=new Intent();
      it.setData(Uri.parse("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26jump_from%3Dwebapi%26k%3D"+groupKey));
      // A launch failure, for example when no installed app handles this scheme, is caught and
      // dropped, so the bridge call returns quietly.
      try {
        s_instance.startActivity(it);
      }catch (Exception ex)
      {
      }
    });
  }

  @JavascriptInterface
  public void openUrl(String url)
  {
    Uri URI = Uri.parse(url);
    Intent inte=new Intent(Intent.ACTION_VIEW,URI);
    s_instance.startActivity(inte);
  }

  @JavascriptInterface
  public void clearCache()
  {
    // Deletes the downloaded hot-update folder in app-internal storage, then restarts the game.
    File externalStorageDir = s_instance.getFilesDir();
    File fileDir = new File(externalStorageDir, "hotupdate");
    GameCommon.DeleteFolder(fileDir.getAbsolutePath());
    restartGame();
  }

  @JavascriptInterface
  public void overGame()
  {
    s_instance.finish();
  }

  @JavascriptInterface
  public void restartGame()
  {
    GameCommon.restartGame(s_instance);
  }

  @JavascriptInterface
  public String getVersion()
  {
    // Joins the app version with the local resource version in parentheses; version 1.2.0 with
    // localVersion 15 gives "1.2.0(15)".
    return GameCommon.getVersion(s_instance)+"("+s_instance.localVersion+")";
  }

  @JavascriptInterface
  public String getDeviceName()
  {
    String phonestr = "";
    try
    {
      phonestr += "手机厂商：" + SystemUtil.getDeviceBrand();
      phonestr += ";手机型号：" + SystemUtil.getSystemModel();
      phonestr += ";Android系统版本号：" + SystemUtil.getSystemVersion();
    }
    catch (Exception ex)
    {
      // Any exception from SystemUtil replaces the whole partial string with this fallback text,
      // even when some parts were already added.
      phonestr = "未知的android手机";
    }

    return phonestr;
  }

  @JavascriptInterface
  public boolean hasSdk(){
    return GameCommon.useSdk;
  }

  @JavascriptInterface
  public void sdkEvent(String type){
    //调用sdk的统计
    if(isinited!=1)return;
    // Events sent before initialization finishes are dropped, not queued; this variant sends an
    // empty JSON object "{}" as the event data.
    Log.i("sdkEvent",type);
    s_instance.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        sdk.wdEventToEs(type,"{}");
      }
    });
  }

  @JavascriptInterface
  public void sdkEvent2(String type,String data){
    //调用sdk的统计
    if(isinited!=1)return;
    Log.i("sdkEvent2",type+"||"+data);
    s_instance.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        sdk.wdEventToEs(type,data);
      }
    });
  }

  @JavascriptInterface
  public void bindAccount()
  {
    //绑定手机号
    if(isinited!=1)return;

   sdk.wdRunOnMainThread(new Runnable() {
      @Override
      public void run() {
        // The outcome is shown only as a toast; nothing is reported back to the page.
        sdk.wdShowBindingPhone(new MyxBindingListener() {
          @Override
          public void onBindSuccess() {
            Toast.makeText(s_instance,"手机号绑定成功",Toast.LENGTH_SHORT).show();
          }

          @Override
          public void onBindFail() {
            Toast.makeText(s_instance,"手机号绑定失败",Toast.LENGTH_SHORT).show();
          }
        });
      }
    });



  }

  @JavascriptInterface
  public void kefu()
  {
    s_instance.runOnUiThread(new Runnable() {
      @Override
      public void run() {
      }
    });
  }

  @JavascriptInterface
  public void dologin()
  {
    if(isinited!=1){
      // Unlike the other gated methods, a login attempt before initialization tells the user
      // instead of returning silently.
      Toast.makeText(s_instance,"正在初始化游戏中",Toast.LENGTH_SHORT).show();
      return;
    }
   sdk.wdRunOnMainThread(new Runnable() {
      @Override
      public void run() {
        SharedPreferences sharedPreferences = s_instance.getSharedPreferences("login_status", Context.MODE_PRIVATE);

        // needUI is used once: after a non-"login" logout and restart, the first dologin clears it
        // and calls wdLogin(true), and later calls use wdLogin(false).
        Boolean needUI = sharedPreferences.getBoolean("needUI", false);

        if(needUI){
          SharedPreferences.Editor editor = sharedPreferences.edit();
          editor.putBoolean("needUI", false);
          editor.commit();
          sdk.wdLogin(true);
        }else{
          sdk.wdLogin(false);
        }
      }
    });
  }

  @JavascriptInterface
  public void dologinWithUI()
  {
    if(isinited!=1){
      Toast.makeText(s_instance,"正在初始化游戏中",Toast.LENGTH_SHORT).show();
      return;
    }
   sdk.wdRunOnMainThread(new Runnable() {
      @Override
      public void run() {
        SharedPreferences sharedPreferences = s_instance.getSharedPreferences("login_status", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Clears any pending needUI, because this call already asks for wdLogin(true), so a later
        // dologin goes back to false.
        editor.putBoolean("needUI", false);
        editor.commit();

        Log.i("zhanguo-dologinWithUI","true");

        sdk.wdLogin(true);
      }
    });
  }

  @JavascriptInterface
  public void dologout(String _logoutType)
  {
    if(isinited!=1)return;

    // Stored before posting so the runnable and the later onLogout see the same type: "login"
    // leads to wdLogout(true) and no restart, and any other value leads to wdLogout(false) and a
    // restart with needUI set.
    this.logoutType = _logoutType;

   sdk.wdRunOnMainThread(new Runnable() {
      @Override
      public void run() {
        if(logoutType.equals("login")){
          sdk.wdLogout(true);
        }else{
          sdk.wdLogout(false);
        }

      }
    });
  }

  @JavascriptInterface
  public void uploadRole(String jsonString)
  {
    if(isinited!=1)return;
    Log.i("zhanguoLog-uploadRole",jsonString);
    sdk.wdRunOnMainThread(new Runnable() {
      @Override
      public void run() {
        // Top-level scalar values come back from jsonToMap as strings; the seven keys are passed
        // to wdEnterGame in this order.
        Map<String, Object> jsonMap = jsonToMap(jsonString);
        String serverId = jsonMap.get("serverId").toString();
        String serverName = jsonMap.get("serverName").toString();
        String roleId = jsonMap.get("roleId").toString();
        String roleName = jsonMap.get("roleName").toString();
        String roleLevel = jsonMap.get("roleLevel").toString();
        String roleVip = jsonMap.get("roleVip").toString();
        String uId = jsonMap.get("uId").toString();

        sdk.wdEnterGame(serverId,serverName,roleId,roleName,roleLevel,roleVip,uId);
      }
    });
  }

  @JavascriptInterface
  public void dopay(String jsonString)
  {
    if(isinited!=1)return;

    Log.i("zhanguoLog-dopay",jsonString);

   sdk.wdRunOnMainThread(new Runnable() {
      @Override
      public void run() {
        // goodsId must be an integer string for Integer.parseInt; note that wdPay receives
        // notifyUrl before the "extends" value.
        Map<String, Object> jsonMap = jsonToMap(jsonString);
        String price = jsonMap.get("price").toString();

        String serverName = jsonMap.get("serverName").toString();
        String serverId = jsonMap.get("serverId").toString();
        String roleName = jsonMap.get("roleName").toString();
        String roleId = jsonMap.get("roleId").toString();
        String roleLevel = jsonMap.get("roleLevel").toString();
        String goodsName = jsonMap.get("goodsName").toString();
        Integer goodsId = Integer.parseInt(jsonMap.get("goodsId").toString());
        String cpOrder = jsonMap.get("cpOrder").toString();
        String extends_ = jsonMap.get("extends").toString();
        String notifyUrl = jsonMap.get("notifyUrl").toString();

        sdk.wdPay(price,serverName,serverId,roleName,roleId,roleLevel,goodsName,goodsId,cpOrder,notifyUrl,extends_);

      }
    });

  }


  @JavascriptInterface
  public String getLanguage(){
    return "zh_cn";
  }
  @JavascriptInterface
  public void setLanguage(String lan){

  }
  @JavascriptInterface
  public boolean hasNativeHotupdate()
  {
    return true;
  }

  // 安卓端主动调用函数
  public void calljs(String fun)
  {
    // Runs the script by loading a javascript: URL into the WebView; WebView calls belong on the
    // UI thread, which is why the launcher callback and checkUpdate post theirs with
    // runOnUiThread.
    s_instance.mWebView.loadUrl("javascript:" + fun);
  }


  /**
   * Converts JSON text into nested maps. An object keeps its keys, an array uses indexes "0", "1",
   * ... as keys, nested arrays and objects become nested maps, and other values become strings.
   * For example, {"a":[1,{"b":2}]} gives {a={0="1",1={b="2"}}}. It returns null on a JSONException
   * and an empty map for text starting with neither [ nor {.
   */
  public Map<String,Object> jsonToMap(String json) {
    json = json.trim();
    Map<String,Object> map = new HashMap<String, Object>();
    try {
      if (json.charAt(0) == '[') {
        JSONArray jsonArray = new JSONArray(json);
        for (int i = 0; i < jsonArray.length(); i++) {
          Object obj = jsonArray.get(i);
          if (obj instanceof JSONArray || obj instanceof JSONObject) {
            String nextJson = obj.toString().trim();
            map.put(i+"",jsonToMap(nextJson));
          } else {
            map.put(i+"",jsonArray.getString(i));
          }
        }
      } else if (json.charAt(0) == '{') {
        JSONObject jsonObject = new JSONObject(json);
        Iterator<String> iter = jsonObject.keys();
        while (iter.hasNext()) {
          String key = iter.next();
          Object obj = jsonObject.get(key);
          if (obj instanceof JSONArray || obj instanceof JSONObject) {
            String nextJson = obj.toString().trim();
            map.put(key,jsonToMap(nextJson));
          } else {
            map.put(key,obj.toString().trim());
          }
        }
      } else {
        Log.e("异常", "json2Map: 字符串格式错误");
      }
    } catch (JSONException e) {
      Log.e("异常", "json2Map: ", e);
      return null;
    }
    return map;
  }

}
