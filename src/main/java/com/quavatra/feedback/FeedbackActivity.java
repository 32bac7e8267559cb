/*
 * Shows a chat-style feedback thread and lets the user add text or image messages to it. On
 * creation it binds views, sets up the list and fetches earlier messages for the stored originId.
 * The send button turns the trimmed input into a TEXT message. The image button first checks
 * storage permission, asking through a dialog and PermissionsActivity if it is missing, then opens
 * a picker. The picked file is uploaded on a background thread before an IMG message pointing at
 * its key is sent. Either kind of message is shown only when the send callback reports size 0, and
 * tapping an image message opens FeedbackImageActivity.
 */
package com.quavatra.feedback;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVUser;
import com.google.gson.Gson;
import com.quavatra.base.BaseApplication;
import com.quavatra.base.permission.PermissionChecker;
import com.quavatra.base.permission.PermissionsActivity;
import com.quavatra.base.swipeactivity.BaseSwipeBackActivity;
import com.quavatra.base.util.AppConfig;
import com.quavatra.base.util.PrefUtils;
import com.quavatra.base.util.StorageManager;
import com.quavatra.base.util.ThreadUtils;
import com.quavatra.base.util.ToastUtils;
import com.quavatra.base.util.UriUtils;
import com.quavatra.base.listener.BaseClickListener;
import com.quavatra.base.listener.KeyboardVisibilityHelper;
import com.quavatra.cloud.Exception.MUException;
import com.quavatra.cloud.callback.CloudCallback;
import com.quavatra.cloud.model.CloudRecord;
import com.quavatra.lib_ad.R;
import com.qiniu.common.QiniuException;
import com.qiniu.http.Response;
import com.qiniu.storage.Configuration;
import com.qiniu.storage.Region;
import com.qiniu.storage.UploadManager;
import com.qiniu.storage.model.DefaultPutRet;
import com.qiniu.util.Auth;
import com.yuyh.easyadapter.OnItemClickListener;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Implements OnItemClickListener so the adapter, which receives this activity in initContent,
 * forwards row taps to onItemClick.
 */
