package com.valnonor.sdk.util;

import com.valnonor.sdk.window.BaseWindow;

import java.util.ArrayList;
import java.util.List;

/**
 * The registry of open SDK windows, in the order that they were opened.
 */
public final class UConstants {
    public static final List<BaseWindow> windows = new ArrayList<>();

    /**
     * Appended in open order; removeWindow depends on the newest window being last.
     */
    public static void addWindow(BaseWindow window) {
        windows.add(window);
    }

    /** Drops the window added last; a window calls this once its dismiss animation has ended. */
    public static void removeWindow() {
        if (!windows.isEmpty()) {
            // The last entry goes, whichever window made the call; on an empty list this does
            // nothing.
            windows.remove(windows.size() - 1);
        }
    }

    /** Takes every registered window off the WindowManager and empties the registry. */
    public static void removeAllWindows() {
        for (BaseWindow window : windows) {
            window.removeFromWindowManager();
        }
        windows.clear();
    }
}
