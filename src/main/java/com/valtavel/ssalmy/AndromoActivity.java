/*
 * Subclasses supply the layout, the toolbar switch and the parent answer through abstract methods,
 * which onCreate calls in a fixed order: theme, layout, then toolbar. ParentChecker is a ready
 * test for the parent answer. It uses the activity class names returned by
 * getParentClassNamesArray and checks them against the activities this app declares.
 */
package com.valtavel.ssalmy;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens. onCreate applies the app theme, lets the screen set its content view
 * and, when the screen has a toolbar, makes it the action bar, with the Up arrow only when a parent
 * screen is reachable. Up closes the screen and returns to the one below it.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * A parent screen is reachable when the screen is not the root of its task, so there is a
     * screen to return to, and its getParentClassNamesArray names another activity of this app.
     * The style name the screens pass does not change the answer.
     */
    static class ParentChecker {

        boolean isReachable(Activity activity, String style) {
            // Only an AndromoActivity can name its parents, and a task root has no screen beneath
            // it to return to, so both cases answer false at once.
            if (!(activity instanceof AndromoActivity) || activity.isTaskRoot()) {
                return false;
            }
            String[] names = ((AndromoActivity) activity).getParentClassNamesArray();
            if (names != null) {
                for (String name : names) {
                    // The screen's own class name is skipped, so a screen never counts as its own
                    // parent.
                    if (!name.equals(activity.getClass().getName())) {
                        try {
                            // getActivityInfo throws NameNotFoundException when the name is not an
                            // activity declared by this app, and the loop then tries the next
                            // name. The first name that resolves ends the search with true.
                            // Example: names {own class, a declared activity} give true; names
                            // {own class} or null give false.
                            activity.getPackageManager().getActivityInfo(new ComponentName(activity, name), 0);
                            return true;
                        } catch (PackageManager.NameNotFoundException e) {
                            // not an activity of this app
                        }
                    }
                }
            }
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so the views created from here on are styled by
        // it.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        // The subclass's layout must be set before the toolbar lookup below, or findViewById finds
        // nothing.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                // Once the toolbar is set as the support action bar, getSupportActionBar on the
                // next line returns a bar for it.
                setSupportActionBar(toolbar);
                getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up does not start a parent screen: finishing reveals whatever screen is beneath, and
        // true marks the event handled.
        finish();
        return true;
    }

    /**
     * Sets the screen's title, which the toolbar shows.
     */
    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * The screens inflate their own items before calling this. The base adds none, whatever the
     * flag, and the menu is shown.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addItems) {
        return true;
    }

    /** Sets the screen's layout; called from onCreate. */
    protected abstract void setContentView();

    /**
     * ParentChecker reads these names. Null, or only the screen's own class, means no parent.
     */
    public abstract String[] getParentClassNamesArray();

    /**
     * Its answer decides whether onCreate shows the Up arrow on the toolbar.
     */
    protected abstract boolean isParentReachable();

    /**
     * When false, onCreate leaves any toolbar in the layout unset as the action bar.
     */
    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract void onToolbarSwatchReady(int swatchColor, int textColor);
}
