/*
 * Drives speed for Cocos Creator JSB games by evaluating a JavaScript snippet that sets the
 * engine's time scales. setSpeed stores a sanitized scale and applies it at once. It then
 * re-applies the scale through retries at fixed delays and a 2 s poll on the main-thread handler,
 * because the script does nothing until cc.director exists. applySpeed prefers the activity's
 * runOnGLThread and reaches the Cocos JavaScript bridge by reflection.
 */
package app.speed;

import util.Logger;
import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.mirezo.core.ToolkitInit;

import java.lang.reflect.Method;

public final class SpeedController {
   public static final SpeedController INSTANCE = new SpeedController();
   public float speedScale = 1.0F;
   public boolean enabled = false;
   public final Handler handler = new Handler(Looper.getMainLooper());
   /**
    * Bumped by each scheduleRetries call; pending retries compare against it to tell whether they
    * are still current.
    */
   public int retryGeneration = 0;
   // Re-applies the speed every 2 s for as long as it is enabled
   public final Runnable pollTask = new Runnable() {
      public final void run() {
         if (SpeedController.this.enabled) {
            SpeedController.this.applySpeed();
            SpeedController.this.handler.postDelayed(this, 2000L);
         }
      }
   };

   public final void setSpeed(float scale, boolean enable) {
      // Zero, negative, NaN or infinite scales become 1.0, so the script receives a finite
      // positive number.
      float safeScale = scale <= 0.0F || Float.isNaN(scale) || Float.isInfinite(scale) ? 1.0F : scale;
      this.speedScale = safeScale;
      this.enabled = enable;
      this.applySpeed();
      this.scheduleRetries();
      // Removing first keeps at most one poll chain pending; when disabled, none is left.
      this.handler.removeCallbacks(this.pollTask);
      if (this.enabled) {
         this.handler.postDelayed(this.pollTask, 2000L);
      }
   }

   public final void applySpeed() {
      Activity activity = ToolkitInit.getTopActivity();
      if (activity == null) {
         Logger.warn("CocosCreatorJsbHook", "apply skipped: top activity null");
      } else {
         // Values are captured now, so a later setSpeed cannot change what this run evaluates;
         // when disabled the scale is 1.
         final float targetScale = this.enabled ? this.speedScale : 1.0F;
         final boolean active = this.enabled;
         Runnable runnable = new Runnable() {
            public void run() {
               SpeedController.this.evalSpeedScript(targetScale, active);
            }
         };

         try {
            Method method = null;

            // Look up runOnGLThread along the activity's class hierarchy
            for(Class<?> hostClass = activity.getClass(); hostClass != null; hostClass = hostClass.getSuperclass()) {
               try {
                  // getDeclaredMethod also finds private and protected declarations, which is why
                  // each superclass is searched and the method made accessible.
                  method = hostClass.getDeclaredMethod("runOnGLThread", Runnable.class);
                  method.setAccessible(true);
                  break;
               } catch (NoSuchMethodException ignored) {
               }
            }

            if (method != null) {
               method.invoke(activity, runnable);
               return;
            }
         } catch (Throwable e) {
            Logger.log("CocosCreatorJsbHook", "runOnGLThread failed, fallback direct eval", e);
         }

         // Reached when no class declares runOnGLThread or invoking it threw; the script then runs
         // on the calling thread.
         runnable.run();
      }
   }

   /**
    * The script stores speed and enabled on the global object. It applies them to the director
    * scheduler, the action-manager scheduler, the global time-scale fields and the DragonBones and
    * Spine time scales, and while enabled it re-applies them every 500 ms. A disabled run applies
    * 1 and clears the earlier interval. For example, scale 2 produces R.__toolkitSpeed=2.0.
    */
   private void evalSpeedScript(float scale, boolean active) {
      String sanitizedScale = Float.toString(scale);
      String js = "(function(){try{var R=typeof window!=='undefined'?window:this;R.__toolkitSpeed=" + sanitizedScale + ";R.__toolkitSpeedEnabled=" + (active ? "true" : "false") + ";function apply(){try{var sp=R.__toolkitSpeedEnabled?R.__toolkitSpeed:1;if(!isFinite(sp)||sp<=0)sp=1;var cc=R.cc;if(!cc||!cc.director)return false;var d=cc.director;var sch=d.getScheduler&&d.getScheduler();if(sch&&sch.setTimeScale)sch.setTimeScale(sp);var am=d.getActionManager&&d.getActionManager();var as=am&&am.getScheduler&&am.getScheduler();if(as&&as.setTimeScale)as.setTimeScale(sp);if(typeof d.globalGameTimeScale==='number')d.globalGameTimeScale=sp;if(d._globalGameTimeScale!==undefined)d._globalGameTimeScale=sp;if(R.dragonBones&&typeof R.dragonBones.timeScale==='number')R.dragonBones.timeScale=sp;if(R.sp&&typeof R.sp.timeScale==='number')R.sp.timeScale=sp;return true;}catch(e){return false;}}R.__toolkitApplySpeed=apply;apply();if(R.__toolkitSpeedTimer)clearInterval(R.__toolkitSpeedTimer);if(R.__toolkitSpeedEnabled){R.__toolkitSpeedTimer=setInterval(function(){try{if(!R.__toolkitSpeedEnabled){clearInterval(R.__toolkitSpeedTimer);R.__toolkitSpeedTimer=0;return;}apply();}catch(_e){}},500);}}catch(e){}})();";

      try {
         // The bridge's evalString is invoked reflectively as a static method; a missing class or
         // an eval error is only logged.
         Class<?> bridge = Class.forName("org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge");
         Method evalString = bridge.getMethod("evalString", String.class);
         Object evalResult = evalString.invoke(null, js);
         Logger.log("CocosCreatorJsbHook", "eval speed=" + this.speedScale + ", enabled=" + this.enabled + ", ret=" + evalResult);
      } catch (Throwable e) {
         Logger.log("CocosCreatorJsbHook", "eval failed", e);
      }
   }

   /**
    * The generation advances even without a top activity, which cancels older pending retries. For
    * example, with setSpeed at 0 ms and again at 500 ms, the first call's 800, 1600 and 3000 ms
    * retries find a newer generation and do nothing.
    */
   public final void scheduleRetries() {
      final int generation = ++this.retryGeneration;
      Activity activity = ToolkitInit.getTopActivity();
      if (activity != null) {
         int[] delays = new int[]{200, 800, 1600, 3000};

         // Only the most recent request re-applies
         for(int delay : delays) {
            this.handler.postDelayed(new Runnable() {
               public void run() {
                  if (generation == SpeedController.this.retryGeneration) {
                     SpeedController.this.applySpeed();
                  }

               }
            }, delay);
         }

      }
   }
}
