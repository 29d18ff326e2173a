package app.speed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CreatorJsbTest {
    /**
     * The controller is a shared singleton, and reset only clears its enabled flag, so speedScale
     * carries over from earlier tests.
     */
    private final SpeedController controller = SpeedController.INSTANCE;

    @Before
    public void reset() {
        Games.reset();
    }

    /**
     * Holds only the most recent script the bridge evaluated, and is null after reset.
     */
    private static String script() {
        return Cocos2dxJavascriptJavaBridge.lastScript;
    }

    @Test
    public void panelEvaluatesTheSpeedScriptOnTheGlThread() {
        Games.CocosCreatorGame game = Games.start(Games.CocosCreatorGame.class);
        SpeedPanel panel = Games.panel(game);
        panel.toggleButton.performClick();
        assertTrue(script().contains("R.__toolkitSpeed=1.0;R.__toolkitSpeedEnabled=true;"));
        // glRuns counts runOnGLThread calls, so one toggle must hop to the GL thread exactly once.
        assertEquals(1, game.glRuns);
        // Row 1, index 2 is the ＋ button. From 1.0, one press gives 1.5.
        Games.press(panel, 1, 2);
        assertTrue(script().contains("R.__toolkitSpeed=1.5;"));
    }

    @Test
    public void withoutRunOnGlThreadTheScriptRunsDirectly() throws Exception {
        // A plain Game has no runOnGLThread. The Cocos JS library still picks the script path, so
        // the script must reach the bridge directly.
        Games.libs("libcocos2djs.so");
        Games.panel(Games.start(Games.Game.class)).toggleButton.performClick();
        assertTrue(script().contains("R.__toolkitSpeedEnabled=true;"));
    }

    @Test
    public void badSpeedsBecomeOne() {
        // Zero, negative, NaN and infinite speeds must all become exactly 1.0 (delta 0).
        for (float bad : new float[]{0f, -2f, Float.NaN, Float.POSITIVE_INFINITY}) {
            controller.setSpeed(bad, true);
            assertEquals(1.0f, controller.speedScale, 0f);
        }
    }

    @Test
    public void onlyTheLatestRetriesApplyAndThePollRunsWhileEnabled() {
        Games.CocosCreatorGame game = Games.start(Games.CocosCreatorGame.class);
        controller.setSpeed(2.0f, true);
        controller.setSpeed(3.0f, true);
        // Count from zero so only the runs after both setSpeed calls are measured.
        game.glRuns = 0;
        Games.idle(200);
        // Within 200 ms the earlier 2.0 request adds no run of its own.
        assertEquals(1, game.glRuns);
        Games.idle(2800);
        // Over 3000 ms in all the runs reach five, and the next 2000 ms add only one.
        assertEquals(5, game.glRuns);
        Games.idle(2000);
        assertEquals(6, game.glRuns);
        controller.setSpeed(3.0f, false);
        Games.idle(3000);
        // Let 3000 ms settle after disabling. After that, nothing may run for 4000 ms.
        int afterDisable = game.glRuns;
        Games.idle(4000);
        assertEquals(afterDisable, game.glRuns);
    }

    @Test
    public void creatorHookReappliesTheSpeedOnlyWhileRunning() {
        Games.Game game = Games.start(Games.Game.class);
        HookConfig hookConfig = HookConfig.getInstance();
        hookConfig.currentSpeed = 2.5f;
        hookConfig.installHook(game, 8, "test");
        // While not running, installHook evaluates nothing, so the script stays null.
        assertNull(script());
        hookConfig.running = true;
        hookConfig.installHook(game, 8, "test");
        assertTrue(script().contains("R.__toolkitSpeed=2.5;"));
    }
}
