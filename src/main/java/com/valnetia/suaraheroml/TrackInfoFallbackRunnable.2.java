package com.valnetia.suaraheroml;

/**
 * Shows the track info dialog with only the item's title and description. Artist, album and year
 * are left empty.
 */
final class TrackInfoFallbackRunnable implements Runnable {

	final Audio452107 hostActivity;
	final AudioItem audioItem;

	TrackInfoFallbackRunnable(Audio452107 activity, AudioItem audioItem) {
		this.hostActivity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public void run() {
		hostActivity.removeDialog(3);
		Audio452107.resetTrackInfo(hostActivity);
		Audio452107.dismissTrackInfo(hostActivity);
		hostActivity.trackInfoTitle = audioItem.title;
		hostActivity.trackInfoArtist = "";
		hostActivity.trackInfoAlbum = "";
		hostActivity.trackInfoYear = "";
		hostActivity.trackInfoShoutcast = "";
		hostActivity.trackInfoDescription = audioItem.description;
		// All fields must be assigned before this call.
		Audio452107.updateTrackInfoFields(hostActivity);
		hostActivity.showingTrackInfo = true;
		hostActivity.showDialog(2);
	}

}
