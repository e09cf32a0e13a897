/*
 * One-method callback through which code hands a TrackDetails value back to its caller.
 */
package com.welrator.masterankenaringerolpanjangoffline;

interface TrackDetailsCallback {
    void onTrackDetails(TrackDetails trackDetails);
}
