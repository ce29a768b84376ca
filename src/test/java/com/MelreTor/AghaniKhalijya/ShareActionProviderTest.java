/*
 * Tests the action bar's share item on Audio63296 and the ActivityChooserModel history behind it.
 * newProcess() acts as a process start: it clears the static sRegistries map, so no model survives
 * in memory, and it registers two apps that accept text/plain sends. awaitHistory() drains the
 * static history executor and then the main looper, so queued history work is finished before
 * anything is checked. The first test shares once, restarts and checks that the choice ranks
 * first; the others check PackageScoreRanker's weights and the model's record limit directly.
 */
package com.MelreTor.AghaniKhalijya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.SubMenu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

/**
 * The action bar's share item on Audio63296, and the ranking rules of its share history.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareActionProviderTest {
    /**
     * NOTES is never registered with the package manager, so it appears only where a test lists it
     * by hand.
     */
    private static final ComponentName MAIL = new ComponentName("org.example.mail", "org.example.mail.Send");
    private static final ComponentName CHAT = new ComponentName("org.example.chat", "org.example.chat.Send");
    private static final ComponentName NOTES = new ComponentName("org.example.notes", "org.example.notes.Add");

    private final Context app = RuntimeEnvironment.getApplication();

    /** A fresh process: no history models in memory, and two apps that take shared text. */
    @Before
    public void newProcess() throws Exception {
        ((Map) historyField("sRegistries").get(null)).clear();
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        // Each app gets a SEND filter with the default category and the text/plain type, so each
        // one resolves a text share. addActivityIfNotPresent keeps a second call within one test
        // from adding the activity twice.
        for (ComponentName target : new ComponentName[] {MAIL, CHAT}) {
            packages.addActivityIfNotPresent(target);
            IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addDataType("text/plain");
            packages.addIntentFilterForActivity(target, filter);
        }
    }

    private static Field historyField(String name) throws Exception {
        Field field = ActivityChooserModel.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** Waits for the history loads and saves queued so far, then runs what they posted. */
    private static void awaitHistory() throws Exception {
        ((ExecutorService) historyField("sExecutor").get(null)).submit(() -> { }).get();
        // The empty task submitted above finishes after the earlier ones only if sExecutor runs
        // tasks in order. Once it has finished, idling the main looper delivers what those tasks
        // posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static SubMenu openShareItem(Audio63296 screen) throws Exception {
        // A bare ActionBarSherlock MenuBuilder takes the place of the action bar's menu. History
        // is awaited between creating the menu and opening the share item, so the item lists the
        // apps in their loaded order.
        MenuBuilder menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        awaitHistory();
        menu.performIdentifierAction(R.id.share, 0);
        return menu.findItem(R.id.share).getSubMenu();
    }

    @Test
    public void listsTheShareAppsStartsTheChosenOneAndRanksItFirstAfterARestart() throws Exception {
        Host.prepare();
        Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
        shadowOf(dashboard.getListView()).performItemClick(1);
        Intent launch = shadowOf(dashboard).getNextStartedActivity();
        ActivityController<Audio63296> controller = Robolectric.buildActivity(Audio63296.class, launch).setup();
        Host.runStartedServices();
        // Playing row 0 gives the share text its track name, as the assertion on "Listening to
        // Track 1" below expects.
        shadowOf(controller.get().getListView()).performItemClick(0);
        Host.runStartedServices();

        SubMenu apps = openShareItem(controller.get());
        // The two apps are MAIL and CHAT; NOTES has no filter and is not listed.
        assertEquals(2, apps.size());
        // The item titles here are the activities' class names, which is why a title can be
        // compared with the started component below.
        CharSequence second = apps.getItem(1).getTitle();
        apps.performIdentifierAction(1, 0);
        Intent started = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, started.getAction());
        assertEquals(second, started.getComponent().getClassName());
        assertEquals("Listening to Track 1", started.getStringExtra(Intent.EXTRA_TEXT));
        // Lets the history write for this choice finish before the screen goes away.
        awaitHistory();

        controller.pause().stop().destroy();
        // With the registry cleared, the relaunched screen's model must read the choice back
        // rather than find it in memory.
        newProcess();
        controller = Robolectric.buildActivity(Audio63296.class, launch).setup();
        assertEquals(second, openShareItem(controller.get()).getItem(0).getTitle());
    }

    /**
     * Only the package and class names are set, and the entry is wrapped with a null first
     * argument.
     */
    private static WeightedResolveInfo entry(ComponentName component) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = component.getPackageName();
        info.activityInfo.name = component.getClassName();
        return new WeightedResolveInfo(null, info);
    }

    @Test
    public void rankerDampsOlderChoicesAndSkipsUnlistedPackages() {
        WeightedResolveInfo mail = entry(MAIL);
        WeightedResolveInfo chat = entry(CHAT);
        WeightedResolveInfo notes = entry(NOTES);
        // The list must be mutable because onListsLoaded reorders it in place. NOTES starts first
        // to show that the order is rebuilt from the weights.
        List activities = new ArrayList(Arrays.asList(notes, mail, chat));
        // The unlisted package's record comes last and carries the largest weight, 5, yet it
        // neither enters the list nor changes the other weights.
        List history = Arrays.asList(
                new ActivityTimeWeight(MAIL, 1, 1f),
                new ActivityTimeWeight(CHAT, 2, 1f),
                new ActivityTimeWeight(new ComponentName("org.example.gone", "org.example.gone.Send"), 3, 5f));

        new PackageScoreRanker(null, (byte) 0).onListsLoaded(activities, history);

        // Worked through: CHAT, the later of the two listed records, keeps its full 1, and MAIL,
        // one record earlier, is damped to 1 × 0.95 = 0.95. Had the gone package's record counted
        // as a step, CHAT would be 0.95 and MAIL 0.9025. NOTES has no record, so it stays at 0 and
        // sorts last.
        assertSame(chat, activities.get(0));
        assertSame(mail, activities.get(1));
        assertSame(notes, activities.get(2));
        assertEquals(1f, chat.weight, 0f);
        assertEquals(0.95f, mail.weight, 0f);
        assertEquals(0f, notes.weight, 0f);
    }

    /**
     * Matches on the package name only, and gives -1 when the app is not listed.
     */
    private static int indexOf(ActivityChooserModel model, ComponentName component) {
        for (int i = 0; i < model.getActivityCount(); i++) {
            if (model.getActivity(i).activityInfo.packageName.equals(component.getPackageName()))
                return i;
        }
        return -1;
    }

    @Test
    public void historyKeepsTheNewestFiftyAndADefaultPickOutweighsTheFirst() throws Exception {
        ActivityChooserModel model = ActivityChooserModel.get(app, "ranking");
        model.setIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"));
        // One MAIL choice followed by 50 CHAT choices makes 51 in all, one more than the 50
        // records that remain.
        model.chooseActivity(indexOf(model, MAIL));
        for (int i = 0; i < 50; i++)
            model.chooseActivity(indexOf(model, CHAT));
        assertEquals(50, model.historyRecords.size());
        assertEquals(CHAT, ((ActivityTimeWeight) model.historyRecords.get(0)).component);
        assertEquals(CHAT.getPackageName(), model.getDefaultActivity().activityInfo.packageName);

        // Setting MAIL as the default moves it ahead despite CHAT's fifty picks.
        model.setDefaultActivityWeight(indexOf(model, MAIL));
        assertEquals(MAIL.getPackageName(), model.getDefaultActivity().activityInfo.packageName);
        // Lets the saves these choices queued finish before the test ends and the next one clears
        // the registry.
        awaitHistory();
    }
}
