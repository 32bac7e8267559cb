package com.quavatra.bill;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewGroup;

import com.quavatra.addam.AdHelper;
import com.quavatra.base.util.PrefUtils;
import com.quavatra.base.view.PrivacyView;

/**
 * The start screen: until the user agrees, the privacy panel; then the splash ad, and on its
 * result the main screen.
 */
public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if ("success".equals(PrefUtils.getString("agreement"))) {
            showSplash();
            return;
        }
        PrivacyView privacyView = new PrivacyView(this);
        privacyView.setActionListener(new PrivacyView.PrivacyActionListener() {
            @Override
            public void onAgree() {
                showSplash();
            }

            @Override
            public void onDisagree() {
                finish();
            }
        });
        setContentView(privacyView);
    }

    private void showSplash() {
        setContentView(R.layout.activity_splash);
        AdHelper.getInstance().requestSplash((ViewGroup) findViewById(R.id.splashContainer), findViewById(R.id.tvSkip),
                new AdHelper.AdCallback() {
                    @Override
                    public void onResult(String tag, Object obj, int resultCode) {
                        // the first result opens the main screen; later ones find the splash finishing
                        if (!isFinishing()) {
                            startActivity(new Intent(SplashActivity.this, BillMainActivity.class));
                            finish();
                        }
                    }
                });
    }
}
