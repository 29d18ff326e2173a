package com.lefengwan.sdk;

/**
 * Stand-in for the publisher SDK's callback interface (see LefengwanSDK).
 */
public interface ISDKCallback {
    void onLogin(String message);

    void onSwitchAccount(String message);

    void onPay(String message);
}
