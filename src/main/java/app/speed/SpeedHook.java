package app.speed;

/**
 * The cocos2d-x (type 1) hook: each speed change runs the strategy chain of SpeedStrategy.
 */
public final class SpeedHook {
   public static SpeedHook instance;

   /**
    * The SpeedStrategy is created once and shared, so its fail counts carry over from one call to
    * the next.
    */
   public final void setSpeed(float scale, boolean enable) {
      if (SpeedStrategy.instance == null) {
         SpeedStrategy.instance = new SpeedStrategy();
      }

      SpeedStrategy.instance.chooseAndRun(scale, enable);
   }
}
