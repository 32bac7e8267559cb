package com.quavatra.base.login;

/**
 * The answer of a platform's sign-in: returnCode 0 when the user authorised the app.
 */
public interface AuthListener {

    void onAuthResult(int returnCode, String returnMsg);
}
