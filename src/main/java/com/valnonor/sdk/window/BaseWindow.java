/*
 * Base for slide-in panels shown as attached dialog windows above the current window. The
 * constructor fixes the order of steps: inflate the subclass layout into a FrameLayout wrapper,
 * read the orientation, add the wrapper to the WindowManager and size its first child, wire the
 * back and click-blocking listeners, register the window with UConstants, run the subclass's
 * initViews, then animate the panel in. Views are found by resource name through MResource.
 * dismiss animates the panel out, and only when the animation ends does it remove the window,
 * unregister it and notify the DismissListener.
 */
package com.valnonor.sdk.window;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valnonor.sdk.util.DensityUtil;
import com.valnonor.sdk.util.Logger;
import com.valnonor.sdk.util.MResource;
import com.valnonor.sdk.util.UConstants;

public abstract class BaseWindow {
    public WindowManager windowManager;

    public Context context;
    public boolean portrait;
    public final int widthDp = 360;
    public final int heightDp = 500;

    public DismissListener dismissListener;
    public long lastClickTime = 0;

    public View rootView;

    public BaseWindow(Context context) {
        this.context = context;
        inflateLayout();
        // This must be set before addToWindowManager, because applySize reads it.
        portrait = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        addToWindowManager();
        View ivBack = findView("iv_back");
        if (ivBack != null) {
            ivBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
        // Clicks on the panel are consumed here so they never reach the wrapper's listener, which
        // closes every window.
        View llWindow = findView("ll_window");
        if (llWindow != null) {
            llWindow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //防止点击事件穿透
                }
            });
        }
        UConstants.addWindow(this);
        // This runs inside the superclass constructor, so field initializers in the subclass have
        // not run yet.
        initViews();
        slideIn();
    }

    public abstract void initViews();

    public abstract String getLayoutName();

    public View getRootView() {
        return this.rootView;
    }

    public void inflateLayout() {
        // With attachToRoot true, rootView is the new FrameLayout and the inflated layout is its
        // child 0; addToWindowManager, slideIn and dismiss all depend on that.
        this.rootView = LayoutInflater.from(this.context).inflate(
                MResource.getLayoutId(this.context, getLayoutName()),
                new FrameLayout(this.context), true);
        // A tap on the wrapper outside the panel removes all registered windows.
        this.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UConstants.removeAllWindows();
            }
        });
    }

    public <V extends View> V findView(String idName) {
        // Resolves the id by name and returns null when no such view exists under rootView.
        return this.rootView.findViewById(
                MResource.getViewId(getRootView().getContext(), idName));
    }

    public void addToWindowManager() {
        this.windowManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
        // FLAG_NOT_TOUCH_MODAL lets touches that fall outside this window pass to the windows
        // behind it.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG);
        params.format = PixelFormat.RGBA_8888;
        params.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        this.windowManager.addView(this.rootView, params);
        // The panel is pinned to the bottom of the wrapper, then sized by orientation.
        FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) ((FrameLayout) this.rootView).getChildAt(0).getLayoutParams();
        flp.gravity = Gravity.BOTTOM;
        applySize(flp);
    }

    public void applySize(ViewGroup.LayoutParams lp) {
        // Portrait fixes the height at heightDp and landscape the width at widthDp; slideIn and
        // dismiss move the panel by the same distances.
        if (portrait) {
            lp.height = DensityUtil.dp2px(this.context, heightDp);
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        } else {
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.width = DensityUtil.dp2px(this.context, widthDp);
        }
    }

    public void removeFromWindowManager() {
        // Removes the window at once with no animation, unlike dismiss, and does not unregister
        // from UConstants.
        this.windowManager.removeView(getRootView());
        this.windowManager = null;
    }

    public void setClickListeners(View.OnClickListener listener, String... idNames) {
        for (String idName : idNames)
            findView(idName).setOnClickListener(listener);
    }

    public BaseWindow setText2(String idName, String value) {
        // Any exception, for example from a view that is not a TextView, is logged and swallowed;
        // the method returns this so calls can be chained.
        try {
            ((TextView) findView(idName)).setText(value);
        } catch (Exception e) {
            Logger.msg(e.getLocalizedMessage());
        }
        return this;
    }

    public BaseWindow setHidden(String idName, boolean hide) {
        findView(idName).setVisibility(hide ? View.GONE : View.VISIBLE);
        return this;
    }

    public boolean isRapidClick() {
        // Example: with the last accepted click at 10000 ms, a click at 10600 gives 600 < 1000 and
        // returns true without updating lastClickTime, so a click at 11000 is then accepted.
        long currentTime = System.currentTimeMillis();
        Logger.msg("currentTime: " + currentTime + "\tlastClickTime: " + lastClickTime);
        if (currentTime - lastClickTime < 1000) {
            return true;
        }
        lastClickTime = currentTime;
        return false;
    }

    public void showToast(CharSequence text) {
        if (!TextUtils.isEmpty(text)) {
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        }
    }

    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
        }
    }

    /**
     * In portrait the panel starts heightDp below its place and slides up; in landscape it starts
     * widthDp to the left and slides right.
     */
    public void slideIn() {
        TranslateAnimation translateAnimation;
        if (portrait) {
            translateAnimation = new TranslateAnimation(0, 0, DensityUtil.dp2px(context, heightDp), 0);
        } else {
            translateAnimation = new TranslateAnimation(-DensityUtil.dp2px(context, widthDp), 0, 0, 0);
        }
        translateAnimation.setDuration(300);
        translateAnimation.setFillEnabled(true);//使其可以填充效果从而不回到原地
        translateAnimation.setFillAfter(true);
        ((ViewGroup) this.rootView).getChildAt(0).startAnimation(translateAnimation);
    }

    public void dismiss() {
        // Removes the wrapper's close-all listener so a tap during the exit animation cannot
        // remove windows a second time.
        this.getRootView().setOnClickListener(null);
        TranslateAnimation translateAnimation;
        if (portrait) {
            translateAnimation = new TranslateAnimation(0, 0, 0, DensityUtil.dp2px(context, heightDp));
        } else {
            translateAnimation = new TranslateAnimation(0, -DensityUtil.dp2px(context, widthDp), 0, 0);
        }
        translateAnimation.setDuration(300);
        translateAnimation.setFillEnabled(true);//使其可以填充效果从而不回到原地
        translateAnimation.setFillAfter(true);
        ((FrameLayout) this.rootView).getChildAt(0).startAnimation(translateAnimation);
        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Runs only after the 300 ms exit animation, so the view stays attached until the
                // slide-out finishes.
                windowManager.removeView(getRootView());
                windowManager = null;
                UConstants.removeWindow();
                if (getListener(BaseWindow.this) != null) {
                    getListener(BaseWindow.this).onDismiss();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * Reads the listener from the given window; it may be null if setListener was never called.
     */
    public static DismissListener getListener(BaseWindow window) {
        return window.dismissListener;
    }

    public BaseWindow setListener(DismissListener listener) {
        this.dismissListener = listener;
        return this;
    }

    public interface DismissListener {
        void onDismiss();
    }
}
