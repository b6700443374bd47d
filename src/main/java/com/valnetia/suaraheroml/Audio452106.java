/*
 * Ties AudioListActivity's abstract hooks to the static state of Audio452106_PlaylistManager and
 * to the four Audio452106_TrackInfo* helper classes. Each helper is built with this screen, so its
 * result lands in this screen's fields. lastBadHtml is the only state kept here. getLastFailedPage
 * and restoreLastFailedPage expose it to the base class, which uses it to skip status-page fetches
 * and to save and restore state.
 */
package com.valnetia.suaraheroml;

/**
 * A sound list: its PlaylistManager loads, expands and saves the list, a tapped row plays through
 * AudioService with the music controls, and a row's menu shows the track's info through the
 * screen's own helpers (Audio452106_TrackInfo*). AudioListActivity does all of it; this screen
 * gives its manager and resources, and builds its helpers.
 */
public class Audio452106 extends AudioListActivity
{
	/**
	 * The last stream whose status page could not be read; Audio452106_TrackInfoResultListener sets it.
	 */
	volatile String lastBadHtml;

	public Audio452106() {
		// The second argument is the asset folder of the tracks. The manager class is the service
		// that the base class starts for LOAD and EXPAND. The four array ids are passed to that
		// manager, or to the expander, when the list is built.
		super("Audio452106", "Audio452106/playlist_878680_495624_452106", Audio452106_PlaylistManager.class,
				R.string.Audio452106_activity_title, R.layout.audio_list_row_audio452106,
				R.array.Audio452106_track_files, R.array.Audio452106_track_titles,
				R.array.Audio452106_track_descriptions, R.array.Audio452106_track_types);
	}

	@Override
	Playlist getManagerPlaylist() {
		return Audio452106_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setManagerPlaylist(Playlist playlist) {
		Audio452106_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	boolean isManagerExpanding() {
		// Both status checks take this activity, and the base class calls them from onCreate and
		// onRestart before it asks for the list again.
		return Audio452106_PlaylistManager.isExpanding(this);
	}

	@Override
	boolean isManagerBusy() {
		return Audio452106_PlaylistManager.isLoadingOrExpanding(this);
	}

	@Override
	Runnable newTrackInfoErrorRunnable() {
		// A new helper is made for every lookup, and each one holds this screen so that it can
		// remove the dialog and set the fields.
		return new Audio452106_TrackInfoErrorRunnable(this);
	}

	@Override
	MetadataFetchTask.ResultListener newStatusPageListener(AudioItem item) {
		return new Audio452106_TrackInfoResultListener(this, item);
	}

	@Override
	TrackInfoCallback newTrackInfoCallback(AudioItem item) {
		return new Audio452106_TrackInfoReadyCallback(this, item);
	}

	@Override
	Runnable newTrackInfoFallbackRunnable(AudioItem item) {
		return new Audio452106_TrackInfoFallbackRunnable(this, item);
	}

	@Override
	String getLastFailedPage() {
		return lastBadHtml;
	}

	@Override
	void restoreLastFailedPage(String page) {
		lastBadHtml = page;
	}
}
