package com.MelroLio.TonyRobbinsMotivationalApp;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Base of the app's screens. It sets the subclass's layout, makes R.id.toolbar the action bar,
 * and adds the navigation: a drawer listing the top-level screens on a top-level screen, an Up
 * arrow back to the parent on a detail screen.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen's parents can be reached with a navigation style. Only "material",
     * the navigation drawer, is supported, and only while it is the app's navigation_style.
     */
    public static class NavigationHelper {
        public boolean isParentReachable(Context context, String navigationStyle) {
            return "material".equals(navigationStyle)
                    && navigationStyle.equals(context.getString(R.string.navigation_style));
        }
    }

    // The drawer's toggle on the toolbar; null on screens without a drawer.
    private ActionBarDrawerToggle drawerToggle;

    // A screen's title is R.string.<class name>_activity_title.
    static String getActivityTitle(Context context, String className) {
        return context.getString(context.getResources().getIdentifier(
                className + "_activity_title", "string", context.getPackageName()));
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    // The top-level screens by class name relative to the package.
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    // Sets the screen's layout; called first thing in onCreate.
    protected abstract void setContentView();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        Toolbar toolbar = null;
        if (isToolbarEnabled()) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
        }

        if (isParentReachable()) {
            if (isDetailActivity()) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            } else {
                addNavigationDrawer(toolbar);
            }
        }
    }

    // Wraps the layout in a drawer whose panel lists the top-level screens by their titles.
    // Choosing one opens it.
    private void addNavigationDrawer(Toolbar toolbar) {
        ViewGroup contentFrame = (ViewGroup) findViewById(android.R.id.content);
        View content = contentFrame.getChildAt(0);
        contentFrame.removeView(content);
        final DrawerLayout drawer = new DrawerLayout(this);
        drawer.addView(content, new DrawerLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        final String[] classNames = getParentClassNamesArray();
        String[] titles = new String[classNames.length];
        for (int i = 0; i < classNames.length; i++) {
            titles[i] = getActivityTitle(this, classNames[i]);
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                drawer.closeDrawers();
                // The screen already shown is not opened again.
                String className = getPackageName() + "." + classNames[position];
                if (!className.equals(AndromoActivity.this.getClass().getName())) {
                    startActivity(new Intent().setClassName(AndromoActivity.this, className));
                }
            }
        });

        // The panel takes the window's background so the content does not show through.
        ScrimInsetsFrameLayout panel = new ScrimInsetsFrameLayout(this, null);
        TypedArray background = obtainStyledAttributes(new int[] {android.R.attr.windowBackground});
        panel.setBackground(background.getDrawable(0));
        background.recycle();
        panel.addView(list);
        // 280dp wide, at the start edge
        drawer.addView(panel, new DrawerLayout.LayoutParams(
                (int) (280 * getResources().getDisplayMetrics().density),
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.START));
        setContentView(drawer);

        drawerToggle = new ActionBarDrawerToggle(this, drawer, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(drawerToggle);
    }

    // Once the layout is complete the toolbar colour is the theme's; the text colour (-1) is
    // left to the theme.
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (drawerToggle != null) {
            drawerToggle.syncState();
        }
        onToolbarSwatchReady(ThemeResolver.resolve(this), -1);
    }

    protected void onToolbarSwatchReady(int color, int textColor) {
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    // Subclasses inflate their own items and hand the menu on; showMenu is the result.
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu) {
        super.onCreateOptionsMenu(menu);
        return showMenu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow of a detail screen goes back to the parent screen below it.
        if (item.getItemId() == android.R.id.home && isDetailActivity()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // Ads load here once the screen has settled; the base screen has none.
    public void onDelayedAdLoad() {
    }
}
