/*
 * Decides which game engine the foreground activity runs, installs the matching speed hook, and
 * undoes it on stop. detectHookType tries four sources in order: a forced setting, the activity's
 * class hierarchy, the app's native library names, and finally a WebView search combined with
 * asset names. It returns a code from 1 to 8, or 0 when nothing matches. init passes that code to
 * installHook, which either hands type 8 to the Cocos Creator JSB script controller or loads the
 * native library, points it at an engine library and installs the native hook. The shared
 * hookType, running and currentSpeed fields connect installHook and stopSpeed.
 */
package app.speed;

import util.Logger;
import util.Settings;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.mirezo.speed.SpeedNative;

import java.io.File;

public final class HookConfig {
   /**
    * Created on the first getInstance call and reused afterwards.
    */
   public static HookConfig INSTANCE;
   /**
    * Web-engine speed controller: installHook resets it when leaving types 5 to 7, and stopSpeed
    * creates it on demand for those types.
    */
   public WebViewHook controller;
   // 1 cocos, 2 unity, 3 unity mono, 4 unity il2cpp, 5 laya, 6 egret, 7 other webview, 8 cocos creator jsb
   public int hookType = 0;
   /**
    * Cleared by stopSpeed; while true, installHook for type 8 immediately reapplies currentSpeed.
    */
   public boolean running = false;
   public float currentSpeed = 1.0F;

   public static HookConfig getInstance() {
      if (INSTANCE == null) {
         INSTANCE = new HookConfig();
      }

      return INSTANCE;
   }

   /**
    * Returns the first non-zero result of four stages: a non-zero forcedHookType setting is
    * returned unchanged, then the class-hierarchy walk, then the native library scan, then the
    * WebView and asset check; 0 means no engine was recognised.
    */
   public static int detectHookType(Activity activity) {
      int forced = Settings.config.forcedHookType;
      if (forced != 0) {
         return forced;
      } else {
         int type = 0;

         // Walks from the concrete activity class up to Object, and the first class whose name
         // matches a rule decides and breaks out. For example, with MainActivity extending
         // org.cocos2dx.lib.Cocos2dxActivity, MainActivity matches nothing; the Cocos2dx class
         // then contains "cocos", giving 8 if hasCocosAssets finds Creator assets and 1 otherwise.
         for(Class<?> cls = activity.getClass(); cls != null; cls = cls.getSuperclass()) {
            String name = cls.getName();
            String lower = name.toLowerCase();
            // Cocos Creator JSB (8) wins when the name mentions the JavaScript or Creator
            // packages, or for any cocos class when the APK also carries Creator-style assets;
            // passing this test means the class is not type 8.
            if (!lower.contains("cocos2dx.javascript") && !lower.contains("cocoscreator") && (!lower.contains("cocos") || !hasCocosAssets(activity))) {
               // Remaining cocos names become plain Cocos (1); only names mentioning unity reach
               // the Unity branch.
               if (!name.endsWith(".Cocos2dxActivity") && !lower.contains("cocos")) {
                  if (!name.endsWith(".UnityPlayerActivity") && !lower.contains("unity")) {
                     continue;
                  }

                  // Unity starts at 2 and is refined by the libraries actually shipped:
                  // libil2cpp.so beats libmono.so, so an APK holding both becomes 4. An error
                  // while listing is ignored and keeps 2.
                  type = 2;
                  boolean hasMono = false;
                  boolean hasIl2Cpp = false;

                  try {
                     ApplicationInfo info = activity.getApplicationInfo();
                     File libDir = new File(info.nativeLibraryDir);
                     if (libDir.exists()) {
                        File[] libs = libDir.listFiles();
                        if (libs != null) {
                           for(File libFile : libs) {
                              String lowerName = libFile.getName().toLowerCase();
                              if ("libmono.so".equals(lowerName)) {
                                 hasMono = true;
                              }

                              if ("libil2cpp.so".equals(lowerName)) {
                                 hasIl2Cpp = true;
                              }
                           }
                        }
                     }
                  } catch (Throwable ignored) {
                  }

                  if (hasIl2Cpp) {
                     Logger.log("SpeedEngine", "detectUnitySubType prefer UNITY_IL2CPP");
                     type = 4;
                  } else if (hasMono) {
                     type = 3;
                  }
                  break;
               }

               type = 1;
               break;
            }

            Logger.log("SpeedEngine", "detectByActivityClass prefer COCOS_CREATOR_JSB name=" + name);
            type = 8;
            break;
         }

         // Second stage, run only when no class matched. Names in nativeLibraryDir decide in this
         // priority: il2cpp (4), mono (3), any name containing unity (2), libcocos2djs.so or
         // Creator assets (8), any name containing cocos (1). A null listing leaves 0.
         if (type == 0) {
            try {
               ApplicationInfo info = activity.getApplicationInfo();
               File libDir = new File(info.nativeLibraryDir);
               File[] files = libDir.listFiles();
               if (files != null) {
                  boolean hasMono = false;
                  boolean hasIl2Cpp = false;
                  boolean hasUnity = false;
                  boolean hasCocos = false;
                  boolean hasCocosCreatorJsb = false;

                  for(File file : files) {
                     String lowerName = file.getName().toLowerCase();
                     if (lowerName.equals("libmono.so")) {
                        hasMono = true;
                     }

                     if (lowerName.equals("libil2cpp.so")) {
                        hasIl2Cpp = true;
                     }

                     if (lowerName.contains("unity")) {
                        hasUnity = true;
                     }

                     if (lowerName.equals("libcocos2djs.so")) {
                        hasCocosCreatorJsb = true;
                     }

                     if (lowerName.contains("cocos") || lowerName.contains("cocos2d")) {
                        hasCocos = true;
                     }
                  }

                  Logger.log("SpeedEngine", "detectByNativeLibraries dir=" + libDir.getAbsolutePath() + ", mono=" + hasMono + ", il2cpp=" + hasIl2Cpp + ", unity=" + hasUnity + ", cocos=" + hasCocos + ", cocosCreatorJsb=" + hasCocosCreatorJsb);
                  if (hasIl2Cpp) {
                     Logger.log("SpeedEngine", "detectByNativeLibraries prefer UNITY_IL2CPP");
                     type = 4;
                  } else if (hasMono) {
                     type = 3;
                  } else if (hasUnity) {
                     type = 2;
                  } else if (hasCocosCreatorJsb || hasCocosAssets(activity)) {
                     Logger.log("SpeedEngine", "detectByNativeLibraries prefer COCOS_CREATOR_JSB");
                     type = 8;
                  } else if (hasCocos) {
                     type = 1;
                  }
               }
            } catch (Throwable e) {
               Logger.log("SpeedEngine", "detectByNativeLibraries failed", e);
            }
         }

         // Third stage: only an activity whose view tree holds a WebView counts as a web game;
         // without one the result stays 0.
         if (type == 0) {
            boolean hasWebView = false;

            try {
               hasWebView = containsWebView(activity.getWindow().getDecorView());
            } catch (Throwable ignored) {
            }

            if (hasWebView) {
               // The labelled break skips the default assignment below. The first root asset name
               // containing "laya" gives 5, and the first containing "egret" or "eui" gives 6.
               // Anything else, including a failed listing, gives 7.
               scanAssets: {
                  try {
                     String[] assets = activity.getAssets().list("");
                     if (assets != null) {
                        for(String assetName : assets) {
                           if (assetName.contains("laya")) {
                              type = 5;
                              break scanAssets;
                           }

                           if (assetName.contains("egret") || assetName.contains("eui")) {
                              type = 6;
                              break scanAssets;
                           }
                        }
                     }
                  } catch (Exception ignored) {
                  }

                  type = 7;
               }
            }
         }

         return type;
      }
   }

