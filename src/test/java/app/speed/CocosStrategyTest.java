package app.speed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mirezo.speed.SpeedNative;
import com.ssy185.sdk.gamehelper.Jni;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import util.Settings;

@RunWith(RobolectricTestRunner.class)
public class CocosStrategyTest {
    private SpeedPanel panel;

    @Before
    public void startCocosGame() throws Exception {
        Games.reset();
        // The panel test below expects this library to route the start through SpeedHook.
        Games.libs("libcocos2dlua.so");
        panel = Games.panel(Games.start(Games.Cocos2dxActivity.class));
    }

    @Test
    public void panelRunsTheNativeSchedulerThroughSpeedHook() throws Exception {
        // Runs the start path of toggleAcceleration at the panel's default 1.00x.
        panel.toggleButton.performClick();
        SpeedStrategy strategy = SpeedStrategy.instance;
        assertEquals("NATIVE_SCHEDULER", strategy.strategyName);
        assertEquals(0, strategy.nativeFailCount);
        // The Jni checks follow drain because hook type 1 queues its speed and enable tasks on the
        // SpeedNative executor.
        Games.drain();
        assertEquals(1.0f, Jni.getInstance().speed, 0f);
        assertTrue(Jni.getInstance().enabled);
    }

    @Test
    public void autoChainFallsBackToLuaThenToTheLegacyTaskOnce() throws Exception {
        // A missing library makes each native attempt fail; after two failures the third call
        // moves on to Lua.
        SpeedNative.getInstance().setLibPath("/missing/libcocos2dlua.so");
        SpeedHook hook = new SpeedHook();
        hook.setSpeed(2.0f, true);
        hook.setSpeed(2.0f, true);
        assertEquals(2, SpeedStrategy.instance.nativeFailCount);
        hook.setSpeed(2.0f, true);
        assertEquals("GENERIC_LUA_SCHEDULER", SpeedStrategy.instance.strategyName);
        hook.setSpeed(2.0f, true);
        hook.setSpeed(2.0f, true);
        assertEquals("LEGACY_TIME_HOOK", SpeedStrategy.instance.strategyName);
        assertEquals(5, SpeedStrategy.instance.battlePatchFailCount);
        hook.setSpeed(2.0f, true);
        Games.drain();
        assertEquals(2.0f, Jni.timeScale, 0f);
        // The legacy task applies only once: a new speed of 3.0 leaves timeScale at 2.0.
        hook.setSpeed(3.0f, true);
        Games.drain();
        assertEquals(2.0f, Jni.timeScale, 0f);
    }

    @Test
    public void nativeSuccessClearsBothFailCounts() {
        SpeedStrategy strategy = new SpeedStrategy();
        strategy.nativeFailCount = 1;
        strategy.luaFailCount = 1;
        // With enable false, a native success returns true and resets both counters from 1 to 0.
        assertTrue(strategy.chooseAndRun(2.0f, false));
        assertEquals(0, strategy.nativeFailCount);
        assertEquals(0, strategy.luaFailCount);
    }

    @Test
    public void battlePatchOnlyEveryTenthCallAfterFiveFailures() {
        SpeedStrategy strategy = new SpeedStrategy();
        strategy.battlePatchFailCount = 5;
        // Calls 1 to 9 leave the count at 5; the tenth retries the patch, and its failure makes 6.
        for (int call = 1; call < 10; call++) {
            strategy.chooseAndRun(2.0f, true);
        }
        assertEquals(5, strategy.battlePatchFailCount);
        strategy.chooseAndRun(2.0f, true);
        assertEquals(6, strategy.battlePatchFailCount);
    }

    @Test
    public void fixedStrategiesByName() throws Exception {
        SpeedStrategy strategy = new SpeedStrategy();
        // Spaces and case are ignored when the name is matched.
        Settings.config.cocosStrategy = " Native_Scheduler_Only ";
        assertTrue(strategy.chooseAndRun(2.0f, true));
        assertEquals("NATIVE_SCHEDULER_ONLY", strategy.strategyName);
        // The short name selects TARGET_LUA_BATTLE_PATCH; a failed fixed strategy returns false
        // and still counts a failure.
        Settings.config.cocosStrategy = "LUA_BATTLE_PATCH";
        assertFalse(strategy.chooseAndRun(2.0f, true));
        assertEquals("TARGET_LUA_BATTLE_PATCH", strategy.strategyName);
        assertEquals(1, strategy.battlePatchFailCount);
        Settings.config.cocosStrategy = "frame_dt_experimental";
        assertFalse(strategy.chooseAndRun(2.0f, true));
        assertEquals("FRAME_DT_HOOK_EXPERIMENTAL", strategy.strategyName);
        Settings.config.cocosStrategy = "legacy_only";
        assertFalse(strategy.chooseAndRun(2.5f, true));
        assertEquals("LEGACY_TIME_HOOK", strategy.strategyName);
        Games.drain();
        assertEquals(2.5f, Jni.timeScale, 0f);
    }
}
