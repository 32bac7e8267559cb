/*
 * Builds the bookkeeping app's settings tab as a RelativeLayout and switches its parts by login
 * and VIP state. The constructor inflates the layout, sizes the header, finds the views, binds one
 * shared click handler to every row, and calls refreshUserInfo to draw the logged-in or guest
 * state. The static showLoginDialog offers QQ and WeChat login, then routes the choice to the
 * settings view that BillMainActivity.instance holds. loginWithQq and loginWithWeixin do a
 * third-party auth and then AVUser.loginWithAuthData; on success they refresh this view and the
 * VIP config, save user info, sync data and bind the push token. BillMainActivity.instance is
 * shared throughout for the loading indicator and data refreshes.
 */
package com.quavatra.bill.module.settings;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.CountCallback;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.LogInCallback;
import com.avos.avoscloud.SaveCallback;
import com.avos.avoscloud.feedback.FeedbackAgent;
import com.quavatra.base.BaseApplication;
import com.quavatra.base.activity.WebH5Activity;
import com.quavatra.base.db.DatabaseHelper;
import com.quavatra.base.error.ErrorReporter;
import com.quavatra.base.listener.BaseClickListener;
import com.quavatra.base.listener.LoginCallback;
import com.quavatra.base.login.AuthListener;
import com.quavatra.base.login.LoginHelper;
import com.quavatra.base.login.callback.CompleteListener;
import com.quavatra.base.util.AppConfig;
import com.quavatra.base.util.DensityUtils;
import com.quavatra.base.util.DrawableUtils;
import com.quavatra.base.util.PrefUtils;
import com.quavatra.base.util.ToastUtils;
import com.quavatra.bill.AppContext;
import com.quavatra.bill.BillMainActivity;
import com.quavatra.bill.R;
import com.quavatra.bill.manager.ConfigManager;
import com.quavatra.bill.manager.SyncHelper;
import com.quavatra.bill.module.bill.activity.TeachListActivity;
import com.quavatra.bill.module.bill.model.BillModel;
import com.quavatra.bill.module.settings.account.AccountSettingActivity;
import com.quavatra.bill.module.settings.excel.ExportToExcelActivity;
import com.quavatra.bill.module.settings.password.SetPasswordActivity;
import com.quavatra.bill.module.settings.show.ShowSignInActivity;
import com.quavatra.bill.module.settings.show.SignInHelper;
import com.quavatra.bill.module.skin.SkinActivity;
import com.quavatra.bill.vip.VipChecker;
import com.quavatra.bill.vip.VipManager;
import com.quavatra.bill.vip.activity.VipActivity;
import com.quavatra.common.ImageOptions;
import com.quavatra.common.ShareUtil;
import com.quavatra.feedback.FeedbackActivity;
import com.quavatra.forum.model.PushModel;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.sql.SQLException;
import java.util.List;

/**
 * Settings screen view. Several handlers cast getContext() to Activity, so it must be created with
 * an Activity context or those taps throw ClassCastException.
 */
public class SettingMainView extends RelativeLayout  {
    /**
     * Row containers. Each gets the shared clickListener in bindClickListeners, and ClickHandler
     * tells them apart by reference, so a new row needs both a field here and a branch there.
     */
    private LinearLayout vipLayout;
    private LinearLayout accountLayout;
    private LinearLayout passwordLayout;
    private LinearLayout skinLayout;
    private LinearLayout syncLayout;
    private LinearLayout excelLayout;
    private LinearLayout commentLayout;
    private LinearLayout shareLayout;
    private LinearLayout adviceLayout ;
    private LinearLayout onlineServiceLayout;
    private LinearLayout helpLayout;
    private LinearLayout aboutLayout;
    private LinearLayout privacyLayout;
    private LinearLayout logoutLayout ;
    /**
     * loginText and signText are shown one at a time by refreshUserInfo: login when logged out,
     * sign-in when logged in.
     */
    private TextView loginText ;
    private TextView signText ;
    private TextView tipText ;
    private TextView usernameText ;
    private ImageView userIcon ;
    /**
     * Written only by updateUnsyncedText, which callers must invoke themselves; nothing in this
     * class calls it.
     */
    private TextView unsyncedText ;
    /**
     * Bottom spacer whose height callers set through setFootHeight.
     */
    private View footView ;
    /**
     * One handler instance serves every clickable view in this screen.
     */
    private ClickHandler clickListener ;