   /**
    * Recognises Cocos Creator JSB packaging. Returns true when the asset root holds main.js,
    * jsb-adapter and src together, or else when the jsb-adapter asset folder lists at least one
    * entry; any error reads as false.
    */
   public static boolean hasCocosAssets(Context context) {
      try {
         String[] root = context.getAssets().list("");
         if (root != null) {
            boolean hasMain = false;
            boolean hasAdapter = false;
            boolean hasSrc = false;

            for(String item : root) {
               if ("main.js".equals(item)) {
                  hasMain = true;
               } else if ("jsb-adapter".equals(item)) {
                  hasAdapter = true;
               } else if ("src".equals(item)) {
                  hasSrc = true;
               }
            }

            if (hasMain && hasAdapter && hasSrc) {
               return true;
            }
         }

         String[] adapter = context.getAssets().list("jsb-adapter");
         return adapter != null && adapter.length > 0;
      } catch (Throwable e) {
         return false;
      }
   }

   /**
    * Depth-first search of the view tree. Only each view's own runtime class name is compared, so
    * a WebView subclass whose name lacks both strings is not found; a null view gives false.
    */
   public static boolean containsWebView(View view) {
      if (view == null) {
         return false;
      } else {
         String className = view.getClass().getName();
         if (!className.contains("android.webkit.WebView") && !className.contains("com.tencent.smtt.sdk.WebView")) {
            if (view instanceof ViewGroup) {
               ViewGroup group = (ViewGroup)view;

               for(int i = 0; i < group.getChildCount(); ++i) {
                  if (containsWebView(group.getChildAt(i))) {
                     return true;
                  }
               }
            }

            return false;
         } else {
            return true;
         }
      }
   }

   /**
    * Detection runs on every call, so a changed forced setting is picked up each time; switching
    * the hook is left to installHook.
    */
   public final void init(Activity activity) {
      int resolved = detectHookType(activity);
      Logger.log("SpeedEngine", "init resolved hookType=" + resolved + ", activity=" + activity.getClass().getName());
      this.installHook(activity, resolved, "init");
   }

