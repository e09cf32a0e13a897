/*
 * A callback that fills the owner's track-info fields from the TrackDetails it receives, then
 * shows dialog 2. Dialog 3 and the existing track-info dialog are removed first, and the error
 * message is cleared just before dialog 2 appears.
 */
package com.welrator.masterankenaringerolpanjangoffline;

final class TrackInfoResultHandler implements TrackDetailsCallback {
    final Audioplayer_1608034824_0c8a4d85bc owner;
    final AudioItem item;

    TrackInfoResultHandler(Audioplayer_1608034824_0c8a4d85bc owner,
                           AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackDetails(TrackDetails trackInfo) {
        owner.removeDialog(3);
        Audioplayer_1608034824_0c8a4d85bc.removeTrackInfoDialog(owner);
        owner.infoTitle = item.title;
        // A null result still shows the dialog, with artist, album and genre empty as in
        // TrackInfoFallbackTask. The comment field is always set to empty here.
        if (trackInfo != null) {
            owner.infoArtist = trackInfo.artist;
            owner.infoAlbum = trackInfo.album;
            owner.infoGenre = trackInfo.genre;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
        }
        owner.infoComment = "";
        owner.infoPath = item.path;
        Audioplayer_1608034824_0c8a4d85bc.updateTrackInfoText(owner);
        owner.showTrackInfo = true;
        Audioplayer_1608034824_0c8a4d85bc.clearErrorMessage(owner);
        owner.showDialog(2);
    }
}
