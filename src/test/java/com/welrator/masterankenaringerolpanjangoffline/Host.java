/*
 * Gives the Robolectric tests one place to drive the app's Android side. A Host instance registers
 * a receiver with the application's LocalBroadcastManager and appends each matching intent to its
 * broadcasts list. Static helpers clear singletons, run queued IntentServices on the test thread
 * and idle the main looper. Call reset() before constructing a Host, because the receiver attaches
 * to whichever manager instance exists at that moment. runStartedServices, idle and await then
 * push queued work through, so the recorded broadcasts and the views reflect it.
 */
package com.welrator.masterankenaringerolpanjangoffline;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plays Android's part in the tests: runs the services that the app started, delivers local
 * broadcasts, and records the broadcasts of the given actions.
 */
final class Host {
    /**
     * Filled in delivery order by the receiver and never cleared, so it holds every matching
     * broadcast since this Host was built; tests read its last entry as the latest answer.
     */
    final List<Intent> broadcasts = new ArrayList<>();

    Host(String... actions) {
        final IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // The filter accepts an intent only if every category the intent carries is in the filter,
        // so intents tagged CATEGORY_DEFAULT still match; intents with no categories match either
        // way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registers on the manager that getInstance returns now; built before reset(), the
        // receiver would sit on the old instance and miss broadcasts sent through the new one.
        LocalBroadcastManager.getInstance(application()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /**
     * Each test has a new application: the broadcast manager and the caches of the last one go.
     */
    static void reset() {
        // With the static instance null, the next getInstance builds a manager for the current
        // application, dropping receivers that earlier tests registered.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Clearing this static field keeps cached maps from an earlier test out of the next one.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
    }

    static Application application() {
        return RuntimeEnvironment.getApplication();
    }

    static Intent nextStartedService() {
        // Each call removes and returns the oldest recorded startService intent, or null when none
        // are left.
        return shadowOf(application()).getNextStartedService();
    }

    /**
     * Runs each started IntentService's intent on this thread, until none is left.
     */
    static void runStartedServices() throws Exception {
        // Idling first delivers main-thread work posted during setup, so services that work starts
        // are recorded before the loop polls. Idling after each run then catches services that a
        // service's own posted work starts.
        idle();
        for (Intent intent; (intent = nextStartedService()) != null; idle()) {
            run(intent);
        }
    }

    /**
     * Runs the intent in the service that the manifest declares for it.
     */
    static void run(Intent intent) throws ClassNotFoundException {
        // Fails the test, naming the intent, when no manifest service matches it.
        assertNotNull("not in the manifest: " + intent, application().getPackageManager().resolveService(intent, 0));
        // Needs an explicit component; the class must extend IntentService, or asSubclass throws.
        Class<? extends IntentService> service = Class.forName(intent.getComponent().getClassName())
                .asSubclass(IntentService.class);
        // handleIntent calls onHandleIntent synchronously on this thread, so the job's work and
        // broadcasts are queued before run returns.
        Robolectric.buildIntentService(service, intent).create().handleIntent().destroy();
    }

    /**
     * The intent that Android's launcher sends, to the activity that the manifest names for it.
     */
    static Intent launcherIntent() {
        return application().getPackageManager().getLaunchIntentForPackage(application().getPackageName());
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles the main looper until the condition holds, for work that other threads post to it.
     */
    static void await(Callable<Boolean> condition) throws Exception {
        // Polls at most 500 times, sleeping 10 ms and idling each time (about 5 s plus idle work).
        // The final assert fails the test if the condition is still false, so the condition must
        // be side-effect free; it may be evaluated up to 502 times.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(condition.call());
    }

    List<String> actions() {
        final List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // Keeps the text after the last dot, e.g. "x.broadcast.PLAYLIST_LOADED" gives
            // "PLAYLIST_LOADED". An action with no dot is kept whole, since lastIndexOf returns
            // -1.
            actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return actions;
    }
}
