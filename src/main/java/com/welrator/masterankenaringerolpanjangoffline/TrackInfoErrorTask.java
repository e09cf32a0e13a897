/*
 * A Runnable for the owner that removes dialog 3 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.welrator.masterankenaringerolpanjangoffline;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Audioplayer_1608034824_0c8a4d85bc owner;

    TrackInfoErrorTask(Audioplayer_1608034824_0c8a4d85bc owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
