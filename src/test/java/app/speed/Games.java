package app.speed;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.mirezo.core.ToolkitInit;
import com.mirezo.speed.SpeedNative;
import com.ssy185.sdk.gamehelper.Jni;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import util.Settings;

/** The host's part: game activities that start the toolkit as a game's launch activity does. */
public final class Games {
    /** The assets that the next game shows; null for the app's own. */
    public static AssetManager assets;

    /**
     * The content is set before init, so the game's view is content child 0 and the toolkit's
     * panel is added after it.
     */
    public static class Game extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(content());
            ToolkitInit.init(this);
        }

        View content() {
            return new FrameLayout(this);
        }

        @Override
        public AssetManager getAssets() {
            // The static override lets a test fake an APK's assets without packaging one.
            return assets != null ? assets : super.getAssets();
        }
    }

    public static class WebGame extends Game {
        @Override
        View content() {
            return new WebView(this);
        }
    }

    public static class X5Game extends Game {
        @Override
        View content() {
            return new com.tencent.smtt.sdk.WebView(this);
        }
    }

    public static class UnityPlayerActivity extends Game {
    }

    public static class Cocos2dxActivity extends Game {
    }

    public static class CocosCreatorGame extends Game {
        public int glRuns;

        /**
         * Runs the task inline, so the script is evaluated before the call returns. glRuns lets
         * tests count GL thread hops.
         */
        public void runOnGLThread(Runnable task) {
            glRuns++;
            task.run();
        }
    }

    public static void reset() {
        HookConfig.INSTANCE = null;
        SpeedNative.instance = null;
        SpeedStrategy.instance = null;
        SpeedHook.instance = null;
        Settings.config = new Settings();
        SpeedController.INSTANCE.enabled = false;
        Jni.instance = null;
        Jni.hookConfig = null;
        Jni.timeScale = 0;
        Cocos2dxJavascriptJavaBridge.lastScript = null;
        ToolkitInit.topActivity = new WeakReference<>(null);
        assets = null;
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = null;
    }

    public static <T extends Game> T start(Class<T> game) {
        // setup() drives create, start and resume, so init and engine detection have run when this
        // returns.
        return Robolectric.buildActivity(game).setup().get();
    }

    public static SpeedPanel panel(Activity game) {
        ViewGroup content = game.findViewById(android.R.id.content);
        // Child 0 is the game's own view and child 1 is the panel the toolkit adds.
        return (SpeedPanel) content.getChildAt(1);
    }

    /** Presses the panel's button in row at index (the ＋/− rows hold −, bar, ＋). */
    public static void press(SpeedPanel panel, int row, int index) {
        ((ViewGroup) panel.getChildAt(row)).getChildAt(index).performClick();
    }

    /** The game's native library folder, holding empty files of these names. */
    public static File libs(String... names) throws IOException {
        // A fresh directory on every call, so names from an earlier call never reach the next
        // scan. Empty files suffice, because detection goes by name.
        File dir = Files.createTempDirectory("libs").toFile();
        for (String name : names) {
            new File(dir, name).createNewFile();
        }
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = dir.getPath();
        return dir;
    }

    /** Makes the next game's assets hold empty files of these paths. */
    @SuppressWarnings("deprecation")
    public static void assets(String... paths) throws IOException {
        File zip = File.createTempFile("assets", ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String path : paths) {
                // AssetManager reads the zip like an APK, where assets live under the "assets/"
                // prefix.
                out.putNextEntry(new ZipEntry("assets/" + path));
                out.closeEntry();
            }
        }
        // This AssetManager constructor and addAssetPath are deprecated, hence the suppression.
        assets = new AssetManager();
        assets.addAssetPath(zip.getPath());
    }

    /** Runs what the main thread has queued for the next ms milliseconds. */
    public static void idle(long ms) {
        // Advances the paused main looper's clock, so delayed posts fire at exact times.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Waits until SpeedNative's executor has run what was queued on it. */
    public static void drain() throws Exception {
        // The empty task queues behind earlier ones. get() proves they finished only if the
        // executor runs tasks one at a time in order.
        SpeedNative.getInstance().executor.submit(() -> { }).get();
    }
}
