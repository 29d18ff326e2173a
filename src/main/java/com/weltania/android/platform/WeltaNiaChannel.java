package com.weltania.android.platform;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;

import com.weltania.android.bean.WeltaNiaPay;
import com.weltania.android.bean.WeltaNiaRole;
import com.weltania.android.bean.WeltaNiaState;
import com.weltania.android.event.BRLifecycleListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The channel that the game calls. A publisher's channel implements the on* hooks and reports back
 * through the on*Success and onLoginFailure results, which are recorded in the state.
 */
public abstract class WeltaNiaChannel {
    private Activity activity;
    private final WeltaNiaState state = new WeltaNiaState();
    /**
     * Listeners must be added before init, because only those present then are registered for
     * activity lifecycle callbacks.
     */
    private final List<BRLifecycleListener> lifecycleListeners = new ArrayList<>();

    public Activity getActivity() {
        return activity;
    }

    public WeltaNiaState getState() {
        return state;
    }

    public void addOnLifecycleListener(BRLifecycleListener listener) {
        lifecycleListeners.add(listener);
    }

    public void init(Activity activity, String cpsSdkCode, String platformCode) {
        this.activity = activity;
        // Codes are stored before onInit, so the hook finds them in the state it receives.
        setSdkCode(cpsSdkCode, platformCode);
        // A second init registers every listener again, and each lifecycle callback would then
        // arrive twice.
        for (BRLifecycleListener listener : lifecycleListeners) {
            activity.getApplication().registerActivityLifecycleCallbacks(listener);
        }
        onInit(state);
    }

    protected void setSdkCode(String cpsSdkCode, String platformCode) {
        state.setCpsSdkCode(cpsSdkCode);
        state.setPlatformCode(platformCode);
    }

    public void login() {
        // login and switchAccount share onLogin; the flag tells the channel which of the two was
        // called.
        onLogin(false);
    }

    public void switchAccount() {
        onLogin(true);
    }

    public void logout() {
        onLogout(state);
    }

    public void pay(WeltaNiaPay pay) {
        onPayment(state, pay);
    }

    public void upRole(WeltaNiaRole role) {
        onUpRole(state, role);
    }

    public void exit() {
        onExit();
    }

    public void showFloating(boolean show) {
        onFloating(show);
    }

    /**
     * Listeners added after init still get these three dispatches, though not the lifecycle
     * callbacks.
     */
    public void dispatchRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (BRLifecycleListener listener : lifecycleListeners) {
            listener.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public void dispatchActivityResult(int requestCode, int resultCode, Intent data) {
        for (BRLifecycleListener listener : lifecycleListeners) {
            listener.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void dispatchConfiguration(Configuration newConfig) {
        for (BRLifecycleListener listener : lifecycleListeners) {
            listener.onConfiguration(newConfig);
        }
    }

    public abstract void onInit(WeltaNiaState sdkState);

    public abstract void onLogin(boolean isSwitch);

    public abstract void onLogout(WeltaNiaState sdkState);

    public abstract void onPayment(WeltaNiaState sdkState, WeltaNiaPay paymentData);

    public abstract void onUpRole(WeltaNiaState sdkState, WeltaNiaRole roleData);

    public abstract void onFloating(boolean isShow);

    public void onExit() {
        // Before init there is no activity, so the default exit does nothing.
        if (activity != null) {
            activity.finish();
        }
    }

    public void onInitSuccess() {
        state.setInitialized(true);
    }

    public void onLoginSuccess(String uid) {
        state.setUid(uid);
    }

    public void onLoginFailure(Throwable error) {
        // A failed login also clears any uid kept from an earlier session.
        state.setUid(null);
    }

    public void onSwitchSuccess(String uid) {
        state.setUid(uid);
    }

    public void onLogoutSuccess() {
        state.setUid(null);
    }

    public void onUpRoleSuccess() {
        state.setRoleUploaded(true);
    }

    public String fmtNull(String value) {
        return value == null ? "" : value;
    }
}
