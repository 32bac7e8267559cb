/*
 * Lets a screen ask for runtime permissions through startForResult and get one result code back in
 * onActivityResult. onCreate finishes at once with PERMISSIONS_GRANTED when nothing is asked for
 * or everything is already held. Otherwise it sends one system request, and
 * onRequestPermissionsResult turns the answer into the result code, showing the hint on refusal.
 */
package com.quavatra.base.permission;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;

import com.quavatra.base.util.ToastUtils;

/**
 * A screen without views that asks for permissions and returns PERMISSIONS_GRANTED (0) when
 * all are granted, PERMISSIONS_DENIED (1) otherwise.
 */
public class PermissionsActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {

    public static final int PERMISSIONS_GRANTED = 0;
    public static final int PERMISSIONS_DENIED = 1;

    private static final String EXTRA_PERMISSIONS = "permissions";
    private static final String EXTRA_HINT = "hint";
    /**
     * The code of this screen's own system request; it is not the caller's requestCode, which only
     * startActivityForResult carries.
     */
    private static final int REQUEST_CODE = 0;

    /** hint (may be null) is toasted when a permission is refused. */
    public static void startForResult(Activity activity, int requestCode, String hint, String... permissions) {
        Intent intent = new Intent(activity, PermissionsActivity.class);
        intent.putExtra(EXTRA_PERMISSIONS, permissions);
        intent.putExtra(EXTRA_HINT, hint);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Asked once; after a re-creation the pending request answers.
        if (savedInstanceState != null) {
            return;
        }
        String[] permissions = getIntent().getStringArrayExtra(EXTRA_PERMISSIONS);
        // A null or empty list counts as granted, so the caller never waits on an empty request.
        if (permissions == null || permissions.length == 0
                || !new PermissionChecker(this).lacksPermissions(permissions)) {
            finishWith(PERMISSIONS_GRANTED);
            return;
        }
        ActivityCompat.requestPermissions(this, permissions, REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CODE) {
            return;
        }
        // An interrupted request gives no results: not granted.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                // One refusal is enough: results {GRANTED, DENIED} give PERMISSIONS_DENIED.
                granted = false;
            }
        }
        if (!granted) {
            String hint = getIntent().getStringExtra(EXTRA_HINT);
            if (!TextUtils.isEmpty(hint)) {
                ToastUtils.show(hint);
            }
        }
        finishWith(granted ? PERMISSIONS_GRANTED : PERMISSIONS_DENIED);
    }

    private void finishWith(int resultCode) {
        // The result carries no Intent data, so the caller reads only the code.
        setResult(resultCode);
        finish();
    }
}
