/*
 * Adapts the WeltaNiaChannel calls to LefengwanSDK. onInit creates the SDK instance and wires its
 * login and account-switch callbacks back to the base class. onLogin, onPayment and onUpRole then
 * call that instance, so onInit must run before them. Logout and exit are reported without calling
 * the SDK, and the Android lifecycle callbacks this class listens to only log.
 */
package com.weltania.android.platform;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.weltania.android.bean.WeltaNiaPay;
import com.weltania.android.bean.WeltaNiaRole;
import com.weltania.android.bean.WeltaNiaState;
import com.weltania.android.event.BRLifecycleListener;
import com.weltania.android.utils.BRJson;
import com.weltania.android.utils.BRLogger;
import com.weltania.android.utils.BRUtils;
import com.lefengwan.sdk.ISDKCallback;
import com.lefengwan.sdk.LefengwanSDK;

import java.util.Arrays;

import org.json.JSONObject;

/**
 * Bridges WeltaNiaChannel calls to LefengwanSDK. The constructor registers this instance for its own
 * lifecycle callbacks.
 */
public class LeFengWanChannel extends WeltaNiaChannel implements BRLifecycleListener {
    /**
     * TAG names the channel in the constructor's log line, and FLAG is the code passed to the base
     * class by setSdkCode.
     */
    static final String TAG = "乐疯玩";
    static final String FLAG = "brlfw";

    /**
     * Assigned only in onInit. The later calls use it unchecked, so it is null until
     * initialisation.
     */
    private LefengwanSDK sdkInstance;

    public LeFengWanChannel(){
        this.addOnLifecycleListener(this);
        BRLogger.d("WELTANIA.CHANNEL: %s", TAG);
    }

    @Override
    protected void setSdkCode(String cpsSdkCode, String platformCode) {
        // Both arguments are ignored, and the base class receives "brlfw" and "brlfw_sdk".
        super.setSdkCode(FLAG, FLAG + "_sdk");
    }

    @Override
    public void onInit(WeltaNiaState sdkState) {
        BRLogger.d("onInit...start...");
        // The SDK reports results as JSON strings, and both handlers read the user_sub_id field.
        // If parsing fails or the field is missing, the login path reports onLoginFailure and the
        // switch path reports onLogoutSuccess.
        sdkInstance = LefengwanSDK.Init(this.getActivity(), new ISDKCallback() {
            @Override
            public void onLogin(String message) {
                BRLogger.d("%s", message);
                try{
                    JSONObject result = new JSONObject(message);
                    LeFengWanChannel.super.onLoginSuccess(result.getString("user_sub_id"));
                }catch(Throwable t){
                    LeFengWanChannel.super.onLoginFailure(t);
                    BRLogger.w(t);
                }
            }

            @Override
            public void onSwitchAccount(String message) {
                BRLogger.d("%s", message);
                try{
                    JSONObject result = new JSONObject(message);
                    LeFengWanChannel.super.onSwitchSuccess(result.getString("user_sub_id"));
                }catch(Throwable t){
                    LeFengWanChannel.super.onLogoutSuccess();
                    BRLogger.w(t);
                }
            }

            @Override
            public void onPay(String message) {
                // Payment results are only logged; nothing is reported to the base class from
                // here.
                BRLogger.d("%s", message);
            }
        });
        // Success is reported as soon as Init returns, without waiting for any SDK callback.
        super.onInitSuccess();
        BRLogger.d("onInit....end....");
    }

    @Override
    public void onLogin(boolean isSwitch) {
        BRLogger.d("onLogin...start...%s", String.valueOf(isSwitch));
        // Only starts the SDK login, and the outcome arrives later through the onLogin callback
        // set up in onInit. isSwitch is logged but does not change the call.
        sdkInstance.login();
        BRLogger.d("onLogin....end....");
    }

    @Override
    public void onLogout(WeltaNiaState sdkState) {
        BRLogger.d("onLogout...start...");
        // No SDK call is made; the base class is told right away that the logout succeeded.
        super.onLogoutSuccess();
        BRLogger.d("onLogout....end....");
    }

    @Override
    public void onPayment(WeltaNiaState sdkState, WeltaNiaPay paymentData) {
        BRLogger.d("onPayment...start...%s", BRJson.toJson(paymentData));
        String roleId = fmtNull(paymentData.getRoleId());
        String roleName = fmtNull(paymentData.getRoleName());
        String serverName = fmtNull(paymentData.getServerName());
        // The price is treated as whole cents and turned into text by concatenation. If fmtInt
        // yields 1999 the SDK gets "19.99", and 600 becomes "6.0".
        String productPrice = (BRUtils.fmtInt(paymentData.getProductPrice()) / 100.0f) + "";
        String orderNum = fmtNull(paymentData.getOrderNum());
        sdkInstance.pay(roleId, roleName, serverName, productPrice, orderNum);
        BRLogger.d("onPayment....end....");
    }

    @Override
    public void onUpRole(WeltaNiaState sdkState, WeltaNiaRole roleData) {
        BRLogger.d("onUpRole...start...%s", BRJson.toJson(roleData));
        // Passed to the SDK as an empty object.
        JSONObject extendData = new JSONObject();
        String roleId = fmtNull(roleData.getRoleId());
        String roleName = fmtNull(roleData.getRoleName());
        String roleLevel = fmtNull(roleData.getRoleLevel());
        String serverId = fmtNull(roleData.getServerId());
        String serverName = fmtNull(roleData.getServerName());
        sdkInstance.setRoleData(roleId, roleName, roleLevel, serverId, serverName, extendData);
        // Reported as successful straight after setRoleData, without checking any SDK result.
        super.onUpRoleSuccess();
        BRLogger.d("onUpRole....end....");
    }

    @Override
    public void onExit() {
        BRLogger.d("onExit...start...");
        super.onExit();
        BRLogger.d("onExit....end....");
    }

    @Override
    public void onFloating(boolean isShow) {
        // Only logs; the show flag is not passed to the SDK.
        BRLogger.d("onFloating...start...%s", String.valueOf(isShow));
    }
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState){
        BRLogger.d("onActivityCreated...start...%s...%s", activity, savedInstanceState);
    }
    @Override
    public void onActivityStarted(Activity activity){
        BRLogger.d("onActivityStarted...start...%s", activity);
    }
    @Override
    public void onActivityResumed(Activity activity){
        BRLogger.d("onActivityResumed...start...%s", activity);
    }
    @Override
    public void onActivityPaused(Activity activity){
        BRLogger.d("onActivityPaused...start...%s", activity);
    }
    @Override
    public void onActivityStopped(Activity activity){
        BRLogger.d("onActivityStopped...start...%s", activity);
    }
    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState){
        BRLogger.d("onActivitySaveInstanceState...start...%s...%s", activity, outState);
    }
    @Override
    public void onActivityDestroyed(Activity activity){
        BRLogger.d("onActivityDestroyed...start...%s", activity);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        BRLogger.d("onRequestPermissionsResult...start...%d...%s...%s", requestCode, Arrays.toString(permissions), Arrays.toString(grantResults));
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        BRLogger.d("onActivityResult...start...%d...%d...%s", requestCode, resultCode, data);
    }
    @Override
    public void onConfiguration(Configuration newConfig){
        BRLogger.d("onConfiguration...start...%s", newConfig);
    }
}
