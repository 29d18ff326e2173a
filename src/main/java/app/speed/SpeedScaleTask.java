/*
 * Wraps one native setSpeed call so it can be handed to an executor, with the scale fixed at
 * creation.
 */
package app.speed;

import com.mirezo.speed.SpeedNative;

public final class SpeedScaleTask implements Runnable {
   public final SpeedNative speedNative;
   public final float scale;

   public SpeedScaleTask(SpeedNative speedNative, float scale) {
      this.speedNative = speedNative;
      this.scale = scale;
   }

   public final void run() {
      this.speedNative.setSpeed(this.scale);
   }
}
