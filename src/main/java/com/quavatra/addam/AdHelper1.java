/*
 * Chooses between two splash-ad networks, Tou through the com.bytedance SDK and GDT through the
 * com.qq.e SplashAD, by weighted random pick, shows the ad in a caller's ViewGroup and reports the
 * outcome through one AdResultListener. A show call checks a cooldown stored in PrefUtils, reads a
 * one-digit weight per network, starts a 5-second watchdog and loads the picked network with type
 * 0. If that first load fails, it retries once with the other network using type 1, and a type-1
 * failure goes to the listener. The shared state field decides which callbacks still report: once
 * the watchdog sets TIMEOUT, the guarded paths stay silent.
 */
package com.quavatra.addam;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.MainThread;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTSplashAd;
import com.quavatra.base.BaseApplication;
import com.quavatra.base.util.AppConfig;
import com.quavatra.base.util.PrefUtils;
import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;
import com.qq.e.comm.util.AdError;
import com.umeng.analytics.MobclickAgent;

import java.util.Random;

/**
 * 广点通和头条广告聚合，加权随机
 */
public class AdHelper1 {

    /**
     * Created lazily by getInstance, so every caller shares one helper and its per-show fields.
     */
    private static AdHelper1 instance = null;
    /**
     * Set from container.getContext() on each show call; the GDT paths cast it to Activity, so the
     * container must sit inside an Activity.
     */
    private Context context;
    private ViewGroup container;
    /**
     * NONE means no result yet. The 5-second timer only fires while the state is NONE. Once it
     * sets TIMEOUT, it stays, and the guarded callbacks stop reporting.
     */
    public CallbackEnum state = CallbackEnum.NONE;
    /**
     * Replaced on every show call, so callbacks still pending from an earlier ad report to the
     * newest listener.
     */
    private AdResultListener listener;

    /**
     * Not synchronized, so it is meant for main-thread use, where the SDK callbacks here also run.
     */
    public static AdHelper1 getInstance(){
        if(instance == null){
            instance = new AdHelper1();
        }
        return instance;
    }

    /**
     * Every call in this class passes -1024 as code, so callers must tell outcomes apart by the
     * from and obj strings, such as "noAd", "onNoAD", "closed" and "click".
     */
    public interface AdResultListener{
        public void onResult(String from, Object obj, int code);
    }

    public enum CallbackEnum{
        TIMEOUT,
        SHOW,
        CLICK,
        ERROR,
        CLOSE,
        NONE
    }

