package com.MelroLio.TonyRobbinsMotivationalApp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class NavigationDrawerTest {

    @Test
    public void drawerListsTopLevelScreensAndOpensTheChosenOne() {
        Facebook69882 activity = Robolectric.buildActivity(Facebook69882.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        DrawerLayout drawer = (DrawerLayout) content.getChildAt(0);
        drawer.openDrawer(Gravity.START);
        ShadowLooper.idleMainLooper();

        ListView list = (ListView) ((ViewGroup) drawer.getChildAt(1)).getChildAt(0);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(activity.getString(R.string.Podcast39100_activity_title), list.getAdapter().getItem(0));
        assertEquals(activity.getString(R.string.Facebook69882_activity_title), list.getAdapter().getItem(1));

        list.performItemClick(null, 0, 0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(activity.getPackageName() + ".Podcast39100", started.getComponent().getClassName());
    }
}
