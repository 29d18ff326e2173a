package com.tencent.smtt.sdk;

import android.content.Context;
import android.webkit.ValueCallback;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the X5 WebView (a browser engine, not rebuilt here): a plain view that keeps the
 * scripts that it was asked to evaluate, in order.
 */
public class WebView extends FrameLayout {
    public final List<String> scripts = new ArrayList<>();

    public WebView(Context context) {
        super(context);
    }

    /**
     * Never runs script or callback, unlike X5.
     */
    public void evaluateJavascript(String script, ValueCallback<String> callback) {
        scripts.add(script);
    }
}
