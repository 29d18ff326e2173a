/*
 * Checks what starting a game does: the top activity is tracked, the engine type is detected, and
 * a speed panel appears at its idle values. The second test shows that tracking follows whichever
 * activity resumed last, and becomes null once that activity is destroyed.
 */
package app.speed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;

import com.mirezo.core.ToolkitInit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before
    public void reset() {
        Games.reset();
    }

    @Test
    public void initTracksTheGameDetectsItsEngineAndShowsThePanel() {
        Games.WebGame game = Games.start(Games.WebGame.class);
        assertSame(game, ToolkitInit.getTopActivity());
        // A WebGame is detected as hook type 7, the same type that WebGameTest forces to get web
        // injection without a WebView present.
        assertEquals(7, HookConfig.getInstance().hookType);
        SpeedPanel panel = Games.panel(game);
        assertEquals("速度: 1.00x", panel.speedText.getText().toString());
        assertEquals("未加速", panel.statusText.getText().toString());
    }

    @Test
    public void topActivityFollowsTheResumedOneUntilItIsDestroyed() {
        Games.start(Games.Game.class);
        ActivityController<Activity> next = Robolectric.buildActivity(Activity.class).setup();
        assertSame(next.get(), ToolkitInit.getTopActivity());
        next.pause().stop().destroy();
        assertNull(ToolkitInit.getTopActivity());
    }
}
