// Stand-in for the channel SDK's listener (the real SDK can't be had here); see README.
package com.myx.sdk;

import com.myx.sdk.inner.base.LoginResult;

public interface MYXChannelListener {
    void onLoginResult(LoginResult result);

    void onPayResult(String outTradeNo);

    void onEnterGameResult();

    void onLogout();

    void onInit();

    void onResult(int stateCode, String msg);

    void onIDVerification();

    void onIDVerification(int age, String message);
}
