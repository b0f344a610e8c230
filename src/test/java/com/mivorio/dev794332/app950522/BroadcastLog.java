/*
 * Collects local broadcasts for tests. listen registers a receiver for the named actions with
 * LocalBroadcastManager, and every intent it receives is appended to received. first scans that
 * list, and await keeps Host running services and the main looper until a match exists.
 */
package com.mivorio.dev794332.app950522;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Records the local broadcasts of the given actions, in order. */
final class BroadcastLog extends BroadcastReceiver {

    /**
     * A copy-on-write list, so tests may stream or clear it while broadcasts arrive; clearing it
     * makes first and await see only later broadcasts.
     */
    final List<Intent> received = new CopyOnWriteArrayList<>();

    static BroadcastLog listen(Context context, String... actions) {
        BroadcastLog log = new BroadcastLog();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(log, filter);
        return log;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    Intent first(String action) {
        for (Intent intent : received) {
            // The earliest match wins, so when an action repeats, a test reads the first one
            // unless it clears the list beforehand.
            if (action.equals(intent.getAction())) return intent;
        }
        return null;
    }

    /** Runs the main looper until a broadcast of the action has arrived and returns it. */
    Intent await(String action) {
        // Fails after Host's ten-second limit if no such broadcast ever arrives.
        Host.waitFor(() -> first(action) != null);
        return first(action);
    }
}