public class FeedbackActivity extends BaseSwipeBackActivity implements OnItemClickListener<FeedbackMessage> {
    private Context context;
    //布局
    private ImageView backButton;
    private LinearLayout waitLayout;
    private RecyclerView recyclerView;
    private LinearLayout bottomLayout;
    private EditText feedbackInput;
    private ImageView selectImageButton;
    private Button sendButton;
    //适配器
    private FeedbackAdapter feedbackAdapter;
    //权限
    private final int requestPickLegacy = 0;
    /**
     * Request codes are compared in onActivityResult: both picker codes lead to an upload, while
     * requestPermission leads to storage setup and the picker.
     */
    private final int requestPermission = 1;
    private final int requestPickImage = 2;
    /**
     * The same array is checked in the image-button handler and handed to PermissionsActivity, so
     * both always agree on what is required.
     */
    private String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private PermissionChecker permissionHelper;
    //兼容软键盘
    private RelativeLayout.LayoutParams bottomLayoutParams;
    /**
     * Prefix joined with the upload key to form the remote content URL of IMG messages.
     */
    private final String fileBaseUrl = "https://file.feedback.example/";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        // bindViews must run before initContent, which uses recyclerView and waitLayout.
        // initContent must run before bindListeners, whose keyboard callbacks use
        // bottomLayoutParams.
        setContentView(R.layout.activity_feedback);
        bindViews();
        initContent();
        bindListeners();
    }

    private void bindViews() {
        backButton = findViewById(R.id.imgBack);
        waitLayout = findViewById(R.id.layoutWait);
        recyclerView = findViewById(R.id.recyclerview);
        bottomLayout = findViewById(R.id.layoutBottom);
        feedbackInput = findViewById(R.id.etFeed);
        selectImageButton = findViewById(R.id.imgSelect);
        sendButton = findViewById(R.id.btnSend);
    }

    private Dialog noticeDialog;
    /**
     * Read from preferences in initContent; it scopes both the loaded thread and every message
     * this screen sends.
     */
    private String originId = "";
    private void initContent() {
        originId = PrefUtils.getString("originId");
        permissionHelper = new PermissionChecker(this);
        bottomLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemViewCacheSize(10);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        feedbackAdapter = new FeedbackAdapter(context, new ArrayList<FeedbackMessage>(), this);
        recyclerView.setAdapter(feedbackAdapter);
        // The wait overlay stays visible until the loadMessages callback hides it, on success and
        // on failure alike.
        waitLayout.setVisibility(View.VISIBLE);
        loadFeedbackList();
    }

    private void bindListeners() {
        backButton.setOnClickListener(clickListener);
        selectImageButton.setOnClickListener(clickListener);
        sendButton.setOnClickListener(clickListener);
        KeyboardVisibilityHelper.setListener(this, new KeyboardVisibilityHelper.KeyboardVisibilityListener() {
            @Override
            public void onKeyboardShow(int keyboardHeight) {
                // While the keyboard shows, the bar is pinned to the parent bottom and lifted by
                // the keyboard height. For example, an 800 px keyboard gives bottomMargin 800,
                // keeping the input just above it.
                bottomLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                bottomLayoutParams.bottomMargin = keyboardHeight;
                bottomLayout.setLayoutParams(bottomLayoutParams);
            }

            @Override
            public void onKeyboardHide(int keyboardHeight) {
                bottomLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                bottomLayoutParams.bottomMargin = 0;
                bottomLayout.setLayoutParams(bottomLayoutParams);
            }
        });
    }

    private void loadFeedbackList() {
        FeedbackService.loadMessages(originId, 1, new FeedbackService.Callback<FeedbackMessage>() {
            @Override
            public void onResult(final List<FeedbackMessage> list, MUException e) {
                // A null list counts as a failure even when no exception is given.
                if (e == null && list != null) {
                    // The callback may arrive off the main thread, so view updates are posted to
                    // the UI thread.
                    BaseApplication.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            waitLayout.setVisibility(View.GONE);
                            feedbackAdapter.addItems(list);
                            // Scrolls to the last index, so 5 items scroll to position 4.
                            recyclerView.scrollToPosition(feedbackAdapter.getItemCount() - 1);
                        }
                    });
                } else {
                    BaseApplication.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            waitLayout.setVisibility(View.GONE);
                            ToastUtils.show("加载失败");
                        }
                    });
                }
            }
        });
    }

    private void showPermissionDialog() {
        // Any earlier notice dialog is dismissed first, so only one is ever on screen.
        if (noticeDialog != null) {
            noticeDialog.dismiss();
            noticeDialog = null;
        }
        noticeDialog = new Dialog(this, R.style.MyDialog);
        noticeDialog.setContentView(R.layout.view_location_notice_dialog);
        TextView contentTextView = (TextView) noticeDialog.findViewById(R.id.tvNoticeContent);
        TextView okTextView = (TextView) noticeDialog.findViewById(R.id.tvSettingsOk);
        TextView cancelTextView = (TextView) noticeDialog.findViewById(R.id.tvSettingsCancel);
        contentTextView.append("需要您授权开启存储权限！");

        cancelTextView.setText("");
        cancelTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Declining closes the whole activity, not just the dialog.
                noticeDialog.dismiss();
                finish();
            }
        });
        okTextView.setText("");
        okTextView.setOnClickListener(new BaseClickListener() {
            @Override
            public void onViewClick(View view) {
                noticeDialog.dismiss();
                // The result comes back in onActivityResult under requestPermission; only a grant
                // continues on to the picker.
                PermissionsActivity.startForResult(FeedbackActivity.this, requestPermission, null, permissions);
            }
        });
        // Not cancelable, so the user must pick one of the two buttons.
        noticeDialog.setCancelable(false);
        // Showing a dialog on a finishing activity is skipped.
        if (!noticeDialog.isShowing() && !isFinishing()) {
            noticeDialog.show();
        }
    }

    private void openImagePicker() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        // Both branches are handled alike in onActivityResult; the code only records which API
        // level started the pick.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            startActivityForResult(intent, requestPickImage);
        } else {
            startActivityForResult(intent, requestPickLegacy);
        }
    }

    /**
     * Called on a background thread from onActivityResult, because the upload put below blocks
     * until the transfer ends.
     */
    private void uploadImage(String filePath) {
        //构建七牛空间的实例
        Configuration configuration = new Configuration(Region.region0());
        //创建上传对象
        UploadManager uploadManager = new UploadManager(configuration);
        // Last segment of the package name, so "com.quavatra.app" gives "app".
        String ext = AppConfig.packageName.substring(AppConfig.packageName.lastIndexOf(".") + 1);
        String name = filePath.substring(filePath.lastIndexOf("/"));
        // Key has the form feed/<ext>/<32 hex chars>.jpg. Removing the 4 dashes turns the
        // 36-character UUID into 32 characters, and the suffix is .jpg whatever the picked file
        // was.
        final String key = "feed/" + ext + "/" + UUID.randomUUID().toString().replaceAll("-", "") + ".jpg";
        final AVUser currentUser = AVUser.getCurrentUser();
        final FeedbackMessage message = new FeedbackMessage();
        message.originId = originId;
        // userId is filled only when a user is logged in; otherwise it is left unset.
        if (currentUser != null) {
            message.userId = currentUser.getObjectId();
        }
        message.type = "IMG";
        message.content = fileBaseUrl + key;
        // Keeping localPath lets the image viewer show the local file instead of downloading the
        // remote one.
        message.localPath = filePath;
        message.sender = "user";
        message.appName = context.getString(R.string.app_name);
        message.packageName = AppConfig.packageName;
        message.version = AppConfig.versionName;
        message.createTime = System.currentTimeMillis();
        try {
            // The message is sent only once its image is uploaded: with the empty keys it fails here.
            String uploadToken = Auth.create("", "").uploadToken("dayandimage");
            Response response = uploadManager.put(filePath, key, uploadToken);
            DefaultPutRet putRet = new Gson().fromJson(response.bodyString(), DefaultPutRet.class);
        } catch (QiniuException | IllegalArgumentException ex) {
            ex.printStackTrace();
            ToastUtils.show("图片上传失败");
            // Returning here skips sendMessage, so a failed upload adds nothing to the list.
            return;
        }
        FeedbackService.sendMessage(message, new CloudCallback() {
            @Override
            public void onSaved(int size, MUException e) {
                // The message is appended only when size is 0. Otherwise nothing is shown and the
                // input text is kept.
                if (size == 0) {
                    feedbackAdapter.addItem(message);
                    recyclerView.scrollToPosition(feedbackAdapter.getItemCount() - 1);
                    feedbackInput.setText("");
                    hideKeyboard(feedbackInput.getWindowToken());
                }
            }
            @Override
            public void onQueried(List<CloudRecord> list, MUException e) { }
        });
    }


    private void hideKeyboard(IBinder windowToken) {
        // A null token means the input view has no window, so there is no keyboard to hide.
        if (windowToken != null) {
            InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(windowToken, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    public void onItemClick(View view, int position, FeedbackMessage entity) {
        // Only IMG rows react to taps; TEXT rows do nothing.
        if ("IMG".equals(entity.type)) {
            Intent intent = new Intent(context, FeedbackImageActivity.class);
            intent.putExtra("imgUrl", entity.content);
            intent.putExtra("localImgPath", entity.localPath);
            context.startActivity(intent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == requestPickImage || requestCode == requestPickLegacy) {
            // Any result other than canceled is treated as a picked image.
            if (resultCode != Activity.RESULT_CANCELED) {
                // The path is resolved on the UI thread, and only the blocking upload moves to the
                // background.
                final String path = UriUtils.getPath(this, data.getData());
                ThreadUtils.runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        uploadImage(path);
                    }
                });
            }
        } else if (requestCode == requestPermission) {
            // Any result other than granted ends here, with no picker opened.
            if (resultCode == PermissionsActivity.PERMISSIONS_GRANTED) {
                // The storage root is set up before the picker opens, and only after permission is
                // granted.
                StorageManager.getInstance().initRootPath("quavatra/" + getPackageName());
                openImagePicker();
            }
        }
    }

    /**
     * A single handler serves back, image and send, telling them apart by view identity.
     */
    private ClickHandler clickListener = new ClickHandler();

    private final class ClickHandler extends BaseClickListener {
        @Override
        public void onViewClick(View v) {
            if (v == backButton) {
                onBackPressed();
            } else if (v == selectImageButton) {
                // When permission is missing, the picker is reached only later, through the dialog
                // and onActivityResult.
                if (permissionHelper.lacksPermissions(permissions)) {
                    showPermissionDialog();
                } else {
                    openImagePicker();
                }
            } else if (v == sendButton) {
                String content = feedbackInput.getText().toString().trim();
                // The text is trimmed first, so whitespace-only input is rejected with a toast.
                if (TextUtils.isEmpty(content)) {
                    ToastUtils.show("还没有填写反馈内容哦");
                    return ;
                }
                final FeedbackMessage message = new FeedbackMessage();
                final AVUser currentUser = AVUser.getCurrentUser();
                message.originId = originId;
                if (currentUser != null) {
                    message.userId = currentUser.getObjectId();
                }
                message.type = "TEXT";
                message.content = content;
                message.sender = "user";
                message.appName = context.getString(R.string.app_name);
                message.packageName = AppConfig.packageName;
                message.version = AppConfig.versionName;
                message.createTime = System.currentTimeMillis();
                // Text messages go straight to sendMessage, with no upload step.
                FeedbackService.sendMessage(message, new CloudCallback() {
                    @Override
                    public void onSaved(int size, MUException e) {
                        if (size == 0) {
                            feedbackAdapter.addItem(message);
                            recyclerView.scrollToPosition(feedbackAdapter.getItemCount() - 1);
                            feedbackInput.setText("");
                            hideKeyboard(feedbackInput.getWindowToken());
                        }
                    }
                    @Override
                    public void onQueried(List<CloudRecord> list, MUException e) { }
                });
            }
        }
    }
}
