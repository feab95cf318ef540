package com.mivorio.dev137436.app459684;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. onCreate shows the subclass's layout through setContentView(); when
 * isToolbarEnabled() and that layout holds a Toolbar with id toolbar, the Toolbar becomes the
 * support action bar (the screen's theme must then have no window action bar).
 */
public abstract class MivorioActivity extends AppCompatActivity {

    static class ParentNavigationHelper {
        /**
         * The parent is reachable when one of the activity's parent class names is an activity
         * declared in this app. Parents of every style are accepted.
         */
        boolean isParentReachable(Activity activity, String style) {
            if (!(activity instanceof MivorioActivity)) {
                return false;
            }
            for (String className : ((MivorioActivity) activity).getParentClassNamesArray()) {
                try {
                    activity.getPackageManager().getActivityInfo(
                            new ComponentName(activity, className), 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    // Not declared: try the next one.
                }
            }
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                // -1: the toolbar keeps its theme's colours.
                onToolbarSwatchReady(-1, -1);
            }
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
        }
    }

    /** Shows the screen's layout; called by onCreate. */
    protected abstract void setContentView();

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return false;
    }

    /** Called with the toolbar's bar and text colours once it is set; -1 means the theme's. */
    protected void onToolbarSwatchReady(int barColor, int textColor) {
    }

    /** Class names of the activities this screen navigates up to. */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    /** Called when a delayed ad may load; the base loads none. */
    public void onDelayedAdLoad() {
    }

    /**
     * Ends a subclass's onCreateOptionsMenu after it has inflated its items with inflater; the
     * base adds no items of its own.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addItems) {
        return super.onCreateOptionsMenu(menu);
    }

    public void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
