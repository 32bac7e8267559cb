/*
 * Runs QQ and WeChat sign-in and turns each answer into one AuthListener call. QQ answers through
 * an IUiListener passed to the Tencent SDK. WeChat answers later through onWeixinResp, so
 * loginWeixin parks its listener in a static field until then. On success, keep writes the
 * platform's credentials to PrefUtils, with the expiry turned into an absolute time in
 * milliseconds.
 */
package com.quavatra.base.login;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import com.quavatra.base.BaseApplication;
import com.quavatra.base.util.PrefUtils;
import com.quavatra.base.util.ToastUtils;
import com.tencent.mm.sdk.openapi.SendAuth;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

/**
 * Sign-in with QQ and WeChat. On success the platform's token, expiry (ms) and openid are kept
 * under qq_token/qq_expires/qq_openid or wexin_token/wexin_expires/wexin_openid.
 */
public class LoginHelper {

    /** Waits for WeChat's answer, which comes back through WXEntryActivity. */
    private static AuthListener weixinListener;

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            // getPackageInfo throws NameNotFoundException for a package that is not installed,
            // which is the false case.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void loginQq(final AuthListener listener, Activity activity) {
        Tencent.createInstance(BaseApplication.app.getQqAppId(), activity).login(activity, "all", new IUiListener() {
            @Override
            public void onComplete(Object response) {
                JSONObject json = (JSONObject) response;
                // A response without ret counts as -1, a failure, so no token is kept.
                int ret = json.optInt("ret", -1);
                if (ret == 0) {
                    keep("qq_", json.optString("access_token"), json.optLong("expires_in"), json.optString("openid"));
                }
                listener.onAuthResult(ret, json.optString("msg"));
            }

            @Override
            public void onError(UiError error) {
                listener.onAuthResult(error.errorCode, error.errorMessage);
            }

            @Override
            public void onCancel() {
                // -2 marks a cancel, apart from the SDK's error codes.
                listener.onAuthResult(-2, "用户取消登录");
            }
        });
    }

    public static void loginWeixin(AuthListener listener) {
        if (!BaseApplication.wxApi.isWXAppInstalled()) {
            ToastUtils.show("请先安装微信！");
            // Returns without calling the listener, so the caller gets no result in this case.
            return;
        }
        // A later loginWeixin replaces this listener before the first answer arrives.
        weixinListener = listener;
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "bill_login";
        BaseApplication.wxApi.sendReq(req);
    }

    /** WeChat's answer to loginWeixin, handed on by WXEntryActivity. */
    public static void onWeixinResp(SendAuth.Resp resp) {
        if (resp.errCode == 0) {
            keep("wexin_", resp.token, resp.expireDate, resp.openId);
        }
        AuthListener listener = weixinListener;
        // Cleared before the call, so each request's listener is called at most once.
        weixinListener = null;
        if (listener != null) {
            listener.onAuthResult(resp.errCode, resp.errStr);
        }
    }

    private static void keep(String prefix, String token, long expiresInSeconds, String openId) {
        PrefUtils.putString(prefix + "token", token);
        // The expiry comes in seconds: 7200 taken at time now is stored as now + 7,200,000 ms.
        PrefUtils.putString(prefix + "expires", String.valueOf(System.currentTimeMillis() + expiresInSeconds * 1000));
        PrefUtils.putString(prefix + "openid", openId);
    }
}
