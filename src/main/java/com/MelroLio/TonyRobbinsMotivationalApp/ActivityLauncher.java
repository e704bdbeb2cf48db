package com.MelroLio.TonyRobbinsMotivationalApp;

import android.app.Activity;
import android.content.Intent;

/**
 * An activity and the intent it starts, kept together so the start can wait, for example until
 * an ad has been shown.
 */
public class ActivityLauncher implements Runnable {

    private final Activity activity;
    private final Intent intent;

    public ActivityLauncher(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
    }
}
