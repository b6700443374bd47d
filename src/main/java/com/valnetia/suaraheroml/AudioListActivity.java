/*
 * onCreate builds the controls and either builds an asset-only list at once or asks the screen's
 * PlaylistManager, by intent, to load the saved list. The manager answers by local broadcast, and
 * a missing or stale list is then expanded from the resource arrays. onStart binds AudioService
 * and registers both receivers, and onStop undoes all three. The list reaches the service through
 * syncServicePlaylist, and the controls follow the service only while its playlist has this list's
 * id. For track info, the progress dialog starts a task, the subclass's helpers fill the trackInfo
 * fields, and dialog 2 shows them.
 */
package com.valnetia.suaraheroml;

import android.app.Dialog;
import android.app.IntentService;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * The list, playback and track info shared by the screens written for the build (Audio452096,
 * Audio452101, Audio452106): the screen's PlaylistManager loads, expands and saves the list, a
 * tapped row plays through AudioService with the music controls, and a row's menu shows the
 * track's info through the screen's own helpers. A subclass names its screen, manager and
 * resources and builds its helpers.
 */
abstract class AudioListActivity
		extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * The screen's name, Audio4520xx: its manager's actions and broadcasts and its saved list
	 * carry it.
	 */
	private final String screenName;
	/**
	 * The asset folder of the screen's tracks.
	 */
	private final String playlistFolder;
	/**
	 * The IntentService started for LOAD and EXPAND; its answers come back to
	 * PlaylistManagerReceiver.
	 */
	private final Class<? extends IntentService> managerClass;
	/**
	 * String id of the toolbar title, also reported as the screen's title for analytics.
	 */
	private final int titleId;
	/**
	 * Layout of one list row, handed to PlaylistAdapter.
	 */
	private final int rowLayoutId;
	/**
	 * The resource arrays of the screen's tracks, in the order Playlist.PlaylistExpander reads
	 * them.
	 */
	private final int filesId;
	private final int titlesId;
	private final int descriptionsId;
	private final int typesId;

	/**
	 * Subclasses pass constants from their no-argument constructor; none of these values is used
	 * before onCreate.
	 */
	AudioListActivity(String screenName, String playlistFolder, Class<? extends IntentService> managerClass,
			int titleId, int rowLayoutId, int filesId, int titlesId, int descriptionsId, int typesId) {
		this.screenName = screenName;
		this.playlistFolder = playlistFolder;
		this.managerClass = managerClass;
		this.titleId = titleId;
		this.rowLayoutId = rowLayoutId;
		this.filesId = filesId;
		this.titlesId = titlesId;
		this.descriptionsId = descriptionsId;
		this.typesId = typesId;
	}

	/**
	 * The screen's PlaylistManager: its current list, and whether it is expanding, or loading or
	 * expanding, by its stored status.
	 */
	abstract Playlist getManagerPlaylist();

	/**
	 * expandPlaylist stores its freshly built list here before it starts the EXPAND request, and
	 * PlaylistManagerReceiver reads the result back through getManagerPlaylist.
	 */
	abstract void setManagerPlaylist(Playlist playlist);

	abstract boolean isManagerExpanding();

	/**
	 * onCreate and onRestart send no new LOAD while this is true, because the manager's broadcast
	 * will deliver the list.
	 */
	abstract boolean isManagerBusy();

	/**
	 * The screen's track info helpers, built for each lookup: the error toast, the listener of a
	 * live stream's status page, the callback of a track's tags, and the fallback that shows the
	 * item's own title and description.
	 */
	abstract Runnable newTrackInfoErrorRunnable();

	abstract MetadataFetchTask.ResultListener newStatusPageListener(AudioItem item);

	abstract TrackInfoCallback newTrackInfoCallback(AudioItem item);

	abstract Runnable newTrackInfoFallbackRunnable(AudioItem item);

	/**
	 * The last stream whose status page could not be read: the screen keeps it in the field that
	 * its status page listener sets, and the saved state restores it there.
	 */
	abstract String getLastFailedPage();

	abstract void restoreLastFailedPage(String page);

	/**
	 * The list the adapter shows. It is null until it is built or loaded, so the click and menu
	 * handlers check it first.
	 */
	private Playlist playlist;
	protected RecyclerView recyclerView;
	/**
	 * Decided once in onCreate. It chooses between manager loading and a direct build, whether the
	 * Refresh item exists, and whether onRestart reloads.
	 */
	private boolean playlistExpandable;
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a spinner that was asked for before the options menu existed.
	 */
	private boolean progressVisible;
	private AudioService audioService;
	/**
	 * serviceBinding is set when bindService is called and serviceBound when the connection
	 * arrives. Either one means onStop must unbind, and together they stop onStart from binding
	 * twice.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Default tint of the controls, kept when the theme names no toolbar theme.
	 */
	private int activeColor = -536870913;
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageView playButton;
	private ImageView pauseButton;
	private SeekBar seekBar;
	/**
	 * Mirrors the title label's text. Comparing it with R.string.no_track decides whether a later
	 * title may replace it.
	 */
	private String statusText;
	/**
	 * The visibility the next blink tick applies; it flips on every tick.
	 */
	private boolean titleBlinkVisible = false;
	/**
	 * Created with the activity on the main thread, so runnables posted from task callbacks run on
	 * the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * While paused, each tick toggles the current-time label between visible and invisible.
	 */
	private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});

	/**
	 * Shows the position on the seek bar and the current time. While the service plays, it runs
	 * again when the track reaches its next whole second, so the time is never a second behind.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				// Clamped at 0, so a negative position never reaches the seek bar.
				int position = Math.max(audioService.getCurrentPosition(), 0);
				seekBar.setProgress(position);
				setCurrentTime(TimeFormatter.format(position));
				if (audioService.isPlaying()) {
					// Example: at position 2350 the delay is 1000 - 350 = 650 ms, so the next run
					// falls on 3000 and the label turns over on the second.
					seekBar.postDelayed(progressRunnable, 1000 - position % 1000);
				}
			}
		}
	};

	/**
	 * A service with no playlist, or an earlier copy of this one, is given this screen's list;
	 * another screen's list stays in the service.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The list is handed over and the controls refreshed here, because onCreate and
			// onStart ran before the service was known.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			if (audioService != null) {
				syncServicePlaylist(playlist);
			}
			refreshPlaybackUi();
			if ((audioService != null) && isPlayingPlaylist() && audioService.isPaused()) {
				blinkController.start();
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			// Only the flag is cleared; audioService keeps its last value until onDestroy sets it
			// to null.
			serviceBound = false;
		}
	};

	// Track info: the fields the dialog shows and the lookup in progress. The helpers set these,
	// and call the methods below.
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Set by a helper once the fields are filled, and cleared when dialog 2 is dismissed.
	 * onPrepareDialog fills dialog 2 only while it is set, and it is saved with the fields.
	 */
	boolean showingTrackInfo;
	/**
	 * Inflated each time dialog 2 is created; onPrepareDialog fills it, and onSaveInstanceState
	 * reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Restored from saved state, and applied by a post in onPrepareDialog once the text is laid
	 * out.
	 */
	int trackInfoScrollY;
	/**
	 * The track of the running or requested lookup. It is saved as a Parcelable, so a recreated
	 * screen starts the lookup again.
	 */
	AudioItem pendingItem;
	/**
	 * The running task, kept so that cancelling the progress dialog, or onDestroy, can cancel it.
	 * It is not saved.
	 */
	TrackInfoTask pendingTask;

	/**
	 * True for a stream uri whose status page has not failed before.
	 */
	private boolean hasNewHtml(String html) {
		// Only the single uri saved last is skipped. A different failing uri replaces it, so with
		// two failing streams A and B, looking up A, then B, then A fetches all three times.
		return (html != null) && !html.equals(getLastFailedPage());
	}

	/**
	 * The lookup has ended: nothing is pending any more.
	 */
	final void endTrackInfoLookup() {
		pendingTask = null;
		pendingItem = null;
	}

	/**
	 * The fields are set: the dialog opens scrolled to the top.
	 */
	final void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	/**
	 * Nothing to prepare: onPrepareDialog fills the dialog's views from the fields.
	 */
	final void prepareTrackInfo() {
	}

	/**
	 * The result of a live stream's status page; StreamStatus.empty() (or null) shows the item's own
	 * title and description only. This may run on a worker thread, so the dialogs are swapped on
	 * the handler.
	 */
	final void showStatusPageInfo(final AudioItem item, final StreamStatus info) {
		// Cleared at once, off the handler, so pending state is gone even before the post runs.
		endTrackInfoLookup();
		handler.post(new Runnable() {
			@Override
			public final void run() {
				removeDialog(DIALOG_GETTING_TRACK_INFO);
				trackInfoTitle = item.title;
				trackInfoShoutcast = "";
				// Compared with !=, so the stream section is left out for null or for the very
				// instance that StreamStatus.empty() returns.
				if ((info != null) && (info != StreamStatus.empty())) {
					String separator = System.getProperty("line.separator");
					if (info.getSongTitle().length() > 0) {
						// Example: for an item titled Radio and a song title Tune, the dialog
						// title is Radio, then a blank line, then Tune.
						trackInfoTitle = item.title + separator + separator + info.getSongTitle();
					}
					// The status line reads online for any non-zero status. Each listener line
					// puts its counts into its string resource as format arguments, one line per
					// resource, joined by the line separator.
					trackInfoShoutcast =
							getString((info.status != 0) ? R.string.metadata_status_online
									: R.string.metadata_status_offline) + separator
							+ getString(R.string.metadata_current_listeners, info.currentListeners,
									info.uniqueListeners) + separator
							+ getString(R.string.metadata_peak_listeners, info.peakListeners) + separator
							+ getString(R.string.metadata_max_listeners, info.maxListeners) + separator
							+ getString(R.string.metadata_bitrate, info.bitrate);
				}
				// Status pages carry no tags, so these three sections are hidden.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				resetTrackInfoScroll();
				showingTrackInfo = true;
				showDialog(DIALOG_TRACK_INFO);
			}
		});
	}

	/**
	 * Follows the player's broadcasts while it plays this screen's list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// isPlayingPlaylist has already checked audioService for null, so the cases below may
			// call it. Broadcasts about another screen's list are ignored.
			if (!isPlayingPlaylist()) {
				return;
			}
			if ("com.valnetia.suaraheroml.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.valnetia.suaraheroml.extra.STATE");
				// The STATE extra must be one of the PlaybackState names; valueOf throws on
				// anything else or on a missing extra.
				switch (AudioService.PlaybackState.valueOf(state)) {
					case Paused:
						updatePlayPauseButtons(false);
						// Paused keeps the seek position, and the time label blinks until Playing,
						// Preparing or Stopped calls showStatusTitle.
						blinkController.start();
						break;
					case Playing:
						// refreshPlaybackUi reads the duration again and restarts progressRunnable
						// for the playing track.
						refreshPlaybackUi();
						showStatusTitle();
						break;
					case Preparing:
						// A new track is being prepared, so its text is shown and the position
						// goes back to the start.
						setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						showStatusTitle();
						seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;
					case Stopped:
						seekBar.setProgress(0);
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						showStatusTitle();
						// Clears the title of the stopped track; a title that is null or already
						// the no-track text is left as it is.
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
				}
			} else if ("com.valnetia.suaraheroml.broadcast.POSITION_CHANGED".equals(action)) {
				// The position is in milliseconds, the same unit as the seek bar's range, which is
				// set from getDuration.
				int position = intent.getIntExtra("com.valnetia.suaraheroml.extra.SEEK_POSITION", 0);
				seekBar.setProgress(position);
				setCurrentTime(TimeFormatter.format(position));
			} else if ("com.valnetia.suaraheroml.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.valnetia.suaraheroml.extra.NOW_PLAYING_TEXT");
				if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
					// A missing or empty text shows the no-track string, which also lets
					// refreshPlaybackUi later put the service's text in its place.
					nowPlayingText = getString(R.string.no_track);
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.valnetia.suaraheroml.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.valnetia.suaraheroml.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Takes the lists that the PlaylistManager loads or expands; a list that is not saved, or too
	 * old, is expanded.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (managerAction("broadcast.PLAYLIST_LOADED").equals(action)
					|| managerAction("broadcast.PLAYLIST_EXPANDED").equals(action)) {
				// Both results stop the spinner. showPlaylist ignores a null list.
				showPlaylist(getManagerPlaylist());
				stopRefreshSpinner();
			} else if (managerAction("broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
				// No saved list younger than PLAYLIST_MAX_AGE was found, so the list is built from
				// the resources, and the spinner keeps running until the manager answers.
				expandPlaylist();
			} else if (managerAction("broadcast.ERROR").equals(action)) {
				// An error stops the spinner but keeps whatever list is shown.
				stopRefreshSpinner();
			}
		}
	}

	/**
	 * An action or broadcast of the screen's manager:
	 * com.valnetia.suaraheroml.Audio4520xx.PlaylistManager.NAME.
	 */
	private String managerAction(String name) {
		// Example: for Audio452106 and "broadcast.ERROR" this gives
		// com.valnetia.suaraheroml.Audio452106.PlaylistManager.broadcast.ERROR, which must match
		// the manager's own strings exactly.
		return "com.valnetia.suaraheroml." + screenName + ".PlaylistManager." + name;
	}

	/**
	 * The file the manager saves the screen's list in: Audio4520xx_playlist.json.
	 */
	private String playlistFile() {
		// LOAD and EXPAND use the same name, so a later LOAD reads the list that EXPAND saved.
		return screenName + "_playlist.json";
	}

	/**
	 * The manager loads the saved list if it is under a day old.
	 */
	private void schedulePlaylistLoad() {
		// The answer arrives by local broadcast only if PlaylistManagerReceiver is registered by
		// then, that is, between onStart and onStop.
		Intent loadIntent = new Intent(managerAction("action.LOAD"), null, this, managerClass);
		loadIntent.putExtra("com.valnetia.suaraheroml.PlaylistManager.extra.FILENAME", playlistFile());
		loadIntent.putExtra("com.valnetia.suaraheroml.PlaylistManager.extra.MAX_AGE_MILLISECS", PLAYLIST_MAX_AGE);
		startService(loadIntent);
	}

	/**
	 * The manager expands the list from the resource arrays and saves it; the spinner runs until
	 * it answers.
	 */
	private void expandPlaylist()
	{
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = playlistFolder;
		expander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
		expander.ownerClassName = getClass().getName();
		// The manager's current list is replaced at once, before the EXPAND request. The resource
		// ids travel in the intent, so the manager builds the full list itself.
		setManagerPlaylist(expander.build());

		Intent svcIntent = new Intent(managerAction("action.EXPAND"), null, getApplicationContext(), managerClass);
		svcIntent.putExtra("com.valnetia.suaraheroml.PlaylistManager.extra.FILES_RES_ID", filesId);
		svcIntent.putExtra("com.valnetia.suaraheroml.PlaylistManager.extra.TITLES_RES_ID", titlesId);
		svcIntent.putExtra("com.valnetia.suaraheroml.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionsId);
		svcIntent.putExtra("com.valnetia.suaraheroml.PlaylistManager.extra.TRACK_TYPES_RES_ID", typesId);
		svcIntent.putExtra("com.valnetia.suaraheroml.PlaylistManager.extra.FILENAME", playlistFile());
		// Asks the manager to write the expanded list to playlistFile, where the next LOAD looks
		// for it.
		svcIntent.putExtra("com.valnetia.suaraheroml.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(svcIntent);
		startRefreshSpinner();
	}

	/**
	 * The spinner is the Refresh item's action view; before the menu exists it starts once the
	 * menu is created.
	 */
	private void startRefreshSpinner() {
		// Without a menu, only the flag is set, and onCreateOptionsMenu calls back here. With a
		// menu, the flag stays false and the spinner is shown now.
		progressVisible = (refreshMenuItem == null);
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
		}
	}

	private void stopRefreshSpinner() {
		progressVisible = false;
		if (refreshMenuItem != null) {
			// A null action view brings back the plain Refresh icon.
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
	}

	private void showPlaylist(Playlist loaded) {
		if (loaded != null) {
			playlist = loaded;
			// Done before the controls refresh, so a service that had no list takes this one
			// first, and refreshPlaybackUi already treats it as playing this list.
			syncServicePlaylist(playlist);
			refreshAdapter();
			refreshPlaybackUi();
		}
	}

	private void refreshAdapter() {
		// The adapter is made once, with cache entries hidden; later lists are only handed to it.
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, rowLayoutId);
			adapter.setCacheEntriesShown(false);
			recyclerView.setAdapter(adapter);
		} else {
			((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
		}
	}

	/**
	 * Hands a new copy of this screen's list to the service, at the track the service is on. A
	 * service without a list gets it too; another screen's list stays.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if ((audioService == null) || (newPlaylist == null)) {
			return;
		}
		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			if (!servicePlaylist.hasSameId(newPlaylist)) {
				return;
			}
			AudioItem current = audioService.getCurrentItem();
			// The current track is looked up by uri in the new list, because a rebuilt list may
			// order tracks differently. Example: a track at index 2 of the old copy and index 3 of
			// the new one keeps playing as index 3. A miss rejected by isValidIndex leaves the new
			// list's own index.
			int index = (current != null) ? newPlaylist.indexOfUri(current.uri) : servicePlaylist.getCurrentIndex();
			if (newPlaylist.isValidIndex(index)) {
				newPlaylist.setCurrentIndex(index);
			}
			newPlaylist.playerState = audioService.getState();
		}
		audioService.setPlaylist(newPlaylist);
		audioService.resumePosition = 0;
	}

	private boolean isPlayingPlaylist() {
		// Compared by playlist id, not by reference, so a reloaded copy of the same list still
		// counts as playing.
		return (audioService != null) && (playlist != null) && playlist.hasSameId(audioService.getPlaylist());
	}

	/**
	 * Plays the row's track from its start; PLAY on the paused current track resumes it. The
	 * player's broadcasts then update the controls.
	 */
	private void playTrack(int index) {
		if ((audioService != null) && (playlist != null) && playlist.isValidIndex(index)) {
			// Unlike syncServicePlaylist, there is no id check here, so tapping a row takes the
			// player over from another screen's list.
			playlist.setCurrentIndex(index);
			audioService.setPlaylist(playlist);
			audioService.resumePosition = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
			intent.putExtra("com.valnetia.suaraheroml.extra.TRACK_INDEX", index);
			startService(intent);
		}
	}

	@Override
	public final void onItemClick(int index) {
		playTrack(index);
	}

	/**
	 * Play starts the current track, or the first; prev and next go through the service while it
	 * plays this list, and otherwise only move the current track.
	 */
	@Override
	public void onClick(View view)
	{
		int id = view.getId();
		// Pause needs no list, so it is handled before the null check.
		if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, AudioService.class));
			}
		} else if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else if (id == R.id.play) {
			// A current index that isValidIndex rejects starts track 0.
			playTrack(playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0);
		} else if (id == R.id.prev) {
			if (isPlayingPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, AudioService.class));
			} else {
				playlist.previous();
			}
		} else if (id == R.id.next) {
			if (isPlayingPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, AudioService.class));
			} else {
				playlist.next(Playlist.AdvanceReason.MANUAL);
			}
		}
	}

	/**
	 * The seek bar, the times, the title and play/pause show the service while it plays this
	 * list; the seek bar is on only while a track is prepared.
	 */
	private void refreshPlaybackUi() {
		boolean playingList = isPlayingPlaylist();
		// audioService is non-null whenever playingList is true, so the calls guarded by prepared
		// need no further check.
		boolean prepared = playingList && audioService.isPrepared();
		seekBar.setEnabled(prepared);
		if (prepared) {
			int duration = Math.max(audioService.getDuration(), 0);
			seekBar.setMax(duration);
			setTotalTime(TimeFormatter.format(duration));
			// A real track title is kept; only a null or no-track title takes the service's
			// now-playing text.
			if ((statusText == null) || statusText.equals(getString(R.string.no_track))) {
				setTrackTitle(audioService.getNowPlayingText());
			}
			// Removed first, so a second refresh does not leave two chains of progress ticks
			// running.
			seekBar.removeCallbacks(progressRunnable);
			progressRunnable.run();
		} else {
			seekBar.setProgress(0);
			// When another list plays, or none, the controls reset to the no-track state. When
			// this list is only not prepared yet, the times and title stay.
			if (!playingList) {
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				showStatusTitle();
			}
		}
		updatePlayPauseButtons(prepared && audioService.isPlaying());
	}

	/**
	 * Exactly one of play and pause shows; pause only while this list plays.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		// A caller's true is still overruled while the service plays another list.
		boolean pauseShown = playing && isPlayingPlaylist();
		playButton.setVisibility(pauseShown ? View.GONE : View.VISIBLE);
		pauseButton.setVisibility(pauseShown ? View.VISIBLE : View.GONE);
	}

	/**
	 * Stops the pause blink and leaves the time label visible.
	 */
	private void showStatusTitle() {
		blinkController.stop();
		currentTimeView.setVisibility(View.VISIBLE);
	}

	private void setTrackTitle(String title) {
		statusText = title;
		titleView.setText(title);
	}

	private void setCurrentTime(String currentTime) {
		currentTimeView.setText(currentTime);
	}

	private void setTotalTime(String totalTime) {
		totalTimeView.setText(totalTime);
	}

	/**
	 * The controls take the toolbar theme's primary text colour, where the theme sets one.
	 */
	private void applyThemeColors() {
		// 0 means the theme names no toolbar theme, and activeColor keeps its default.
		int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
		}
		for (int id : new int[] {R.id.play, R.id.pause, R.id.prev, R.id.next}) {
			((ImageView) findViewById(id)).setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		for (int id : new int[] {R.id.track_title, R.id.time_current, R.id.time_total}) {
			((TextView) findViewById(id)).setTextColor(activeColor);
		}
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(titleId);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Managed dialog ids, shared by showDialog, onCreateDialog, onPrepareDialog and the helpers.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Group id of the row menu's Track info entry; its item id is the row's position.
	 */
	private static final int CONTEXT_GROUP_TRACK_INFO = 6;
	/**
	 * Milliseconds: a saved list is loaded while it is under a day old.
	 */
	private static final long PLAYLIST_MAX_AGE = 86400000L;
	/**
	 * Saved-state keys of the track info lookup and dialog.
	 */
	private static final String TRACKINFO_SHOWING = "ShowingTrackInfo";
	private static final String GETTING_TRACKINFO_ID = "GettingTrackInfo";
	/**
	 * Key of getLastFailedPage's value; it is written even when the value is null.
	 */
	private static final String LAST_BAD7_HTML = "LastBad7Html";
	private static final String TRACKINFO_TITLE = "TrackInfoTitle";
	private static final String TRACKINFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACKINFO_ARTIST = "TrackInfoArtist";
	private static final String TRACKINFO_YEAR = "TrackInfoYear";
	private static final String TRACKINFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACKINFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACKINFO_SCROLL_Y = "TrackInfoScrollY";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Kept in a field because onStart registers and onStop unregisters through the same
		// instance.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(titleId);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		stub.setLayoutResource(R.layout.music_controls);
		// NO_ID leaves the inflated layout's own root id in place, so the controls can be found by
		// their usual ids.
		stub.setInflatedId(View.NO_ID);
		stub.inflate();
		// These screens have no shuffle or repeat.
		findViewById(R.id.indicator_shuffle).setVisibility(View.GONE);
		findViewById(R.id.indicator_repeat).setVisibility(View.GONE);

		playButton = (ImageView) findViewById(R.id.play);
		pauseButton = (ImageView) findViewById(R.id.pause);
		titleView = (TextView) findViewById(R.id.track_title);
		currentTimeView = (TextView) findViewById(R.id.time_current);
		totalTimeView = (TextView) findViewById(R.id.time_total);
		for (int id : new int[] {R.id.play, R.id.pause, R.id.prev, R.id.next}) {
			// All four controls share onClick, which tells them apart by view id.
			findViewById(id).setOnClickListener(this);
		}
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only the user's drags seek; the screen's own progress updates do not.
				if (fromUser && isPlayingPlaylist()) {
					audioService.seekTo(progress);
					setCurrentTime(TimeFormatter.format(progress));
				}
			}

			@Override
			public final void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public final void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));

		if (savedInstanceState != null) {
			// A saved pendingItem means a lookup was running: the restored progress dialog's
			// onPrepareDialog starts it again.
			pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACKINFO_ID);
			// Restored before any lookup can run, so a stream that failed before recreation is
			// still skipped.
			restoreLastFailedPage(savedInstanceState.getString(LAST_BAD7_HTML));
			showingTrackInfo = savedInstanceState.getBoolean(TRACKINFO_SHOWING);
			trackInfoTitle = savedInstanceState.getString(TRACKINFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACKINFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACKINFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACKINFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACKINFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACKINFO_DESCRIPTION);
			// Falls back to 0 because the offset is written only when dialog 2 was showing at save
			// time.
			trackInfoScrollY = savedInstanceState.getInt(TRACKINFO_SCROLL_Y, 0);
		}

		// A list with a remote track or a live stream goes through the manager; an asset-only
		// list is built at once. While the manager is busy, its broadcast brings the list.
		playlistExpandable = Playlist.isExpandable(this, typesId, filesId);
		// While the manager is busy, nothing is requested: its LOADED or EXPANDED broadcast
		// reaches the receiver that onStart registers.
		if (isManagerBusy()) {
			if (isManagerExpanding()) {
				startRefreshSpinner();
			}
		} else if (playlistExpandable) {
			schedulePlaylistLoad();
		} else {
			Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
			expander.folder = playlistFolder;
			// fromResources returns the expander to use, so its result replaces the local.
			expander = expander.fromResources(this, filesId, titlesId, descriptionsId, typesId);
			expander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
			expander.ownerClassName = getClass().getName();
			playlist = expander.build();
			// The service gets this list later, when onServiceConnected calls syncServicePlaylist.
			refreshAdapter();
		}

		// The volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		applyThemeColors();
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Both flags are checked, so a second onStart while the first bind is pending does not
		// bind twice.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.valnetia.suaraheroml.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.valnetia.suaraheroml.extra.PLAYER_TYPE", 0);
			// BIND_AUTO_CREATE creates the service for this binding if it is not already running.
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}

		// Receivers are made here and dropped in onStop, so broadcasts are handled only while the
		// screen is started.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.valnetia.suaraheroml.broadcast.STATE_CHANGED");
			filter.addAction("com.valnetia.suaraheroml.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.valnetia.suaraheroml.broadcast.POSITION_CHANGED");
			filter.addAction("com.valnetia.suaraheroml.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(managerAction("broadcast.PLAYLIST_LOADED"));
			filter.addAction(managerAction("broadcast.PLAYLIST_NOT_LOADED"));
			filter.addAction(managerAction("broadcast.PLAYLIST_EXPANDED"));
			filter.addAction(managerAction("broadcast.ERROR"));
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

		// Brings the controls up to date before the service connects; onServiceConnected runs this
		// again once it does.
		refreshPlaybackUi();
	}

	/**
	 * The receivers were off while the screen was stopped, so the list is loaded again (and
	 * expanded if the saved one is gone or old), unless the manager is still at work on it.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable && !isManagerBusy()) {
			schedulePlaylistLoad();
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// The pause blink ends with the screen; onServiceConnected starts it again.
		showStatusTitle();

		if (serviceBound || serviceBinding) {
			// Unbinds also when only a bind was requested, since bindService has already
			// registered the connection.
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
	}

	/**
	 * A running lookup is cancelled, so that its helpers do not act on a destroyed screen.
	 */
	@Override
	protected void onDestroy() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		// With the reference gone, a progress tick still in the queue reads null and stops.
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Every key written here is read back in onCreate. The dialog's scroll offset is taken while
	 * the track info dialog shows.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);

		if (pendingItem != null) {
			bundle.putParcelable(GETTING_TRACKINFO_ID, pendingItem);
		}
		bundle.putString(LAST_BAD7_HTML, getLastFailedPage());
		bundle.putBoolean(TRACKINFO_SHOWING, showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
			// Read from the live view at save time, so the restored dialog opens at the offset the
			// user left it.
			trackInfoScrollY = trackInfoView.findViewById(R.id.scrollview).getScrollY();
			bundle.putInt(TRACKINFO_SCROLL_Y, trackInfoScrollY);
		}
		bundle.putString(TRACKINFO_TITLE, trackInfoTitle);
		bundle.putString(TRACKINFO_ALBUM, trackInfoAlbum);
		bundle.putString(TRACKINFO_ARTIST, trackInfoArtist);
		bundle.putString(TRACKINFO_YEAR, trackInfoYear);
		bundle.putString(TRACKINFO_SHOUTCAST, trackInfoShoutcast);
		bundle.putString(TRACKINFO_DESCRIPTION, trackInfoDescription);
	}

	/**
	 * The options menu offers Refresh only, and only for a list that the manager expands.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The shared options menu has entries that these screens do not offer, and they are
		// removed.
		for (int id : new int[] {R.id.share, R.id.goto_current_track, R.id.shuffle_mode, R.id.repeat_mode, R.id.stop}) {
			menu.removeItem(id);
		}

		if (playlistExpandable) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressVisible) {
				// A spinner that was asked for before the menu existed now goes on the new Refresh
				// item.
				startRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			// refreshMenuItem stays null, so startRefreshSpinner only sets its flag.
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.refresh) {
			// Refresh always expands from the resources, even when the saved list is still fresh.
			expandPlaylist();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The row menu offers Track info.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int position)
	{
		// When there is no list or getItem gives null, the menu gets no entry.
		AudioItem item = (playlist != null) ? playlist.getItem(position) : null;
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(CONTEXT_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
		}
	}

	/**
	 * Track info keeps the row's track and opens the progress dialog, whose onPrepareDialog starts
	 * the lookup.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		if (menuItem.getGroupId() == CONTEXT_GROUP_TRACK_INFO) {
			AudioItem item = (playlist != null) ? playlist.getItem(menuItem.getItemId()) : null;
			if (item != null) {
				pendingItem = item;
				// A managed dialog is created once but prepared on every showDialog, so
				// onPrepareDialog starts each lookup.
				showDialog(DIALOG_GETTING_TRACK_INFO);
			}
			return true;
		}
		return super.onContextItemSelected(menuItem);
	}

	/**
	 * OK and cancel both end showingTrackInfo, so that a dismissed dialog is not restored.
	 * Cancelling the progress dialog cancels the lookup.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_TRACK_INFO: {
				// Kept in a field because onPrepareDialog and onSaveInstanceState both read its
				// views.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
			}
			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog) {
						// With no task, the cancel only closes the dialog. removeDialog discards
						// the managed instance, so the next lookup builds it again.
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				return progressDialog;
			}
			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * Dialog 2 shows the fields, each section only when it has text. Dialog 3 starts the lookup
	 * of the pending track, also when it is restored after recreation: a live stream's status
	 * page (unless it failed before), an asset's tags or a remote file's tags.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_TRACK_INFO: {
				// The flag keeps a dialog the user has already closed from being filled again when
				// it is restored.
				if (showingTrackInfo && (trackInfoView != null)) {
					String title = trackInfoTitle;
					if ((title == null) || (title.length() == 0)) {
						title = getString(R.string.track_has_no_title);
					}
					((TextView) trackInfoView.findViewById(R.id.title_text)).setText(title);
					showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
					showSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
					showSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
					showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
					showSection(R.id.description_heading, R.id.description_line, R.id.description_text,
							trackInfoDescription);
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					// Posted, so that it scrolls after the dialog has laid out the new text.
					scrollView.post(new Runnable()
					{
						@Override
						public final void run() {
							scrollView.scrollTo(0, trackInfoScrollY);
						}
					});
				}
				break;
			}
			case DIALOG_GETTING_TRACK_INFO: {
				AudioItem item = pendingItem;
				if (item == null) {
					// Posted rather than run, so the dialog is removed after this prepare call has
					// returned.
					handler.post(newTrackInfoErrorRunnable());
				} else if (item.type.isLiveStream()) {
					if (hasNewHtml(item.uri)) {
						MetadataFetchTask task = new MetadataFetchTask(newStatusPageListener(item));
						// Stored before execute, so cancelling the dialog or onDestroy reaches the
						// task as soon as it starts.
						pendingTask = task;
						task.execute(item.uri);
					} else {
						// A uri that failed before is not fetched again; the item shows without
						// the stream section.
						showStatusPageInfo(item, StreamStatus.empty());
					}
				} else if (item.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(newTrackInfoCallback(item));
					pendingTask = task;
					try {
						// An asset's path is relative to the list's folder, which is the screen's
						// (the list is not loaded yet when a turned screen shows this again).
						String folder = playlistFolder;
						String path = ((folder != null) && (folder.length() > 0)) ? folder + "/" + item.uri : item.uri;
						// openFd throws an IOException for a missing or compressed asset, which
						// leads to the fallback below.
						AssetFileDescriptor fd = getAssets().openFd(path);
						task.execute(fd);
					} catch (IOException ex) {
						ex.printStackTrace();
						// The lookup ends before the post, so a state saved meanwhile holds no
						// pending item.
						endTrackInfoLookup();
						handler.post(newTrackInfoFallbackRunnable(item));
					}
				} else {
					// A remote file's tags are read from its URL.
					StreamInfoTask task = new StreamInfoTask(newTrackInfoCallback(item));
					pendingTask = task;
					task.execute(item.uri);
				}
				break;
			}
		}
	}

	/**
	 * A section of the track info dialog: its heading, line and text show when the text is not
	 * empty, and are gone otherwise.
	 */
	private void showSection(int headingId, int lineId, int textId, String text) {
		boolean shown = (text != null) && (text.length() > 0);
		int visibility = shown ? View.VISIBLE : View.GONE;
		trackInfoView.findViewById(headingId).setVisibility(visibility);
		trackInfoView.findViewById(lineId).setVisibility(visibility);
		TextView textView = (TextView) trackInfoView.findViewById(textId);
		textView.setVisibility(visibility);
		// A hidden section keeps its old text, which is overwritten the next time it is shown.
		if (shown) {
			textView.setText(text);
		}
	}
}
