package com.quavatra.base.login.callback;

/**
 * Called when a long task (e.g. a sync) ends; code 0 on success.
 */
public interface CompleteListener {

    void onComplete(int code);
}
