/*
 * Action-bar share item that builds its menu on demand. setShareIntent hands the intent to the
 * ActivityChooserModel for the history file. Each time the submenu opens, it is refilled from that
 * model, and a pick is passed back to the model, which returns the intent to start.
 */
package com.MelreTor.AghaniKhalijya;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.View;

import com.actionbarsherlock.view.ActionProvider;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;

/**
 * The action bar's share item: a submenu of the apps that handle the share intent, in the order
 * the ActivityChooserModel of the history file keeps them. The chosen app is started and recorded
 * in that history, so the apps used most come first.
 */
public class ShareActionProvider extends ActionProvider implements MenuItem.OnMenuItemClickListener {

    private final Context context;
    /**
     * Used when setShareHistoryFileName is never called; every model lookup here passes the
     * current value.
     */
    private String historyFileName = "share_history.xml";

    public ShareActionProvider(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Sets the file the history of choices is kept in; call it before setShareIntent.
     */
    public void setShareHistoryFileName(String historyFileName) {
        this.historyFileName = historyFileName;
    }

    /**
     * Sets the intent the listed apps handle and the chosen one receives.
     */
    public void setShareIntent(Intent shareIntent) {
        // The model is looked up by file name, so changing the name afterwards points later
        // lookups at a different history.
        ActivityChooserModel.get(context, historyFileName).setIntent(shareIntent);
    }

    /**
     * No view of its own: the item opens the submenu.
     */
    @Override
    public View onCreateActionView() {
        return null;
    }

    @Override
    public boolean hasSubMenu() {
        return true;
    }

    @Override
    public void onPrepareSubMenu(SubMenu subMenu) {
        // Clearing first stops items from piling up when the submenu is opened again.
        subMenu.clear();
        ActivityChooserModel model = ActivityChooserModel.get(context, historyFileName);
        PackageManager packageManager = context.getPackageManager();
        int count = model.getActivityCount();
        for (int i = 0; i < count; i++) {
            ResolveInfo activity = model.getActivity(i);
            // Position i serves as both the item id and its order, and onMenuItemClick hands that
            // id back to the model as the position.
            subMenu.add(0, i, i, activity.loadLabel(packageManager))
                    .setIcon(activity.loadIcon(packageManager))
                    .setOnMenuItemClickListener(this);
        }
    }

    /**
     * Starts the app at the item's position and records the choice.
     */
    public boolean onMenuItemClick(MenuItem item) {
        // The id is the position given in onPrepareSubMenu, so the model must still list the same
        // apps in the same order when the click arrives.
        Intent launchIntent = ActivityChooserModel.get(context, historyFileName).chooseActivity(item.getItemId());
        if (launchIntent != null) {
            context.startActivity(launchIntent);
        }
        // The click counts as handled even when the model returned no intent.
        return true;
    }
}
