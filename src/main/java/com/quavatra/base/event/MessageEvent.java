package com.quavatra.base.event;

import android.app.Activity;
import android.content.Context;

import com.quavatra.base.widget.EventCallback;

/**
 * An app event posted on EventBus. code: 1000 bill saved, 1001 login needed, 1006 bills changed,
 * 10002..10004 first-run guide steps, 2001 post written, 2002 comment added (tag: the post's
 * objectId), 2003 follows changed.
 */
public class MessageEvent {

    public int code;
    public Context context;
    public Activity activity;
    public EventCallback callback;
    public String tag;

    public MessageEvent(int code) {
        this.code = code;
    }
}
