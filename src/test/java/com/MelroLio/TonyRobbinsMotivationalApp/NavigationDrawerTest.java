/*
 * Starts the Podcast39100 screen inside a ServiceHost, opens its navigation drawer and checks the
 * entries and clicks of the drawer list. The test releases the activity, the host and the static
 * playlist itself, since the class has no teardown method.
 */
package com.MelroLio.TonyRobbinsMotivationalApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class NavigationDrawerTest {

    @Test
    public void theListsDrawerListsTheTopLevelScreensAndOpensTheWebPageScreen() {
        // The list screen binds these services as it starts.
        ServiceHost host = new ServiceHost(AudioService.class, AudioCacheService.class,
                Podcast39100_PlaylistManager.class);
        ActivityController<Podcast39100> controller = Robolectric.buildActivity(Podcast39100.class).setup();
        Podcast39100 activity = controller.get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The drawer layout is the first child of the content view.
        DrawerLayout drawer = (DrawerLayout) content.getChildAt(0);
        drawer.openDrawer(Gravity.START);
        // Runs the work that opening the drawer posts to the main looper.
        ShadowLooper.idleMainLooper();

        // The list is the first child of the drawer panel, which is the drawer layout's second
        // child.
        ListView list = (ListView) ((ViewGroup) drawer.getChildAt(1)).getChildAt(0);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(activity.getString(R.string.Podcast39100_activity_title), list.getAdapter().getItem(0));
        assertEquals(activity.getString(R.string.Facebook69882_activity_title), list.getAdapter().getItem(1));

        // The screen already shown is not opened again.
        list.performItemClick(null, 0, 0);
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Clicking the second entry starts the Facebook69882 screen.
        list.performItemClick(null, 1, 1);
        assertEquals(Facebook69882.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Destroyed before the host so the screen lets go of its services first.
        controller.pause().stop().destroy();
        host.destroy();
        Podcast39100_PlaylistManager.setCurrentPlaylist(null);
    }
}