    /**
     * initViews must run before bindClickListeners and refreshUserInfo, because both dereference
     * the fields it assigns.
     */
    public SettingMainView(Context context) {
        super(context);
        clickListener = new ClickHandler();
        LayoutInflater.from(context).inflate(R.layout.module_settings, this);
        // Multiplying before dividing keeps the ratio in integer maths, since 520/1080 alone would
        // be 0. A 1080 px wide screen gives 520 px, and a 720 px screen gives 374400/1080 = 346 px
        // after truncation.
        findViewById(R.id.layoutTop).getLayoutParams().height = AppConfig.screenWidth*520/1080 ;

        // Starts the feedback library's sync each time the view is built, independent of login
        // state.
        FeedbackAgent agent = new FeedbackAgent(context);
        agent.sync();

        initViews();

        bindClickListeners();

        refreshUserInfo();
    }

    /**
     * Assigns every view field. syncLayout is found before updateSyncVisibility runs, and
     * vipLayout before updateVipVisibility at the end, because both methods dereference them.
     */
    private void initViews() {
        vipLayout = (LinearLayout) findViewById(R.id.layout_vip);
        accountLayout = (LinearLayout) findViewById(R.id.layoutAccount);
        passwordLayout = (LinearLayout) findViewById(R.id.layoutPassword);
        skinLayout = (LinearLayout) findViewById(R.id.layoutSkin);
        excelLayout = (LinearLayout) findViewById(R.id.layoutExcel);
        commentLayout = (LinearLayout) findViewById(R.id.layoutComment);
        shareLayout = (LinearLayout) findViewById(R.id.layoutShare);
        adviceLayout = (LinearLayout) findViewById(R.id.layoutAdvice);
        onlineServiceLayout = (LinearLayout) findViewById(R.id.layoutOnlineService);
        helpLayout = (LinearLayout) findViewById(R.id.layoutHelp);
        aboutLayout = (LinearLayout) findViewById(R.id.layoutAbout);
        privacyLayout = (LinearLayout) findViewById(R.id.layoutPrivacy);
        logoutLayout = (LinearLayout) findViewById(R.id.layoutLogout);
        syncLayout = (LinearLayout) findViewById(R.id.layoutSyconize);
        updateSyncVisibility() ;
        footView = findViewById(R.id.foot);
        loginText = (TextView) findViewById(R.id.login);
        signText = (TextView) findViewById(R.id.sign);
        tipText = (TextView) findViewById(R.id.tip);
        usernameText = (TextView) findViewById(R.id.username);
        userIcon = (ImageView) findViewById(R.id.user_icon);
        unsyncedText = (TextView) findViewById(R.id.unsyconized_text);

        ((TextView) findViewById(R.id.text)).setText("为" + getContext().getString(R.string.app_name) + "写评论");
        ((TextView) findViewById(R.id.about_text)).setText("关于" + getContext().getString(R.string.app_name));
        ((TextView) findViewById(R.id.recommend_text)).setText("将" + getContext().getString(R.string.app_name) + "推荐给好友");
        // Runs after the three labels are filled with the app name joined to fixed phrases, so the
        // VIP row starts hidden or shown from the stored preference.
        updateVipVisibility() ;
    }

    /**
     * Shows the VIP row only when the preference "check_info" holds a non-empty string.
     * TextUtils.isEmpty treats a missing (null) value and "" alike, so both hide the row.
     */
    private void updateVipVisibility() {
        if (TextUtils.isEmpty(PrefUtils.getString("check_info"))) {
            vipLayout.setVisibility(GONE);
        } else {
            vipLayout.setVisibility(VISIBLE);
        }
    }

