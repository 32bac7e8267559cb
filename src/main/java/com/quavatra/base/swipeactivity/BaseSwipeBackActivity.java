package com.quavatra.base.swipeactivity;

import android.app.ProgressDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.quavatra.base.R;

/**
 * Base of the app's secondary screens, with a progress dialog.
 */
public class BaseSwipeBackActivity extends AppCompatActivity {

    private ProgressDialog progressDialog;

    /** Sets the title bar's text (tvTitle); its back arrow (imgBack) closes the screen. */
    protected void initTitleBar(CharSequence title) {
        ((TextView) findViewById(R.id.tvTitle)).setText(title);
        findViewById(R.id.imgBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    public void showProgressDialog(String message) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
        }
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    public void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
