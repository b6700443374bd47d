/*
 * Concrete sound-list screen. The constructor gives AudioListActivity the screen name, the
 * playlist asset path, the manager class, and the resource ids for the title, row layout and track
 * arrays. The overrides send the base class's playlist and busy checks to static methods of
 * Audio452101_PlaylistManager. The factory methods build the Audio452101_TrackInfo helpers, each
 * bound to this activity and, where needed, the item.
 */
package com.valnetia.suaraheroml;

/**
 * A sound list: its PlaylistManager loads, expands and saves the list, a tapped row plays through
 * AudioService with the music controls, and a row's menu shows the track's info through the
 * screen's own helpers (Audio452101_TrackInfo*). AudioListActivity does all of it; this screen
 * gives its manager and resources, and builds its helpers.
 */
public class Audio452101 extends AudioListActivity
{
	/**
	 * The last stream whose status page could not be read; Audio452101_TrackInfoResultListener sets it.
	 */
	volatile String lastUrl;

	public Audio452101() {
		super("Audio452101", "Audio452101/playlist_878680_495624_452101", Audio452101_PlaylistManager.class,
				R.string.Audio452101_activity_title, R.layout.audio_list_row_audio452101,
				R.array.Audio452101_track_files, R.array.Audio452101_track_titles,
				R.array.Audio452101_track_descriptions, R.array.Audio452101_track_types);
	}

	@Override
	Playlist getManagerPlaylist() {
		// The playlist is read from the manager's static accessor rather than kept on this
		// instance.
		return Audio452101_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setManagerPlaylist(Playlist playlist) {
		Audio452101_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	boolean isManagerExpanding() {
		return Audio452101_PlaylistManager.isExpanding(this);
	}

	@Override
	boolean isManagerBusy() {
		// Here busy uses the manager's isLoading alone; expanding is reported only through
		// isManagerExpanding.
		return Audio452101_PlaylistManager.isLoading(this);
	}

	@Override
	Runnable newTrackInfoErrorRunnable() {
		return new Audio452101_TrackInfoErrorRunnable(this);
	}

	@Override
	MetadataFetchTask.ResultListener newStatusPageListener(AudioItem item) {
		// Each call builds a new listener bound to the given item.
		return new Audio452101_TrackInfoResultListener(this, item);
	}

	@Override
	TrackInfoCallback newTrackInfoCallback(AudioItem item) {
		return new Audio452101_TrackInfoReadyCallback(this, item);
	}

	@Override
	Runnable newTrackInfoFallbackRunnable(AudioItem item) {
		return new Audio452101_TrackInfoFallbackRunnable(this, item);
	}

	@Override
	String getLastFailedPage() {
		// This getter and restoreLastFailedPage let the base class read and put back lastUrl
		// without naming the field.
		return lastUrl;
	}

	@Override
	void restoreLastFailedPage(String page) {
		lastUrl = page;
	}
}