    /**
     * Visibility here follows AVUser.getCurrentUser() directly, while the sync click handler
     * checks ConfigManager.isLogin(). The row and the divider are always toggled together.
     */
    private void updateSyncVisibility() {
        if (AVUser.getCurrentUser() == null) {
            syncLayout.setVisibility(View.GONE);
            findViewById(R.id.divider).setVisibility(View.GONE);
        } else {
            syncLayout.setVisibility(View.VISIBLE);
            findViewById(R.id.divider).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Every row gets the same listener plus a colour selector: white when idle, light grey when
     * pressed. loginText, signText and userIcon get only the listener and keep their own
     * backgrounds.
     */
    private void bindClickListeners() {
        vipLayout.setOnClickListener(clickListener);
        vipLayout.setBackgroundDrawable(DrawableUtils.createColorSelector(Color.WHITE, 0xFFE0E0E0));
        accountLayout.setOnClickListener(clickListener);
        accountLayout.setBackgroundDrawable(DrawableUtils.createColorSelector(Color.WHITE, 0xFFE0E0E0));
        passwordLayout.setOnClickListener(clickListener);
        passwordLayout.setBackgroundDrawable(DrawableUtils.createColorSelector(Color.WHITE, 0xFFE0E0E0));
        skinLayout.setOnClickListener(clickListener);
        skinLayout.setBackgroundDrawable(DrawableUtils.createColorSelector(Color.WHITE, 0xFFE0E0E0));
        excelLayout.setOnClickListener(clickListener);
        excelLayout.setBackgroundDrawable(DrawableUtils.createColorSelector(Color.WHITE, 0xFFE0E0E0));
        commentLayout.setOnClickListener(clickListener);
        commentLayout.setBackgroundDrawable(DrawableUtils.createColorSelector(Color.WHITE, 0xFFE0E0E0));
        shareLayout.setOnClickListener(clickListener);
        shareLayout.setBackgroundDrawable(DrawableUtils.createColorSelector(Color.WHITE, 0xFFE0E0E0));
        adviceLayout.setOnClickListener(clickListener);
        adviceLayout.setBackgroundDrawable(DrawableUtils.createColorSelector(Color.WHITE, 0xFFE0E0E0));
        onlineServiceLayout.setOnClickListener(clickListener);
        onlineServiceLayout.setBackgroundDrawable(DrawableUtils.createColorSelector(Color.WHITE, 0xFFE0E0E0));
        helpLayout.setOnClickListener(clickListener);
        helpLayout.setBackgroundDrawable(DrawableUtils.createColorSelector(Color.WHITE, 0xFFE0E0E0));
        aboutLayout.setOnClickListener(clickListener);
        aboutLayout.setBackgroundDrawable(DrawableUtils.createColorSelector(Color.WHITE, 0xFFE0E0E0));
        privacyLayout.setOnClickListener(clickListener);
        privacyLayout.setBackgroundDrawable(DrawableUtils.createColorSelector(Color.WHITE, 0xFFE0E0E0));
        logoutLayout.setOnClickListener(clickListener);
        logoutLayout.setBackgroundDrawable(DrawableUtils.createColorSelector(Color.WHITE, 0xFFE0E0E0));
        syncLayout.setOnClickListener(clickListener);
        syncLayout.setBackgroundDrawable(DrawableUtils.createColorSelector(Color.WHITE, 0xFFE0E0E0));
        loginText.setOnClickListener(clickListener);
        signText.setOnClickListener(clickListener);
        userIcon.setOnClickListener(clickListener);
    }

    /**
     * Dispatches on identity against the stored fields. A view that is not one of them matches no
     * branch and the click does nothing.
     */
    private final class ClickHandler extends BaseClickListener {
        @Override
        public void onViewClick(View v) {
            if(v == signText){
                showSignInDialog() ;
            }else if(v == userIcon){
                // A guest tapping the avatar gets the login dialog instead of the profile screen,
                // with no callback.
                if(AVUser.getCurrentUser() == null){
                    showLoginDialog((Activity)getContext(),null);
                    return ;
                }
                Intent userinfo = new Intent(getContext(), BillUserInfoActivity.class);
                getContext().startActivity(userinfo);
            }else if(v == accountLayout){
                Intent accountSetting = new Intent(getContext(), AccountSettingActivity.class);
                getContext().startActivity(accountSetting);
            }else if(v == vipLayout){
                // The VIP screen requires a cloud user. Without one, the handler shows a "please
                // log in first" toast and opens the login dialog.
                if (AVUser.getCurrentUser() == null) {
                    ToastUtils.show("请先登录");
                    showLoginDialog((Activity)getContext(),null);
                    return ;
                }
                Intent intent = new Intent(getContext(), VipActivity.class);
                getContext().startActivity(intent);
            }else if(v == loginText){
                showLoginDialog((Activity)getContext(),null);
            } else if (v == passwordLayout) {
                Intent setPasswordIntent = new Intent(getContext(), SetPasswordActivity.class);
                getContext().startActivity(setPasswordIntent);
            } else if (v == skinLayout) {
                Intent skinActivity = new Intent(getContext(), SkinActivity.class);
                getContext().startActivity(skinActivity);
            } else if (v == excelLayout) {
                Intent intent = new Intent(getContext(), ExportToExcelActivity.class);
                getContext().startActivity(intent);
            } else if (v == commentLayout) {
                // Opens the app's store listing by package name. If no app handles the market URI,
                // startActivity throws; the catch turns that into a toast saying no app market is
                // installed.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=" + AppConfig.packageName));
                    getContext().startActivity(intent);
                } catch (Exception e) {
                    ToastUtils.show("您的手机上没有安装Android应用市场");
                    e.printStackTrace();
                }
            } else if (v == shareLayout) {
                // The shared link is built from the runtime package name, while title and
                // description come from the app_name string.
                String url = "http://a.app.qq.com/o/simple.jsp?pkgname=" + getContext().getPackageName();
                ShareUtil.share(shareLayout, new int[]{1, 2, 3, 4}, url,getResources().getString(R.string.app_name),
                        getResources().getString(R.string.app_name) + "，简单快乐每一天",
                        "http://p19.qhimg.com/t0183a739295246e337.png");
            } else if (v == adviceLayout) {
                getContext().startActivity(new Intent(getContext(), FeedbackActivity.class));
            } else if (v == onlineServiceLayout) {
                // Online service needs the QQ client, checked by its package name. Without it the
                // handler shows a toast and launches nothing.
                if (!LoginHelper.isAppInstalled(getContext(), "com.tencent.mobileqq")) {
                    ToastUtils.showWithDuration("请先安装QQ！", Toast.LENGTH_SHORT);
                    return;
                }
                String number = PrefUtils.getString("customer_service");
                // The contact number comes from the "customer_service" preference. A missing or
                // empty value falls back to the fixed number in the string.
                String url = "mqqwpa://im/chat?chat_type=wpa&uin=" + (TextUtils.isEmpty(number) ? "123456789" : number);
                getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } else if (v == helpLayout) {
                Intent intent = new Intent(getContext(), TeachListActivity.class);
                getContext().startActivity(intent);
            } else if (v == aboutLayout) {
                Intent intent = new Intent(getContext(), AboutActivity.class);
                getContext().startActivity(intent);
            } else if (v == privacyLayout) {
                Intent intent = new Intent(getContext(), WebH5Activity.class);
                intent.putExtra("title", "隐私政策");
                // The privacy page is loaded from the app's bundled assets, not over the network.
                intent.putExtra("url", "file:////android_asset/privacy.htm");
                getContext().startActivity(intent);
            }  else if (v == logoutLayout) {
                //注销用户
                ConfigManager.getInstance().logout();

                refreshUserInfo();
                onDataChanged() ;

                // Uses the static main activity instance without a null check, so logout assumes
                // BillMainActivity is alive.
                BillMainActivity.instance.onLogout() ;
                BillMainActivity.instance.refreshData() ;
                // Repeats the sync-row update that refreshUserInfo already made, after the main
                // activity has refreshed.
                updateSyncVisibility() ;
            } else if (v == syncLayout) {
                // Sync needs login, then at least one pending record. Upload is started only when
                // SyncHelper reports unsynced data; otherwise a toast says there is nothing local
                // to sync.
                if (!ConfigManager.getInstance().isLogin()) {
                    ToastUtils.show("登录后才可以同步数据");
                    return;
                }
                if (!SyncHelper.hasUnsyncedData()) {
                    ToastUtils.show("本地没有未同步数据");
                } else {
                    ToastUtils.show("正在同步数据");
                    ConfigManager.getInstance().uploadData();
                }
            }
        }
    }

    /**
     * Shows the main activity's loading indicator, then asks SignInHelper to sign in. The callback
     * receives the running day count. On error it only shows a toast; on success it builds and
     * shows the sign-in card.
     */
    private void showSignInDialog() {

        BillMainActivity.instance.showLoading("");
        SignInHelper.signIn(new CountCallback() {
            @Override
            public void done(int days, AVException e) {
                // The loading indicator is hidden before branching, so it is cleared on both
                // success and failure.
                BillMainActivity.instance.hideLoading() ;

                if (e != null) {
                    ToastUtils.show("签到失败：" + e.getMessage());
                } else {
                    final Dialog dialog = new Dialog(getContext(), com.quavatra.forum.R.style.FullHeightDialog);
                    dialog.setCanceledOnTouchOutside(true);
                    View view = LayoutInflater.from(getContext()).inflate(R.layout.setting_sign_in, null);

                    // Stores the day count and the total local bill count in ShowSignInActivity's
                    // static fields before the dialog is shown, so both are set before its show
                    // button can start that activity.
                    ShowSignInActivity.signInDays = days;
                    ((TextView) view.findViewById(R.id.text1)).setText(""+days);
                    // Counts every BillModel row in the local database, uploaded or not.
                    ShowSignInActivity.billCount= DatabaseHelper.countOf(BillModel.class) ;
                    ((TextView) view.findViewById(R.id.text3)).setText(""+ShowSignInActivity.billCount);
                    dialog.setContentView(view);

                    ((Button)view.findViewById(R.id.show)).setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(getContext(), ShowSignInActivity.class);
                            getContext().startActivity(intent);
                            dialog.dismiss();
                        }
                    });

                    // A tap anywhere on the card's content that a child does not consume closes
                    // the dialog.
                    view.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });

                    Window window = dialog.getWindow();
                    WindowManager.LayoutParams params = window.getAttributes();
                    params.gravity = Gravity.CENTER;
                    // Width is the screen minus 100 dp, and height keeps a 96:82 ratio. On a 1080
                    // px screen at density 3, dp2px(100)=300, so width = 780 and height =
                    // 780*96/82 = 913.
                    params.width = AppConfig.screenWidth - DensityUtils.dp2px(100);
                    params.height = params.width * 96 / 82;
                    TextView tip = (TextView) view.findViewById(com.quavatra.forum.R.id.tip1);

                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) tip.getLayoutParams();
                    // Pushes the tip text down by 5/11 of the dialog height. With the 913 px
                    // example that is 4565/11 = 415 px.
                    layoutParams.setMargins(0, params.height * 5 / 11, 0, 0);

