/*
 * Maps the fine seek bar to the panel's fractional speed part and reapplies speed on every change.
 */
package app.speed;

import android.widget.SeekBar;

public final class SeekBarScaleListener implements SeekBar.OnSeekBarChangeListener {
   public final SpeedPanel panel;

   public SeekBarScaleListener(SpeedPanel panel) {
      this.panel = panel;
   }

   public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
      // Divides progress by 100 and clamps the result to 0..0.99; for example, 37 gives 0.37 and
      // 150 gives 0.99.
      this.panel.fineTune = Math.max(0.0F, Math.min(progress / 100.0F, 0.99F));
      this.panel.applySpeed();
   }

   public final void onStartTrackingTouch(SeekBar sb) {
   }

   public final void onStopTrackingTouch(SeekBar sb) {
   }
}
