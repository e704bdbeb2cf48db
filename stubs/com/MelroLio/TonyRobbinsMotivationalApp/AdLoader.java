// Stand-in for the ad service's banner loader. It loads and shows no ad.
package com.MelroLio.TonyRobbinsMotivationalApp;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdLoader {

    private AdLoader() {
    }

    public static void load(Activity activity, LinearLayout adLayout, AdOptions.AdPosition position) {
    }

    public static void loadInto(Activity activity, LinearLayout adLayout) {
    }

    public static void onActivityStopped(Activity activity) {
    }
}
