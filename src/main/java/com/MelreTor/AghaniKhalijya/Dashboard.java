/*
 * Builds the start list from two string arrays. The titles are shown, and a click hands
 * ActivityLauncher the class name at the same position. The options menu has one About item, which
 * opens the dialog from AboutDialogFactory.
 */
package com.MelreTor.AghaniKhalijya;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

/**
 * The app's start. Lists the album screens and the store link, and opens the one clicked through
 * ActivityLauncher.
 */
public class Dashboard extends SherlockListActivity {
    /**
     * Read in onCreate. It must match titles in length and order, because a click indexes both
     * arrays with the same position.
     */
    private String[] classNames;
    private String[] titles;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        classNames = getResources().getStringArray(R.array.dashboard_classes);
        titles = getResources().getStringArray(R.array.dashboard_titles);
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id) {
        ActivityLauncher.launch(this, classNames[position], titles[position]);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(R.string.menu_about);
        return true;
    }

    /**
     * The menu's only item is About.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every selection opens About, because no item id is checked.
        AboutDialogFactory.createAboutDialog(this).show();
        return true;
    }
}
