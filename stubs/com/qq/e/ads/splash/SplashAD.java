// Stand-in for the GDT ad SDK's SplashAD: never fills; fetching reports onNoAD on the main
// looper, after the call returns. Not the real SDK.
package com.qq.e.ads.splash;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.qq.e.comm.util.AdError;

public class SplashAD {

    /** The error code reported for every request: no ad to fill it. */
    static final int NO_AD = 5004;

    private final SplashADListener listener;

    public SplashAD(Activity activity, View skipContainer, String appId, String posId,
            SplashADListener listener, int fetchDelayMillis) {
        this.listener = listener;
    }

    /** Nothing is added to the container. */
    public void fetchAndShowIn(ViewGroup container) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onNoAD(new AdError(NO_AD, "no ad"));
            }
        });
    }
}
