package util;

import android.util.Log;

/**
 * The toolkit's one logger. Lines go to android.util.Log with the "[Toolkit] " prefix, and only
 * while enabled is true.
 */
public final class Logger {
   /**
    * Static and read on every call, so setting it to false silences all three methods at once.
    */
   public static boolean enabled = true;

   public static void log(String tag, String msg) {
      if (enabled) {
         Log.d(tag, "[Toolkit] " + msg);
      }
   }

   public static void log(String tag, String msg, Throwable t) {
      if (enabled) {
         Log.e(tag, "[Toolkit] " + msg, t);
      }
   }

   public static void warn(String tag, String msg) {
      if (enabled) {
         Log.w(tag, "[Toolkit] " + msg);
      }
   }
}
