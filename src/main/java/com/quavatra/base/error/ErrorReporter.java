package com.quavatra.base.error;

import com.avos.avoscloud.AVObject;
import com.quavatra.base.util.AppConfig;

/**
 * Keeps error reports in the cloud class "ErrorReport"; fire and forget.
 */
public class ErrorReporter {

    public static void report(String tag, int code, String message) {
        AVObject report = new AVObject("ErrorReport");
        report.put("tag", tag);
        report.put("code", code);
        report.put("message", message);
        report.put("version", AppConfig.versionName);
        report.saveInBackground();
    }
}
