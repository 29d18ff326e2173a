/*
 * Checks how the speed panel reaches web games through their WebViews. Scripts evaluated on an X5
 * WebView are kept in its scripts list; on a platform WebView, the last evaluated script is read
 * from the Robolectric shadow. A helper forces hook type 7 on a game with no WebView and adds one
 * later. This shows the panel retrying injection until a view appears, and injecting nothing after
 * a stop, a switch to another hook type, or too long a wait.
 */
package app.speed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.function.Consumer;

import util.Settings;

@RunWith(RobolectricTestRunner.class)
public class WebGameTest {
    @Before
    public void reset() {
        Games.reset();
    }

    private static ViewGroup content(Activity game) {
        return game.findViewById(android.R.id.content);
    }

    private static List<String> x5Scripts(Activity game) {
        return ((com.tencent.smtt.sdk.WebView) content(game).getChildAt(0)).scripts;
    }

    /**
     * fromEnd 1 is the last script, and 2 is the one before it.
     */
    private static String last(List<String> scripts, int fromEnd) {
        return scripts.get(scripts.size() - fromEnd);
    }

    @Test
    public void panelInjectsTheSpeedIntoTheGamesWebViews() {
        Games.X5Game game = Games.start(Games.X5Game.class);
        SpeedPanel panel = Games.panel(game);
        panel.toggleButton.performClick();
        List<String> scripts = x5Scripts(game);
        // Turning on sends the speed-and-enable script first, followed by a second script that
        // carries an atob payload.
        assertTrue(scripts.get(0).contains("R.__sg_setSpeed(1.0);R.__sg_setEnable(true);"));
        assertTrue(scripts.get(1).contains("atob('"));
        Games.press(panel, 1, 2);
        // A press while running sends setSpeed(1.5) as the second-last script.
        assertTrue(last(scripts, 2).contains("R.__sg_setSpeed(1.5);"));

        Games.WebGame web = Games.start(Games.WebGame.class);
        Games.panel(web).toggleButton.performClick();
        assertTrue(shadowOf((WebView) content(web).getChildAt(0)).getLastEvaluatedJavascript().contains("atob('"));
    }

    /**
     * A web game whose WebView is not there yet: the panel starts it, waitMs pass, meanwhile runs,
     * then the view comes.
     */
    private static List<String> lateWebView(long waitMs, Consumer<Games.Game> meanwhile) {
        // Forcing type 7 makes the plain Game take the web path even though it has no WebView at
        // the start.
        Settings.config.forcedHookType = 7;
        Games.Game game = Games.start(Games.Game.class);
        Games.panel(game).toggleButton.performClick();
        Games.idle(waitMs);
        meanwhile.accept(game);
        com.tencent.smtt.sdk.WebView late = new com.tencent.smtt.sdk.WebView(game);
        content(game).addView(late);
        // Idling 3000 ms after the view is added gives any retry that is still pending time to
        // find it.
        Games.idle(3000);
        return late.scripts;
    }

    @Test
    public void retriesUntilAWebViewAppears() {
        List<String> scripts = lateWebView(200, game -> { });
        // After only 200 ms the retries are still pending, so the late view gets both scripts,
        // with the enable script first.
        assertEquals(2, scripts.size());
        assertTrue(scripts.get(0).contains("R.__sg_setSpeed(1.0);R.__sg_setEnable(true);"));
    }

    @Test
    public void noLateInjectionAfterFiveAttemptsAStopOrADisable() {
        // When the view is added only after 3000 ms, the retries are used up by then; toggling off
        // at once, or switching to hook type 2, also leaves the late view with no scripts.
        assertTrue(lateWebView(3000, game -> { }).isEmpty());
        assertTrue(lateWebView(0, game -> Games.panel(game).toggleButton.performClick()).isEmpty());
        assertTrue(lateWebView(3000, game -> HookConfig.getInstance().installHook(game, 2, "test")).isEmpty());
    }

    @Test
    public void leavingAWebTypeResetsTheWebViewSpeed() {
        Games.X5Game game = Games.start(Games.X5Game.class);
        Games.panel(game).toggleButton.performClick();
        HookConfig.getInstance().installHook(game, 2, "test");
        // Switching to hook type 2 while running sends the reset script, with speed 1.0 and enable
        // false, second from the end.
        assertTrue(last(x5Scripts(game), 2).contains("R.__sg_setSpeed(1.0);R.__sg_setEnable(false);"));
    }
}
