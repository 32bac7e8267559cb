package com.quavatra.bill.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.quavatra.base.BaseApplication;
import com.quavatra.base.login.LoginHelper;
import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.SendAuth;

/**
 * WeChat hands its answers to this screen (the name WeChat looks for); a sign-in answer goes on to
 * LoginHelper. It shows nothing and closes at once.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BaseApplication.wxApi.handleIntent(getIntent(), this);
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp instanceof SendAuth.Resp) {
            LoginHelper.onWeixinResp((SendAuth.Resp) resp);
        }
    }
}
