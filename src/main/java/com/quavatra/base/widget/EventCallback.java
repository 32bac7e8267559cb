package com.quavatra.base.widget;

/**
 * Called back when what an event asked for (e.g. a login) is done.
 */
public interface EventCallback {

    void onResult(String tag, int action, int param);
}
