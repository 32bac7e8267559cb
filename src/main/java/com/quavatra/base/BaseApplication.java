package com.quavatra.base;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * Base of the app's Application: the main-thread handler and the statics the screens call.
 */
public class BaseApplication extends Application {

    public static BaseApplication app;
    public static IWXAPI wxApi;
    private static Handler handler;

    @Override
    public void onCreate() {
        super.onCreate();
        app = this;
        handler = new Handler(Looper.getMainLooper());
        wxApi = WXAPIFactory.createWXAPI(this, null);
    }

    /** The app's id at the QQ open platform (for sign-in and share). */
    public String getQqAppId() {
        return "QQ_APP_ID_BILL";
    }

    public static void postDelayed(Runnable runnable, long delay) {
        handler.postDelayed(runnable, delay);
    }

    public static void runOnUiThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            handler.post(runnable);
        }
    }
}
