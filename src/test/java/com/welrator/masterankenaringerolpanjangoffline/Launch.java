/*
 * Builds whichever activity class the manifest's launcher intent names. setup() takes it through
 * create, start and resume. Host then runs the services it started, and the test prints the title
 * plus the text of each item view the list holds. It asserts nothing; it is a smoke run whose
 * output is read by eye.
 */
package com.welrator.masterankenaringerolpanjangoffline;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host here, Robolectric: launches the launcher activity as Android does,
 * runs the services that it starts, and prints the titles that the screen lists.
 * mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() throws Exception {
        Intent launcher = Host.launcherIntent();
        // The class comes from the intent's component, so the run follows the manifest rather than
        // a class named here; asSubclass throws if it is not an Activity.
        Activity activity = Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName())
                .asSubclass(Activity.class), launcher).setup().get();
        // Services run only after setup, so the list printed below reflects what they loaded.
        Host.runStartedServices();
        RecyclerView list = activity.findViewById(R.id.track_list);
        System.out.println(activity.getTitle());
        // getChildCount counts only the item views attached to the RecyclerView, not the adapter's
        // full count. Each item view is cast to TextView.
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("  " + ((TextView) list.getChildAt(i)).getText());
        }
    }
}
