/*
 * Edits the logged-in user's nickname and avatar. A tap on the avatar first requests storage
 * permission; once it is granted the single-image picker opens, and the chosen picture is uploaded
 * as a cloud file whose URL is put on the user. The save button writes the nickname onto the user,
 * and ConfigManager.updateUserInfo stores the change, then the main screen's settings view is
 * refreshed and the page closes.
 */
package com.quavatra.bill.module.settings;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.SaveCallback;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavatra.base.listener.BaseClickListener;
import com.quavatra.base.permission.PermissionsActivity;
import com.quavatra.base.swipeactivity.BaseSwipeBackActivity;
import com.quavatra.base.util.ToastUtils;
import com.quavatra.bill.BillMainActivity;
import com.quavatra.bill.R;
import com.quavatra.bill.imageselector.ImagePickerActivity;
import com.quavatra.bill.imageselector.utils.ImagePickerBuilder;
import com.quavatra.bill.manager.ConfigManager;
import com.quavatra.common.ImageOptions;

import java.io.File;
import java.util.ArrayList;

/**
 * The logged-in user's avatar and nickname; a tap on the avatar picks a new picture, "保存" saves
 * both to the cloud.
 */
public class BillUserInfoActivity extends BaseSwipeBackActivity {

    /**
     * Request codes that tell the two onActivityResult paths apart: permission result, then picked
     * picture.
     */
    private static final int REQUEST_PERMISSION = 0;
    private static final int REQUEST_PICTURE = 1;

    private ImageView avatarImage;
    private EditText nicknameEdit;
    private AVUser user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        user = AVUser.getCurrentUser();
        // Closing before setContentView means no view of this page is ever looked up without a
        // user.
        if (user == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_user_info);
        avatarImage = (ImageView) findViewById(R.id.user_icon);
        nicknameEdit = (EditText) findViewById(R.id.etNickname);
        // Falls back to an empty nickname when the user has none.
        nicknameEdit.setText(ConfigManager.getInstance().getNickname(user, ""));
        showAvatar();
        // One listener handles back, avatar and save; any view other than back and the avatar
        // counts as save.
        BaseClickListener listener = new BaseClickListener() {
            @Override
            public void onViewClick(View v) {
                if (v.getId() == R.id.imgBack) {
                    finish();
                } else if (v == avatarImage) {
                    // The picker is not opened here; it starts only after a grant reaches
                    // onActivityResult.
                    PermissionsActivity.startForResult(BillUserInfoActivity.this, REQUEST_PERMISSION, null,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE);
                } else {
                    save();
                }
            }
        };
        findViewById(R.id.imgBack).setOnClickListener(listener);
        avatarImage.setOnClickListener(listener);
        findViewById(R.id.tvSave).setOnClickListener(listener);
    }

    private void showAvatar() {
        ImageLoader.getInstance().displayImage(ConfigManager.getInstance().getAvatar(user, R.drawable.default_user_icon),
                avatarImage, ImageOptions.getDefaultOptions());
    }

    private void save() {
        // The nickname is trimmed and set on the user in memory before updateUserInfo is called.
        user.put("nickName", nicknameEdit.getText().toString().trim());
        ConfigManager.getInstance().updateUserInfo("_bill", new SaveCallback() {
            @Override
            public void done(AVException e) {
                if (e != null) {
                    ToastUtils.show("保存失败：" + e.getMessage());
                    return;
                }
                ToastUtils.show("保存成功");
                // The main activity may no longer exist, so its settings view is only refreshed
                // when the static instance is set.
                if (BillMainActivity.instance != null) {
                    BillMainActivity.instance.getSettingView().refreshUserInfo();
                }
                finish();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PERMISSION && resultCode == PermissionsActivity.PERMISSIONS_GRANTED) {
            // Single pick from the gallery only, with no camera and no preview, so the result has
            // at most one path.
            ImagePickerBuilder.getInstance().useCamera(false).setSingle(true).canPreview(false)
                    .start(this, REQUEST_PICTURE);
        } else if (requestCode == REQUEST_PICTURE && data != null) {
            ArrayList<String> pictures = data.getStringArrayListExtra(ImagePickerActivity.SELECT_RESULT);
            // An empty or missing selection leaves the avatar unchanged.
            if (pictures != null && !pictures.isEmpty()) {
                uploadAvatar(pictures.get(0));
            }
        }
    }

    private void uploadAvatar(String path) {
        try {
            // The cloud file name is "avatar_" followed by the local file name, e.g. /sdcard/a.jpg
            // becomes avatar_a.jpg.
            final AVFile file = AVFile.withAbsoluteLocalPath("avatar_" + new File(path).getName(), path);
            showProgressDialog("正在上传头像...");
            file.saveInBackground(new SaveCallback() {
                @Override
                public void done(AVException e) {
                    dismissProgressDialog();
                    if (e != null) {
                        ToastUtils.show("头像上传失败：" + e.getMessage());
                        return;
                    }
                    // Only puts the new URL on the user in memory and reloads the image; the save
                    // button's path is what calls updateUserInfo.
                    user.put("avatar", file.getUrl());
                    showAvatar();
                }
            });
        } catch (Exception e) {
            // Creating the file happens before the progress dialog is shown, so a failure there
            // only needs a toast.
            ToastUtils.show("头像上传失败：" + e.getMessage());
        }
    }
}
