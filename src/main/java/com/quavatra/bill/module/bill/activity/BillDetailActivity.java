/*
 * Shows one bill passed in through the launching Intent's "bill" extra, with its icon, type,
 * amount, date, note, linked asset and up to three attached images. onCreate calls bindViews,
 * initData and bindListeners in that order, because initData and bindListeners write to the views
 * found by bindViews. One ClickHandler instance serves the back, share, edit and delete controls
 * and the attachment thumbnails. The share dialog renders the bill as a card whose drawing cache
 * becomes a JPEG that is saved to disk or handed to WeChat. Saving needs write-storage permission,
 * and onActivityResult recomputes picDir once that permission is granted.
 */
package com.quavatra.bill.module.bill.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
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
import android.widget.TextView;
import android.widget.Toast;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.SaveCallback;
import com.bumptech.glide.Glide;
import com.quavatra.share.WeChatShare;
import com.quavatra.base.BaseApplication;
import com.quavatra.base.db.DatabaseHelper;
import com.quavatra.base.event.MessageEvent;
import com.quavatra.base.listener.BaseClickListener;
import com.quavatra.base.permission.PermissionChecker;
import com.quavatra.base.permission.PermissionsActivity;
import com.quavatra.base.swipeactivity.BaseSwipeBackActivity;
import com.quavatra.base.util.AppConfig;
import com.quavatra.base.util.DateUtils;
import com.quavatra.base.util.DrawableUtils;
import com.quavatra.base.util.PrefUtils;
import com.quavatra.base.util.StorageManager;
import com.quavatra.base.util.ToastUtils;
import com.quavatra.base.util.color.ColorUtils;
import com.quavatra.bill.AppContext;
import com.quavatra.bill.R;
import com.quavatra.bill.module.bill.model.AssetsModel;
import com.quavatra.bill.module.bill.model.BillModel;
import com.quavatra.bill.module.bill.service.AssetSyncService;
import com.quavatra.bill.module.bill.view.BillImageViewer;
import com.zhy.changeskin.SkinManager;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

/**
 * 描述：账单详情页
 */
public class BillDetailActivity extends BaseSwipeBackActivity {

    /**
     * View references are filled by bindViews and stay null until onCreate has called it.
     */
    private ImageView imgBack;
    private ImageView imgIcon;
    private TextView tvName;
    private TextView tvShare;
    private TextView tvType;
    private TextView tvValue;
    private TextView tvDate;
    private TextView tvExtras;
    private TextView tvAssets;
    private TextView tvEdit;
    private TextView tvDelete;
    private LinearLayout layoutImg;

    /**
     * Bill shown on this page, taken from the Intent; initData replaces its assets field with the
     * row read from the local database.
     */
    private BillModel bill;
    private Context mContext;
    private Resources mResources;


