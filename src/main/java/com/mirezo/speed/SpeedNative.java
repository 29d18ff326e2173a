/*
 * Loads one or both native speed libraries, installs a time hook of a chosen type, then sends
 * speed and on/off changes to whichever backend is active. loadLibrary must run first: it tries a
 * ShadowHook init, then the legacy library reached through Jni and the toolkit_speed library, and
 * records which loaded in legacy and toolkitLoaded. While loaded is false, every other public
 * method returns early or does nothing. installHook, setSpeed and setEnabled prefer the legacy
 * backend whenever legacy is true and fall back to the toolkit natives otherwise.
 * applyCocosStrategy always goes to toolkit_speed, and describeFlags turns its bit-flag result
 * into readable text.
 */
package com.mirezo.speed;

import util.Logger;

import android.content.Context;
import android.util.Log;

import com.ssy185.sdk.gamehelper.Jni;
import com.mirezo.core.ToolkitInit;

import java.lang.reflect.Method;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class SpeedNative {
    /**
     * Shared instance, created on the first getInstance call and reused afterwards.
     */
    public static SpeedNative instance;

    /**
     * True once at least one native library has loaded; this is the gate checked by nearly every
     * method.
     */
    public boolean loaded = false;
    public boolean hookInstalled = false;
    /**
     * Set by loadLibrary or by installHook's Unity switch; once true, the legacy backend takes
     * precedence over toolkit_speed.
     */
    public boolean legacy = false;
    public boolean toolkitLoaded = false;
    /**
     * Stored even before loading, so a path given early is still handed to the legacy setLL by a
     * later installHook.
     */
    public String libPath;

    /**
     * Last type passed to installHook; setSpeed reads it only to decide what to log.
     */
    public int hookType = 0;

    /**
     * Single worker thread, marked daemon so it does not keep the process alive.
     */
    public final ExecutorService executor =
            Executors.newSingleThreadExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread thread = new Thread(r, "ToolkitLegacySpeed");
                    thread.setDaemon(true);
                    return thread;
                }
            });

    public static SpeedNative getInstance() {
        if (instance == null) {
            instance = new SpeedNative();
        }
        return instance;
    }

    public final void setLibPath(String path) {
        // The path is stored before the loaded check, so an early call is not lost. Each backend
        // is updated in its own try, so a failure in one does not stop the other.
        libPath = path;
        Logger.log("SpeedNative", "setLibPath path=" + path + ", loaded=" + loaded + ", legacy=" + legacy);
        if (!loaded) {
            return;
        }
        try {
            if (legacy) {
                Jni.getInstance().setLL(path);
            }
        } catch (Throwable e) {
            Logger.log("SpeedNative", "legacy setLL failed path=" + path, e);
        }
        try {
            if (toolkitLoaded) {
                nSetLibPath(path);
            }
        } catch (Throwable e) {
            Logger.log("SpeedNative", "setLibPath failed path=" + path, e);
        }
    }

    public final boolean loadLibrary() {
        if (loaded) {
            Logger.log("SpeedNative", "loadLibrary skip, already loaded legacy=" + legacy + ", toolkit=" + toolkitLoaded);
            return true;
        }
        // Its failures are only logged, so library loading goes ahead without it.
        initShadowHook();

        try {
            System.loadLibrary("sygamehelper.cy");
            legacy = true;
            loaded = true;
            Logger.log("SpeedNative", "loadLibrary loaded sygamehelper.cy");
        } catch (Throwable e) {
            Logger.log("SpeedNative", "loadLibrary sygamehelper.cy failed, fallback toolkit_speed", e);
        }

        try {
            // Tried even when the legacy library already loaded, so both backends can be available
            // at once.
            System.loadLibrary("toolkit_speed");
            toolkitLoaded = true;
            loaded = true;
            Logger.log("SpeedNative", "loadLibrary loaded toolkit_speed helper");
            // Debug logging can only be synced here, after toolkitLoaded is true, because
            // setDebugLogEnabled ignores the call otherwise.
            setDebugLogEnabled(Logger.enabled);
        } catch (UnsatisfiedLinkError e) {
            Logger.log("SpeedNative", "loadLibrary toolkit_speed failed", e);
        }

        // Recomputed from the two flags so the return value matches exactly what loaded.
        loaded = legacy || toolkitLoaded;
        if (!loaded && Logger.enabled) {
            Log.e("SpeedNative", "[Toolkit] loadLibrary all failed");
        }
        return loaded;
    }

    public final boolean installHook(int type) {
        if (!loaded) {
            Logger.warn("SpeedNative", "installHook skip, native not loaded, hookType=" + type);
            return false;
        }

        hookType = type;
        // Types 2, 3 and 4 need the legacy library. For example, type 3 with only toolkit_speed
        // loaded tries to load the legacy library here, and if that throws, the method returns
        // false without touching any hook.
        boolean requiresUnityCompatibility = type == 2 || type == 3 || type == 4;
        if (requiresUnityCompatibility) {
            boolean switched = legacy;
            if (!legacy) {
                try {
                    System.loadLibrary("sygamehelper.cy");
                    legacy = true;
                    switched = true;
                    Logger.log("GameToolkit", "switch to sygamehelper.cy for unity success");
                    setDebugLogEnabled(Logger.enabled);
                } catch (Throwable e) {
                    switched = false;
                    if (Logger.enabled) {
                        Log.e("GameToolkit", "[Toolkit] switch to sygamehelper.cy for unity failed", e);
                    }
                }
            }
            if (!switched) {
                String message = "installHook unity requires sygamehelper.cy, abort hookType=" + type;
                if (Logger.enabled) {
                    Log.e("SpeedNative", "[Toolkit] " + message);
                }
                return false;
            }
        }

        // Cleared first so that every exception path below returns false.
        hookInstalled = false;
        try {
            if (legacy) {
                Jni jni = Jni.getInstance();
                // A null or empty path skips setLL; a missing native method is only warned about
                // and does not stop the install.
                if (libPath != null && !libPath.isEmpty()) {
                    try {
                        jni.setLL(libPath);
                    } catch (UnsatisfiedLinkError e) {
                        Logger.warn("SpeedNative", "legacy setLL missing, skip path=" + libPath);
                    } catch (Throwable e) {
                        Logger.log("SpeedNative", "legacy setLL failed path=" + libPath, e);
                    }
                }
                // The hook config is sent before setHH, so the legacy hook is installed with the
                // settings for this type.
                applyHookConfig(type);
                try {
                    jni.setHH(type);
                    Logger.log("SpeedNative", "installHook legacy setHH ok type=" + type + ", libPath=" + libPath);
                } catch (UnsatisfiedLinkError e) {
                    // A missing setHH aborts only the Unity types; for any other type the install
                    // still counts as done.
                    if (requiresUnityCompatibility) {
                        Logger.warn("SpeedNative", "installHook legacy setHH missing for unity, skip this round");
                        return false;
                    } else {
                        Logger.warn("SpeedNative", "installHook legacy setHH missing for cocos/new-jni, keep legacy type=" + type);
                    }
                }
            } else {
                // Only the absence of an exception counts as success here; the returned int is not
                // checked.
                nInstallHook(type);
                Logger.log("SpeedNative", "installHook toolkit_speed ok type=" + type + ", libPath=" + libPath);
            }
            // Every path that reaches this line gives true, because a Unity type only gets this
            // far with legacy set.
            hookInstalled = !requiresUnityCompatibility || legacy || type == 1;
        } catch (Throwable e) {
            String message = "installHook failed type=" + type + ", libPath=" + libPath;
            if (Logger.enabled) {
                Log.e("SpeedNative", "[Toolkit] " + message, e);
            }
        }
        return hookInstalled;
    }

    /**
     * Types 2 to 4 turn on the Unity time-scale keys and turn off the time-function hooks. Type 1
     * does the reverse. Both cap the speed factor at 10, and any other type sends no config at
     * all.
     */
    public static void applyHookConfig(int type) {
        try {
            String config;
            if (type == 2 || type == 3 || type == 4) {
                config = "{\"unityTimeScale\":1,\"repeatUnityTimeScale\":1,\"hookGettimeofday\":0,\"hookClockgettime\":0,\"hookTime\":0,\"maxSpeedFactor\":10}";
            } else if (type == 1) {
                config = "{\"unityTimeScale\":0,\"repeatUnityTimeScale\":0,\"hookGettimeofday\":1,\"hookClockgettime\":1,\"hookTime\":0,\"maxSpeedFactor\":10}";
            } else {
                return;
            }
            Jni.setHookConfig(config);
            Logger.log("SpeedNative", "applyHookConfig type=" + type + ", config=" + config);
        } catch (Throwable e) {
            Logger.log("SpeedNative", "applyHookConfig failed type=" + type, e);
        }
    }

    public final void setDebugLogEnabled(boolean enabled) {
        // Only toolkit_speed has a debug-log switch, so when only the legacy library is loaded
        // this does nothing.
        if (!loaded) {
            return;
        }
        if (!toolkitLoaded) {
            return;
        }
        try {
            nSetDebugLogEnabled(enabled);
        } catch (Throwable e) {
            Logger.log("SpeedNative", "setDebugLogEnabled failed", e);
        }
    }

    public final void setSpeed(float speed) {
        if (!loaded) {
            return;
        }
        try {
            if (legacy) {
                // For type 1 this only logs a message; the legacy speed call below still runs.
                if (hookType == 1) {
                    Logger.log("SpeedNative", "cocos skip legacy luaCcSetTimeScale speed=" + speed + ", use toolkit Cocos2dxLuaHook");
                }
                // The static Jni.setM call with the application context is preferred. The instance
                // setM is used when there is no top activity or when the static call throws.
                Context ctx = ToolkitInit.getTopActivity() != null ? ToolkitInit.getTopActivity().getApplicationContext() : null;
                if (ctx != null) {
                    try {
                        Jni.setM(speed, ctx);
                    } catch (Throwable ignored) {
                        Jni.getInstance().setM(speed);
                    }
                } else {
                    Jni.getInstance().setM(speed);
                }
            } else {
                nSetSpeed(speed);
            }
            Logger.log("SpeedNative", "setSpeed speed=" + speed + ", legacy=" + legacy + ", hookType=" + hookType);
        } catch (Throwable e) {
            Logger.log("SpeedNative", "setSpeed failed speed=" + speed, e);
        }
    }

    public final void setEnabled(boolean enabled) {
        if (!loaded) {
            return;
        }
        try {
            if (legacy) {
                // Follows the same order as setSpeed: the static call with a context first, then
                // the instance call as a fallback.
                Context ctx = ToolkitInit.getTopActivity() != null ? ToolkitInit.getTopActivity().getApplicationContext() : null;
                if (ctx != null) {
                    try {
                        Jni.setEE(enabled, ctx);
                    } catch (Throwable ignored) {
                        Jni.getInstance().setEE(enabled);
                    }
                } else {
                    Jni.getInstance().setEE(enabled);
                }
            } else {
                nSetEnabled(enabled);
            }
            Logger.log("SpeedNative", "setEnabled on=" + enabled + ", legacy=" + legacy + ", hookType=" + hookType);
        } catch (Throwable e) {
            Logger.log("SpeedNative", "setEnabled failed on=" + enabled, e);
        }
    }

    public final int applyCocosStrategy(float speed, boolean enabled, int strategyFlags) {
        // Loads the libraries on demand. The second check covers a load that succeeded with only
        // the legacy library.
        if (!toolkitLoaded && !loadLibrary()) {
            return 0;
        }
        if (!toolkitLoaded) {
            Logger.warn("SpeedNative", "applyCocosStrategy skip, toolkit_speed not loaded");
            return 0;
        }
        try {
            int status = nApplyCocosStrategy(speed, enabled, strategyFlags);
            Logger.log("SpeedNative", "applyCocosStrategy speed=" + speed + ", enabled=" + enabled
                    + ", flags=" + strategyFlags + ", status=" + describeFlags(status));
            // The native status is a bit set decoded by describeFlags; 0 means no flag is set, and
            // it is also what every failure path returns.
            return status;
        } catch (Throwable e) {
            Logger.log("SpeedNative", "applyCocosStrategy failed speed=" + speed + ", enabled=" + enabled
                    + ", flags=" + strategyFlags, e);
            return 0;
        }
    }

    /**
     * Appends name only when its bit is set in status, putting '|' between entries.
     */
    public static void appendFlag(StringBuilder sb, int status, int flag, String name) {
        if ((status & flag) == 0) {
            return;
        }
        if (sb.length() > 0) {
            sb.append('|');
        }
        sb.append(name);
    }

    /**
     * Worked example: status 5 has bits 1 and 4 set and gives
     * "schedulerSymbolFound|luaEngineFound"; status 0 gives "none".
     */
    public static String describeFlags(int status) {
        StringBuilder sb = new StringBuilder();
        appendFlag(sb, status, 1, "schedulerSymbolFound");
        appendFlag(sb, status, 2, "schedulerApplyOk");
        appendFlag(sb, status, 4, "luaEngineFound");
        appendFlag(sb, status, 8, "genericLuaOk");
        appendFlag(sb, status, 16, "battlePatchOk");
        appendFlag(sb, status, 32, "battlePatchUnavailable");
        appendFlag(sb, status, 64, "frameDtDisabled");
        if (sb.length() == 0) {
            return "none";
        }
        return sb.toString();
    }

    private void initShadowHook() {
        // Everything is done by reflection, so if any ShadowHook class or method is absent the
        // catch just logs the problem and loading goes on.
        try {
            Class<?> modeClass = Class.forName("com.bytedance.shadowhook.ShadowHook$Mode");
            Object[] modes = modeClass.getEnumConstants();
            Object uniqueMode = null;
            for (Object mode : modes) {
                // The UNIQUE constant is found by its string form; if none matches, nothing is
                // initialized and nothing is logged.
                if ("UNIQUE".equals(String.valueOf(mode))) {
                    uniqueMode = mode;
                    break;
                }
            }
            if (uniqueMode != null) {
                Class<?> configClass = Class.forName("com.bytedance.shadowhook.ShadowHook$ConfigBuilder");
                Object builder = configClass.getConstructor().newInstance();
                Method setMode = configClass.getMethod("setMode", modeClass);
                builder = setMode.invoke(builder, uniqueMode);
                Method build = configClass.getMethod("build");
                Object config = build.invoke(builder);

                Class<?> shadowHookClass = Class.forName("com.bytedance.shadowhook.ShadowHook");
                // init is looked up by the runtime class of the built config object.
                Method init = shadowHookClass.getMethod("init", config.getClass());
                init.invoke(null, config);
                Logger.log("SpeedNative", "ShadowHook init success");
            }
        } catch (Throwable e) {
            Logger.log("SpeedNative", "ShadowHook init skipped", e);
        }
    }

    /**
     * These are bound from toolkit_speed; callers reach them only when toolkitLoaded is true or
     * legacy is false.
     */
    private native void nSetLibPath(String path);

    private native int nInstallHook(int type);

    private native long nGetTime();

    private native float nSetSpeed(float speed);

    private native boolean nSetEnabled(boolean enabled);

    private native boolean nApplyCocosSchedulerTimeScale(float speed, boolean enabled);

    private native int nApplyCocosStrategy(float speed, boolean enabled, int strategyFlags);

    private native void nSetDebugLogEnabled(boolean enabled);
}