   /**
    * Switches to nextType; tag only labels log lines. hookType is updated before anything can
    * fail, so it holds the new type even when the native library does not load.
    */
   public final void installHook(Activity activity, int nextType, String tag) {
      Logger.log("SpeedEngine", tag + " hookType " + this.hookType + " -> " + nextType + ", activity=" + activity.getClass().getName());
      int oldType = this.hookType;
      this.hookType = nextType;
      // Leaving a web-based hook type resets its time scale
      if ((oldType == 5 || oldType == 6 || oldType == 7) && nextType != 5 && nextType != 6 && nextType != 7 && this.controller != null) {
         this.controller.setSpeed(1.0F, false);
      }

      // Type 8 works entirely through SpeedController's JavaScript, so the native library is
      // neither loaded nor installed.
      if (this.hookType == 8) {
         Logger.log("SpeedEngine", tag + " use Cocos Creator JSB hook, no native install required");
         if (this.running) {
            SpeedController.INSTANCE.setSpeed(this.currentSpeed, true);
         }

      } else {
         SpeedNative speedNative = SpeedNative.getInstance();
         boolean loaded = speedNative.loadLibrary();
         // On load failure nothing is installed, and the error is printed only when logging is
         // enabled.
         if (!loaded) {
            if (Logger.enabled) {
               Log.e("SpeedEngine", "[Toolkit] " + tag + " loadLibrary failed");
            }
         } else {
            String libPath = null;

            try {
               ApplicationInfo info = activity.getApplicationInfo();
               File libDir = new File(info.nativeLibraryDir);
               if (libDir.exists()) {
                  // Chooses the engine library the native hook targets. Cocos tries the lua, then
                  // cpp, then generic cocos2d library and keeps the first present; 2 and 4 both
                  // use libil2cpp.so; 3 uses libmono.so. Types 0 and 5 to 7 pick nothing.
                  switch (this.hookType) {
                     case 1:
                        String[] candidates = new String[]{"libcocos2dlua.so", "libcocos2dcpp.so", "libcocos2d.so"};

                        for(String candidate : candidates) {
                           File lib = new File(libDir, candidate);
                           if (lib.exists()) {
                              libPath = lib.getAbsolutePath();
                              Logger.log("SpeedEngine", "resolveLibPath cocos=" + libPath);
                              break;
                           }
                        }

                        if (libPath == null) {
                           Logger.warn("SpeedEngine", "resolveLibPath cocos missing cocos so in " + libDir.getAbsolutePath());
                        }
                        break;
                     case 2:
                     case 4:
                        File il2cpp = new File(libDir, "libil2cpp.so");
                        if (il2cpp.exists()) {
                           libPath = il2cpp.getAbsolutePath();
                           Logger.log("SpeedEngine", "resolveLibPath unity_il2cpp=" + libPath);
                        } else {
                           Logger.warn("SpeedEngine", "resolveLibPath unity missing libil2cpp.so in " + libDir.getAbsolutePath());
                        }
                        break;
                     case 3:
                        File mono = new File(libDir, "libmono.so");
                        if (mono.exists()) {
                           libPath = mono.getAbsolutePath();
                           Logger.log("SpeedEngine", "resolveLibPath unity_mono=" + libPath);
                        }
                  }
               }
            } catch (Throwable e) {
               Logger.log("SpeedEngine", "resolveLibPath failed", e);
            }

            // Any type without a found library, web types included, falls back to the system libc
            // path.
            if (libPath == null) {
               Logger.log("SpeedEngine", "resolveLibPath default libc");
               libPath = "/system/lib/libc.so";
            }
            Logger.log("SpeedEngine", tag + " resolveLibPath=" + libPath);
            // The path must be set before installHook, which receives only the type.
            speedNative.setLibPath(libPath);
            Logger.log("SpeedEngine", tag + " installHook result=" + speedNative.installHook(this.hookType) + ", hookType=" + this.hookType);
         }
      }
   }

   /**
    * Clears running first, so a later type 8 installHook stops reapplying speed, then resets by
    * engine. Type 8 restores scale 1 through the script controller. Cocos (1) resets SpeedHook and
    * disables the native hook asynchronously on the native executor. Any other type disables the
    * native hook on the calling thread.
    */
   public final void stopSpeed() {
      Logger.log("SpeedEngine", "stopSpeed hookType=" + this.hookType);
      this.running = false;
      if (this.hookType == 8) {
         SpeedController.INSTANCE.setSpeed(1.0F, false);
      } else if (this.hookType == 1) {
         if (SpeedHook.instance == null) {
            SpeedHook.instance = new SpeedHook();
         }

         SpeedHook.instance.setSpeed(1.0F, false);
         SpeedNative speedNative = SpeedNative.getInstance();
         speedNative.executor.execute(new SpeedToggleTask(speedNative, false));
      } else {
         SpeedNative.getInstance().setEnabled(false);
         // Web types also reset the WebView controller, creating one if none exists yet.
         if (this.hookType == 5 || this.hookType == 6 || this.hookType == 7) {
            if (this.controller == null) {
               this.controller = new WebViewHook();
            }

            this.controller.setSpeed(1.0F, false);
         }
      }
   }

}
