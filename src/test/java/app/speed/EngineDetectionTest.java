package app.speed;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import util.Settings;

@RunWith(RobolectricTestRunner.class)
public class EngineDetectionTest {
    @Before
    public void reset() {
        Games.reset();
    }

    /**
     * Starting a game runs ToolkitInit.init, which detects the engine. The result is read from the
     * HookConfig singleton that reset cleared.
     */
    private static int detected(Class<? extends Games.Game> game) {
        Games.start(game);
        return HookConfig.getInstance().hookType;
    }

    @Test
    public void webGameWithLayaAssetsIsLaya() throws Exception {
        Games.assets("laya.core.js");
        assertEquals(5, detected(Games.WebGame.class));
    }

    @Test
    public void forcedSettingWinsOverEverything() {
        // The forced type wins even over an activity class name that would give 2.
        Settings.config.forcedHookType = 6;
        assertEquals(6, detected(Games.UnityPlayerActivity.class));
    }

    @Test
    public void activityClassNames() throws Exception {
        // The class name gives the type. For Unity the library folder refines it: mono and il2cpp
        // together give 4, mono alone gives 3. A jsb-engine asset turns a Cocos2dx activity into
        // 8.
        assertEquals(8, detected(Games.CocosCreatorGame.class));
        assertEquals(1, detected(Games.Cocos2dxActivity.class));
        assertEquals(2, detected(Games.UnityPlayerActivity.class));
        Games.libs("libmono.so", "libil2cpp.so");
        assertEquals(4, detected(Games.UnityPlayerActivity.class));
        Games.libs("libmono.so");
        assertEquals(3, detected(Games.UnityPlayerActivity.class));
        Games.assets("jsb-adapter/jsb-engine.js");
        assertEquals(8, detected(Games.Cocos2dxActivity.class));
    }

    @Test
    public void nativeLibraryScanOrder() throws Exception {
        // Library precedence: il2cpp beats mono, libunity beats libcocos2djs, and the JS library
        // beats Lua. An unknown library gives 0.
        Games.libs("libunity.so", "libmono.so", "libil2cpp.so");
        assertEquals(4, detected(Games.Game.class));
        Games.libs("libunity.so", "libmono.so");
        assertEquals(3, detected(Games.Game.class));
        Games.libs("libunity.so", "libcocos2djs.so");
        assertEquals(2, detected(Games.Game.class));
        Games.libs("libcocos2djs.so", "libcocos2dlua.so");
        assertEquals(8, detected(Games.Game.class));
        Games.libs("libcocos2dlua.so");
        assertEquals(1, detected(Games.Game.class));
        Games.libs("libgame.so");
        assertEquals(0, detected(Games.Game.class));
    }

    @Test
    public void webViewScan() throws Exception {
        Games.assets("egret.min.js");
        assertEquals(6, detected(Games.WebGame.class));
        Games.assets("eui.json");
        assertEquals(6, detected(Games.X5Game.class));
        // With no assets, an X5 view still gives 7, as a stock WebView does in StartTest.
        Games.assets = null;
        assertEquals(7, detected(Games.X5Game.class));
    }
}
