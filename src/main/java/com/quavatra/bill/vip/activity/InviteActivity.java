/*
 * Shows the signed-in user's invitations and lets them share an invite card. loadInvites fetches
 * the invite list and invite code on a background executor. It then splits the entries into
 * activated and not-activated nickname lists on the UI thread, and ClickHandler swaps which list
 * the single adapter shows. The invite button opens a full-screen dialog whose card view is
 * captured from its drawing cache. The capture is saved as invite.jpg to picDir or
 * AppConfig.shareDir, or handed to WeChat. Saving to picDir needs storage permission first: if it
 * is missing, PermissionsActivity is launched, and onActivityResult re-initialises the root path
 * and picDir.
 */
package com.quavatra.bill.vip.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.avos.avoscloud.AVUser;
import com.quavatra.common.ImageOptions;
import com.quavatra.base.BaseApplication;
import com.quavatra.base.util.AppConfig;
import com.quavatra.base.util.DensityUtils;
import com.quavatra.base.util.StorageManager;
import com.quavatra.base.util.WindowUtils;
import com.quavatra.base.util.ToastUtils;
import com.quavatra.base.permission.PermissionsActivity;
import com.quavatra.base.permission.PermissionChecker;
import com.quavatra.base.swipeactivity.BaseSwipeBackActivity;
import com.quavatra.base.listener.BaseClickListener;
import com.quavatra.base.view.DividerItemDecoration;
import com.quavatra.bill.AppContext;
import com.quavatra.bill.R;
import com.quavatra.bill.manager.ConfigManager;
import com.quavatra.bill.vip.adapter.InviteListAdapter;
import com.quavatra.cloud.CloudManager;
import com.quavatra.cloud.service.CloudInviteService;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;
import com.quavatra.share.WeChatShare;
import com.zhy.changeskin.SkinManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields written by the background load (the name lists and inviteCode) are read later by the tabs
 * and the dialog, so what they show depends on whether the load has finished.
 */
