/*
 * Concrete sound-list screen. The constructor gives AudioListActivity the screen name, the
 * playlist asset path, the manager class, and the resource ids for the title, row layout and track
 * arrays. The overrides send the base class's playlist and busy checks to static methods of
 * Audio452096_PlaylistManager. The factory methods build this screen's track-info helpers, each
 * given this activity and, where needed, the item.
 */
package com.valnetia.suaraheroml;

/**
 * A sound list: its PlaylistManager loads, expands and saves the list, a tapped row plays through
 * AudioService with the music controls, and a row's menu shows the track's info through the
 * screen's own helpers (TrackInfoListener, TrackInfoLoadedListener, TrackInfoFallbackRunnable,
 * TrackInfoErrorRunnable). AudioListActivity does all of it; this screen gives its manager and
 * resources, and builds its helpers.
 */
public class Audio452096 extends AudioListActivity
{
	/**
	 * The last stream whose status page could not be read; TrackInfoListener sets it.
	 */
	volatile String lastBadHtml;

	public Audio452096() {
		super("Audio452096", "Audio452096/playlist_878680_495624_452096", Audio452096_PlaylistManager.class,
				R.string.Audio452096_activity_title, R.layout.audio_list_row_audio452096,
				R.array.Audio452096_track_files, R.array.Audio452096_track_titles,
				R.array.Audio452096_track_descriptions, R.array.Audio452096_track_types);
	}

	@Override
	Playlist getManagerPlaylist() {
		// The playlist is read from the manager's static accessor rather than kept on this
		// instance.
		return Audio452096_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setManagerPlaylist(Playlist playlist) {
		Audio452096_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	boolean isManagerExpanding() {
		// Passes this activity, so the manager can answer for this screen.
		return Audio452096_PlaylistManager.isExpanding(this);
	}

	@Override
	boolean isManagerBusy() {
		// Busy means loading or expanding; isManagerExpanding reports expanding alone.
		return Audio452096_PlaylistManager.isLoadingOrExpanding(this);
	}

	@Override
	Runnable newTrackInfoErrorRunnable() {
		return new TrackInfoErrorRunnable(this);
	}

	@Override
	MetadataFetchTask.ResultListener newStatusPageListener(AudioItem item) {
		// Each call builds a new listener bound to the given item.
		return new TrackInfoListener(this, item);
	}

	@Override
	TrackInfoCallback newTrackInfoCallback(AudioItem item) {
		return new TrackInfoLoadedListener(this, item);
	}

	@Override
	Runnable newTrackInfoFallbackRunnable(AudioItem item) {
		return new TrackInfoFallbackRunnable(this, item);
	}

	@Override
	String getLastFailedPage() {
		// This getter and restoreLastFailedPage let the base class read and put back lastBadHtml
		// without naming the field.
		return lastBadHtml;
	}

	@Override
	void restoreLastFailedPage(String page) {
		lastBadHtml = page;
	}
}
