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

    private static String last(List<String> scripts, int fromEnd) {
        return scripts.get(scripts.size() - fromEnd);
    }

    @Test
    public void panelInjectsTheSpeedIntoTheGamesWebViews() {
        Games.X5Game game = Games.start(Games.X5Game.class);
        SpeedPanel panel = Games.panel(game);
        panel.toggleButton.performClick();
        List<String> scripts = x5Scripts(game);
        assertTrue(scripts.get(0).contains("R.__sg_setSpeed(1.0);R.__sg_setEnable(true);"));
        assertTrue(scripts.get(1).contains("atob('"));
        Games.press(panel, 1, 2);
        assertTrue(last(scripts, 2).contains("R.__sg_setSpeed(1.5);"));

        Games.WebGame web = Games.start(Games.WebGame.class);
        Games.panel(web).toggleButton.performClick();
        assertTrue(shadowOf((WebView) content(web).getChildAt(0)).getLastEvaluatedJavascript().contains("atob('"));
    }

    @Test
    public void retriesUntilAWebViewAppears() {
        Settings.config.forcedHookType = 7;
        Games.Game game = Games.start(Games.Game.class);
        Games.panel(game).toggleButton.performClick();
        Games.idle(200);
        com.tencent.smtt.sdk.WebView late = new com.tencent.smtt.sdk.WebView(game);
        content(game).addView(late);
        Games.idle(400);
        assertEquals(2, late.scripts.size());
        assertTrue(late.scripts.get(0).contains("R.__sg_setSpeed(1.0);R.__sg_setEnable(true);"));
    }

    @Test
    public void retriesEndAfterFiveAttemptsOrOnceStopped() {
        Settings.config.forcedHookType = 7;
        Games.Game game = Games.start(Games.Game.class);
        Games.panel(game).toggleButton.performClick();
        Games.idle(3000);
        com.tencent.smtt.sdk.WebView late = new com.tencent.smtt.sdk.WebView(game);
        content(game).addView(late);
        Games.idle(3000);
        assertTrue(late.scripts.isEmpty());

        Games.Game stopped = Games.start(Games.Game.class);
        SpeedPanel panel = Games.panel(stopped);
        panel.toggleButton.performClick();
        panel.toggleButton.performClick();
        late = new com.tencent.smtt.sdk.WebView(stopped);
        content(stopped).addView(late);
        Games.idle(3000);
        assertTrue(late.scripts.isEmpty());
    }

    @Test
    public void leavingAWebTypeResetsTheWebViewSpeed() {
        Games.X5Game game = Games.start(Games.X5Game.class);
        Games.panel(game).toggleButton.performClick();
        HookConfig.getInstance().installHook(game, 2, "test");
        assertTrue(last(x5Scripts(game), 2).contains("R.__sg_setSpeed(1.0);R.__sg_setEnable(false);"));
    }
}
