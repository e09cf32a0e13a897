package com.welrator.masterankenaringerolpanjangoffline;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    private static ActivityController<Audioplayer_1608034824_0c8a4d85bc> launch() throws Exception {
        ActivityController<Audioplayer_1608034824_0c8a4d85bc> controller =
                Robolectric.buildActivity(Audioplayer_1608034824_0c8a4d85bc.class).setup();
        Host.runStartedServices();
        return controller;
    }

    @Test
    public void listsThePlaylistsTracks() throws Exception {
        ActivityController<Audioplayer_1608034824_0c8a4d85bc> controller = launch();
        RecyclerView list = controller.get().findViewById(R.id.track_list);
        assertEquals(4, list.getChildCount());
        assertEquals("Kenari Ngerol Panjang 1", ((TextView) list.getChildAt(0)).getText().toString());
    }
}
