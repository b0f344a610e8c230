/*
 * Test helper that starts a screen activity as a launcher would and then reads and works its list.
 * Each start first sets Robolectric's media and storage shadows and makes the two services
 * bindable through Host, then builds the activity and waits until the list has rows. Row lookups
 * lay the list out at a fixed 480×800 size so its rows exist. The context-menu helpers build a
 * row's menu and pass the chosen item to the activity, as a long press would.
 */
package com.mivorio.dev794332.app950522;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Environment;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Starts a screen as a launcher does, with the host's part of Host, and works its list. */
final class Screen {

    /**
     * Only static helpers; never instantiated.
     */
    private Screen() {}

    /** The launcher intent of the screen class, as the package manager resolves it from the manifest. */
    static Intent launcherIntent(Class<? extends Activity> type) {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // Only activities in this package that declare MAIN and LAUNCHER are listed; matching by
        // class name picks this screen's entry, and a screen with no entry fails the test at once.
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launcher, 0)) {
            if (info.activityInfo.name.equals(type.getName())) return launcher.setClassName(app, info.activityInfo.name);
        }
        throw new AssertionError(type.getName() + " has no launcher entry");
    }

    /**
     * Starts the screen from its launcher intent and waits until its list shows its tracks. Every
     * data source holds 30 seconds of audio.
     */
    static <T extends Activity> T start(Class<T> type) {
        // ShadowMediaPlayer gives every source a duration of 30000 ms; see launch.
        return launch(type, launcherIntent(type), null).get();
    }

    /** As start, with the intent given, and restored from the state when there is one. */
    static <T extends Activity> ActivityController<T> launch(Class<T> type, Intent intent, Bundle state) {
        Application app = RuntimeEnvironment.getApplication();
        // MediaInfo of 30000 ms duration with a preparation delay of 0.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
        // External storage is reported as mounted for every screen.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Both services are made bindable before setup, which runs create, start and resume in one
        // call.
        Host.bindable(new Intent("com.mivorio.dev794332.app950522.audio.action.START", null, app, AudioService.class));
        Host.bindable(new Intent(app, AudioCacheService.class));
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        if (state == null) controller.setup();
        else controller.setup(state);
        waitForList(controller.get());
        return controller;
    }

    static void waitForList(Activity activity) {
        ViewGroup list = activity.findViewById(R.id.recycler);
        // Returns once at least one row is attached.
        Host.waitFor(() -> list.getChildCount() > 0);
    }

    static View row(Activity activity, int position) {
        ViewGroup list = activity.findViewById(R.id.recycler);
        // Measuring and laying out at 480×800 makes the list attach the rows that fit; getChildAt
        // returns null for a position beyond them.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.getChildAt(position);
    }

    /** The row's context menu, built as a long press builds it. */
    static ContextMenuBuilder contextMenu(Activity activity, int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // createContextMenu fills the menu through the row's own listeners, as a long press does.
        row(activity, position).createContextMenu(menu);
        return menu;
    }

    /** The menu's item of the group, or null. */
    static MenuItem item(ContextMenuBuilder menu, int group) {
        for (int i = 0; i < menu.size(); i++) {
            // The first item of the group is returned; each action here has its own group id.
            if (menu.getItem(i).getGroupId() == group) return menu.getItem(i);
        }
        return null;
    }

    /** Chooses the row's context-menu action of the group, as the window hands it to the screen. */
    static void choose(Activity activity, int position, int group) {
        MenuItem item = item(contextMenu(activity, position), group);
        // Fails naming the row and group, so a missing action is not mistaken for a null item.
        if (item == null) throw new AssertionError("no action " + group + " for row " + position);
        activity.onContextItemSelected(item);
        Host.waitFor(() -> true);
    }

    static String text(Activity activity, int id) {
        return ((android.widget.TextView) activity.findViewById(id)).getText().toString();
    }

    static String rowStatus(Activity activity, int position) {
        // Reads the row_status text inside the laid-out row at that position.
        return ((android.widget.TextView) row(activity, position).findViewById(R.id.row_status)).getText().toString();
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        Host.waitFor(() -> true);
    }
}
