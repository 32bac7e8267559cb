/*
 * Shows one splash ad from either the GDT SDK (SplashAD) or the Tou SDK (TTAdNative), and a Tou
 * reward video, reporting each outcome through AdCallback. A splash request first applies a
 * cooldown stored in PrefUtils. It then picks a network at random, weighted by values in
 * preferences, starts a 5-second watchdog and calls the chosen show method with type 0. If that
 * network returns no ad, its listener calls the other network's show method with type 1, and a
 * failure there is reported as final. Requests, listeners and the watchdog all share the
 * singleton's callback, container, context and callbackState, so each request overwrites the
 * fields of the one before.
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
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.bytedance.sdk.openadsdk.TTSplashAd;
import com.quavatra.base.BaseApplication;
import com.quavatra.base.util.PrefUtils;
import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;
import com.qq.e.comm.util.AdError;
import com.umeng.analytics.MobclickAgent;

import java.util.Random;

public class AdHelper {

    /**
     * Created on the first getInstance call and reused afterwards, so the splash fields below
     * belong to whichever request ran last.
     */
    private static AdHelper instance;
    /**
     * Holds the outcome of the current splash request. It is reset to NONE at the start of each
     * request. Once it is TIMEOUT, every listener guard skips its callback, so nothing is reported
     * after the watchdog fires.
     */
    private CallbackEnum callbackState = CallbackEnum.NONE;
    private AdCallback callback;
    /**
     * Both GDT and Tou put their splash into this view, and its context is used for package-name
     * lookup and analytics.
     */
    private ViewGroup container;
    private Context context;

    public static AdHelper getInstance() {
        if (instance == null) {
            instance = new AdHelper();
        }
        return instance;
    }

    /**
     * 开屏广告，广点通使用传入的跳过按钮
     */
    public void requestSplash(ViewGroup containerView, final View skipContainerView, final AdCallback adCallback) {
        // Reset first so that this request's watchdog and listeners start from NONE.
        callbackState = CallbackEnum.NONE;
        callback = adCallback;
        container = containerView;
        // For the GDT path this context must be an Activity, because showGdtSplash and
        // showGdtSplashLegacy cast it when building SplashAD.
        context = container.getContext();
        // last_ad_time holds epoch milliseconds, written when a splash is shown, and delay_time is
        // a count of minutes. The cooldown applies only when both are present.
        String last_ad_time = PrefUtils.getString("last_ad_time");
        String delay_time = PrefUtils.getString("delay_time");
        if (!TextUtils.isEmpty(last_ad_time) && !TextUtils.isEmpty(delay_time)) {
            long ctime = System.currentTimeMillis();
            // Both stored values are parsed without a guard, so non-numeric text throws
            // NumberFormatException out of this method.
            long ltime = Long.parseLong(last_ad_time);
            int dtime = Integer.parseInt(delay_time);
            // With delay_time "30" the window is 30*60*1000 = 1,800,000 ms (an int product). A
            // splash shown 600,000 ms ago therefore gives noAd, and the method returns before any
            // SDK call.
            if (ctime - ltime <= dtime * 60 * 1000) {
                // 未到开屏时间
                if (callback != null) {
                    callback.onResult("noAd", "noAd", -1024);
                }
                return;
            }
        }
        String v_tou = PrefUtils.getString("tou_channel");
        String v_gdt = PrefUtils.getString("gdt_channel");
        int tou_channel = 0;
        int gdt_channel = 0;
        if (!TextUtils.isEmpty(v_tou)) {
            // Only the first character is used as the weight, so "35" gives 3. A non-digit first
            // character throws NumberFormatException.
            tou_channel = Integer.parseInt(v_tou.substring(0, 1));
        }
        if (!TextUtils.isEmpty(v_gdt)) {
            gdt_channel = Integer.parseInt(v_gdt.substring(0, 1));
        }
        // Both weights zero, or both keys absent, means no network is enabled, and the else branch
        // reports onNoAD at once.
        if (tou_channel + gdt_channel != 0) {
            Random ra = new Random();
            // num is uniform in 1..(tou+gdt)*10. With tou 3 and gdt 1, num falls in 1..40: values
            // 1..30 pick Tou and 31..40 pick GDT, a 75/25 split that matches the weights.
            int num = ra.nextInt((tou_channel + gdt_channel) * 10) + 1;
            // After 5000 ms, if no listener has moved the state away from NONE, the watchdog sets
            // TIMEOUT and reports onNoAD once. A shown ad sets SHOW, which stops this report. With
            // a null callback the state stays NONE.
            BaseApplication.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (callbackState == CallbackEnum.NONE) {
                        if (callback != null) {
                            callbackState = CallbackEnum.TIMEOUT;
                            callback.onResult("onNoAD", "onNoAD", -1024);
                        }
                    }
                }
            }, 5000);

            // type 0 marks the first attempt, so a no-ad result from this network falls back to
            // the other one.
            if (num <= tou_channel * 10) {
                showTouSplash(0, skipContainerView);
            } else {
                showGdtSplash(0, skipContainerView);
            }
        } else {
            if (callback != null) {
                callback.onResult("onNoAD", "onNoAD", -1024);
            }
        }

    }

    /**
     * 开屏广告，广点通使用默认的跳过按钮
     */
    public void requestSplashLegacy(ViewGroup containerView, final View skipContainerView, final AdCallback adCallback) {
        callbackState = CallbackEnum.NONE;
        callback = adCallback;
        container = containerView;
        context = container.getContext();
        String last_ad_time = PrefUtils.getString("last_ad_time");
        String delay_time = PrefUtils.getString("delay_time");
        if (!TextUtils.isEmpty(last_ad_time) && !TextUtils.isEmpty(delay_time)) {
            long ctime = System.currentTimeMillis();
            long ltime = Long.parseLong(last_ad_time);
            int dtime = Integer.parseInt(delay_time);
            if (ctime - ltime <= dtime * 60 * 1000) {
                // 未到开屏时间
                if (callback != null) {
                    callback.onResult("noAd", "noAd", -1024);
                }
                return;
            }
        }
        String v_tou = PrefUtils.getString("tou_channel");
        String v_gdt = PrefUtils.getString("gdt_channel");
        int tou_channel = 0;
        int gdt_channel = 0;
        if (!TextUtils.isEmpty(v_tou)) {
            tou_channel = Integer.parseInt(v_tou.substring(0, 1));
        }
        if (!TextUtils.isEmpty(v_gdt)) {
            gdt_channel = Integer.parseInt(v_gdt.substring(0, 1));
        }
        if (tou_channel + gdt_channel != 0) {
            Random ra = new Random();
            int num = ra.nextInt((tou_channel + gdt_channel) * 10) + 1;
            BaseApplication.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (callbackState == CallbackEnum.NONE) {
                        if (callback != null) {
                            callbackState = CallbackEnum.TIMEOUT;
                            callback.onResult("onNoAD", "onNoAD", -1024);
                        }
                    }
                }
            }, 5000);

            if (num <= tou_channel * 10) {
                // A Tou failure always falls back through showGdtSplash. So a legacy request that
                // starts on Tou falls back to the non-legacy GDT variant.
                showTouSplash(0, skipContainerView);
            } else {
                showGdtSplashLegacy(0, skipContainerView);
            }
        } else {
            if (callback != null) {
                callback.onResult("onNoAD", "onNoAD", -1024);
            }
        }
    }

    /**
     * Sets the position id and the shared AdIds.appId by package name. For an unmatched package,
     * posId stays "" and appId keeps whatever an earlier call left in it.
     */
    private void showGdtSplash(final int type, final View skipContainerView) {
        String packageName = context.getPackageName();
        String posId = "";

        if ("com.quavatra.bill".equals(packageName)) {
            posId = "GDT_POS_ID_BILL";
            AdIds.appId = "GDT_APP_ID_BILL";
        } else if ("com.quavatra.girlscalendar".equals(packageName)) {
            posId = "GDT_POS_ID_GIRLS";
            AdIds.appId = "GDT_APP_ID_GIRLS";
        } else if ("com.quavatra.anquanqi".equals(packageName)) {
            posId = "GDT_POS_ID_ANQUAN";
            AdIds.appId = "GDT_APP_ID_ANQUAN";
        } else if ("com.quavatra.yima".equals(packageName)) {
            posId = "GDT_POS_ID_YIMA";
            AdIds.appId = "GDT_APP_ID_YIMA";
        } else if ("com.bill.family.quavatra".equals(packageName)) {
            posId = "GDT_POS_ID_FAMILY";
            AdIds.appId = "GDT_APP_ID_FAMILY";
        }
        // The SDK gets the caller's skip view here, and fetchAndShowIn places the ad into the
        // shared container.
        new SplashAD((Activity) context, skipContainerView, AdIds.appId, posId, new SplashADListener() {
            @Override
            public void onADDismissed() {
                // Every report below is guarded only against TIMEOUT. One request can therefore
                // report more than once, for example click and then closed, but never after the
                // watchdog has fired.
                if (callbackState != CallbackEnum.TIMEOUT && callback != null) {
                    callbackState = CallbackEnum.CLOSE;
                    callback.onResult("gdtSplash", "closed", -1024);
                }
            }

            @Override
            public void onNoAD(AdError error) {
                // type 1 means this is already the fallback, so the no-ad result is final. type 0
                // hands off to Tou with type 1, which gives at most two attempts per request.
                if (type == 1) {
                    if (callbackState != CallbackEnum.TIMEOUT && callback != null) {
                        callbackState = CallbackEnum.ERROR;
                        callback.onResult("gdtSplash", "onNoAD code = " + error.getErrorCode(), -1024);
                    }
                } else {
                    showTouSplash(1, skipContainerView);
                }
            }

            @Override
            public void onADPresent() {
                if (skipContainerView != null) {
                    skipContainerView.setVisibility(View.VISIBLE); //必须启动时间显示
                }
                if (context != null) {
                    MobclickAgent.onEvent(context, "gdt_splash_show");
                }
                // Records the show time that the cooldown check in requestSplash reads on later
                // requests.
                PrefUtils.putString("last_ad_time", System.currentTimeMillis() + "");
                // SHOW is recorded without a callback, which keeps the watchdog quiet while the ad
                // plays. The caller hears about this ad only on click or dismissal.
                if (callbackState != CallbackEnum.TIMEOUT) {
                    callbackState = CallbackEnum.SHOW;
                }
            }

            @Override
            public void onADClicked() {
                if (context != null) {
                    MobclickAgent.onEvent(context, "ad_cilck");
                }
                if (callbackState != CallbackEnum.TIMEOUT && callback != null) {
                    callbackState = CallbackEnum.CLICK;
                    callback.onResult("gdtSplash", "click", -1024);
                }
            }

            @Override
            public void onADTick(long millisUntilFinished) {
                // The skip view must be a TextView. The remaining time is rounded to whole
                // seconds, so 2400 ms shows 2 and 2600 ms shows 3.
                if (skipContainerView != null) {
                    ((TextView) skipContainerView).setText(String.format("点击跳过 %d", Math.round(millisUntilFinished / 1000f)));
                }
            }

            @Override
            public void onADExposure() {

            }
        }, 3000).fetchAndShowIn(container);
    }

    /**
     * Same as showGdtSplash, except that the container is passed in the skip-view position and
     * com.bill.family.quavatra has no branch.
     */
    private void showGdtSplashLegacy(final int type, final View skipContainerView) {
        String packageName = context.getPackageName();
        String posId = "";
        if ("com.quavatra.bill".equals(packageName)) {
            posId = "GDT_POS_ID_BILL";
            AdIds.appId = "GDT_APP_ID_BILL";
        } else if ("com.quavatra.girlscalendar".equals(packageName)) {
            posId = "GDT_POS_ID_GIRLS";
            AdIds.appId = "GDT_APP_ID_GIRLS";
        } else if ("com.quavatra.anquanqi".equals(packageName)) {
            posId = "GDT_POS_ID_ANQUAN";
            AdIds.appId = "GDT_APP_ID_ANQUAN";
        } else if ("com.quavatra.yima".equals(packageName)) {
            posId = "GDT_POS_ID_YIMA";
            AdIds.appId = "GDT_APP_ID_YIMA";
        }
        // The onADTick handler below still casts the skipContainerView parameter, not the
        // container, to TextView.
        new SplashAD((Activity) context, container, AdIds.appId, posId, new SplashADListener() {
            @Override
            public void onADDismissed() {
                if (callbackState != CallbackEnum.TIMEOUT && callback != null) {
                    callbackState = CallbackEnum.CLOSE;
                    callback.onResult("gdtSplash", "closed", -1024);
                }
            }

            @Override
            public void onNoAD(AdError error) {
                if (type == 1) {
                    if (callbackState != CallbackEnum.TIMEOUT && callback != null) {
                        callbackState = CallbackEnum.ERROR;
                        callback.onResult("gdtSplash", "onNoAD code = " + error.getErrorCode(), -1024);
                    }
                } else {
                    showTouSplash(1, skipContainerView);
                }
            }

            @Override
            public void onADPresent() {
                if (skipContainerView != null) {
                    skipContainerView.setVisibility(View.VISIBLE); //必须启动时间显示
                }
                if (context != null) {
                    MobclickAgent.onEvent(context, "gdt_splash_show");
                }
                PrefUtils.putString("last_ad_time", System.currentTimeMillis() + "");
                if (callbackState != CallbackEnum.TIMEOUT) {
                    callbackState = CallbackEnum.SHOW;
                }
            }

            @Override
            public void onADClicked() {
                if (context != null) {
                    MobclickAgent.onEvent(context, "ad_cilck");
                }
                if (callbackState != CallbackEnum.TIMEOUT && callback != null) {
                    callbackState = CallbackEnum.CLICK;
                    callback.onResult("gdtSplash", "click", -1024);
                }
            }

            @Override
            public void onADTick(long millisUntilFinished) {
                if (skipContainerView != null) {
                    ((TextView) skipContainerView).setText(String.format("点击跳过 %d", Math.round(millisUntilFinished / 1000f)));
                }
            }

            @Override
            public void onADExposure() {

            }
        }, 3000).fetchAndShowIn(container);

    }

    /**
     * Picks the Tou B slot id by package name. Any package not listed here loads with an empty
     * code id.
     */
    private void showTouSplash(final int type, final View skipContainerView) {
        String slotId = "";
        String packageName = context.getPackageName();
        if ("com.quavatra.bill".equals(packageName)) {
            slotId = AdIds.billSlotIdB;
        } else if ("com.quavatra.girlscalendar".equals(packageName)) {
            slotId = AdIds.girlsSlotIdB;
        } else if ("com.quavatra.anquanqi".equals(packageName)) {
            slotId = AdIds.anquanSlotIdB;
        } else if ("com.quavatra.yima".equals(packageName)) {
            slotId = AdIds.yimaSlotIdB;
        }
        // 2000 is passed as the SDK's timeout for this load. That is shorter than the 5000 ms
        // watchdog, so onTimeout normally reports first.
        AdManagerHolder.get().createAdNative(context)
                .loadSplashAd(new AdSlot.Builder()
                        .setCodeId(slotId)
                        .setSupportDeepLink(true)
                        .setImageAcceptedSize(1080, 1536)
                        .build(), new TTAdNative.SplashAdListener() {

                    @Override
                    @MainThread
                    public void onError(int code, String message) {
                        System.out.println("code-------->" + code + "message-------->" + message);
                        // Same two-attempt rule as the GDT path: type 0 falls back to
                        // showGdtSplash with type 1, and type 1 reports ERROR.
                        if (type == 1) {
                            if (callbackState != CallbackEnum.TIMEOUT && callback != null) {
                                callbackState = CallbackEnum.ERROR;
                                callback.onResult("touSplash", "onNoAD code = " + code, -1024);
                            }
                        } else {
                            showGdtSplash(1, skipContainerView);
                        }
                    }

                    @Override
                    @MainThread
                    public void onTimeout() {
                        // A Tou timeout is reported as final even on the first attempt. It never
                        // falls back to GDT.
                        if (callbackState != CallbackEnum.TIMEOUT && callback != null) {
                            callbackState = CallbackEnum.ERROR;
                            callback.onResult("touSplash", "onNoAD", -1024);
                        }
                    }

                    @Override
                    @MainThread
                    public void onSplashAdLoad(TTSplashAd ad) {
                        // A null ad returns without a report. The state stays NONE, so the
                        // 5-second watchdog reports onNoAD.
                        if (ad == null) {
                            return;
                        }
                        //获取SplashView
                        View view = ad.getSplashView();
                        //把SplashView 添加到ViewGroup中
                        container.removeAllViews();
                        // The splash view becomes the container's only child, since removeAllViews
                        // ran just before.
                        container.addView(view);
                        //设置SplashView的交互监听器
                        ad.setSplashInteractionListener(new TTSplashAd.AdInteractionListener() {
                            @Override
                            public void onAdClicked(View view, int type) {
                                MobclickAgent.onEvent(context, "tou_ad_cilck");
                                if (callbackState != CallbackEnum.TIMEOUT && callback != null) {
                                    callbackState = CallbackEnum.CLICK;
                                    callback.onResult("touSplash", "click", -1024);
                                }
                            }

                            @Override
                            public void onAdShow(View view, int type) {
                                MobclickAgent.onEvent(context, "tou_splash_show");
                                // Records the show time for the cooldown, as the GDT path does.
                                // The state becomes SHOW without any callback.
                                PrefUtils.putString("last_ad_time", System.currentTimeMillis() + "");
                                if (callbackState != CallbackEnum.TIMEOUT) {
                                    callbackState = CallbackEnum.SHOW;
                                }
                            }

                            @Override
                            public void onAdSkip() {
                                if (callbackState != CallbackEnum.TIMEOUT && callback != null) {
                                    callbackState = CallbackEnum.CLOSE;
                                    callback.onResult("touSplash", "closed", -1024);
                                }
                            }

                            @Override
                            public void onAdTimeOver() {
                                // The end of the countdown and a skip report the same "closed"
                                // result.
                                onAdSkip();
                            }
                        });
                    }

                }, 2000);
    }


    /**
     * A reward video (Tou). Reports "closed" when the video is closed after its reward was
     * granted; "onNoAD code = …" when none loads, "noReward" when closed without the reward.
     */
    public void showRewardAd(final Activity activity, final AdCallback callback0) {
        // Uses billSlotIdC for every package and none of the splash fields. It neither resets nor
        // reads callbackState and has no watchdog, and callback0 is called directly, so it must be
        // non-null.
        AdManagerHolder.get().createAdNative(activity)
                .loadRewardVideoAd(new AdSlot.Builder()
                        .setCodeId(AdIds.billSlotIdC)
                        .build(), new TTAdNative.RewardVideoAdListener() {
                    @Override
                    public void onError(int code, String message) {
                        callback0.onResult("touReward", "onNoAD code = " + code, -1024);
                    }

                    @Override
                    public void onRewardVideoAdLoad(TTRewardVideoAd ad) {
                        ad.setRewardAdInteractionListener(new TTRewardVideoAd.RewardAdInteractionListener() {
                            // One flag per listener instance, false until onRewardVerify reports
                            // true. A later verify with false clears it again.
                            private boolean rewarded;

                            @Override
                            public void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName) {
                                rewarded = rewardVerify;
                            }

                            @Override
                            public void onAdClose() {
                                callback0.onResult("touReward", rewarded ? "closed" : "noReward", -1024);
                            }
                        });
                        // Shown from the load callback, so the video appears in the given Activity
                        // only after loading completes.
                        ad.showRewardVideoAd(activity);
                    }
                });
    }

    /**
     * mainKey names the source (noAd, onNoAD, gdtSplash, touSplash, touReward); object carries
     * the event text. Every call here passes -1024 as code.
     */
    public interface AdCallback {
        void onResult(String mainKey, Object object, int code);
    }

    /**
     * NONE means nothing has happened yet, and TIMEOUT blocks every later report. SHOW, CLICK,
     * ERROR and CLOSE only record the latest event and do not block further ones.
     */
    private enum CallbackEnum {
        TIMEOUT, SHOW, CLICK, ERROR, CLOSE, NONE
    }
}
