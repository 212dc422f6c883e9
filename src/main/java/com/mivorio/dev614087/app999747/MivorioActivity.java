package com.mivorio.dev614087.app999747;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toolbar;

/**
 * The base of the playlist pages: it sets the page's content view and its toolbar (the layout's
 * R.id.toolbar, as the action bar), loads the ads a moment after the page shows, and goes Up to the
 * parent page that getParentClassNamesArray() names.
 */
public abstract class MivorioActivity extends Activity {

    /**
     * Finds the page's parent: the first of its parent class names (fully qualified) that is an
     * activity of this app.
     */
    public static class ParentChecker {

        /**
         * Whether the page can go Up to its parent. style is the navigation style the page uses
         * ("material": the toolbar's Up arrow).
         */
        public boolean isReachable(MivorioActivity activity, String style) {
            // style doesn't change the answer: a page can go Up only when findParent() finds a
            // parent.
            return (findParent(activity) != null);
        }

        ComponentName findParent(MivorioActivity activity) {
            String[] classNames = activity.getParentClassNamesArray();
            if (classNames == null)
                return null;

            for (String className : classNames) {
                ComponentName component = new ComponentName(activity, className);
                try {
                    // Throws NameNotFoundException when this app declares no such activity. The
                    // array's order sets the priority: the first declared class wins.
                    activity.getPackageManager().getActivityInfo(component, 0);
                    return component;
                } catch (PackageManager.NameNotFoundException e) {
                    // not an activity of this app: try the next one
                }
            }

            return null;
        }
    }

    private static final long AD_LOAD_DELAY_MILLIS = 1000;

    /**
     * Created with the activity on the main thread, so delayedAdLoad runs on the UI thread.
     */
    private final Handler adHandler = new Handler();
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    private Toolbar toolbar;

    /** Sets the page's layout (called by onCreate before the toolbar is looked up). */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    /** A detail page goes Up by closing itself, back to the page that opened it. */
    protected abstract boolean isDetailActivity();

    /** Whether the page wants the status bar colored with its toolbar's color swatch. */
    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /** The class names of the parent pages (fully qualified); Up goes to the first that is an activity of this app. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    /**
     * Called once the page is created, with the toolbar's color (-1 if it has none) and the
     * color for text over it (-1: the page reads it from its toolbar theme).
     */
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    }

    /** Called a moment after the page is resumed: the page loads its ads here. */
    public void onDelayedAdLoad() {
    }

    /** The object the page keeps across a configuration change (a rotation). */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    @Override
    public final Object onRetainNonConfigurationInstance() {
        // Final, so pages keep their state through onRetainCustomNonConfigurationInstance()
        // instead.
        return onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView();

        if (isToolbarEnabled()) {
            // toolbar stays null when it is disabled or the layout has none; onPostCreate then
            // skips the swatch.
            toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setActionBar(toolbar);
                getActionBar().setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        if (toolbar != null) {
            // -1 stands for "no color". It is also the ARGB value 0xFFFFFFFF, opaque white, so a
            // white toolbar reports the same value as one without a ColorDrawable.
            int swatchColor = -1;
            Drawable background = toolbar.getBackground();
            if (background instanceof ColorDrawable)
                swatchColor = ((ColorDrawable) background).getColor();

            // Window.setStatusBarColor exists only from API 21 (Lollipop).
            if (getHandleCustomWindowColor() && (background instanceof ColorDrawable) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP))
                getWindow().setStatusBarColor(swatchColor);

            onToolbarSwatchReady(swatchColor, -1);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Each resume restarts the 1-second delay, and onPause removes the pending run, so ads
        // load only on a page that stayed in front for a second.
        adHandler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
    }

    @Override
    protected void onPause() {
        adHandler.removeCallbacks(delayedAdLoad);

        super.onPause();
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);

        ActionBar actionBar = getActionBar();
        if (actionBar != null)
            actionBar.setTitle(resId);
    }

    /**
     * Ends the page's onCreateOptionsMenu(Menu), once it has inflated its own menu. The pages
     * have no child pages, so they pass false: there are no child menu groups to add.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addChildGroups) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            navigateUp();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void navigateUp() {
        if (!isDetailActivity()) {
            ComponentName parent = new ParentChecker().findParent(this);
            if (parent != null) {
                Intent upIntent = new Intent().setComponent(parent);
                // CLEAR_TOP with SINGLE_TOP brings an existing parent in the task to the front and
                // closes the pages above it, instead of creating a second parent.
                upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(upIntent);
            }
        }

        // Runs even when no parent is found, so Up always closes this page.
        finish();
    }
}
