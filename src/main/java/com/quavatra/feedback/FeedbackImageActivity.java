/*
 * Shows one feedback image full screen and closes when the image is tapped. It prefers the local
 * file recorded when the message was sent and otherwise loads the remote URL passed in the intent.
 */
package com.quavatra.feedback;

import android.Manifest;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.quavatra.base.permission.PermissionChecker;
import com.quavatra.base.swipeactivity.BaseSwipeBackActivity;
import com.quavatra.lib_ad.R;

import java.io.File;

public class FeedbackImageActivity extends BaseSwipeBackActivity {
    private ImageView feedbackImage;
    private PermissionChecker permissionHelper;
    private String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private final String fileBaseUrl = "https://file.feedback.example/";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback_image);
        bindViews();
        initImage();
        bindListeners();
    }

    private void bindViews() {
        feedbackImage = (ImageView) findViewById(R.id.imgFeedback);
    }

    private void initImage() {
        permissionHelper = new PermissionChecker(this);
        String imgUrl = getIntent().getStringExtra("imgUrl");
        String localImgPath = getIntent().getStringExtra("localImgPath");
        // The local file is used only if its path is non-empty, storage permission is held and the
        // file exists. Each other case falls back to imgUrl.
        if (!TextUtils.isEmpty(localImgPath)) {
            if (!permissionHelper.lacksPermissions(permissions)) {
                File file = new File(localImgPath);
                if (file.exists()) {
                    Glide.with(this).load(file).into(feedbackImage);
                } else {
                    Glide.with(this).load(imgUrl).into(feedbackImage);
                }
            } else {
                Glide.with(this).load(imgUrl).into(feedbackImage);
            }
        } else {
            Glide.with(this).load(imgUrl).into(feedbackImage);
        }
    }

    private void bindListeners() {
        // Tapping the image is the only in-screen way to close the viewer besides the swipe-back
        // gesture of the base class.
        feedbackImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
