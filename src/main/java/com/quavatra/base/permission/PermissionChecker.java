/*
 * Answers whether a set of runtime permissions is fully granted to the app.
 */
package com.quavatra.base.permission;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

/**
 * Checks runtime permissions.
 */
public class PermissionChecker {

    private final Context context;

    public PermissionChecker(Context context) {
        // Keeps the application context when there is one, so a checker made with an activity does
        // not hold that activity.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** True if any of the permissions is not granted. */
    public boolean lacksPermissions(String... permissions) {
        // An empty list has nothing missing and gives false.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        }
        return false;
    }
}
