package com.lefengwan.sdk;

import android.app.Activity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the publisher's sign-in and billing SDK, which is not rebuilt here. Its caller sets
 * the signed-in account; a payment is kept and always answered as unpaid.
 */
public class LefengwanSDK {
    /** The account that login answers with; null answers without a user. */
    public static String account;
    /** The SDK that Init made last. */
    public static LefengwanSDK instance;

    public final ISDKCallback callback;
    public String[] order;
    public String[] roleData;
    public JSONObject roleExtendData;

    private LefengwanSDK(ISDKCallback callback) {
        this.callback = callback;
    }

    public static LefengwanSDK Init(Activity activity, ISDKCallback callback) {
        instance = new LefengwanSDK(callback);
        return instance;
    }

    public void login() {
        JSONObject message = new JSONObject();
        try {
            if (account == null) {
                message.put("code", 1).put("msg", "no account signed in");
            } else {
                message.put("code", 0).put("user_sub_id", account);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        callback.onLogin(message.toString());
    }

    public void pay(String roleId, String roleName, String serverName, String price, String orderNum) {
        order = new String[]{roleId, roleName, serverName, price, orderNum};
        JSONObject message = new JSONObject();
        try {
            message.put("code", 1).put("order_num", orderNum).put("status", "unpaid");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        callback.onPay(message.toString());
    }

    public void setRoleData(String roleId, String roleName, String roleLevel, String serverId, String serverName, JSONObject extendData) {
        roleData = new String[]{roleId, roleName, roleLevel, serverId, serverName};
        roleExtendData = extendData;
    }
}
