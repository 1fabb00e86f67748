// Stand-in for the channel SDK's phone-binding listener (the real SDK can't be had here); see README.
package com.myx.sdk.inner.platform;

public interface MyxBindingListener {
    void onBindSuccess();

    void onBindFail();
}
