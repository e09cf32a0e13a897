package com.welrator.masterankenaringerolpanjangoffline;

final class TrackInfoListener implements TrackInfoRequest.Listener {
    final Audioplayer_1608034824_0c8a4d85bc owner;
    final AudioItem item;

    TrackInfoListener(Audioplayer_1608034824_0c8a4d85bc owner,
                      AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        Audioplayer_1608034824_0c8a4d85bc.postTrackInfo(owner, item, trackInfo);
    }

    @Override
    public final void onError(String message, int code) {
        // Only UNREADABLE and NO_SUCH_FILE record the message on the owner. Any other error code
        // is ignored.
        if (code == TrackInfoRequest.UNREADABLE || code == TrackInfoRequest.NO_SUCH_FILE) {
            owner.errorMessage = message;
        }
    }
}
