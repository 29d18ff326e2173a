/*
 * Starts each kind of game, turns acceleration on and straight off again, and checks that stopping
 * resets the speed through that engine's mechanism. The mechanisms are the Cocos Creator script
 * bridge, the X5 WebView scripts, and the Jni switch for Cocos2d-x Lua and Unity games. The helper
 * asserts that running is false after the two toggles, so each case checks its reset from a
 * stopped panel.
 */
package app.speed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ssy185.sdk.gamehelper.Jni;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StopTest {
    @Before
    public void reset() {
        Games.reset();
    }

    private static <T extends Games.Game> T startAndStop(Class<T> type) {
        T game = Games.start(type);
        SpeedPanel panel = Games.panel(game);
        panel.toggleButton.performClick();
        panel.toggleButton.performClick();
        assertFalse(HookConfig.getInstance().running);
        return game;
    }

    @Test
    public void stopResetsTheSpeedThroughEachMechanism() throws Exception {
        startAndStop(Games.CocosCreatorGame.class);
        assertFalse(SpeedController.INSTANCE.enabled);
        assertTrue(Cocos2dxJavascriptJavaBridge.lastScript.contains("R.__toolkitSpeed=1.0;R.__toolkitSpeedEnabled=false;"));

        Games.X5Game web = startAndStop(Games.X5Game.class);
        List<String> scripts = ((com.tencent.smtt.sdk.WebView) ((android.view.ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0)).scripts;
        // The reset script is second from the end of the list, not last.
        assertTrue(scripts.get(scripts.size() - 2).contains("R.__sg_setSpeed(1.0);R.__sg_setEnable(false);"));

        Games.libs("libcocos2dlua.so");
        startAndStop(Games.Cocos2dxActivity.class);
        // Games.drain() runs before the check, so the Jni switch for this engine is read only
        // after the pending work is done.
        Games.drain();
        assertFalse(Jni.getInstance().enabled);

        // Clearing the static instance makes getInstance build a new Jni, so the Unity case does
        // not read the hook type or speed left behind by the Lua case.
        Jni.instance = null;
        Games.libs("libil2cpp.so");
        startAndStop(Games.UnityPlayerActivity.class);
        assertFalse(Jni.getInstance().enabled);
    }
}
