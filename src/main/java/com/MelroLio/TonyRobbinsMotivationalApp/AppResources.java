package com.MelroLio.TonyRobbinsMotivationalApp;

/**
 * Resource ids that views read by a name of their own.
 */
public final class AppResources {

    public static final class Styleable {
        // Read by both scrim layouts; index 0 is the scrim drawable.
        public static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;
    }
}