public class InviteActivity extends BaseSwipeBackActivity {
    private Context context;
    private ScrollView scrollView;
    private ImageView backButton;
    private TextView titleView;
    private TextView inviteButton;
    private TextView invitedView;
    private TextView notInvitedView;
    private TextView vipDaysView;
    private LinearLayout inviteDesLayout;
    private RelativeLayout topLayout;
    private RecyclerView recyclerView;
    private InviteListAdapter adapter;
    private PermissionChecker permissionChecker;
    /**
     * Request code passed to PermissionsActivity and matched again in onActivityResult.
     */
    private static final int REQUEST_PERMISSION = 0;
    /**
     * Initial value only; it is recomputed from AppConfig.rootPath in loadInvites and again after
     * storage permission is granted.
     */
    private String picDir = AppConfig.rootPath + "pic/";
    /**
     * Replaced from the executor thread once the server returns a non-empty code; the dialog reads
     * whatever value is present when it is built.
     */
    private String inviteCode = "";
    /**
     * Each entry has the form "nickname|status", filled by the JSON parse in loadInvites and shown
     * by the adapter when the matching tab is selected.
     */
    private List<String> activatedNames = new ArrayList<>();
    private List<String> notActivatedNames = new ArrayList<>();
    private ClickHandler clickHandler = new ClickHandler();
    /**
     * A value of 0 means no colour yet; loadInvites resolves it from the skin or falls back to the
     * app resource.
     */
    private int titleBgColor = 0;
    /**
     * Kept in a field so the anonymous client callbacks can reach the connection; each
     * scanMediaFile call replaces it.
     */
    private MediaScannerConnection mediaScanner;
    private String[] requiredPermissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        context = this;
        setContentView(R.layout.activity_invite);
        MobclickAgent.onEvent(this, "open_invite");
        initViews();
        initListeners();
        // Order matters: initViews must bind the views before initListeners attaches to them, and
        // loadInvites configures topLayout and recyclerView.
        loadInvites();
    }

    /**
     * 初始化控件
     */
    private void initViews() {
        scrollView = (ScrollView) findViewById(R.id.scroll);
        backButton = (ImageView) findViewById(R.id.imgBack);
        titleView = (TextView) findViewById(R.id.tvTitle);
        inviteButton = (TextView) findViewById(R.id.tvInvite);
        invitedView = (TextView) findViewById(R.id.tvInvited);
        notInvitedView = (TextView) findViewById(R.id.tvNotInvited);
        vipDaysView = (TextView) findViewById(R.id.tvVipDays);
        inviteDesLayout = (LinearLayout) findViewById(R.id.layoutInviteDes);
        topLayout = (RelativeLayout) findViewById(R.id.layoutTop);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
    }

    /**
     * 初始化监听器
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void initListeners() {
        backButton.setOnClickListener(clickHandler);
        inviteButton.setOnClickListener(clickHandler);
        invitedView.setOnClickListener(clickHandler);
        notInvitedView.setOnClickListener(clickHandler);
        // The title gets an opaque background only once the content has scrolled past a threshold,
        // so it is transparent over the top banner.
        scrollView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
            @Override
            public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // Threshold is 100dp converted to pixels, e.g. 300px on a density-3 screen.
                if (scrollY >= DensityUtils.dp2px(100f)) {
                    titleView.setBackgroundColor(titleBgColor);
                } else {
                    titleView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                }
            }
        });
    }

    /**
     * 加载邀请好友信息
     */
    private void loadInvites() {
        // rootPath is read again here, as onActivityResult does after the permission request
        // returns.
        picDir = AppConfig.rootPath + "pic/";
        permissionChecker = new PermissionChecker(this);
        titleBgColor = SkinManager.getInstance().getResourceManager().getColor("title_bg_color");
        // A skin colour of 0 is treated as absent, so the colour from the app's own resources is
        // used instead.
        if (titleBgColor == 0) {
            titleBgColor = context.getResources().getColor(R.color.title_bg_color);
        }
        // Keeps the top banner at a 1080:1200 aspect ratio; for example, a 1080px-wide screen
        // gives 1200px and a 720px one gives 800px. Multiplying before dividing avoids losing
        // precision in integer arithmetic.
        int height = AppConfig.screenWidth * 1200 / 1080;
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height);
        topLayout.setLayoutParams(lp);

        recyclerView.setHasFixedSize(true);
        recyclerView.setItemViewCacheSize(20);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.addItemDecoration(new DividerItemDecoration(context, DividerItemDecoration.VERTICAL, 0, false));
        // Starts empty; the activated list is added once the server data has been parsed.
        adapter = new InviteListAdapter(context, new ArrayList<String>());
        recyclerView.setAdapter(adapter);
        // Network calls run on the cloud executor; every view update is posted back through
        // BaseApplication.runOnUiThread.
        CloudManager.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                final String json = CloudInviteService.getInstance().getInviteList(AVUser.getCurrentUser().getObjectId());
                // With an empty response nothing is parsed and the invite code is not fetched
                // either, so inviteCode keeps its initial value.
                if (!TextUtils.isEmpty(json)) {
                    BaseApplication.runOnUiThread(new Runnable() {
                        // Counters belong to this runnable instance, so each load counts from 0.
                        int invitedCount = 0;
                        int notInvitedCount = 0;

                        @Override
                        public void run() {
                            try {
                                JSONArray jsonArray = new JSONArray(json);
                                // Clearing first keeps a repeated parse from duplicating names in
                                // the shared lists.
                                activatedNames.clear();
                                notActivatedNames.clear();
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                                    // Only invalid values 1 and 2 are used; entries without the
                                    // key or with any other value are skipped.
                                    if (jsonObject.has("invalid")) {
                                        if (jsonObject.getInt("invalid") == 1) {
                                            invitedCount++;
                                            //invalid:1--邀请并激活
                                            activatedNames.add(jsonObject.getString("nickName") + "|已激活");
                                        } else if (jsonObject.getInt("invalid") == 2) {
                                            notInvitedCount++;
                                            //invalid:2--邀请过未激活
                                            notActivatedNames.add(jsonObject.getString("nickName") + "|未激活");
                                        }
                                    }
                                }

                                // The activated list is shown first, matching the default tab.
                                adapter.addData(activatedNames);
                                if (invitedCount > 0) {
                                    inviteButton.setText("再次邀请");
                                    inviteDesLayout.setBackgroundResource(R.drawable.bg_invite1);
                                    // Each activated invite counts as 30 VIP days, e.g. 3
                                    // activated invites show "90天".
                                    vipDaysView.setText((invitedCount * 30) + "天");
                                    invitedView.setText("已成功邀请(" + invitedCount + ")人");
                                } else {
                                    inviteButton.setText("立即邀请");
                                    inviteDesLayout.setBackgroundResource(R.drawable.bg_invite2);
                                }
                                // When no invite is pending, the not-activated label keeps its
                                // layout text.
                                if (notInvitedCount > 0) {
                                    notInvitedView.setText("未成功邀请(" + notInvitedCount + ")人");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                // Because adding to the lists happens inside the loop, a failure
                                // partway can leave earlier entries in them. The tabs would then
                                // show those entries even though the adapter was never updated
                                // here.
                                inviteDesLayout.setBackgroundResource(R.drawable.bg_invite2);
                            }
                        }
                    });
                    // Fetched on the executor thread after the UI runnable is posted, so the list
                    // update and the code assignment can finish in either order.
                    String code = CloudInviteService.getInstance().getInviteCode(AVUser.getCurrentUser().getObjectId());
                    if (!TextUtils.isEmpty(code)) {
                        inviteCode = code;
                    }
                }
            }
        });
    }

    /**
     * Builds a full-screen dialog around a card sized from the screen width. The card's image is
     * saved to picDir, shared to WeChat, or saved to shareDir and sent to the WeChat timeline,
     * depending on the button.
     */
    private void showInviteDialog(final Activity activity) {
        final Dialog dialog = new Dialog(activity, R.style.FullHeightDialog);
        dialog.setCanceledOnTouchOutside(true);
        View dialogView = LayoutInflater.from(activity).inflate(R.layout.view_vip_invite, null, false);
        dialog.setContentView(dialogView);
        final RelativeLayout layout = (RelativeLayout) dialogView.findViewById(R.id.layoutInvite);
        // Card is 4/5 of the screen width wide and width×1120/1080 tall; a 1080px screen gives
        // 864×1120, placed 200dp above the bottom.
        RelativeLayout.LayoutParams cardParams = new RelativeLayout.LayoutParams(AppConfig.screenWidth * 4 / 5, AppConfig.screenWidth * 1120 / 1080);
        cardParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        cardParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        cardParams.bottomMargin = DensityUtils.dp2px(200f);
        layout.setLayoutParams(cardParams);
        RelativeLayout codeLayout = (RelativeLayout) dialogView.findViewById(R.id.layoutInvite1);
        // The lower code section is half the card's height (560 versus 1120 on the same 1080 base)
        // and sits at the card's bottom.
        RelativeLayout.LayoutParams codeParams = new RelativeLayout.LayoutParams(AppConfig.screenWidth * 4 / 5, AppConfig.screenWidth * 560 / 1080);
        codeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        codeLayout.setLayoutParams(codeParams);
        TextView inviteCodeView = (TextView) dialogView.findViewById(R.id.tvInvoteCode);
        // The current inviteCode is embedded in the HTML, enlarged, bold and coloured; it is read
        // at build time, not when the image is captured.
        inviteCodeView.setText(Html.fromHtml("下载并填写我的邀请码:<br>" + "<font color=#ff9ab7><big><big><strong>" + inviteCode + "<strong></big></big></font>"));
        TextView labelView = (TextView) dialogView.findViewById(R.id.tvLabel);
        // The label typeface is loaded from assets each time the dialog is built.
        Typeface typeface = Typeface.createFromAsset(context.getAssets(), "font/井柏然手写体.ttf");
        labelView.setTypeface(typeface);
        TextView downloadTipView = (TextView) dialogView.findViewById(R.id.tvLabel1);
        downloadTipView.setText(Html.fromHtml("长按识别二维码下载APP<br>或应用商店搜索【女生记账】<br><font color=#333333>登录成功→点击头像→输入邀请码</font>"));
        ImageView inviteIcon = (ImageView) dialogView.findViewById(R.id.imgInviteIcon);
        String icon = ConfigManager.getInstance().getAvatar(AVUser.getCurrentUser(), R.drawable.default_user_icon);
        ImageLoader.getInstance().displayImage(icon, inviteIcon, ImageOptions.getDefaultOptions());
        TextView nameView = (TextView) dialogView.findViewById(R.id.tvInviteName);
        String name = ConfigManager.getInstance().getNickname(AVUser.getCurrentUser(), "女生记账");
        nameView.setText(name);
        TextView inviteName = (TextView) dialogView.findViewById(R.id.tvName);
        inviteName.setText(Html.fromHtml("HI～<font color=#ff9ab7>" + name + "</font> 送给您10天VIP，快来领取吧！"));
        ImageView downImageView = (ImageView) dialogView.findViewById(R.id.imgDown);
        downImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without storage permission the permission screen is opened and nothing is saved;
                // the dialog stays open, so the user must tap again after granting.
                if (permissionChecker.lacksPermissions(requiredPermissions)) {
                    PermissionsActivity.startForResult(InviteActivity.this, REQUEST_PERMISSION, null, requiredPermissions);
                    return;
                }
                // The card's drawing cache supplies the bitmap; it is destroyed after saving so
                // the next capture reflects the current view.
                layout.buildDrawingCache();
                Bitmap bitmap = layout.getDrawingCache();
                // saveBitmap returns the absolute path on success or null on any I/O failure,
                // which selects the toast shown.
                if (saveBitmap(bitmap, picDir) != null) {
                    ToastUtils.show("图片已经保存至：" + picDir + "invite.jpg");
                } else {
                    ToastUtils.show("保存失败");
                }
                layout.destroyDrawingCache();
                dialog.dismiss();
            }
        });
        ImageView wechatShareView = (ImageView) dialogView.findViewById(R.id.imgWechat);
        wechatShareView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The capture is handed over before destroyDrawingCache runs, so the bitmap is
                // still valid when passed.
                layout.buildDrawingCache();
                Bitmap bitmap = layout.getDrawingCache();
                WeChatShare.shareWeChatImage(layout, 0, bitmap);
                layout.destroyDrawingCache();
                MobclickAgent.onEvent(InviteActivity.this, "share_suc");
                dialog.dismiss();
            }
        });
        ImageView friendImageView = (ImageView) dialogView.findViewById(R.id.imgFriend);
        friendImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layout.buildDrawingCache();
                Bitmap bitmap = layout.getDrawingCache();
                // Written to shareDir under the same fixed name, so each share overwrites the
                // previous image; when that fails nothing is shared and the dialog stays open.
                if (saveBitmap(bitmap, AppConfig.shareDir) == null) {
                    ToastUtils.show("分享失败，未知错误");
                    return;
                }
                final String filepath = AppConfig.shareDir + "invite.jpg";
                final File file = new File(filepath);
                final String uri = getShareFileUri(activity, "com.tencent.mm", file);
                shareToWeChatTimeline(context, Uri.parse(uri));
                MobclickAgent.onEvent(InviteActivity.this, "share_suc");
                dialog.dismiss();
            }
        });
        ImageView exitView = (ImageView) dialogView.findViewById(R.id.imgExit);
        exitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // A tap anywhere on the dialog's root view dismisses it, in addition to the exit button.
        dialogView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // The window is sized to the full screen dimensions from AppConfig and centred, so the
        // card layout can use absolute pixel sizes.
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.CENTER;
        lp.width = AppConfig.screenWidth;//宽度占满屏
        lp.height = AppConfig.screenHeight;
        dialog.onWindowAttributesChanged(lp);
        window.setWindowAnimations(R.style.PopupAnimation);
        WindowUtils.setupWindow(window);
        // Showing is deferred by 100ms and skipped if the dialog is already visible or the
        // activity is finishing.
        AppContext.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!dialog.isShowing() && !activity.isFinishing()) {
                    dialog.show();
                }
            }
        }, 100);
    }

    /**
     * 保存Bitmap到指定目录
     */
    private String saveBitmap(final Bitmap bitmap, final String picDir) {
        // Creates the directory if needed and always writes the same file name, invite.jpg, so
        // each save overwrites the previous card.
        final File dir = new File(picDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        final String fileName = "invite.jpg";
        File path = new File(picDir, fileName);
        try {
            path.createNewFile();

            FileOutputStream fos = new FileOutputStream(path);
            // Written as JPEG at quality 100; the stream is flushed and closed before the path is
            // handed to the media scanner.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
            // Scanning makes the saved image visible to gallery apps; it runs asynchronously and
            // does not delay the returned path.
            scanMediaFile(path.getAbsolutePath());
            return path.getAbsolutePath();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached only when creating or writing the file throws; callers treat null as failure.
        return null;
    }

    /**
     * 获取分享文件的Uri并授予读取权限
     *
     * @param context 上下文
     * @param pkg     包名
     * @param file    文件
     * @return 结果
     */
    private String getShareFileUri(Context context, String pkg, File file) {
        // A missing file yields null instead of a content URI.
        if (file == null || !file.exists()) {
            return null;
        }
        // FileProvider requires this authority to match a provider declared for the app, here the
        // package name plus ".fileprovider".
        final String authority = AppConfig.packageName + ".fileprovider";
        final Uri photoURI = FileProvider.getUriForFile(context, authority, file);
        // Read access is granted to the target package so it can open the content URI.
        context.grantUriPermission(pkg, photoURI, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return photoURI.toString();
    }

    /*
    通知媒体库扫描文件
     */
    private void scanMediaFile(final String path) {
        // connect() is asynchronous: the scan starts only in onMediaScannerConnected, and the
        // connection is closed once the scan completes.
        mediaScanner = new MediaScannerConnection(context, new MediaScannerConnection.MediaScannerConnectionClient() {
            @Override
            public void onMediaScannerConnected() {
                mediaScanner.scanFile(path, "image/*");
            }

            @Override
            public void onScanCompleted(String scannedPath, Uri uri) {
                mediaScanner.disconnect();
            }
        });
        mediaScanner.connect();
    }


    private void shareToWeChatTimeline(Context context, Uri... imageUris) {
        // Stops with a toast when WeChat is not installed, so no share intent is sent.
        if (!BaseApplication.wxApi.isWXAppInstalled()) {
            ToastUtils.showWithDuration("请先安装微信！", Toast.LENGTH_SHORT);
            return;
        }
        // The saved card (shareDir/invite.jpg) is sent directly to WeChat's timeline share screen.
        WeChatShare.shareFileToApp(context, new File(AppConfig.shareDir + "invite.jpg"), "com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a granted storage permission triggers creating the storage directory.
        if (requestCode == REQUEST_PERMISSION && resultCode == PermissionsActivity.PERMISSIONS_GRANTED) {
            // After a grant, the storage root is initialised under "quavatra/" plus the package
            // name, and picDir is rebuilt from the new rootPath so the next save uses it.
            StorageManager.getInstance().initRootPath("quavatra/" + getPackageName());
            picDir = AppConfig.rootPath + "pic/";
        }
    }

    /**
     * Dispatches clicks by comparing the clicked view with the bound fields; views not matched
     * fall through without effect.
     */
    private final class ClickHandler extends BaseClickListener {
        @Override
        public void onViewClick(View v) {
            if (v == backButton) {
                finish();
            } else if (v == inviteButton) {
                showInviteDialog(InviteActivity.this);
            } else if (v == invitedView) {
                // The selected tab gets a null background and the other tab gets the grey rounded
                // drawable, which marks the active tab.
                invitedView.setBackground(null);
                notInvitedView.setBackground(context.getResources().getDrawable(R.drawable.bg_vip_corner10_gray1));
                // The adapter is cleared before the other list is added, so the two lists never
                // show together.
                adapter.clear();
                adapter.addData(activatedNames);

            } else if (v == notInvitedView) {
                notInvitedView.setBackground(null);
                invitedView.setBackground(context.getResources().getDrawable(R.drawable.bg_vip_corner10_gray));
                adapter.clear();
                adapter.addData(notActivatedNames);
            }
        }
    }
}
