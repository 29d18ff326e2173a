package com.mirezo.core;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.ViewGroup;

import app.speed.HookConfig;
import app.speed.SpeedPanel;

import java.lang.ref.WeakReference;

/**
 * The toolkit's start. The game's launch activity calls init once; from then on the top activity
 * follows the resumed one.
 */
public final class ToolkitInit {
   /**
    * Starts empty, so getTopActivity returns null until init runs.
    */
   public static WeakReference<Activity> topActivity = new WeakReference<>(null);

   public static Activity getTopActivity() {
      return topActivity.get();
   }

   public static void init(Activity activity) {
      // Set now, because the first onActivityResumed arrives only after this onCreate has
      // returned.
      topActivity = new WeakReference<>(activity);
      activity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
         public void onActivityResumed(Activity resumed) {
            // A weak reference, so holding the top activity never keeps a finished one alive.
            topActivity = new WeakReference<>(resumed);
         }

         public void onActivityDestroyed(Activity destroyed) {
            // Only the current top is cleared; destroying a background activity leaves the
            // reference as it is.
            if (getTopActivity() == destroyed) {
               topActivity = new WeakReference<>(null);
            }
         }

         public void onActivityCreated(Activity a, Bundle savedInstanceState) {
         }

         public void onActivityStarted(Activity a) {
         }

         public void onActivityPaused(Activity a) {
         }

         public void onActivityStopped(Activity a) {
         }

         public void onActivitySaveInstanceState(Activity a, Bundle outState) {
         }
      });
      HookConfig.getInstance().init(activity);
      int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 280, activity.getResources().getDisplayMetrics());
      // The panel is 280dp wide and as tall as its content, added on top of the activity's content
      // view.
      activity.addContentView(new SpeedPanel(10.0F, activity), new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
   }
}