                    // Writes the changed gravity and size back to the window before it is shown.
                    dialog.onWindowAttributesChanged(params);
                    window.setWindowAnimations(com.quavatra.forum.R.style.PopdownAnimation);
                    // Shows the dialog 200 ms later through the app's delayed-post helper rather
                    // than immediately.
                    BaseApplication.postDelayed(new Runnable() {
                        @Override
                        public void run(){
                            dialog.show() ;
                        }
                    },200);
                }
            }
        });
    }

    /**
     * Static so that other screens can show it too. The buttons reach the login methods through
     * BillMainActivity.instance.getSettingView(). When either is null, a tap only dismisses the
     * dialog, and the callback is never called.
     */
    public static void showLoginDialog(final Activity context,final LoginCallback callback){
        final Dialog dialog = new Dialog(context, R.style.FullHeightDialog);
        dialog.setCanceledOnTouchOutside(true) ;
        RelativeLayout layout = new RelativeLayout(context) ;
        dialog.setContentView(layout);
        //QQ 微信
        View line = new View(context);
        // RelativeLayout's ABOVE and BELOW rules refer to this id, so the line needs one set
        // before the two buttons are laid out against it.
        line.setId(10000) ;
        // The 0.5 dp line spans the dialog and sits at its vertical centre.
        RelativeLayout.LayoutParams rParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,DensityUtils.dp2px(0.5f)) ;
        rParams.addRule(RelativeLayout.CENTER_VERTICAL,RelativeLayout.TRUE);
        layout.addView(line,rParams) ;

        //关闭按钮
        rParams = new RelativeLayout.LayoutParams(DensityUtils.dp2px(25),DensityUtils.dp2px(25)) ;
        rParams.setMargins(DensityUtils.dp2px(20),DensityUtils.dp2px(20),0,0);
        TextView closeBtn = new TextView(context) ;
        closeBtn.setBackgroundResource(R.drawable.close_xx);
        closeBtn.setTextColor(Color.WHITE);
        closeBtn.setTextSize(TypedValue.COMPLEX_UNIT_DIP,18) ;
        layout.addView(closeBtn,rParams);


        rParams = new RelativeLayout.LayoutParams(DensityUtils.dp2px(60),DensityUtils.dp2px(60)) ;
        Button qqBtn = new Button(context) ;
        // Both selector states use the same drawable, so the button shows no pressed change.
        qqBtn.setBackgroundDrawable(DrawableUtils.createSelector(context, R.drawable.qq, R.drawable.qq));
        // QQ sits 30 dp above the centre line and WeChat 30 dp below it, both centred
        // horizontally.
        rParams.addRule(RelativeLayout.ABOVE,line.getId()) ;
        rParams.addRule(RelativeLayout.CENTER_HORIZONTAL,RelativeLayout.TRUE);
        rParams.setMargins(0,0,0,DensityUtils.dp2px(30));
        layout.addView(qqBtn,rParams);

        qqBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The login runs on the settings view instance, not on this dialog. The dialog is
                // dismissed right away, while the auth flow continues on its own.
                if(BillMainActivity.instance != null && BillMainActivity.instance.getSettingView() != null){
                    BillMainActivity.instance.getSettingView().loginWithQq(context,callback);
                }
                dialog.dismiss() ;
            }
        });

        rParams = new RelativeLayout.LayoutParams(DensityUtils.dp2px(60),DensityUtils.dp2px(60)) ;
        Button weixinBtn = new Button(context) ;
        weixinBtn.setBackgroundDrawable(DrawableUtils.createSelector(context, R.drawable.weichat, R.drawable.weichat));
        rParams.addRule(RelativeLayout.BELOW,line.getId()) ;
        rParams.addRule(RelativeLayout.CENTER_HORIZONTAL,RelativeLayout.TRUE);
        rParams.setMargins(0,DensityUtils.dp2px(30),0,0);
        layout.addView(weixinBtn,rParams);
        weixinBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(BillMainActivity.instance != null && BillMainActivity.instance.getSettingView() != null){
                    BillMainActivity.instance.getSettingView().loginWithWeixin(context, callback);
                }
                dialog.dismiss() ;
            }
        });

        // The layout fills the whole dialog, so any tap that misses the two buttons dismisses it.
        layout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        Window window = dialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.CENTER;
        // The window is sized to the full screen using the sizes cached in AppConfig.
        params.width = AppConfig.screenWidth;
        params.height = AppConfig.screenHeight;
        dialog.onWindowAttributesChanged(params);
        window.setWindowAnimations(R.style.PopdownAnimation);
        // Waits 100 ms and skips the show if the activity is finishing by then, so the dialog is
        // never attached to a closing window.
        AppContext.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(!context.isFinishing()) {
                    dialog.show();
                }
            }
        },100);
    }

    /**
     * Auth first goes through LoginHelper.loginQq with the view's own context as the Activity.
     * returnCode 0 means success; any other code reports an error, shows a toast and passes -1 to
     * the callback.
     */
    public void loginWithQq(final Activity context,final LoginCallback callback){
        LoginHelper.loginQq(new AuthListener() {
            @Override
            public void onAuthResult(int returnCode, String returnMsg) {
                if (returnCode == 0) {
                    BillMainActivity.instance.showLoading("正在登录...");

                    // The token, expiry and openid are read from the qq_ preferences and passed to
                    // the cloud as a third-party auth under the "qq" platform name.
                    AVUser.loginWithAuthData(new AVUser.AVThirdPartyUserAuth(PrefUtils.getString("qq_token"),
                            PrefUtils.getString("qq_expires"), "qq", PrefUtils.getString("qq_openid")), new LogInCallback<AVUser>() {
                        @Override
                        public void done(AVUser avUser, AVException e) {
                            // hideLoading runs before the result is checked, so the indicator
                            // clears whether the cloud login succeeds or fails.
                            BillMainActivity.instance.hideLoading() ;
                            if (e == null) {
                                // UI updates and follow-up work are posted to the UI thread. The
                                // push-token binding below starts straight from the login callback
                                // without waiting for them.
                                AppContext.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ConfigManager.getInstance().setLoginType("qq");
                                        refreshUserInfo();

                                        VipManager.refreshConfig();

                                        // Saves user info tagged "_bill" and redraws the header
                                        // once the save completes, whether or not it failed.
                                        ConfigManager.getInstance().updateUserInfo("_bill", new SaveCallback() {
                                            @Override
                                            public void done(AVException e) {
                                                refreshUserInfo();
                                            }
                                        });

                                        // Starts the full sync, then reports success to the
                                        // callback with code 0.
                                        syncData();

                                        if (callback != null) {
                                            callback.onLoginResult("qq", 0);
                                        }
                                    }
                                });

                                // Binds this device's push record to the new user: find at most
                                // one PushModel row whose token matches the stored push_token, set
                                // its user, and save. Any find or save error is dropped, and
                                // nothing happens without a stored token.
                                String pushToken = PrefUtils.getString("push_token");
                                if (!TextUtils.isEmpty(pushToken)) {
                                    AVQuery<AVObject> query = new AVQuery<AVObject>(PushModel.class.getSimpleName());
                                    query.whereEqualTo("token", pushToken);
                                    query.limit(1);
                                    query.findInBackground(new FindCallback<AVObject>() {
                                        @Override
                                        public void done(List<AVObject> avObjects, AVException e) {
                                            if (e == null && avObjects != null && avObjects.size() > 0) {
                                                AVObject pushModel = avObjects.get(0);
                                                pushModel.put("user", AVUser.getCurrentUser());
                                                pushModel.saveInBackground(new SaveCallback() {
                                                    @Override
                                                    public void done(AVException e) {

                                                    }
                                                });
                                            }
                                        }
                                    });
                                }
                            } else {
                                if (callback != null) {
                                    callback.onLoginResult("qq", -1);
                                }

                                // Cloud login failures are reported under a fixed code, separate
                                // from the auth-step codes reported below.
                                ErrorReporter.report("qq", 100000001, e.getMessage());
                                ToastUtils.show("QQ登录失败，原因：" + e.getMessage()) ;
                            }
                        }
                    });
                } else {
                    if (callback != null) {
                        callback.onLoginResult("qq", -1);
                    }

                    ErrorReporter.report("qq", returnCode, returnMsg);
                    ToastUtils.show("QQ登录失败,错误码：" + returnCode + ",错误信息：" + returnMsg);
                }
            }
        },(Activity) getContext());
    }

    /**
     * Mirrors loginWithQq with the "weixin" platform. LoginHelper.loginWeixin takes no Activity
     * here.
     */
    public void loginWithWeixin(final Activity context,final LoginCallback callback){
        LoginHelper.loginWeixin(new AuthListener() {
            @Override
            public void onAuthResult(final int returnCode, final String returnMsg) {
                // showLoading and the cloud login are both posted to the UI thread. Any other
                // returnCode reports failure and returns -1 to the callback, as the QQ flow does.
                if (returnCode == 0) {
                    AppContext.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            BillMainActivity.instance.showLoading("正在登录...");

                            // The preference keys are spelled wexin_ in this code, so whatever
                            // stores the WeChat token must use the same spelling.
                            AVUser.loginWithAuthData(new AVUser.AVThirdPartyUserAuth(PrefUtils.getString("wexin_token"),
                                    PrefUtils.getString("wexin_expires"), "weixin", PrefUtils.getString("wexin_openid")), new LogInCallback<AVUser>() {
                                @Override
                                public void done(AVUser avUser, AVException e) {
                                    BillMainActivity.instance.hideLoading() ;

                                    if (e == null) {
                                        AppContext.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                ConfigManager.getInstance().setLoginType("weixin");
                                                refreshUserInfo();

                                                VipManager.refreshConfig();

                                                ConfigManager.getInstance().updateUserInfo("_bill", new SaveCallback() {
                                                    @Override
                                                    public void done(AVException e) {
                                                        refreshUserInfo();
                                                    }
                                                });

                                                syncData();

                                                if (callback != null) {
                                                    callback.onLoginResult("weixin", 0);
                                                }
                                            }
                                        });

                                        String pushToken = PrefUtils.getString("push_token");
                                        if (!TextUtils.isEmpty(pushToken)) {
                                            AVQuery<AVObject> query = new AVQuery<AVObject>(PushModel.class.getSimpleName());
                                            query.whereEqualTo("token", pushToken);
                                            query.limit(1);
                                            query.findInBackground(new FindCallback<AVObject>() {
                                                @Override
                                                public void done(List<AVObject> avObjects, AVException e) {
                                                    if (e == null && avObjects != null && avObjects.size() > 0) {
                                                        AVObject pushModel = avObjects.get(0);
                                                        pushModel.put("user", AVUser.getCurrentUser());
                                                        pushModel.saveInBackground(new SaveCallback() {
                                                            @Override
                                                            public void done(AVException e) {

                                                            }
                                                        });
                                                    }
                                                }
                                            });
                                        }
                                    } else {
                                        if (callback != null) {
                                            callback.onLoginResult("weixin", -1);
                                        }

                                        // Errors are reported under "wechat", while the login type
                                        // and callback use "weixin".
                                        ErrorReporter.report("wechat", 100000001, e.getMessage());
                                        ToastUtils.show("微信登录失败，原因：" + e.getMessage()) ;
                                    }
                                }
                            });
                        }
                    });
                } else {
                    if (callback != null) {
                        callback.onLoginResult("weixin", -1);
                    }

                    ErrorReporter.report("wechat", returnCode, returnMsg);
                    ToastUtils.show("微信登录失败,错误码：" + returnCode + ",错误信息：" + returnMsg);
                }
            }
        });
    }

    /**
     * An empty hook. It is called after logout and after every sync completes, so subclasses or
     * later code can react there.
     */
    public void onDataChanged(){

    }

    /**
     * Shows a blocking indicator and runs ConfigManager.syncData. On completion it refreshes the
     * main activity's data, calls the hook and hides the indicator, whatever the result code.
     */
    public void syncData() {
        BillMainActivity.instance.showLoading("正在同步数据，请稍等...");
        ConfigManager.getInstance().syncData(new CompleteListener(){
            @Override
            public void onComplete(int code) {
                BillMainActivity.instance.refreshData() ;
                onDataChanged() ;

                BillMainActivity.instance.hideLoading() ;
            }
        });
    }

    /**
     * Scrolls to the top, then redraws the header for the current login state. The logout row is
     * always updated at the end.
     */
    public void refreshUserInfo() {
        ScrollView scrollView = (ScrollView) findViewById(R.id.scroll);
        scrollView.smoothScrollTo(0, 0);

        updateSyncVisibility() ;
        if (ConfigManager.getInstance().isLogin()) {
            try {
                usernameText.setVisibility(VISIBLE);

                // Falls back to the default icon resource when the user has no avatar, then loads
                // it with the shared image options.
                String avatar = ConfigManager.getInstance().getAvatar(AVUser.getCurrentUser(), R.drawable.default_user_icon);
                ImageLoader.getInstance().displayImage(avatar, userIcon, ImageOptions.getDefaultOptions());

                String nickname = ConfigManager.getInstance().getNickname(AVUser.getCurrentUser(), "女生记账");
                usernameText.setText(nickname);

                loginText.setVisibility(GONE);
                signText.setVisibility(VISIBLE);
                tipText.setText("Hi,终于等到你~");
                // Each logged-in refresh schedules one upload 5 seconds later. A successful login
                // refreshes twice, immediately and after the user-info save, so it can queue two
                // uploads.
                AppContext.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ConfigManager.getInstance().uploadData();
                    }
                }, 5000);

                //vip标志
                int vipType = VipChecker.getVipType(AVUser.getCurrentUser());
                // When getVipType returns 0, the badge and its background are shown, the VIP row
                // is hidden, and the home view's webHongbao element is hidden too. Any other value
                // hides the badge and falls back to the preference rule.
                if (vipType == 0) {
                    findViewById(R.id.vip_icon).setVisibility(VISIBLE);
                    findViewById(R.id.vip_bg).setVisibility(VISIBLE);
                    vipLayout.setVisibility(GONE);

                    BillMainActivity.instance.getHomeView().findViewById(R.id.webHongbao).setVisibility(GONE);
                } else {
                    findViewById(R.id.vip_icon).setVisibility(GONE);
                    findViewById(R.id.vip_bg).setVisibility(GONE);

                    updateVipVisibility();
                }
            } catch (Exception e){
                e.getMessage() ;
            }
        } else {
            // The guest state restores the default icon, the placeholder name and the login
            // prompt, and hides the sign-in button and the VIP badge.
            updateVipVisibility() ;
            userIcon.setImageResource(R.drawable.default_user_icon);
            usernameText.setText("匆匆过客~");
            usernameText.setVisibility(GONE);
            loginText.setVisibility(VISIBLE);
            signText.setVisibility(GONE);
            tipText.setText("登录后可将数据同步到云端~");
            findViewById(R.id.vip_icon).setVisibility(GONE);
            findViewById(R.id.vip_bg).setVisibility(GONE);
        }

        // The logout row is shown only while ConfigManager reports a login.
        if (ConfigManager.getInstance().isLogin()) {
            logoutLayout.setVisibility(VISIBLE);
        } else {
            logoutLayout.setVisibility(GONE);
        }
    }

    /**
     * Replaces the spacer's layout params with full width and the given height in pixels.
     */
    public void setFootHeight(int height) {
        LinearLayout.LayoutParams footParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, height);
        footView.setLayoutParams(footParams);
    }

    /**
     * Shows how many local bills have not been uploaded, for example 3 gives "3笔账单未同步". A count of
     * 0 or a failed query (treated as 0) clears the text.
     */
    public void updateUnsyncedText() {
        long unsyncedCount;
        try {
            // counts bills that have not been uploaded yet
            unsyncedCount = DatabaseHelper.queryBuilder(BillModel.class).where().eq("hasUpLoaded", false).countOf();
        } catch (SQLException e) {
            e.printStackTrace();
            unsyncedCount = 0;
        }

        if (unsyncedCount > 0) {
            unsyncedText.setText(unsyncedCount + "笔账单未同步");
        } else {
            unsyncedText.setText("");
        }
    }
}
