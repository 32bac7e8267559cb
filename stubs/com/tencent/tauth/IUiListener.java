// Stand-in for the QQ Open SDK's IUiListener: the result of a sign-in or share request. Not the real SDK.
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