    /**
     * Title color from the active skin, or the app color resource when the skin has no value for
     * it.
     */
    private int titleBgColor;
    private PermissionChecker permissionHelper;
    /**
     * Request code used when starting PermissionsActivity; onActivityResult checks for the same
     * value 0.
     */
    private final int requestCode = 0;
    /**
     * Folder where the share card is saved by the download button; initData sets it again and
     * onActivityResult recomputes it after the storage root is reinitialised.
     */
    private String picDir = AppConfig.rootPath + "pic/";
    private String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Single listener shared by all clickable views; it tells them apart by tag or by identity.
     */
    private ClickHandler clickHandler = new ClickHandler();
    /**
     * Fixed file name, so each save or share overwrites the previous card image in the target
     * folder.
     */
    private final String shareFileName = "bill_share.jpg";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Only onCreate is overridden for setup, so view binding must happen after setContentView.
        super.onCreate(savedInstanceState);
        mContext = this;
        mResources = mContext.getResources();
        setContentView(R.layout.activity_bill_detail);
        bindViews();
        initData();
        bindListeners();
    }

    private void bindViews() {
        imgBack = findViewById(R.id.imgBack);
        imgIcon = findViewById(R.id.imgIcon);
        tvName = findViewById(R.id.tvName);
        tvShare = findViewById(R.id.tvShare);
        tvType = findViewById(R.id.tvType);
        tvValue = findViewById(R.id.tvValue);
        tvDate = findViewById(R.id.tvDate);
        tvExtras = findViewById(R.id.tvExtras);
        tvAssets = findViewById(R.id.tvAssets);
        tvEdit = findViewById(R.id.tvEdit);
        tvDelete = findViewById(R.id.tvDelete);
        layoutImg = findViewById(R.id.layoutImg);
    }

    /**
     * Fills every view from the bill extra; when the extra is missing the views keep their layout
     * defaults and bill stays null.
     */
    private void initData() {
        picDir = AppConfig.rootPath + "pic/";
        permissionHelper = new PermissionChecker(BillDetailActivity.this);
        // A result of 0 means the skin supplied no color, which triggers the fallback below.
        titleBgColor = SkinManager.getInstance().getResourceManager().getColor("title_bg_color");
        if (titleBgColor == 0) {
            titleBgColor = mResources.getColor(R.color.title_bg_color);
        }
        Drawable icon;
        String skinMode = SkinManager.getInstance().getSuffix();
        // The extra is read twice, once to test it and once to cast it, so both calls must return
        // the same object.
        if (getIntent().getExtras() != null && getIntent().getExtras().get("bill") != null) {
            bill = (BillModel) getIntent().getExtras().get("bill");
            tvName.setText(bill.name);
            // Type 0 uses "jz_" icon names, and any other type uses "sr_" names.
            if (bill.type == 0) {
                // Without a name or a picIndex the icon number comes from nameIndex + 1; for
                // example nameIndex 2 gives "jz_3_click". Otherwise picIndex is used as it is.
                if (isNoImage(bill)) {
                    // The skin's drawable is tried first, and when it returns null the same name
                    // is looked up among this package's drawables.
                    icon = SkinManager.getInstance().getResourceManager().getDrawableByName("jz_" + (bill.nameIndex + 1) + "_click");
                    if (icon == null) {
                        icon = mResources.getDrawable(mResources.getIdentifier("jz_" + (bill.nameIndex + 1) + "_click", "drawable", mContext.getPackageName()));
                    }
                } else {
                    icon = SkinManager.getInstance().getResourceManager().getDrawableByName("jz_" + bill.picIndex + "_click");
                    if (icon == null) {
                        icon = mResources.getDrawable(mResources.getIdentifier("jz_" + bill.picIndex + "_click", "drawable", mContext.getPackageName()));
                    }
                }

                // An empty skin suffix or suffix "2" gets a tint; mutate() keeps that tint from
                // spreading to other users of the same drawable.
                if (TextUtils.isEmpty(skinMode) || "2".equals(skinMode)) {
                    icon = DrawableUtils.tint(icon.mutate(), 1);
                }
            } else {
                // picIndex values above 5 are reset to 1, so picIndex 7 resolves to "sr_1_click";
                // the change is written into the bill object itself.
                if (bill.picIndex > 5) {
                    bill.picIndex = 1;
                }
                if (isNoImage(bill)) {
                    icon = SkinManager.getInstance().getResourceManager().getDrawableByName("sr_" + (bill.nameIndex + 1) + "_click");
                    if (icon == null) {
                        icon = mResources.getDrawable(mResources.getIdentifier("sr_" + (bill.nameIndex + 1) + "_click", "drawable", mContext.getPackageName()));
                    }
                } else {
                    icon = SkinManager.getInstance().getResourceManager().getDrawableByName("sr_" + bill.picIndex + "_click");
                    if (icon == null) {
                        icon = mResources.getDrawable(mResources.getIdentifier("sr_" + bill.picIndex + "_click", "drawable", mContext.getPackageName()));
                    }
                }
                if (TextUtils.isEmpty(skinMode) || "2".equals(skinMode)) {
                    icon = DrawableUtils.tint(icon.mutate(), 1);
                }
            }
            imgIcon.setImageDrawable(icon);

            // Each row is HTML: a label, four non-breaking spaces, then the value in #333333.
            tvType.setText(Html.fromHtml("类型&nbsp;&nbsp;&nbsp;&nbsp;<font color=#333333>" + (bill.type == 0 ? "支出" : "收入") + "</font>"));
            tvValue.setText(Html.fromHtml("金额&nbsp;&nbsp;&nbsp;&nbsp;<font color=#333333>" + (PrefUtils.formatMoney(bill.value)) + "</font>"));
            tvDate.setText(Html.fromHtml("日期&nbsp;&nbsp;&nbsp;&nbsp;<font color=#333333>" + DateUtils.formatDate(bill.time) + "</font>"));
            // An empty note falls back to the bill name, so this row is never blank.
            tvExtras.setText(Html.fromHtml("备注&nbsp;&nbsp;&nbsp;&nbsp;<font color=#333333>" + (TextUtils.isEmpty(bill.extra) ? bill.name : bill.extra) + "</font>"));

            try {
                // A bill that already holds an asset is refreshed by that asset's objectId;
                // otherwise the asset whose "values" text contains the bill's objectId is used.
                if (bill.assets != null) {
                    bill.assets = DatabaseHelper.queryBuilder(AssetsModel.class).where().eq("objectId", bill.assets.objectId).queryForFirst();
                } else {
                    bill.assets = DatabaseHelper.queryBuilder(AssetsModel.class).where().like("values", "%" + bill.objectId + "%").queryForFirst();
                }
                // The asset row shows only when a database row was found; a SQLException skips
                // this step and leaves the row as the layout set it.
                if (bill.assets != null) {
                    tvAssets.setVisibility(View.VISIBLE);
                    tvAssets.setText(Html.fromHtml("资产&nbsp;&nbsp;&nbsp;&nbsp;<font color=#333333>" + bill.assets.name + "</font>"));
                } else {
                    tvAssets.setVisibility(View.GONE);
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }

            // billImg holds a JSON array of image addresses; strings shorter than five characters
            // are not parsed.
            if (!TextUtils.isEmpty(bill.billImg) && bill.billImg.length() >= 5) {
                try {
                    JSONArray mJsonArray = new JSONArray(bill.billImg);
                    for (int i = 0; i < mJsonArray.length(); i++) {
                        // Only the first three entries are shown, one for each of the first three
                        // children of layoutImg; further entries are ignored.
                        if (i <= 2) {
                            ImageView imageView = (ImageView) layoutImg.getChildAt(i);
                            // The tag stores the image index, and ClickHandler uses it to open the
                            // viewer at that position.
                            imageView.setTag(i);
                            // If the layout has fewer than three image children, getChildAt
                            // returns null and the exception is caught by the handler below.
                            Glide.with(mContext).load(mJsonArray.get(i).toString()).into(imageView);
                            imageView.setOnClickListener(clickHandler);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void bindListeners() {
        imgBack.setOnClickListener(clickHandler);
        tvShare.setOnClickListener(clickHandler);
        tvEdit.setOnClickListener(clickHandler);
        tvDelete.setOnClickListener(clickHandler);
    }

    /**
     * True when the bill has no name or picIndex is 0, which makes the icon number come from
     * nameIndex instead.
     */
    private boolean isNoImage(BillModel bill) {
        return TextUtils.isEmpty(bill.name) || bill.picIndex == 0;
    }

    private final class ClickHandler extends BaseClickListener {
        @Override
        public void onViewClick(View view) {
            // The tag test runs first because only attachment thumbnails carry a tag; the other
            // controls are matched by identity after it.
            if (view.getTag() != null) {
                int pos = Integer.parseInt(view.getTag().toString());
                // The viewer receives the raw JSON string and the clicked index, not a single
                // address.
                BillImageViewer.getInstance().show(BillDetailActivity.this.mContext, bill.billImg, pos);
            } else if (view == imgBack) {
                finish();
            } else if (view == tvShare) {
                showShareDialog(BillDetailActivity.this);
            } else if (view == tvEdit) {
                // The bill is handed to the editor and this page finishes, so going back from the
                // editor skips the old detail view.
                Intent intent = new Intent(mContext, WriteBillActivity.class);
                intent.putExtra("bill", bill);
                startActivity(intent);
                finish();
            } else if (view == tvDelete) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle("删除账单");
                builder.setMessage("账单删除后不能恢复，是否确认删除？");
                builder.setPositiveButton("删除", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only bills with an objectId exist remotely; unsynced bills are just
                        // removed locally.
                        if (!TextUtils.isEmpty(bill.objectId)) { // 同步到leancloud
                            String tableName = BillModel.class.getSimpleName();
                            AVUser currentUser = AVUser.getCurrentUser();
                            // Accounts created after this fixed timestamp keep bills in a table
                            // named with the account's four-digit creation year appended.
                            if (currentUser != null && currentUser.getCreatedAt().getTime() > 1609430400000L) {
                                tableName = tableName + "_" + DateUtils.format(currentUser.getCreatedAt().getTime(), "yyyy");
                            }
                            // Nothing is fetched: the remote bill is flagged with delete = 2 by
                            // id, and the save runs in the background without a callback.
                            AVObject avBill = AVObject.createWithoutData(tableName, bill.objectId);
                            avBill.put("delete", 2);
                            avBill.saveInBackground();
                            if (bill.assets != null) {
                                // After a successful asset sync, the asset's objectId is written
                                // back to the local asset row.
                                AssetSyncService.syncAssets(bill, new SaveCallback() {
                                    @Override
                                    public void done(AVException e) {
                                        if (e == null) {
                                            Map<String, Object> values = new HashMap<>();
                                            values.put("objectId", bill.assets.objectId);
                                            DatabaseHelper.update(bill.assets, values);
                                        }
                                    }
                                });
                            }
                        }
                        // The local delete, the 1006 event and finish() run straight away without
                        // waiting for the remote calls above.
                        DatabaseHelper.delete(bill);
                        EventBus.getDefault().post(new MessageEvent(1006));
                        finish();
                    }
                });
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                builder.create();
                builder.show();
            }
        }
    }

    /**
     * 显示账单分享弹出框
     *
     * @param activity Activity
     */
    private void showShareDialog(final Activity activity) {
        // Builds the share card and, after a delay, shows it in a full-screen dialog; the card is
        // the image that the buttons export.
        final Dialog dialog = new Dialog(activity, R.style.FullHeightDialog);
        dialog.setCanceledOnTouchOutside(true);
        View dialogView = LayoutInflater.from(activity).inflate(R.layout.view_bill_share, null, false);
        dialog.setContentView(dialogView);
        final LinearLayout layoutShare = dialogView.findViewById(R.id.layoutShare);
        // The card is four fifths of the screen width; for example a width of 1080 gives 864
        // pixels.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(AppConfig.screenWidth * 4 / 5, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        layoutShare.setLayoutParams(params);
        final TextView contentText = dialogView.findViewById(R.id.tvContent);
        // The amount color always comes from the app resource, not from the skin color kept in
        // titleBgColor.
        String colorStr = ColorUtils.toColorString(BillDetailActivity.this.getResources().getColor(R.color.title_bg_color));
        contentText.setText(Html.fromHtml(DateUtils.format(bill.time, "yyyy年MM月dd日") +
                "<br><strong><big><big><big>" + bill.name + "</big></big></big></strong><br>" +
                (bill.type == 0 ? "支出" : "收入") +
                "&nbsp;&nbsp;&nbsp;&nbsp;<font color=" + colorStr + ">" +
                "<strong><big><big><big>" + PrefUtils.formatMoney(bill.value) + "</big></big></big></strong></font>"));
        ImageView imgBill = dialogView.findViewById(R.id.imgBill);
        // Expense bills (type 0) use bg_bill_share2 as background, and other types use
        // bg_bill_share1.
        imgBill.setImageResource(bill.type == 0 ? R.drawable.bg_bill_share2 : R.drawable.bg_bill_share1);
        ImageView imgDown = dialogView.findViewById(R.id.imgDown);
        imgDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without write permission this only starts the permission screen; the card is
                // saved on a later tap once permission is granted.
                if (permissionHelper.lacksPermissions(permissions)) {
                    PermissionsActivity.startForResult(BillDetailActivity.this, requestCode, null, permissions);
                } else {
                    // The drawing cache captures the card as it is currently rendered; destroying
                    // it afterwards frees that bitmap.
                    layoutShare.buildDrawingCache();
                    Bitmap bitmap = layoutShare.getDrawingCache();
                    if (saveBitmap(bitmap, picDir) == null) {
                        ToastUtils.show("保存失败");
                    } else {
                        ToastUtils.show("图片已经保存至：" + picDir + shareFileName);
                    }
                    layoutShare.destroyDrawingCache();
                    dialog.dismiss();
                }
            }
        });
        ImageView imgWechat = dialogView.findViewById(R.id.imgWechat);
        imgWechat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layoutShare.buildDrawingCache();
                Bitmap bitmap = layoutShare.getDrawingCache();
                // Here the bitmap is passed directly to the share helper, with no file written to
                // disk.
                WeChatShare.shareWeChatImage(layoutShare, 0, bitmap);
                layoutShare.destroyDrawingCache();
                dialog.dismiss();
            }
        });
        ImageView imgFriend = dialogView.findViewById(R.id.imgFriend);
        imgFriend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layoutShare.buildDrawingCache();
                Bitmap bitmap = layoutShare.getDrawingCache();
                // For Moments, the image goes to AppConfig.imagePath. WeChat is then given read
                // access to it through a FileProvider URI; when the image was not saved nothing is
                // shared.
                String saved = saveBitmap(bitmap, AppConfig.imagePath);
                String path = AppConfig.imagePath + shareFileName;
                File file = new File(path);
                String uriPath = saved == null ? null : grantFileUri(activity, "com.tencent.mm", file);
                if (uriPath == null) {
                    ToastUtils.show("分享失败，未知错误");
                } else {
                    shareToWeChatTimeline(BillDetailActivity.this.mContext, Uri.parse(uriPath));
                }
                dialog.dismiss();
            }
        });
        // Taps on the dialog's root view close the dialog.
        dialogView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // The window is stretched to the full screen size stored in AppConfig and centred.
        Window win = dialog.getWindow();
        WindowManager.LayoutParams lp = win.getAttributes();
        lp.gravity = Gravity.CENTER;
        lp.width = AppConfig.screenWidth;
        lp.height = AppConfig.screenHeight;
        dialog.onWindowAttributesChanged(lp);
        win.setWindowAnimations(R.style.PopupAnimation);
        // The dialog appears after 100 ms, and only if it is not already shown and the activity is
        // not finishing, so a page closed in the meantime never gets a dialog.
        AppContext.postDelayed(new Runnable() {
            public void run() {
                if (!dialog.isShowing() && !activity.isFinishing()) {
                    dialog.show();
                }
            }
        }, 100);
    }

    /**
     * Writes the bitmap as a JPEG at quality 100 to path/shareFileName, creating folders when
     * needed. It returns the absolute path, or null when an IOException occurs.
     */
    private String saveBitmap(Bitmap bm, String path) {
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }
        File fileImg = new File(path, shareFileName);
        try {
            fileImg.createNewFile();
            FileOutputStream fos = new FileOutputStream(fileImg);
            bm.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
            // The media scan runs only after the stream is closed, so the scanner reads a complete
            // file.
            scanMediaFile(fileImg.getAbsolutePath());
            return fileImg.getAbsolutePath();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns a content URI string for the file with read access granted to packageName, or null
     * when the file is null or does not exist.
     */
    private String grantFileUri(Context context, String packageName, File img) {
        if (null != img && img.exists()) {
            // The authority is the app package name plus ".fileprovider" and has to match the
            // provider declared for the app.
            Uri uri = FileProvider.getUriForFile(context, AppConfig.packageName + ".fileprovider", img);
            context.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            return uri.toString();
        } else {
            return null;
        }
    }

    /**
     * Kept as a field so the anonymous client can reach the connection it belongs to.
     */
    private MediaScannerConnection mediaScanner;

    /**
     * Connects to the media scanner, scans the file once connected and disconnects when the scan
     * finishes; the calls happen asynchronously.
     */
    private void scanMediaFile(final String path) {
        mediaScanner = new MediaScannerConnection(mContext, new MediaScannerConnection.MediaScannerConnectionClient() {
            @Override
            public void onMediaScannerConnected() {
                mediaScanner.scanFile(path, "image/*");
            }

            @Override
            public void onScanCompleted(String path, Uri uri) {
                mediaScanner.disconnect();
            }
        });
        mediaScanner.connect();
    }

    /**
     * The uri argument is not read; the file is rebuilt from AppConfig.imagePath and
     * shareFileName, so it has to be the one saveBitmap just wrote there.
     */
    private void shareToWeChatTimeline(Context context, Uri... uri) {
        // 判断是否安装了微信
        if (!BaseApplication.wxApi.isWXAppInstalled()) {
            ToastUtils.showWithDuration("请先安装微信！", Toast.LENGTH_SHORT);
            return;
        }
        // Hands the file to WeChat's timeline share screen through the share helper.
        WeChatShare.shareFileToApp(context, new File(AppConfig.imagePath + shareFileName), "com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a granted result for request code 0 reinitialises the storage root and recomputes
        // picDir from the new rootPath.
        if (requestCode == 0 && resultCode == PermissionsActivity.PERMISSIONS_GRANTED) {
            StorageManager.getInstance().initRootPath("quavatra/" + getPackageName());
            picDir = AppConfig.rootPath + "pic/";
        }
    }
}
