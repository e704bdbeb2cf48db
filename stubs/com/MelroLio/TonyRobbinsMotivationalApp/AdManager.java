// Stand-in for the ad service's content ads and the interstitial shown before a screen opens.
// It shows no ad; launch() starts the screen at once.
package com.MelroLio.TonyRobbinsMotivationalApp;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdManager {

    private AdManager() {
    }

    public static void loadContentAd(Activity activity, LinearLayout contentAdLayout) {
    }

    public static void launch(Activity activity, ActivityLauncher launcher) {
        launcher.run();
    }

    public static void onRestart() {
    }
}
