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

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class NativeHookTest {
    @Before
    public void reset() {
        Games.reset();
    }

    @Test
    public void unityInstallPushesLibraryConfigAndType() throws Exception {
        // With both libraries present, il2cpp gives the path and type 4, and the pushed JSON sets
        // unityTimeScale to 1.
        File libs = Games.libs("libil2cpp.so", "libmono.so");
        Games.start(Games.UnityPlayerActivity.class);
        Jni jni = Jni.getInstance();
        assertEquals(new File(libs, "libil2cpp.so").getAbsolutePath(), jni.libPath);
        assertEquals(4, jni.hookType);
        assertTrue(Jni.hookConfig.contains("\"unityTimeScale\":1"));
        assertTrue(SpeedNative.getInstance().hookInstalled);
    }

    @Test
    public void libraryPathPerType() throws Exception {
        // Library path for a Cocos2dx game: libcocos2dcpp beats libcocos2d, and libcocos2dlua
        // beats libcocos2dcpp. A mono-only Unity game uses libmono. libunity alone falls back to
        // /system/lib/libc.so.
        File libs = Games.libs("libcocos2d.so", "libcocos2dcpp.so");
        Games.start(Games.Cocos2dxActivity.class);
        assertEquals(new File(libs, "libcocos2dcpp.so").getAbsolutePath(), Jni.getInstance().libPath);
        assertTrue(Jni.hookConfig.contains("\"hookGettimeofday\":1"));
        libs = Games.libs("libcocos2dcpp.so", "libcocos2dlua.so");
        Games.start(Games.Cocos2dxActivity.class);
        assertEquals(new File(libs, "libcocos2dlua.so").getAbsolutePath(), Jni.getInstance().libPath);
        libs = Games.libs("libmono.so");
        Games.start(Games.UnityPlayerActivity.class);
        assertEquals(new File(libs, "libmono.so").getAbsolutePath(), Jni.getInstance().libPath);
        Games.libs("libunity.so");
        Games.start(Games.UnityPlayerActivity.class);
        assertEquals("/system/lib/libc.so", Jni.getInstance().libPath);
    }

    @Test
    public void unityNeedsTheLegacyLibraryAndLoadsItOnDemand() {
        SpeedNative speedNative = SpeedNative.getInstance();
        // installHook(2) fails until both loaded flags are set. Then it succeeds through the
        // legacy path and passes type 2 to Jni.
        assertFalse(speedNative.installHook(2));
        speedNative.loaded = true;
        speedNative.toolkitLoaded = true;
        assertTrue(speedNative.installHook(2));
        assertTrue(speedNative.legacy);
        assertEquals(2, Jni.getInstance().hookType);
    }

    @Test
    public void toolkitGetsTheLibraryPathWhenTheLegacySetterFails() throws Exception {
        File lib = new File(Games.libs("libcocos2dcpp.so"), "libcocos2dcpp.so");
        SpeedNative speedNative = SpeedNative.getInstance();
        assertTrue(speedNative.loadLibrary());
        speedNative.setLibPath("");
        // The legacy setter throwing UnsatisfiedLinkError must not keep the path from the toolkit.
        // Bit 0 of the returned flags must still be set.
        Jni.instance = new Jni() {
            @Override
            public void setLL(String path) {
                throw new UnsatisfiedLinkError("setLL");
            }
        };
        speedNative.setLibPath(lib.getPath());
        assertEquals(1, speedNative.applyCocosStrategy(1.0f, true, 0) & 1);
    }

    @Test
    public void unityGameSpeedFromThePanel() throws Exception {
        Games.libs("libil2cpp.so");
        SpeedPanel panel = Games.panel(Games.start(Games.UnityPlayerActivity.class));
        Jni jni = Jni.getInstance();
        panel.toggleButton.performClick();
        // An exact float compare holds because 1.0 and 1.5 are exact in binary.
        assertEquals(1.0f, jni.speed, 0f);
        assertTrue(jni.enabled);
        Games.press(panel, 1, 2);
        assertEquals(1.5f, jni.speed, 0f);
        panel.toggleButton.performClick();
        assertFalse(jni.enabled);
    }

    @Test
    public void describeFlags() {
        // Both 0 and the unnamed bit 128 give "none". 5 = 1|4 names two flags in bit order, and 66
        // = 2|64.
        assertEquals("none", SpeedNative.describeFlags(0));
        assertEquals("none", SpeedNative.describeFlags(128));
        assertEquals("schedulerSymbolFound|luaEngineFound", SpeedNative.describeFlags(5));
        assertEquals("schedulerApplyOk|frameDtDisabled", SpeedNative.describeFlags(66));
    }
}
