/*
 * Static helpers that the album screen calls around its ActionBarSherlock bar; they keep no state
 * of their own. In onCreate the screen reads the application theme, sets logo and up display, and
 * titles the bar from its own label. In onStart it switches title display back on, and
 * onOptionsItemSelected passes any item it did not consume to handleOptionsItem. ABOUT_DIALOG must
 * equal the id the screen's onCreateDialog builds its About dialog for, which is 0 in Audio63293.
 */
package com.MelreTor.AghaniKhalijya;

import android.app.Activity;
import android.content.Context;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.MenuItem;

/**
 * The album screens' action bar: its theme, home/up button, title and the menu items every screen
 * shares (About, and home/up back to the list of albums).
 */
public final class ActionBarHelper {
    /** The About dialog's id in every album screen. */
    private static final int ABOUT_DIALOG = 0;

    /**
     * The theme the app runs with.
     */
    static int getThemeStyle(Context context) {
        // Reads the theme declared for the whole application, so every screen gets the same value;
        // Audio63293 calls this only while its themeId is still -1.
        return context.getApplicationInfo().theme;
    }

    /**
     * The screen's action bar, or null for a screen without one.
     */
    static ActionBar getActionBar(Activity activity) {
        // Any activity that is not a SherlockListActivity yields null, so callers must check
        // before using the result.
        return activity instanceof SherlockListActivity
                ? ((SherlockListActivity) activity).getSupportActionBar() : null;
    }

    static void setupActionBar(ActionBar actionBar, boolean useLogo, boolean homeAsUp) {
        actionBar.setDisplayUseLogoEnabled(useLogo);
        actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
    }

    /**
     * Titles the bar with the screen's own label, the album name.
     */
    static void applyTheme(Activity activity, ActionBar actionBar, int themeStyle) {
        actionBar.setTitle(activity.getTitle());
    }

    /**
     * Shows the bar's title again when a screen comes back.
     */
    static void applyActionBarTheme(ActionBar actionBar, int themeStyle) {
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
        }
    }

    static String getAppTitle(Context context, int themeStyle) {
        return context.getString(R.string.app_name);
    }

    /**
     * About opens the About dialog; home/up closes the screen, back to the list of albums.
     */
    @SuppressWarnings("deprecation")
    static boolean handleOptionsItem(Activity activity, MenuItem item) {
        // A true return tells Audio63293 the item is consumed, so it skips its superclass; ids
        // other than these two return false.
        if (item.getItemId() == R.id.about) {
            activity.showDialog(ABOUT_DIALOG);
            return true;
        }
        if (item.getItemId() == android.R.id.home) {
            activity.finish();
            return true;
        }
        return false;
    }
}
