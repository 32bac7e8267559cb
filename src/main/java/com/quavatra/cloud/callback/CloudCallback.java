package com.quavatra.cloud.callback;

import com.quavatra.cloud.Exception.MUException;
import com.quavatra.cloud.model.CloudRecord;

import java.util.List;

/**
 * Answer of a cloud call, on the main thread.
 */
public interface CloudCallback {
    /** code 0 = saved; else e tells why. */
    void onSaved(int code, MUException e);

    void onQueried(List<CloudRecord> list, MUException e);
}
