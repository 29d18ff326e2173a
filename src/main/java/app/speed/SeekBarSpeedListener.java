/*
 * Maps the coarse seek bar to the panel's base speed and reapplies speed on every change.
 */
package app.speed;

import android.widget.SeekBar;

public final class SeekBarSpeedListener implements SeekBar.OnSeekBarChangeListener {
   public final SpeedPanel panel;

   public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
      // Uses half steps with a 0.5 floor: progress 0 or 1 gives 0.5, and 4 gives 2.0.
      this.panel.baseSpeed = Math.max(0.5F, progress * 0.5F);
      this.panel.applySpeed();
   }

   public final void onStartTrackingTouch(SeekBar sb) {
   }

   public final void onStopTrackingTouch(SeekBar sb) {
   }

   public SeekBarSpeedListener(SpeedPanel panel) {
      this.panel = panel;
   }
}
