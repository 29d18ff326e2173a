/*
 * Performs the legacy Lua time-scale call once for a background executor, times it, and only logs
 * the outcome.
 */
package app.speed;

import util.Logger;
import android.os.SystemClock;

import com.ssy185.sdk.gamehelper.Jni;

public final class LegacyTimeScaleTask implements Runnable {
   public final float scale;

   public LegacyTimeScaleTask(float scale) {
      this.scale = scale;
   }

   public final void run() {
      long start = SystemClock.uptimeMillis();
      boolean ok = false;

      try {
         ok = Jni.luaCcSetTimeScale(this.scale);
      } catch (Throwable e) {
         Logger.log("SpeedNative", "legacy luaCcSetTimeScale failed speed=" + this.scale, e);
         ok = false;
      }

      long costMs = SystemClock.uptimeMillis() - start;
      Logger.log("SpeedNative", "legacy luaCcSetTimeScale async speed=" + this.scale + ", result=" + ok + ", costMs=" + costMs);
      // A false result or a call longer than 800 ms is flagged as unsuitable; nothing else reacts
      // to it.
      if (!ok || costMs > 800L) {
         Logger.warn("SpeedNative", "legacy luaCcSetTimeScale unsuitable result=" + ok + ", costMs=" + costMs);
      }

   }
}
