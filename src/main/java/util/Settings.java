package util;

/**
 * The toolkit's settings. forcedHookType 0 lets HookConfig detect the engine; cocosStrategy null or
 * empty lets SpeedStrategy choose on its own.
 */
public final class Settings {
   public static Settings config = new Settings();
   public int forcedHookType = 0;
   /**
    * Matched ignoring case and surrounding spaces: " Native_Scheduler_Only " selects
    * NATIVE_SCHEDULER_ONLY.
    */
   public String cocosStrategy = null;
}
