/*
 * Wraps one native setEnabled call for an executor; stopSpeed queues it with false to disable the
 * Cocos hook away from the calling thread.
 */
package app.speed;

import com.mirezo.speed.SpeedNative;

public final class SpeedToggleTask implements Runnable {
   public final SpeedNative speedNative;
   public final boolean enabled;

   public SpeedToggleTask(SpeedNative speedNative, boolean enabled) {
      this.speedNative = speedNative;
      this.enabled = enabled;
   }

   public final void run() {
      this.speedNative.setEnabled(this.enabled);
   }
}
