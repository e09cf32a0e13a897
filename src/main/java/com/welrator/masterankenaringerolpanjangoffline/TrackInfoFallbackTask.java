/*
 * A Runnable that shows track info built only from the item. It removes dialog 3 and the
 * track-info dialog and clears the error message. It then sets the title and path from the item
 * and empties artist, album, genre and comment, refreshes the info text and shows dialog 2.
 */
package com.welrator.masterankenaringerolpanjangoffline;

final class TrackInfoFallbackTask implements Runnable {
    final Audioplayer_1608034824_0c8a4d85bc owner;
    final AudioItem item;

    TrackInfoFallbackTask(Audioplayer_1608034824_0c8a4d85bc owner,
                          AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audioplayer_1608034824_0c8a4d85bc.removeTrackInfoDialog(owner);
        Audioplayer_1608034824_0c8a4d85bc.clearErrorMessage(owner);
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoGenre = "";
        owner.infoComment = "";
        owner.infoPath = item.path;
        Audioplayer_1608034824_0c8a4d85bc.updateTrackInfoText(owner);
        owner.showTrackInfo = true;
        owner.showDialog(2);
    }
}
