package com.valnetia.suaraheroml;

/**
 * Fills the host's track info fields and shows dialog 2.
 */
final class TrackInfoReadyCallback implements TrackInfoCallback {

	final Audio452107 hostActivity;
	final AudioItem audioItem;

	TrackInfoReadyCallback(Audio452107 activity, AudioItem audioItem) {
		this.hostActivity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public void onTrackInfo(TrackInfo trackInfo) {
		hostActivity.removeDialog(3);
		Audio452107.resetTrackInfo(hostActivity);
		hostActivity.trackInfoTitle = audioItem.title;
		// A null trackInfo leaves artist, album and year empty. Title and description always come
		// from audioItem.
		if (trackInfo != null) {
			hostActivity.trackInfoArtist = trackInfo.artist;
			hostActivity.trackInfoAlbum = trackInfo.album;
			hostActivity.trackInfoYear = trackInfo.year;
		} else {
			hostActivity.trackInfoArtist = "";
			hostActivity.trackInfoAlbum = "";
			hostActivity.trackInfoYear = "";
		}
		hostActivity.trackInfoShoutcast = "";
		hostActivity.trackInfoDescription = audioItem.description;
		// The fields are set before they are pushed to the view, and showingTrackInfo is set
		// before the dialog opens.
		Audio452107.updateTrackInfoFields(hostActivity);
		hostActivity.showingTrackInfo = true;
		Audio452107.dismissTrackInfo(hostActivity);
		hostActivity.showDialog(2);
	}

}