    /**
     * Uses loadGdtSplash for the GDT side, while showSplashWeighted uses loadGdtSplashInContainer;
     * otherwise the two entry points match step by step.
     */
    public void showSplash(ViewGroup container, View skipView, AdResultListener listener) {
        Random random = new Random();
        state = CallbackEnum.NONE;
        this.listener = listener;
        this.container = container;
        context = container.getContext();
        // last_ad_time is written in epoch milliseconds whenever an ad is shown; delay_time is a
        // cooldown in minutes, and both must be set for the cooldown to apply.
        String last_ad_time = PrefUtils.getString("last_ad_time");
        String delay_time = PrefUtils.getString("delay_time");
        if(!TextUtils.isEmpty(last_ad_time) && !TextUtils.isEmpty(delay_time)){
            long lastClickTime = Long.parseLong(last_ad_time);
            int delayMiem = Integer.parseInt(delay_time);
            long currentTime = System.currentTimeMillis();
            // For example, with delay_time "10" and an ad shown 4 minutes ago, 240000 <= 600000,
            // so "noAd" is reported and nothing loads.
            if(currentTime - lastClickTime <= delayMiem *60*1000){
                //取消显示
                if(this.listener != null) {
                    this.listener.onResult("noAd", "noAd", -1024);
                }
                return;
            }
        }
        int touAppId = 0;
        int gdtAppId = 0;
        int maxAppId = 0;
        String tou_channel = PrefUtils.getString("tou_channel");
        if(!TextUtils.isEmpty(tou_channel)){
            // Only the first character of the stored channel string is read as the weight, so it
            // must be a digit and each weight lies from 0 to 9.
            String weight = tou_channel.substring(0, 1);
            touAppId = Integer.parseInt(weight);
        }
        String gdt_channel = PrefUtils.getString("gdt_channel");
        if(!TextUtils.isEmpty(gdt_channel)){
            String weight = gdt_channel.substring(0, 1);
            gdtAppId = Integer.parseInt(weight);
        }
        maxAppId = maxAppId + touAppId + gdtAppId;
        // With both weights 0, or both prefs empty, no network is tried and no watchdog is
        // started.
        if(maxAppId == 0){
            if(this.listener != null) {
                this.listener.onResult("onNoAD", "onNoAD", -1024);
            }
            return;
        } else {
            // The draw is uniform over 1..sum*10; with Tou weight 3 and GDT weight 2, it falls in
            // 1..50 and picks Tou for 1..30, which is 60 percent of draws.
            int networkId = random.nextInt(maxAppId * 10) + 1;
            // 5秒后取消显示
            BaseApplication.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // An ad that reached SHOW, CLICK, CLOSE or ERROR before 5 seconds keeps this
                    // from reporting; a null listener leaves the state at NONE.
                    if(state == CallbackEnum.NONE) {
                        if(AdHelper1.this.listener != null) {
                            state = CallbackEnum.TIMEOUT;
                            AdHelper1.this.listener.onResult("onNoAD", "onNoAD", -1024);
                        }
                    }
                }
            }, 5000);
            if(networkId <= touAppId * 10) {
                loadTouSplash(0,skipView);
            } else {
                loadGdtSplash(0,skipView);
            }
        }
    }

    /**
     * 加载优量汇开屏广告
     */
    public void loadGdtSplash(final int type, final View skipContainer) {
        // The stored string must also contain the current AppConfig.channel, so a network with a
        // nonzero weight still counts as unavailable for channels it doesn't list.
        String gdt_channel = PrefUtils.getString("gdt_channel");
        if(!TextUtils.isEmpty(gdt_channel) && gdt_channel.contains(AppConfig.channel)) {
            // Picks the placement id by package name and stores the matching app id in the static
            // AdConfig.gdtAppId before the SDK object is built; an unlisted package leaves posId
            // empty.
            String APPID = context.getPackageName();
            String posId = "";
            if("com.quavatra.bill".equals(APPID)){
                posId = "YOUR_GDT_SPLASH_POS_ID_BILL";
                AdConfig.gdtAppId = "YOUR_GDT_APP_ID_BILL";
            } else if("com.quavatra.girlscalendar".equals(APPID)) {
                posId = "YOUR_GDT_SPLASH_POS_ID_GIRLSCALENDAR";
                AdConfig.gdtAppId = "YOUR_GDT_APP_ID_GIRLSCALENDAR";
            } else if("com.quavatra.anquanqi".equals(APPID)) {
                posId = "YOUR_GDT_SPLASH_POS_ID_ANQUANQI";
                AdConfig.gdtAppId = "YOUR_GDT_APP_ID_ANQUANQI";
            } else if("com.quavatra.yima".equals(APPID)) {
                posId = "YOUR_GDT_SPLASH_POS_ID_YIMA";
                AdConfig.gdtAppId = "YOUR_GDT_APP_ID_YIMA";
            } else if("com.bill.family.quavatra".equals(APPID)) {
                posId = "YOUR_GDT_SPLASH_POS_ID_BILL_FAMILY";
                AdConfig.gdtAppId = "YOUR_GDT_APP_ID_BILL_FAMILY";
            }
            // The final 3000 is the fetch delay in milliseconds given to SplashAD, shorter than
            // the 5-second watchdog.
            SplashAD splashAD = new SplashAD((Activity) context, skipContainer, posId, new SplashADListener() {

                @Override
                public void onADDismissed() {
                    if (state != CallbackEnum.TIMEOUT && listener != null) {
                        state = CallbackEnum.CLOSE;
                        listener.onResult("gdtSplash", "closed", -1024);
                    }
                }

                @Override
                public void onNoAD(AdError error) {
                    // type 0 means this is the first network tried, so a failure hands over to Tou
                    // as the fallback; type 1 means the fallback already failed, so the error is
                    // reported.
                    if (type == 1) {
                        if (state != CallbackEnum.TIMEOUT && listener != null) {
                            state = CallbackEnum.ERROR;
                            listener.onResult("gdtSplash", "onNoAD code = " + error.getErrorCode(), -1024);
                        }
                    } else {
                        loadTouSplash(1, skipContainer);
                    }
                }

                @Override
                public void onADPresent() {
                    // The skip view stays hidden until an ad is actually on screen.
                    if (skipContainer != null) {
                        skipContainer.setVisibility(View.VISIBLE);
                    }
                    if (context != null) {
                        MobclickAgent.onEvent(context, "gdt_splash_show");
                    }
                    // Recording the show time here is what starts the cooldown checked by the next
                    // show call.
                    PrefUtils.putString("last_ad_time", System.currentTimeMillis() +"");
                    if (state != CallbackEnum.TIMEOUT) {
                        // Moving off NONE disarms the watchdog without telling the listener; the
                        // later dismiss or click callback reports.
                        state = CallbackEnum.SHOW;
                    }
                }

                @Override
                public void onADClicked() {
                    if (context != null) {
                        MobclickAgent.onEvent(context, "ad_cilck");
                    }
                    if (state != CallbackEnum.TIMEOUT && listener != null) {
                        state = CallbackEnum.CLICK;
                        listener.onResult("gdtSplash", "click", -1024);
                    }
                }

                @Override
                public void onADTick(long millisUntilFinished) {
                    // Casts the skip view to TextView, so a non-null skip view must be one; 2600
                    // ms left rounds to 3 seconds, showing "跳过 3".
                    if (skipContainer != null) {
                        ((TextView) skipContainer).setText(String.format("跳过 %d", Math.round(millisUntilFinished / 1000f)));
                    }
                }

                @Override
                public void onADExposure() {
                }

                @Override
                public void onADLoaded(long expireTimestamp) {
                }
            }, 3000);

            // Loads the ad and places it in the container saved by the last show call.
            splashAD.fetchAndShowIn(container);
        } else {
            // This network isn't enabled for the current channel, which is handled like a failed
            // load: try Tou once, or report if this was already the fallback.
            if(type == 0) {
                loadTouSplash(1, skipContainer);
            } else {
                if(listener != null) {
                    listener.onResult("onNoAD", "onNoAD", -1024);
                }
            }
        }
    }

    /*加权随机选择广告，广点通广告在指定的容器中加载**/
    public void showSplashWeighted(final ViewGroup container, final View skipContainer, AdResultListener listener) {
        // Same cooldown, weight parsing, draw and watchdog as showSplash; only the GDT loader
        // differs.
        Random random = new Random();
        state = CallbackEnum.NONE;
        this.listener = listener;
        this.container = container;
        context = container.getContext();
        String last_ad_time = PrefUtils.getString("last_ad_time");
        String delay_time = PrefUtils.getString("delay_time");
        if(!TextUtils.isEmpty(last_ad_time) && !TextUtils.isEmpty(delay_time)){
            long lastClickTime = Long.parseLong(last_ad_time);
            int delayMiem = Integer.parseInt(delay_time);
            long currentTime = System.currentTimeMillis();
            if(currentTime - lastClickTime <= delayMiem *60*1000){
                //取消显示
                if(this.listener != null) {
                    this.listener.onResult("noAd", "noAd", -1024);
                }
                return;
            }
        }
        int touAppId = 0;
        int gdtAppId = 0;
        int maxAppId = 0;
        String tou_channel = PrefUtils.getString("tou_channel");
        if(!TextUtils.isEmpty(tou_channel)){
            String weight = tou_channel.substring(0, 1);
            touAppId = Integer.parseInt(weight);
        }
        String gdt_channel = PrefUtils.getString("gdt_channel");
        if(!TextUtils.isEmpty(gdt_channel)){
            String weight = gdt_channel.substring(0, 1);
            gdtAppId = Integer.parseInt(weight);
        }
        maxAppId = maxAppId + touAppId + gdtAppId;
        if(maxAppId == 0){
            if(this.listener != null) {
                this.listener.onResult("onNoAD", "onNoAD", -1024);
            }
            return;
        } else {
            int networkId = random.nextInt(maxAppId * 10) + 1;
            // 5秒后取消显示
            BaseApplication.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(state == CallbackEnum.NONE) {
                        if(AdHelper1.this.listener != null) {
                            state = CallbackEnum.TIMEOUT;
                            AdHelper1.this.listener.onResult("onNoAD", "onNoAD", -1024);
                        }
                    }
                }
            }, 5000);
            if(networkId <= touAppId * 10) {
                loadTouSplash(0,skipContainer);
            } else {
                // The skip view doubles as the SplashAD skip container, and the ad is shown in the
                // saved container.
                loadGdtSplashInContainer(0,skipContainer);
            }
        }
    }


    /*在指定的容器中加载广点通广告**/
    private void loadGdtSplashInContainer(final int type, final View skipContainer) {
        // Mirrors loadGdtSplash except that its package list has one fewer entry, so that extra
        // package gets an empty posId here.
        String gdt_channel = PrefUtils.getString("gdt_channel");
        if(!TextUtils.isEmpty(gdt_channel) && gdt_channel.contains(AppConfig.channel)) {
            String APPID = context.getPackageName();
            String posId = "";
            if("com.quavatra.bill".equals(APPID)){
                posId = "YOUR_GDT_SPLASH_POS_ID_BILL";
                AdConfig.gdtAppId = "YOUR_GDT_APP_ID_BILL";
            } else if("com.quavatra.girlscalendar".equals(APPID)) {
                posId = "YOUR_GDT_SPLASH_POS_ID_GIRLSCALENDAR";
                AdConfig.gdtAppId = "YOUR_GDT_APP_ID_GIRLSCALENDAR";
            } else if("com.quavatra.anquanqi".equals(APPID)) {
                posId = "YOUR_GDT_SPLASH_POS_ID_ANQUANQI";
                AdConfig.gdtAppId = "YOUR_GDT_APP_ID_ANQUANQI";
            } else if("com.quavatra.yima".equals(APPID)) {
                posId = "YOUR_GDT_SPLASH_POS_ID_YIMA";
                AdConfig.gdtAppId = "YOUR_GDT_APP_ID_YIMA";
            }
            SplashAD splashAD = new SplashAD((Activity) context, skipContainer,  posId, new SplashADListener() {

                @Override
                public void onADDismissed() {
                    if (state != CallbackEnum.TIMEOUT && listener != null) {
                        state = CallbackEnum.CLOSE;
                        listener.onResult("gdtSplash", "closed", -1024);
                    }
                }

                @Override
                public void onNoAD(AdError error) {
                    if (type == 1) {
                        if (state != CallbackEnum.TIMEOUT && listener != null) {
                            state = CallbackEnum.ERROR;
                            listener.onResult("gdtSplash", "onNoAD code = " + error.getErrorCode(), -1024);
                        }
                    } else {
                        loadTouSplash(1, skipContainer);
                    }
                }

                @Override
                public void onADPresent() {
                    if (skipContainer != null) {
                        skipContainer.setVisibility(View.VISIBLE);
                    }
                    if (context != null) {
                        MobclickAgent.onEvent(context, "gdt_splash_show");
                    }
                    PrefUtils.putString("last_ad_time", System.currentTimeMillis() +"");
                    if (state != CallbackEnum.TIMEOUT) {
                        state = CallbackEnum.SHOW;
                    }
                }

                @Override
                public void onADClicked() {
                    if (context != null) {
                        MobclickAgent.onEvent(context, "ad_cilck");
                    }
                    if (state != CallbackEnum.TIMEOUT && listener != null) {
                        state = CallbackEnum.CLICK;
                        listener.onResult("gdtSplash", "click", -1024);
                    }
                }

                @Override
                public void onADTick(long millisUntilFinished) {
                    if (skipContainer != null) {
                        ((TextView) skipContainer).setText(String.format("跳过 %d", Math.round(millisUntilFinished / 1000f)));
                    }
                }

                @Override
                public void onADExposure() {
                }

                @Override
                public void onADLoaded(long expireTimestamp) {
                }
            }, 3000);

            splashAD.fetchAndShowIn(container);
        } else {
            if(type == 0) {
                loadTouSplash(1, skipContainer);
            } else {
                if(listener != null) {
                    listener.onResult("onNoAD", "onNoAD", -1024);
                }
            }
        }
    }


    public void loadTouSplash(final int type, final View skipContainer) {
        String tou_channel = PrefUtils.getString("tou_channel");
        // Tou is enabled only when its pref string is non-empty and contains the current channel,
        // matching the GDT check.
        if(!TextUtils.isEmpty(tou_channel) && tou_channel.contains(AppConfig.channel)) {
            String APPID = context.getPackageName();
            String posId="";
            // Each known package maps to a Tou splash id from AdConfig; other packages get an
            // empty code id.
            if("com.quavatra.bill".equals(APPID)){
                posId = AdConfig.touSplashIdBill;
            } else if("com.quavatra.girlscalendar".equals(APPID)) {
                posId = AdConfig.touSplashIdGirlsCalendar;
            } else if("com.quavatra.anquanqi".equals(APPID)) {
                posId = AdConfig.touSplashIdAnquanqi;
            } else if("com.quavatra.yima".equals(APPID)) {
                posId = AdConfig.touSplashIdYima;
            }
            //创建开屏广告请求参数AdSlot
            AdSlot adSlot = new AdSlot.Builder()
                    .setCodeId(posId) //广告位id
                    .setSupportDeepLink(true)
                    .setImageAcceptedSize(1080, 1536)
                    .build();
            // Loads with the 2000 ms request time limit passed as the last argument of
            // loadSplashAd.
            TTAdNative mTTAdNative = TtAdManager.get().createAdNative(context);
            //请求广告，对请求回调的广告作渲染处理
            mTTAdNative.loadSplashAd(adSlot, new TTAdNative.SplashAdListener() {
                @MainThread
                @Override
                public void onError(int code, String message) {
                    // On a first-attempt error, this falls back to loadGdtSplash in both entry
                    // points, so a GDT fallback after a Tou error in showSplashWeighted goes
                    // through loadGdtSplash, not the in-container variant.
                    if(type == 1) {
                        if(state != CallbackEnum.TIMEOUT) {
                            if (listener != null) {
                                state = CallbackEnum.ERROR;
                                listener.onResult("touSplash", "onNoAD code = " + code, -1024);
                            }
                        }
                    } else {
                        loadGdtSplash(1,skipContainer);
                    }
                }

                @MainThread
                @Override
                public void onTimeout() {
                    // A Tou request timeout is reported at once, whatever the type, so it never
                    // falls back to GDT.
                    if(state != CallbackEnum.TIMEOUT) {
                        if (listener != null) {
                            state = CallbackEnum.ERROR;
                            listener.onResult("touSplash", "onNoAD", -1024);
                        }
                    }
                }

                @MainThread
                @Override
                public void onSplashAdLoad(TTSplashAd ad) {
                    // A null ad is ignored without a report, leaving the state at NONE for the
                    // 5-second watchdog to report.
                    if (ad == null) {
                        return;
                    }
                    //获取SplashView
                    View view = ad.getSplashView();
                    //把SplashView 添加到ViewGroup中
                    container.removeAllViews();
                    // Clearing first keeps any earlier view from staying under the new splash view
                    // in the shared container.
                    container.addView(view);
                    // Events are reported only after the view is attached; show only records the
                    // time and moves the state, while click, skip and time-over report.
                    ad.setSplashInteractionListener(new TTSplashAd.AdInteractionListener() {
                        @Override
                        public void onAdClicked(View view, int type) {
                            MobclickAgent.onEvent(context, "tou_ad_cilck");
                            if (state != CallbackEnum.TIMEOUT && listener != null) {
                                state = CallbackEnum.CLICK;
                                listener.onResult("touSplash", "click", -1024);
                            }
                        }

                        @Override
                        public void onAdShow(View view, int type) {
                            MobclickAgent.onEvent(context, "tou_splash_show");
                            // Starts the same cooldown as the GDT show path, so either network
                            // delays the next ad.
                            PrefUtils.putString("last_ad_time", System.currentTimeMillis() +"");
                            if (state != CallbackEnum.TIMEOUT) {
                                state = CallbackEnum.SHOW;
                            }
                        }

                        @Override
                        public void onAdSkip() {
                            if (state != CallbackEnum.TIMEOUT && listener != null) {
                                state = CallbackEnum.CLOSE;
                                listener.onResult("touSplash", "closed", -1024);
                            }
                        }

                        @Override
                        public void onAdTimeOver() {
                            // A splash that runs to its end is reported as "closed", the same as a
                            // user skip.
                            onAdSkip();
                        }

                    });
                }
            }, 2000);
        } else {
            // A disabled Tou on the first attempt falls back to loadGdtSplash; as the fallback, it
            // reports "onNoAD" straight away.
            if(type == 0) {
                loadGdtSplash(1, skipContainer);
            } else {
                if(listener != null) {
                    listener.onResult("onNoAD", "onNoAD", -1024);
                }
            }
        }
    }
}
