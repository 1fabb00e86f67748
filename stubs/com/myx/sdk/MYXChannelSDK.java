// Stand-in for the channel SDK (sign-in, billing, analytics), which can't be had here; see README.
// Sign-in is a guest's, payment always ends unpaid and no phone can be bound.
package com.myx.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.myx.sdk.inner.base.LoginResult;
import com.myx.sdk.inner.platform.MyxBindingListener;

import java.util.UUID;

public class MYXChannelSDK {
    private MYXChannelListener listener;

    public void onActivityCreate(Activity activity) {
    }

    public void wdSetListener(MYXChannelListener listener) {
        this.listener = listener;
    }

    public void wdInital(Activity activity, String appId, String appKey) {
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey)) {
            listener.onResult(-1, "appId or appKey is empty");
        } else {
            listener.onInit();
        }
    }

    public void wdRunOnMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public void wdLogin(boolean showUI) {
        String session = UUID.randomUUID().toString();
        listener.onLoginResult(new LoginResult(session, "guest_" + session.substring(0, 8)));
    }

    public void wdLogout(boolean toLogin) {
        listener.onLogout();
    }

    public void wdEnterGame(String serverId, String serverName, String roleId, String roleName,
                            String roleLevel, String roleVip, String uId) {
        listener.onEnterGameResult();
    }

    public void wdPay(String price, String serverName, String serverId, String roleName, String roleId,
                      String roleLevel, String goodsName, Integer goodsId, String cpOrder,
                      String notifyUrl, String extends_) {
        listener.onResult(-3, "unpaid: no billing here");
    }

    public void wdEventToEs(String type, String json) {
        Log.i("MYXChannelSDK", "event " + type + " " + json);
    }

    public void wdShowBindingPhone(MyxBindingListener bindingListener) {
        bindingListener.onBindFail();
    }
}
