package com.quavatra.base.listener;

/**
 * The end of a login: type "qq" or "weixin", code 0 on success, -1 on failure.
 */
public interface LoginCallback {

    void onLoginResult(String type, int code);
}
