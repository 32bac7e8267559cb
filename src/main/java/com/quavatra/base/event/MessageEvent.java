package com.quavatra.base.event;

import android.app.Activity;
import android.content.Context;

import com.quavatra.base.widget.EventCallback;

/**
 * An app event posted on EventBus. code: 1000 bill saved, 1001 login needed, 1006 bills changed,
 * 10002..10004 first-run guide steps.
 */
public class MessageEvent {

    public int code;
    public Context context;
    public Activity activity;
    public EventCallback callback;

    public MessageEvent(int code) {
        this.code = code;
    }
}
