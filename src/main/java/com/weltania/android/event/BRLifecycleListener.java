package com.weltania.android.event;

import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;

/**
 * Activity lifecycle callbacks plus the three that the game's activity forwards to the channel.
 */
public interface BRLifecycleListener extends Application.ActivityLifecycleCallbacks {
    /**
     * These are not Android callbacks; they fire only when the game calls the channel's dispatch
     * methods.
     */
    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onConfiguration(Configuration newConfig);
}
