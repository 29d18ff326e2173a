package org.cocos2dx.lib;

/**
 * Stand-in for the Cocos Creator engine's JavaScript bridge: there is no JS engine here, so it keeps
 * the last script that it was handed.
 */
public class Cocos2dxJavascriptJavaBridge {
    public static String lastScript;

    /**
     * Runs nothing, unlike the engine's evalString.
     */
    public static boolean evalString(String js) {
        lastScript = js;
        return true;
    }
}
