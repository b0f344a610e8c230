/*
 * Base activity for the app's screens. In onCreate it sets up each screen's content and action
 * bar, and in onPostCreate it passes the primary colour to the screen. It schedules
 * onDelayedAdLoad one second after every resume and cancels it on pause. Leaving with back shows
 * an interstitial before finishing, and the home button finishes the screen. ParentChecker decides
 * whether the up arrow shows by looking each declared parent class up in the package manager.
 */
package com.mivorio.dev794332.app950522;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: sets the screen's content and action bar up, hands it the
 * toolbar's colours, asks it to load its ads once it is showing (onDelayedAdLoad), and shows an
 * interstitial when the user leaves it.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /** How long a screen shows before its ads load. */
    private static final long AD_LOAD_DELAY_MILLIS = 1000;

    /** Tells whether a screen's parent screens are part of this app. */
    static class ParentChecker {
        /**
         * True when one of the activity's parent classes is an activity of this app. A name that
         * starts with "." is relative to the package of the given UI variant.
         */
        boolean isReachable(MivorioActivity activity, String variant) {
            // Returns at the first name the package manager resolves; the default empty array
            // gives false.
            for (String name : activity.getParentClassNamesArray()) {
                // For example, ".MainActivity" with variant "material" becomes the package name
                // plus ".material.MainActivity"; any other name is taken as a full class name.
                String className = name.startsWith(".") ? activity.getPackageName() + "." + variant + name : name;
                try {
                    // NameNotFoundException means the class is not a declared activity of this
                    // package, and the next name is tried.
                    activity.getPackageManager().getActivityInfo(new ComponentName(activity, className), 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    // not a screen of this app
                }
            }
            return false;
        }
    }

    /**
     * Created while the activity is constructed on the main thread, so the delayed ad load runs on
     * the main thread.
     */
    private final Handler handler = new Handler();
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /** Sets the screen's content view. */
    protected abstract void setContentView();

    /** The classes of the screen's parent screens, which the up button would go back to. */
    protected String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isParentReachable() {
        // Relative parent names always resolve under the "material" variant.
        return new ParentChecker().isReachable(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /** Whether the screen colours the window's status bar with its toolbar colour. */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** Whether the screen shows one item in detail rather than a list. */
    protected boolean isDetailActivity() {
        return false;
    }

    protected String getActivityTitleForAnalytics() {
        return getTitle().toString();
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    /**
     * Gives the screen the toolbar's colours; a screen that colours its own views with them
     * overrides it.
     *
     * @param toolbarColor    the toolbar's background, or -1 for none
     * @param foregroundColor the colour that reads on it, or -1 to take it from the toolbar theme
     */
    protected void onToolbarSwatchReady(int toolbarColor, int foregroundColor) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view is set before the action bar is read, and the action bar can be null
        // for screens without one.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (!isToolbarEnabled()) actionBar.hide();
            // The up arrow shows only when some parent class resolves to an activity of this app.
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The screen's content is set up by now. The foreground is passed as -1, so screens take
        // it from the toolbar theme.
        int toolbarColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
        if (getHandleCustomWindowColor()) getWindow().setStatusBarColor(toolbarColor);
        onToolbarSwatchReady(toolbarColor, -1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume schedules one load and onPause removes it, so a screen left within the
        // second never loads its ads.
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
    }

    @Override
    protected void onPause() {
        handler.removeCallbacks(delayedAdLoad);
        super.onPause();
    }

    /** Loads the interstitial shown when the user leaves; screens add their banner. */
    public void onDelayedAdLoad() {
        AdConsent.loadInterstitial(this);
    }

    @Override
    public void onBackPressed() {
        // Called before super, which finishes the activity.
        AdConsent.showInterstitial(this);
        super.onBackPressed();
    }

    void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    /** Creates the screen's options menu, which the screen has inflated; it shows unless hidden. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hidden) {
        // The menu shows only when super returns true and hidden is false.
        return super.onCreateOptionsMenu(menu) && !hidden;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Finishes this screen instead of starting the parent, which returns to whatever lies
            // beneath it in the back stack.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
