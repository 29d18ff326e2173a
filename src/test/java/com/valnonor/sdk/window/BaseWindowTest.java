/*
 * Exercises BaseWindow through ExampleWindow on a Robolectric activity. A window adds its root
 * view to the window manager and registers in UConstants.windows, is sized by orientation, and is
 * removed and unregistered when dismissed. Tests read the window manager's views through its
 * shadow and convert dp to pixels with the display density, so sizes match on any test screen. The
 * tests also cover the view helpers, the rapid-click guard, toasts and the keyboard.
 */
package com.valnonor.sdk.window;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.valnonor.sdk.util.UConstants;

import example.ExampleWindow;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BaseWindowTest {
    private Activity game;

    @Before
    public void startGame() {
        // UConstants.windows is static, so windows opened by an earlier test would otherwise still
        // be listed.
        UConstants.windows.clear();
        game = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private List<View> windowViews() {
        return ((ShadowWindowManagerImpl) Shadow.extract(game.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    /**
     * At density 1.5, 500 dp rounds to 750 px.
     */
    private int px(int dp) {
        return Math.round(dp * game.getResources().getDisplayMetrics().density);
    }

    /**
     * The window's body is the first child of its root view, and its layout params hold the size
     * chosen for the orientation.
     */
    private static ViewGroup.LayoutParams body(BaseWindow window) {
        return ((ViewGroup) window.getRootView()).getChildAt(0).getLayoutParams();
    }

    @Test
    public void windowOpensSizedAndBackButtonDismissesIt() {
        ExampleWindow window = new ExampleWindow(game);
        boolean[] dismissed = {false};
        window.setListener(() -> dismissed[0] = true);
        assertTrue(windowViews().contains(window.getRootView()));
        // In portrait the body is 500 dp tall and as wide as the screen; in landscape it is 360 dp
        // wide and full height.
        assertEquals(px(500), body(window).height);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, body(window).width);
        assertEquals("示例窗口", ((TextView) window.findView("tv_title")).getText().toString());

        window.findView("iv_back").performClick();
        // Idling the main looper for a second lets the work posted by the click finish before the
        // checks below.
        shadowOf(game.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertTrue(dismissed[0]);
        assertFalse(windowViews().contains(window.getRootView()));
        assertTrue(UConstants.windows.isEmpty());
    }

    @Test
    public void landscapeWindowIsSizedByWidth() {
        // Qualifiers take effect on activities built after they are set, so a new activity
        // replaces the portrait one from setup.
        RuntimeEnvironment.setQualifiers("+land");
        game = Robolectric.buildActivity(Activity.class).setup().get();
        ExampleWindow window = new ExampleWindow(game);
        assertEquals(px(360), body(window).width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, body(window).height);
    }

    @Test
    public void tapOutsideClosesEveryWindowButTheBodyKeepsIt() {
        ExampleWindow first = new ExampleWindow(game);
        ExampleWindow second = new ExampleWindow(game);
        // A click on the body leaves every window open, while a click on the root outside it
        // closes both windows, not just the one tapped.
        second.findView("ll_window").performClick();
        assertTrue(windowViews().contains(first.getRootView()));
        second.getRootView().performClick();
        assertFalse(windowViews().contains(first.getRootView()));
        assertFalse(windowViews().contains(second.getRootView()));
        assertTrue(UConstants.windows.isEmpty());
    }

    @Test
    public void helpersAndRapidClickGuard() {
        ExampleWindow window = new ExampleWindow(game);
        // The first call returns false and an immediate second call returns true, since no time
        // passes between them.
        assertFalse(window.isRapidClick());
        assertTrue(window.isRapidClick());

        // The helpers return the window so they can be chained, and an unknown id such as missing
        // is skipped without breaking the chain.
        window.setText2("tv_title", "新标题").setText2("missing", "ignored").setHidden("iv_back", true);
        assertEquals("新标题", ((TextView) window.findView("tv_title")).getText().toString());
        assertEquals(View.GONE, window.findView("iv_back").getVisibility());
        boolean[] clicked = {false};
        window.setClickListeners(v -> clicked[0] = true, "tv_title");
        window.findView("tv_title").performClick();
        assertTrue(clicked[0]);

        // An empty message shows no toast.
        window.showToast("");
        assertEquals(0, ShadowToast.shownToastCount());
        window.showToast("已保存");
        assertEquals("已保存", ShadowToast.getTextOfLatestToast());
        window.hideKeyboard();
        assertFalse(shadowOf((InputMethodManager) game.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible());
    }
}
