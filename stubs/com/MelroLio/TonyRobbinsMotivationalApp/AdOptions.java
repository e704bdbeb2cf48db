// Stand-in for the ad service's placement options.
package com.MelroLio.TonyRobbinsMotivationalApp;

public final class AdOptions {

    private AdOptions() {
    }

    public enum AdPosition {
        DEFAULT
    }
}
