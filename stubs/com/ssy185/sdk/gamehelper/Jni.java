package com.ssy185.sdk.gamehelper;

import android.content.Context;

/**
 * Stand-in for the game-helper SDK's bridge to its native, device-level time hook
 * (libsygamehelper.cy.so), which is not rebuilt here. It keeps what it is told, in fields that a run
 * can read.
 */
public class Jni {
    public static Jni instance;
    public static String hookConfig;
    public static float timeScale;

    public String libPath;
    public int hookType;
    public float speed = 1.0F;
    public boolean enabled;

    public static Jni getInstance() {
        if (instance == null) {
            instance = new Jni();
        }
        return instance;
    }

    public void setLL(String path) {
        libPath = path;
    }

    public void setHH(int type) {
        hookType = type;
    }

    public void setM(float speed) {
        this.speed = speed;
    }

    public void setEE(boolean enabled) {
        this.enabled = enabled;
    }

    public static void setHookConfig(String config) {
        hookConfig = config;
    }

    public static void setM(float speed, Context context) {
        getInstance().setM(speed);
    }

    public static void setEE(boolean enabled, Context context) {
        getInstance().setEE(enabled);
    }

    /** Succeeds once a hook type has been set. */
    public static boolean luaCcSetTimeScale(float scale) {
        if (getInstance().hookType == 0) {
            return false;
        }
        timeScale = scale;
        return true;
    }
}
