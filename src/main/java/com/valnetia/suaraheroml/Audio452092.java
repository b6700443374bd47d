/*
 * Runs a screen that lists the tracks of one playlist, with play, pause, stop, previous, next,
 * shuffle and repeat controls, a seek bar and a per-row context menu. The playlist is either built
 * at once from resource arrays or loaded, expanded and saved by Audio452092_PlaylistManager, which
 * answers through local broadcasts that PlaylistManagerReceiver handles. onStart binds
 * AudioService for playback and AudioCacheService for downloads and registers the receivers;
 * onStop undoes all of it, and onServiceConnected hands the playlist to the service or adopts the
 * service's copy. Shuffle and repeat modes are stored in shared preferences, and getShuffleMode
 * and getRepeatMode read them back. Track-info lookups run as background tasks whose results fill
 * a managed dialog from fields that survive recreation.
 */
package com.valnetia.suaraheroml;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as click listener for the transport buttons, as item-click listener for list rows and as
 * builder of each row's context menu, so the adapter built in refreshList reports all three back
 * to this activity.
 */
public class Audio452092 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Shared by every instance of this activity; only isParentReachable uses it.
	 */
	private static AndromoActivity.ParentChecker	parentChecker	= new AndromoActivity.ParentChecker();

	/**
	 * Background pass over currentPlaylist that brings each cache entry in line with the files on
	 * disk and, when the audio service is bound, with what the player is doing. doInBackground
	 * returns a Boolean that is true when any entry was changed, and onPostExecute then redraws
	 * the list. startCacheSync cancels a running pass before starting a new one, and onStop
	 * cancels it too.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before execute(); doInBackground reads the owner's playlist and services
		 * from the worker thread through it.
		 */
		Audio452092 owner;

		@Override
		protected final Object doInBackground(Object[] args)
		{
			Playlist playlist = owner.currentPlaylist;
			boolean changed = false;

			// With no playlist or no cache service nothing is checked and the task reports no
			// change.
			if (playlist != null && owner.audioCacheService != null)
			{
				// Bring the cache state of each playlist item in line with the cached files and the player state.
				boolean storageAvailable = CacheSettings.isStorageAvailable();
				// When true, entries in state QUEUED get their download started inside the loop
				// below.
				boolean offlineMode = CacheSettings.isDownloadAllowed();

				// With a bound audio service the pass also fixes playing, streaming and paused
				// states; the else branch further down checks only file presence.
				if (owner.audioService != null) {
					// The current item counts only when the service holds a playlist with the same
					// id; otherwise comparisons are made against AudioItem.empty().
					boolean havePlayingItem = owner.currentPlaylist.hasSameId(owner.audioService.getPlaylist());
					AudioItem nowPlayingItem = havePlayingItem ? owner.audioService.getCurrentItem() : AudioItem.empty();
					int n = owner.currentPlaylist.size();
					// isCancelled() is checked on each item, so a pass that startCacheSync or
					// onStop cancelled stops early instead of writing stale states.
					for (int i = 0; i < n && !isCancelled(); i++) {
						AudioItem item = owner.currentPlaylist.getItem(i);
						if (item != null) {
							// Cache entries are keyed by the item's uri.
							String key = item.uri;
							boolean isPlaying = item.isSameAs(nowPlayingItem);
							if (owner.audioCacheService.contains(key)) {
								// This item is in the cache.
								CacheItem cacheItem = owner.audioCacheService.getItem(key);
								// Two cases: an entry flagged downloaded whose file is gone, or
								// whose storage is unavailable, loses the flag; an entry in state
								// DOWNLOADED without the flag gains it if the file exists and is
								// reset to NONE if not. For example, with storage available and
								// the file present, state DOWNLOADED plus flag false becomes flag
								// true.
								if (cacheItem.downloaded) {
									// Unpin if the cached file can't be found
									if (!(storageAvailable && owner.cacheFileExists(cacheItem.fileName))) {
										owner.audioCacheService.setDownloaded(key, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// This is downloaded. Verify that file exists in the cache and if not, change state to NONE
									if (storageAvailable && owner.cacheFileExists(cacheItem.fileName)) {
										owner.audioCacheService.setDownloaded(key, true);
									} else {
										owner.audioCacheService.setState(key, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued entries are downloaded only when downloads are allowed,
								// the item is downloadable and it is not a live stream.
								if (offlineMode && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										owner.audioCacheService.download(item.uri);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
										&& (!havePlayingItem || !isPlaying)) {
									// Only the item that is actually playing may be marked as playing or streaming.
									owner.audioCacheService.setState(key, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The current item's state follows the service: playing and streaming
							// gives STREAMING, playing otherwise gives PLAYING, paused gives
							// PAUSED. When the service is neither playing nor paused, continue
							// leaves the state untouched and records no change.
							if (havePlayingItem && isPlaying) {
								// The item is playing
								CacheItem.CacheState playState;
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										playState = CacheItem.CacheState.STREAMING;
									} else {
										playState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!owner.audioService.isPaused()) {
										continue;
									}
									playState = CacheItem.CacheState.PAUSED;
								}
								owner.audioCacheService.setState(key, playState);
								changed = true;
							}
						}
					}
				} else {
					// Without the audio service only the file checks run, with the same two rules
					// as above; no play states are touched.
					int n = owner.currentPlaylist.size();
					for (int i = 0; i < n && !isCancelled(); i++) {
						AudioItem item = owner.currentPlaylist.getItem(i);
						if (item != null) {
							String key = item.uri;
							if (owner.audioCacheService.contains(key)) {
								CacheItem cacheItem = owner.audioCacheService.getItem(key);
								if (cacheItem.downloaded) {
									if (storageAvailable && owner.cacheFileExists(cacheItem.fileName)) {
										// The file is still there, so nothing changes and no
										// redraw is requested for this item.
										continue;
									}
									owner.audioCacheService.setDownloaded(key, false);
								} else {
									// Entries neither flagged downloaded nor in state DOWNLOADED
									// are left alone.
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && owner.cacheFileExists(cacheItem.fileName)) {
										owner.audioCacheService.setDownloaded(key, true);
									} else {
										owner.audioCacheService.setState(key, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (owner.currentPlaylist != null) {
				AudioCacheService service = owner.audioCacheService;
			}

			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean)result;
			// notifyDataSetChanged redraws every row so each one shows its updated cache state.
			if (!isCancelled() && changed && owner.recyclerView != null) {
				// Refresh the list if any cache state changed
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Builds the share and now-playing text for one item: the title followed by whichever of
	 * album, artist and year are present, in brackets and separated by commas, then the uri for
	 * remote items. With no title the uri is used alone. For example, title "Song", no album,
	 * artist "Band", year "1999" gives "Song (Band, 1999)". The result is always passed through
	 * the listening_to string, even for a null item.
	 */
	private String getNowPlayingText(AudioItem item)
	{
		String informativeText = "";
		if (item != null) {
			String itemTitle = item.title;
			if (itemTitle != null && itemTitle.length() > 0) {
				String itemAlbum = item.album;
				String itemArtist = item.artist;
				String itemYear = item.year;

				boolean haveAlbum = (itemAlbum != null && itemAlbum.length() > 0);
				boolean haveArtist = (itemArtist != null && itemArtist.length() > 0);
				boolean haveYear = (itemYear != null && itemYear.length() > 0);

				// The bracket is added only when at least one detail exists, so a bare title gets
				// no empty "()".
				if (haveAlbum || haveArtist || haveYear) {
					String detailedTitle = itemTitle + " (";
					if (haveAlbum) {
						detailedTitle += itemAlbum;
						if (haveArtist) {
							detailedTitle += ", " + itemArtist;
						}
						if (haveYear) {
							detailedTitle += ", " + itemYear;
						}
					} else if (haveArtist) {
						detailedTitle += itemArtist;
						if (haveYear) {
							detailedTitle += ", " + itemYear;
						}
					} else if (haveYear) {
						detailedTitle += itemYear;
					}
					detailedTitle += ")";
					itemTitle = detailedTitle;
				}

				// Remote items get their uri after a space, so the share text points at the
				// source.
				if (item.isRemote()) {
					if (itemTitle.length() > 0) {
						itemTitle += " ";
					}
					itemTitle += item.uri;
				}

				informativeText = itemTitle;
			} else {
				// Without a title no details are added; only a non-empty uri is used.
				String itemSource = item.uri;
				if (itemSource != null && itemSource.length() > 0) {
					informativeText = item.uri;
				}
			}
		}

		// An empty text is still formatted into listening_to, so the caller receives that string's
		// fixed wording.
		informativeText = getString(R.string.listening_to, informativeText);
		return informativeText;
	}

	private static final String EVENT_NAME = "audio_event";

	private static String getEventName()
	{
		return EVENT_NAME;
	}

	/**
	 * File name that the playlist manager loads from and saves to; it is also passed to the load
	 * intent that travels with a download.
	 */
	private static final String PLAYLIST_FILENAME	= "Audio452092_playlist.json";
	/**
	 * Read and merged into the cache service each time it connects.
	 */
	private static final String CACHE_FILENAME	= "audio_cache.dat";
	/**
	 * Given to the cache service's switchTo right after the merge.
	 */
	private static final String	CACHE_TEST_ITEM	= "Audio452092_cache.dat";

	/**
	 * Used as the folder of every playlist built here, and as the asset folder when no playlist is
	 * loaded yet.
	 */
	private static final String PLAYLIST_ID = "Audio452092/playlist_878680_495624_452092";

	/**
	 * True while the track-info dialog is open. It is saved in the bundle, cleared by the dialog's
	 * OK button or cancel, and onPrepareDialog fills the dialog only when it is set.
	 */
	boolean showingTrackInfo;
	/**
	 * Inflated in onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads its
	 * scroll offset.
	 */
	private View trackInfoView;
	/**
	 * The trackInfo strings are the dialog's content. They are saved and restored with the
	 * activity, and a null or empty value hides that section with its heading and divider.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoShoutcast;
	String trackInfoYear;
	String trackInfoDescription;
	/**
	 * Scroll offset of the dialog's scroll view; captured while saving state and reapplied by a
	 * posted scroll in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * Item whose info lookup is running or about to start. It is saved as a parcelable, so a
	 * recreated activity starts the lookup again when the progress dialog is prepared.
	 */
	AudioItem pendingItem;
	/**
	 * The running lookup; cancelled when the progress dialog is cancelled and when the activity is
	 * destroyed.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Volatile so writes from other threads are seen here. hasNewHtml compares a live stream's uri
	 * with it, and a match skips the metadata fetch.
	 */
	volatile String lastBadHtml;

	/**
	 * -1 means the app name resource id has not been read yet.
	 */
	int appNameResId = -1;

	/**
	 * Local broadcast manager shared by all three receivers; obtained in onCreate and used in
	 * onStart and onStop.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Each receiver is registered in onStart only while its field is null, then unregistered and
	 * nulled in onStop, so it is never registered twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * These flags gate context-menu entries and the share action; they start true and nothing in
	 * this class changes them.
	 */
	private boolean notificationEnabled = true;
	private boolean ringtoneEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareEnabled = true;

	/**
	 * Last text given to setTrackTitle. It is saved in the bundle and compared with the no_track
	 * string to decide whether a new title may replace it.
	 */
	private String statusText;
	private boolean timeVisible = false;
	/**
	 * Created with the activity on the main thread, so the Runnables posted to it run there,
	 * including the dialog work in showTrackInfo.
	 */
	private final Handler handler = new Handler();
	/**
	 * Blinks the current-time view while playback is paused: each tick shows the view when
	 * timeVisible is true, hides it otherwise, then flips the flag. It starts on a Paused state
	 * and stops in stopTimeBlink.
	 */
	private BlinkTimer statusBlinker = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null) {
				if (timeVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				timeVisible = !timeVisible;
			}
		}
	});
	/**
	 * Moves the seek bar and time label to the service's position, then posts itself again 1000 ms
	 * later while the service is playing; once playback stops it is not reposted. A position of -1
	 * shows "0:00".
	 */
	private Runnable seekBarUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000L);
					}
				}
			}
		}
	};
	/**
	 * Screen rotation read once in onCreate.
	 */
	private int displayRotation = -1;

	/**
	 * Track index from the launching intent's AutoPlayTrack extra; -1 means none.
	 * onServiceConnected or refreshList plays it once and resets it to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Requests playing track 0 when no explicit track is pending; onCreate sets it false.
	 */
	private boolean pendingAutoPlay;
	/**
	 * Set when a configuration change retains this instance and cleared again in onPause.
	 */
	private boolean retainingConfig;
	/**
	 * Whether the options menu keeps the refresh action; saved across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * True when the list comes from resources that the playlist manager must expand; in that case
	 * onStop saves the playlist and onRestart reloads or re-expands it.
	 */
	private boolean playlistExpandable;

	/**
	 * Set when the refresh spinner was requested before the menu existed; onCreateOptionsMenu
	 * applies it later.
	 */
	private boolean startProgressWhenReady;
	private MenuItem refreshItem;

	/**
	 * Sound type (1 ringtone, 2 notification, 3 alarm) and track index kept while the permission
	 * dialogs are open; -1 means none. The type doubles as the storage-permission request code.
	 */
	private int pendingPermType = -1;
	private int pendingPermTrack = -1;

	/**
	 * Set in onCreate; several methods call getAdapter() on it without a null check, so it must
	 * exist from then on.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Null until it is built from resources or delivered by the playlist manager; replaced by the
	 * service's instance when both share an id.
	 */
	private Playlist currentPlaylist;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Views below are looked up lazily and cached; onStop drops seekBar and titleView so they are
	 * found again later.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView totalTimeView;

	private TextView titleView;
	/**
	 * One toast reused, so a new message replaces the one on screen instead of queueing behind it.
	 */
	private Toast toast = null;

	/**
	 * Placeholder tints until applyColors sets them from the theme or the toolbar swatch.
	 */
	private int activeColor			= 0xdfffffff;
	private int inactiveColor		= 0xdfffffff;
	private int toolbarColor;

	/**
	 * serviceBound is set on connection, while serviceBinding is set as soon as a bind is
	 * requested. Together they keep onStart from binding twice and let onStop unbind a connection
	 * that has not completed.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder carries the service in a reference; later checks on audioService allow
			// for it returning null.
			audioService = (AudioService) ((ServiceBinder)service).serviceReference.get();
			serviceBound = true;

			// The seek bar is refreshed first, so the controls show the service's state before any
			// playlist hand-over.
			updateSeekBar();
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (statusBlinker != null) {
					statusBlinker.start();
				}
			}

			// If the service already holds a non-empty playlist with the same id, that instance is
			// adopted, because it may have been rebuilt and it holds the live position. An empty
			// or missing service playlist is replaced with ours. A different non-empty playlist is
			// left alone.
			if (currentPlaylist != null && audioService != null) {
				Playlist itemPlaylist = audioService.getPlaylist();
				if (itemPlaylist != null && itemPlaylist.size() != 0) {
					if (currentPlaylist.hasSameId(itemPlaylist)) {
						// It's the same playlist, but might have been rebuilt.
						currentPlaylist = itemPlaylist;
						audioService.resumePosition = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(itemPlaylist);
						}
					}
				} else {
					audioService.setPlaylist(currentPlaylist);
					audioService.resumePosition = 0;
					audioService.setAutoPlay(false);
				}
				// An explicit auto-play track wins over pendingAutoPlay, which plays track 0; both
				// are cleared so auto-play happens once.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				} else if (pendingAutoPlay) {
					playTrack(0);
					pendingAutoPlay = false;
				}
			}

			// Indicators are redrawn from preferences because the service may have brought a
			// different playlist state.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private CacheConnectionTask connectionTask;
	private CacheSyncTask cacheSyncTask;

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The saved cache file is merged in first, then switchTo runs, then a sync pass
			// starts. startCacheSync needs both the cache service and the playlist, so whichever
			// arrives second (here or in refreshList) starts the pass.
			audioCacheService = (AudioCacheService) ((ServiceBinder)service).serviceReference.get();
			cacheBound = true;

			audioCacheService.loadAndMerge(CACHE_FILENAME);
			audioCacheService.switchTo(CACHE_TEST_ITEM);
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			connectionTask = null;
		}
	};

	private AudioService audioService;
	private static boolean defaultFlag = true;

	/**
	 * Applies a repeat mode to the service, the activity's playlist and the indicator, then stores
	 * its enum name under REPEAT_MODE, where getRepeatMode reads it back. commit() writes
	 * synchronously. A non-empty prompt is shown as a toast; menu callers pass null for no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String prompt)
	{
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (currentPlaylist != null) {
			currentPlaylist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("REPEAT_MODE", repeatMode.name());
				ed.commit();
			}
		}
		if (prompt != null && prompt.length() > 0) {
			showToast(prompt);
		}
	}

	/**
	 * OFF, and any value not listed, shows the plain repeat icon in the inactive tint; ONE_TRACK
	 * shows the repeat-one icon in the active tint. ALL_TRACKS ends with activeColor in SRC_IN
	 * mode because the last setColorFilter replaces the one before it.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (repeatMode) {
				default:
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					int repeatColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
					indicator.setColorFilter(repeatColor);
					indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Preferences come first, defaulting to OFF. valueOf throws IllegalArgumentException if the
	 * stored name is not a RepeatMode. The playlist, then the service, then OFF are consulted only
	 * if no preferences object is available.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;

		// Check shared preferences first
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String modeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(modeString);
		}

		// If play mode is not set, then check current playlist next
		if (repeatMode == null) {
			if (currentPlaylist != null) {
				repeatMode = currentPlaylist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Sets the shuffle mode on both the activity's playlist and the service's playlist,
	 * reshuffling for SHUFFLE; SEQUENTIAL only sets the mode and reorders nothing here. The
	 * service's list is shuffled only when currentPlaylist is null or hasSameOrder reports a
	 * different order. The mode name is stored under PLAYLIST_MODE.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String prompt)
	{
		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				currentPlaylist.shuffle();
			}
		}
		Playlist itemPlaylist = null;
		if (audioService != null) {
			itemPlaylist = audioService.getPlaylist();
		}
		if (itemPlaylist != null) {
			itemPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (currentPlaylist == null || !itemPlaylist.hasSameOrder(currentPlaylist))) {
				itemPlaylist.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);

		// Save selected mode so other objects know what state it's in.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("PLAYLIST_MODE", shuffleMode.name());
				ed.commit();
			}
		}
		if (prompt != null && prompt.length() > 0) {
			showToast(prompt);
		}
	}

	/**
	 * SHUFFLE keeps whatever icon is shown and only switches to the active tint; SEQUENTIAL and
	 * other values reset the icon in the inactive tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Same lookup order as getRepeatMode, with SEQUENTIAL as the default and fallback.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;

		// Check shared preferences first
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String modeString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(modeString);
		}

		// If play mode is not set, then check current playlist next
		if (shuffleMode == null) {
			if (currentPlaylist != null) {
				shuffleMode = currentPlaylist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * Shows exactly one of play and pause: pause only when playback is running and the service
	 * holds this playlist, play in every other case. Missing buttons are looked up lazily.
	 */
	private void updatePlayPauseVisibility(boolean isRunning)
	{
		boolean isPlaying = (isRunning && isPlayingThisPlaylist());
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False when no cache service is bound or the name is null or empty; otherwise the cache
	 * service resolves the name to a path that is checked on disk.
	 */
	private boolean cacheFileExists(String fileName)
	{
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * True for any non-null value that differs from lastBadHtml; while lastBadHtml is null every
	 * non-null value counts as new.
	 */
	private boolean hasNewHtml(String html)
	{
		return (html != null && !html.equals(lastBadHtml));
	}

	/**
	 * The tag lookup's helpers call these while they swap the progress dialog for the
	 * track info dialog. A finished lookup is no longer pending, and the dialog opens scrolled to
	 * the top, as in showTrackInfo.
	 */
	void clearPendingTrackInfo()
	{
		trackInfoTask = null;
		pendingItem = null;
	}

	void resetTrackInfoScroll()
	{
		trackInfoScrollY = 0;
	}

	/**
	 * Nothing to refresh: onPrepareDialog fills the dialog's views from the fields.
	 */
	void refreshTrackInfoDisplay()
	{
	}

	/**
	 * Clears the pending lookup at once, then posts the dialog work to the main thread. The posted
	 * code removes the progress dialog, builds the title and stream status text, blanks artist,
	 * album and year so those sections hide, resets the scroll and opens the track-info dialog.
	 */
	void showTrackInfo(final AudioItem item, final StreamStatus info)
	{
		trackInfoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					String shoutcast = "";
					// The empty StreamStatus is compared by reference and handled like null: only
					// the item title is shown.
					if (info != null && info != StreamStatus.empty()) {
						String newline = System.getProperty("line.separator");
						trackInfoTitle = info.getSongTitle();
						// A known song title goes under the item title after a blank line; for
						// example "Radio" and "Tune" give "Radio", newline, newline, "Tune".
						if (trackInfoTitle.length() > 0) {
							trackInfoTitle = item.title + newline + newline + trackInfoTitle;
						} else {
							trackInfoTitle = item.title;
						}
						// A non-zero status reads as online; the listener counts, peak, max and
						// bitrate follow on separate lines.
						shoutcast = getString((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
								getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
								getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
								getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
								getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = shoutcast;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					hasNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Marks the index as current, gets the row item through the adapter, and does nothing more if
	 * there is no item or no bound service. Otherwise it gives the service this playlist and
	 * starts it with a play intent carrying the index. startService keeps the service running past
	 * the binding. titleView is cleared so the next title update looks the view up again.
	 */
	private void playTrack(int index)
	{
		if (currentPlaylist != null) {
			currentPlaylist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem selectedItem = null;
		if (adapter != null) {
			selectedItem = (AudioItem) adapter.getItem(index);
		}
		if (selectedItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(currentPlaylist);
				audioService.resumePosition = 0;
				audioService.setAutoPlay(false);

				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.valnetia.suaraheroml.extra.TRACK_INDEX", index);
				startService(playIntent);

				// Refresh UI
				titleView = null;
				// Binds with the play intent when not bound yet; once bound, onServiceConnected
				// refreshes the seek bar, so it is updated directly only here.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateSeekBar();
				}
			}
		}
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions come from rows with no valid adapter position and are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Storage permission step before a system sound is set. The request is remembered first. If
	 * permission is missing, a rationale dialog or a direct request follows and the method
	 * returns; onRequestPermissionsResult finishes the job. If granted, type 1, 2 or 3 maps to
	 * ringtone, notification or alarm, and the pending request is cleared.
	 */
	private void setSoundWithPermission(int soundType, int trackIndex)
	{
		pendingPermType = soundType;
		pendingPermTrack = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The sound type is the request code, which
								// onRequestPermissionsResult switches on.
								ActivityCompat.requestPermissions(Audio452092.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermType);
								break;
							// Default sits above the negative case, so any button other than OK
							// drops the pending request.
							default:
							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermType = -1;
								pendingPermTrack = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermType = -1;
						pendingPermTrack = -1;
					}
				});
				return;
			} else {
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
				return;
			}
		}

		switch (soundType) {
			case 1:
				setTrackAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setTrackAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setTrackAs(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
		}
		pendingPermType = -1;
		pendingPermTrack = -1;
	}

	/**
	 * Remembers the request and, if the user agrees, opens the system screen where this package
	 * may be allowed to change system settings. Request code 50 brings the result to
	 * onActivityResult, which resumes the request.
	 */
	private void requestWriteSettingsPermission(int soundType, int trackIndex)
	{
		pendingPermType = soundType;
		pendingPermTrack = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.valnetia.suaraheroml"));
						Audio452092.this.startActivityForResult(intent, 50);
						break;
					default:
					case DialogInterface.BUTTON_NEGATIVE:
						pendingPermType = -1;
						pendingPermTrack = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingPermType = -1;
				pendingPermTrack = -1;
			}
		});
	}

	/**
	 * Checks run in order: external storage mounted, a playlist present, a valid index with an
	 * item, not a live stream, and for ringtones a phone-capable device. Each failure shows its
	 * own toast. On success SetRingtoneService receives the item, the playlist folder and the
	 * RingtoneManager type.
	 */
	private void setTrackAs(int trackIndex, int ringtoneType)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (currentPlaylist != null) {
				AudioItem item = null;
				if (currentPlaylist.isValidIndex(trackIndex)) {
					item = currentPlaylist.getItem(trackIndex);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.valnetia.suaraheroml.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.valnetia.suaraheroml.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
					intent.putExtra("com.valnetia.suaraheroml.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	}

	/**
	 * The alarm type is tested first; ringtone and notification are matched in the switch, and any
	 * other value throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int ringtoneType)
	{
		int nameId;
		if (ringtoneType != RingtoneManager.TYPE_ALARM) {
			switch (ringtoneType) {
				case RingtoneManager.TYPE_RINGTONE:
					nameId = R.string.ringtone;
					break;
				case RingtoneManager.TYPE_NOTIFICATION:
					nameId = R.string.notification_sound;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		} else {
			nameId = R.string.alarm_sound;
		}
		return getString(nameId);
	}

	/**
	 * Each entry's item id is the row index and its group id the action, which is how
	 * onContextItemSelected finds both. Nothing is added for an invalid index. Track info appears
	 * only when the row has an item, and ringtone only on phone-capable devices.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu  menu, int index)
	{
		if (currentPlaylist != null && currentPlaylist.isValidIndex(index)) {
			AudioItem item = currentPlaylist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(MENU_ID_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && isPhoneCapable()) {
				menu.add(MENU_ID_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(MENU_ID_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(MENU_ID_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(MENU_ID_SHARE, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Context-menu group ids; onContextItemSelected switches on them.
	 */
	private static final int MENU_ID_RINGTONE		= 1;
	private static final int MENU_ID_NOTIFICATION_SOUND	= 2; 
	private static final int MENU_ID_ALARM_SOUND	= 3;
	private static final int MENU_ID_SHARE			= 4;
	private static final int	MENU_ID_TRACK_INFO	= 6;

	/**
	 * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog.
	 */
	private static final int	DIALOG_TRACK_INFO		= 2;
	private static final int	DIALOG_GETTING_TRACK_INFO = 3;	

	/**
	 * Request 50 returns from the write-settings screen. The grant is read again from Settings
	 * rather than from resultCode. When granted and a request is pending, it resumes through
	 * setSoundWithPermission, which still checks storage permission.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode) {
			case 50:
				if (!canWriteSettings()) {
					// Canceled
					pendingPermType = -1;
					pendingPermTrack = -1;
				} else {
					// Granted
					if (pendingPermType != -1 && pendingPermTrack != -1) {
						setSoundWithPermission(pendingPermType, pendingPermTrack);
					}
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Play hands currentPlaylist to the service and starts at the playlist's current index, or 0
	 * without a playlist. Previous and next go to the service only while it plays this playlist;
	 * otherwise they just move the playlist's current index and redraw the rows. Shuffle toggles
	 * between two modes, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(currentPlaylist);
					audioService.resumePosition = 0;

					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int currentIndex = 0;
					if (currentPlaylist != null) {
						currentIndex = currentPlaylist.getCurrentIndex();
					}
					playIntent.putExtra("com.valnetia.suaraheroml.extra.TRACK_INDEX", currentIndex);
					playIntent.putExtra("com.valnetia.suaraheroml.extra.PLAYER_TYPE", 0);
					startService(playIntent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (id == R.id.prev) {
				// isPlayingThisPlaylist also guarantees audioService is non-null for the intent
				// below.
				if (isPlayingThisPlaylist()) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevIntent);
				} else {
					if (currentPlaylist != null) {
						currentPlaylist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				} else {
					if (currentPlaylist != null) {
						currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggle between Sequential and Shuffle
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * The item id is the row index set in onCreateContextMenu and the group id picks the action.
	 * Groups this method handles return true; unknown groups and an item id of -1 go to the
	 * superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		final int selection = item.getItemId();
		if (selection == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		// Remembers the item and shows the progress dialog; onPrepareDialog starts the actual
		// lookup.
		if (groupId == MENU_ID_TRACK_INFO) {
			if (currentPlaylist != null) {
				AudioItem selectedItem = currentPlaylist.getItem(selection);
				if (selectedItem != null) {
					selectedItem.type.isLiveStream();
					pendingItem = selectedItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			return true;
		}

		AudioItem audioItem;
		Intent intent = null;
		menuSwitch:
		switch (groupId) {
			case MENU_ID_RINGTONE:
				if (ringtoneEnabled) {
					// On Android 6 and later a system sound can be set only with write-settings
					// access, so without it the user is asked first and the request resumes
					// afterwards.
					if (canWriteSettings()) {
						setSoundWithPermission(1, selection);
					} else {
						requestWriteSettingsPermission(1, selection);
					}
					return true;
				}
				break;
			case MENU_ID_NOTIFICATION_SOUND:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(2, selection);
					} else {
						requestWriteSettingsPermission(2, selection);
					}
					return true;
				}
				break;
			case MENU_ID_ALARM_SOUND:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(3, selection);
					} else {
						requestWriteSettingsPermission(3, selection);
					}
					return true;
				}
				break;
			case MENU_ID_SHARE:
				if (shareEnabled) {
					if (currentPlaylist != null) {
						audioItem = currentPlaylist.getItem(selection);
						if (audioItem != null) {
							String shareText = getNowPlayingText(audioItem);
							// Falls back to a text naming the app.
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to,
										AppInfo.getAppName(this, appNameResId));
							}

							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					// intent stays null when the playlist or item is missing; the case then breaks
					// and the method still returns true at its end.
					if (intent != null) {
						startActivity(intent);
						return true;
					}
				}
				break;
			default:
				switch (groupId) {
					// Group 11 downloads a downloadable, non-live item with auto-play. It builds a
					// play intent carrying the track index, playlist id, manager action prefix,
					// title and a PendingIntent that reloads the playlist file, wraps that intent
					// in a PendingIntent and passes it to the download. Two separate IdGenerator
					// values give the two PendingIntents different request codes, so the system
					// does not treat them as the same one.
					case 11:
						if (currentPlaylist != null) {
							audioItem = currentPlaylist.getItem(selection);
							if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
								int requestCode = IdGenerator.next();

								Playlist pendingPlaylist = currentPlaylist;
								String title = audioItem.title;
								Intent playIntent = new Intent("com.valnetia.suaraheroml.audio.action.PLAY", null, this, AudioService.class);
								playIntent.putExtra("com.valnetia.suaraheroml.extra.TRACK_INDEX", selection);
								playIntent.putExtra("com.valnetia.suaraheroml.extra.PLAYER_TYPE", 0);
								if (pendingPlaylist != null) {
									playIntent.putExtra("com.valnetia.suaraheroml.extra.PLAYLIST_ID", pendingPlaylist.id);
								}
								playIntent.putExtra("com.valnetia.suaraheroml.extra.PLAYLIST_MANAGER_PREFIX", Audio452092_PlaylistManager.getActionPrefix());
								if (title != null && !title.isEmpty()) {
									playIntent.putExtra("com.valnetia.suaraheroml.extra.TITLE", title);
								}

								// Intent for the service to load the playlist again if the app is not running.
								Intent loadIntent = Audio452092_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
								playIntent.putExtra("com.valnetia.suaraheroml.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

								PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
								if (autoPlayPendingIntent != null) {
									if (audioCacheService != null) {
										audioCacheService.startDownload(audioItem.uri, false, true, autoPlayPendingIntent);
										// This break leaves only the inner switch, so execution
										// reaches the return true after it.
										break;
									}
									// Without a bound cache service the same download is sent as a
									// DOWNLOAD intent with AUTOPLAY true.
									Intent cacheIntent = new Intent("com.valnetia.suaraheroml.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.valnetia.suaraheroml.extra.FROM_URI", audioItem.uri);
									cacheIntent.putExtra("com.valnetia.suaraheroml.extra.AUTOPLAY", true);
									cacheIntent.putExtra("com.valnetia.suaraheroml.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
									startService(cacheIntent);
									break;
								}
								// Reached only when PendingIntent.getService returned null.
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								return true;
							}
						}
						// break menuSwitch skips to the final return true.
						break menuSwitch;
					// Group 12 downloads without auto-play, through the bound service or else a
					// DOWNLOAD intent with AUTOPLAY false.
					case 12:
						if (currentPlaylist != null) {
							audioItem = currentPlaylist.getItem(selection);
							if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
								if (audioCacheService != null) {
									audioCacheService.download(audioItem.uri);
									return true;
								}
								intent = new Intent("com.valnetia.suaraheroml.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.valnetia.suaraheroml.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.valnetia.suaraheroml.extra.AUTOPLAY", false);
								startService(intent);
								return true;
							}
						}
						break menuSwitch;
					// Cancelling a download needs the bound cache service; there is no intent
					// fallback.
					case 13:
						if (currentPlaylist != null && audioCacheService != null) {
							audioItem = currentPlaylist.getItem(selection);
							if (audioItem != null) {
								audioCacheService.cancelDownload(audioItem.uri);
								return true;
							}
						}
						break menuSwitch;
					case 14:
					case 15:
						playTrack(selection);
						break;
					// Pause and stop (group 17 below) act only when the selected row is the
					// service's current item of this same playlist. The resume position and
					// auto-play are reset before the intent goes out.
					case 16:
						if (audioService != null && currentPlaylist != null
								&& currentPlaylist.hasSameId(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(selection)) {
							audioService.resumePosition = 0;
							audioService.setAutoPlay(false);
							Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(pauseIntent);
							return true;
						}
						break menuSwitch;
					case 17:
						if (audioService != null && currentPlaylist != null
								&& currentPlaylist.hasSameId(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(selection)) {
							audioService.resumePosition = 0;
							audioService.setAutoPlay(false);
							Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(stopIntent);
							return true;
						}
						break menuSwitch;
					// Rewinds: for the row the service is playing, it seeks to 0 and zeroes the
					// cached progress; for any other row it only zeroes the cached progress, when
					// a cache service exists. The list is redrawn so progress indicators update.
					case 18:
						if (audioService != null && currentPlaylist != null) {
							boolean handled = false;
							if (currentPlaylist.hasSameId(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(selection)) {
								audioService.resumePosition = 0;
								audioService.setAutoPlay(false);
								audioService.seekTo(0);
								if (audioCacheService != null) {
									audioCacheService.setProgress(currentPlaylist.getUri(selection), 0);
								}
								handled = true;
							} else if (audioCacheService != null) {
								audioCacheService.setProgress(currentPlaylist.getUri(selection), 0);
								handled = true;
							}
							if (handled) {
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
									return true;
								}
							}
						}
						break menuSwitch;
					// Deletes the cached copy through the bound service or, failing that, a DELETE
					// intent.
					case 19:
						if (currentPlaylist != null) {
							audioItem = currentPlaylist.getItem(selection);
							if (audioItem != null) {
								if (audioCacheService != null) {
									audioCacheService.delete(audioItem.uri);
									return true;
								}
								intent = new Intent("com.valnetia.suaraheroml.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.valnetia.suaraheroml.extra.FROM_URI", audioItem.uri);
								startService(intent);
								return true;
							}
						}
						break menuSwitch;
					default:
						return super.onContextItemSelected(item);
				}
				// Only groups 14 and 15 reach these lines; every other branch returns or breaks
				// out of menuSwitch.
				getEventName();
				getActivityTitleForAnalytics();
				return true;
		}

		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The controls stub, buttons and recycler view are set up before the saved state is read,
		// so restored titles can reach their views.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio452092_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			// NO_ID lets the inflated root keep the id from its own layout; if inflation yields
			// nothing the stub is hidden.
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflatedControls = stub.inflate();
			if (inflatedControls == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameResId == -1) {
			appNameResId = AppInfo.getAppNameResId(this);
		}

		// True when a track-info dialog or lookup was active before recreation; it makes the
		// playlist load use a zero maximum age.
		final boolean hadState;

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// This key must match the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			// The framework reshows managed dialogs after recreation, and onPrepareDialog uses
			// this restored item to start the lookup again.
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			hadState = showingTrackInfo || (pendingItem != null);

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			hadState = false;
		}

		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		pendingAutoPlay = false;

		// While the playlist manager is idle, an expandable list is loaded through it, with a
		// maximum age of 0 when dialog state existed and 86,400,000 ms (one day) otherwise. A
		// non-expandable list is built here from the four resource arrays and shown at once.
		if (!Audio452092_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio452092_track_types, R.array.Audio452092_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				startPlaylistLoad((showingTrackInfo || hadState) ? 0L : 86400000L);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folder = PLAYLIST_ID;
				Playlist.PlaylistExpander loadedExpander = expander.fromResources(this, R.array.Audio452092_track_files, R.array.Audio452092_track_titles, R.array.Audio452092_track_descriptions, R.array.Audio452092_track_types);
				loadedExpander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
				loadedExpander.shuffleMode = getShuffleMode();
				loadedExpander.repeatMode = getRepeatMode();
				loadedExpander.ownerClassName = getClass().getName();
				currentPlaylist = loadedExpander.build();
				refreshList();
			}
		} else {
			// If the manager is already busy, a fresh start only recomputes whether the list
			// expands, and the refresh spinner is shown while it is expanding.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio452092_track_types, R.array.Audio452092_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio452092_PlaylistManager.isExpanding(this)) {
				updateRefreshAction();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 selects the toolbar theme's colours; onToolbarSwatchReady calls it again with a
		// swatch colour.
		applyColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id) {
			case DIALOG_TRACK_INFO:
				LayoutInflater li = LayoutInflater.from(this);
				// Kept in a field because onPrepareDialog and onSaveInstanceState read views from
				// it.
				trackInfoView = li.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which)
							{
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				// Cancelling stops a running lookup and removes the dialog, so the next showDialog
				// builds a fresh one.
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				dialog = progress;
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Share is pinned to the toolbar when enabled and removed otherwise. Refresh is kept only when
	 * needRefreshAction is set, and a spinner requested earlier is applied now that the item
	 * exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				updateRefreshAction();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		// The content ad is loaded again once the base class signals a delayed ad load.
		AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy()
	{
		// A lookup still running is cancelled so its result does not arrive after the activity is
		// gone.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		int selection = item.getItemId();
		// Refresh saves the scroll position before re-expanding, so refreshList can scroll back to
		// it. The shuffle items leave handled false, so they also go to the superclass; the repeat
		// items do nothing without a playlist.
		switch (selection) {
			case R.id.refresh:
				savePosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.goto_current_track:
				if (currentPlaylist != null && currentPlaylist.isValidIndex(currentPlaylist.getCurrentIndex())) {
					layoutManager.scrollToPositionWithOffset(currentPlaylist.getCurrentIndex(), 0);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				handled = true;
				break;
			case R.id.shuffle_mode_off:
				{
					Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					setShuffleMode(shuffleMode, null);
				}
				break;
			case R.id.shuffle_mode_on:
				{
					Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					setShuffleMode(shuffleMode, null);
				}
				break;
			case R.id.repeat_mode_off:
				if (currentPlaylist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (currentPlaylist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (currentPlaylist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			// With a prepared service, the share text is its now-playing text unless that equals
			// the no_track string, plus the uri for remote items. Otherwise it is the current
			// playlist item's text. An empty result falls back to naming the app.
			case R.id.share:
				Intent intent = null;
				String shareText = "";
				if (audioService != null && audioService.isPrepared()) {
					String itemTitle = audioService.getNowPlayingText();
					if (itemTitle != null && itemTitle.length() > 0 && !itemTitle.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, itemTitle);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null) {
						if (audioItem.isRemote()) {
							if (shareText.length() > 0) {
								shareText += ' ';
							}
							shareText += audioItem.uri;
						}
					}
				} else {
					if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
						AudioItem audioItem = currentPlaylist.getCurrentItem();
						shareText = getNowPlayingText(audioItem);
					}
				}

				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, AppInfo.getAppName(Audio452092.this, appNameResId));
				}

				intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);

				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;

			default:
				break;
		}

		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			} else {
				return false;
			}
		}

		return true;
	}

	/**
	 * Saves the list position whenever the screen leaves the foreground.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		savePosition();
		retainingConfig = false;
	}

	/**
	 * For the track-info dialog, the title falls back to track_has_no_title, and artist, album,
	 * year, stream status and description each show with heading and divider only when their text
	 * is non-empty. For the progress dialog, the lookup for pendingItem starts here.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_TRACK_INFO:
				if (!showingTrackInfo || trackInfoView == null) {
					break;
				}
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistDivider = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistDivider != null) {
						artistDivider.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistDivider != null) {
						artistDivider.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumDivider = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumDivider != null) {
						albumDivider.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumDivider != null) {
						albumDivider.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearDivider = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearDivider != null) {
						yearDivider.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearDivider != null) {
						yearDivider.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastDivider != null) {
						shoutcastDivider.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastDivider != null) {
						shoutcastDivider.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionDivider != null) {
						descriptionDivider.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after the new text has been laid out; the
							// offset is restored only when a description is shown.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionDivider != null) {
						descriptionDivider.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}

				break;
			case DIALOG_GETTING_TRACK_INFO:				
				AudioItem item = pendingItem;
				// With nothing pending, an error is reported through a Runnable posted to the main
				// thread.
				if (item == null) {
					if (handler != null) {
						handler.post(new Audio452092_TrackInfoErrorRunnable(this));
					}
					break;
				}

				// Live streams fetch metadata only when hasNewHtml accepts the uri; otherwise the
				// dialog opens with an empty status.
				if (item.type.isLiveStream()) {
					if (hasNewHtml(item.uri)) {
						pendingItem = item;
						Audio452092_TrackInfoResultListener trackInfoListener = new Audio452092_TrackInfoResultListener(this, item);
						MetadataFetchTask metadataFetchTask = new MetadataFetchTask(trackInfoListener);
						trackInfoTask = metadataFetchTask;
						metadataFetchTask.execute(new String[] {item.uri});
					} else {
						showTrackInfo(item, StreamStatus.empty());
					}
				} else {
					pendingItem = item;
					Audio452092_TrackInfoReadyCallback trackInfoListener = new Audio452092_TrackInfoReadyCallback(this, item);
					// Bundled assets are opened as file descriptors under the playlist folder;
					// other items are read by StreamInfoTask from their uri.
					if (item.isAsset()) {
						// Bundled asset
						AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoListener);
						trackInfoTask = assetInfoTask;
						try {
							String source = item.uri;
							// The list is not loaded yet when a turned screen shows this again.
							String folder = (currentPlaylist != null) ? currentPlaylist.folder : PLAYLIST_ID;
							if (folder != null && !"".equals(folder)) {
								source = folder + "/" + source;
							}
							assetInfoTask.execute(new AssetFileDescriptor[] {getAssets().openFd(source)});
						} catch (IOException exception) {
							// An unreadable asset clears the lookup and falls back to a Runnable
							// that receives the item.
							exception.printStackTrace();
							trackInfoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Audio452092_TrackInfoFallbackRunnable(this, item));
							}
						}
					} else {
						StreamInfoTask streamInfoTask = new StreamInfoTask(trackInfoListener);
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(new String[] {item.uri});
					}
				}
				break;
		}
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
		if (shuffleMode != null) {
			SubMenu sub = shuffleMode.getSubMenu();
			if (sub != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				int modeItem = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem item = sub.findItem(modeItem);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
		if (repeatMode != null) {
			SubMenu sub = repeatMode.getSubMenu();
			if (sub != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int modeItem = R.id.repeat_mode_off;
				switch (mode) {
					default:
					case OFF:
						modeItem = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						modeItem = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						modeItem = R.id.repeat_mode_all;
						break;
				}
				MenuItem item = sub.findItem(modeItem);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request code is the sound type set in setSoundWithPermission. Only a granted first
	 * result sets the sound, and the pending request is cleared whether or not permission was
	 * given.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAs(pendingPermTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAs(pendingPermTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAs(pendingPermTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermType = -1;
		pendingPermTrack = -1;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@SuppressWarnings("deprecation")
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that this instance is being carried across a configuration change; onPause clears
		// it.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Saved only while a lookup is pending, so onCreate reads null otherwise.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read only while the dialog is shown; otherwise the key is absent
		// and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scroller = trackInfoView.findViewById(R.id.scrollview);
			if (scroller != null) {
				trackInfoScrollY = scroller.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only an expandable list is refreshed here: an EXPANDED manager status triggers a new
		// expansion, and a SAVED status reloads with a one-day maximum age.
		if (playlistExpandable) {
			AdLoader.refresh();

			PlaylistStatus playlistStatus = Audio452092_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				startPlaylistLoad(86400000L);
			}
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Both services are bound under the same guard; the play intent's START action and
		// PLAYER_TYPE 0 go with the audio binding.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent initIntent = new Intent("com.valnetia.suaraheroml.audio.action.START", null, this, AudioService.class);
			initIntent.putExtra("com.valnetia.suaraheroml.extra.PLAYER_TYPE", 0);
			bindService(initIntent, audioConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			// Audio service broadcasts for state, title, position, track and error changes;
			// AudioServiceReceiver handles them.
			IntentFilter audioServiceFilter = new IntentFilter("com.valnetia.suaraheroml.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.valnetia.suaraheroml.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.valnetia.suaraheroml.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.valnetia.suaraheroml.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.valnetia.suaraheroml.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
		}

		if (ringtoneReceiver == null) {
			IntentFilter receiverFilter = new IntentFilter("com.valnetia.suaraheroml.SetRingtoneService.RINGTONE_SET");
			receiverFilter.addAction("com.valnetia.suaraheroml.SetRingtoneService.ERROR");
			receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			broadcastManager.registerReceiver(ringtoneReceiver, receiverFilter);
		}

		if (playlistManagerReceiver == null) {
			// Playlist manager results for load, no-load, save, expand and error.
			IntentFilter receiverFilter = new IntentFilter("com.valnetia.suaraheroml.Audio452092.PlaylistManager.broadcast.PLAYLIST_LOADED");
			receiverFilter.addAction("com.valnetia.suaraheroml.Audio452092.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			receiverFilter.addAction("com.valnetia.suaraheroml.Audio452092.PlaylistManager.broadcast.PLAYLIST_SAVED");
			receiverFilter.addAction("com.valnetia.suaraheroml.Audio452092.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			receiverFilter.addAction("com.valnetia.suaraheroml.Audio452092.PlaylistManager.broadcast.ERROR");
			receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			broadcastManager.registerReceiver(playlistManagerReceiver, receiverFilter);
		}

		// Brings the controls in line with whatever the service was doing while this screen was
		// stopped.
		updateSeekBar();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// The pause blink ends with the screen; onServiceConnected starts it again.
		stopTimeBlink();

		// An expandable list is saved on each stop unless the manager is already saving or
		// expanding it.
		if (playlistExpandable) {
			if (!Audio452092_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding also covers a bind still in progress, which is why serviceBinding is checked
		// too.
		if (serviceBound || serviceBinding) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Views are dropped so the next screen start looks them up again.
		titleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int vibrantColor, int vibrantTextColor)
	{
		// -1 means the swatch supplied no colour, and the controls keep their background.
		if (vibrantColor != -1) {
			toolbarColor = vibrantColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyColors(vibrantTextColor);
	}

	/**
	 * Chooses the active tint (the toolbar theme's primary text colour for -1, else the given
	 * colour) and an inactive tint derived from it. Play, pause, previous, next, title and time
	 * labels get the active tint; shuffle and repeat get the inactive one until their indicators
	 * are updated.
	 */
	private void applyColors(int textColor)
	{
		if (textColor == -1) {
			int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				int tintColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
				activeColor = tintColor;
			}
		} else {
			activeColor = textColor;
		}

		inactiveColor = activeColor;
		int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId), activeColor);
		}

		ImageView indicatorIcon = (ImageView)findViewById(R.id.play);
		if (indicatorIcon != null) {
			indicatorIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		indicatorIcon = (ImageView)findViewById(R.id.pause);
		if (indicatorIcon != null) {
			indicatorIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView infoText = (TextView)findViewById(R.id.track_title);
		if (infoText != null) {
			infoText.setTextColor(activeColor);
		}
		infoText = (TextView)findViewById(R.id.time_current);
		if (infoText != null) {
			infoText.setTextColor(activeColor);
		}

		indicatorIcon = (ImageView)findViewById(R.id.prev);
		if (indicatorIcon != null) {
			indicatorIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		indicatorIcon = (ImageView)findViewById(R.id.next);
		if (indicatorIcon != null) {
			indicatorIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		indicatorIcon = (ImageView)findViewById(R.id.indicator_shuffle);
		if (indicatorIcon != null) {
			indicatorIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		indicatorIcon = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicatorIcon != null) {
			indicatorIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		infoText = (TextView)findViewById(R.id.time_total);
		if (infoText != null) {
			infoText.setTextColor(activeColor);
		}
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio452092_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the shared checker with the "material" key.
		return (parentChecker.isReachable(this, "material"));
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return (getResources().getStringArray(R.array.activity_000_classes));
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Ignores all broadcasts unless the service holds this playlist. The STATE extra must be a
	 * PlaybackState name, since valueOf parses it. Stopped resets the seek bar, time and title and
	 * shows play; Preparing shows the new title; Playing restarts seek updates; Paused starts the
	 * blink. Rows are redrawn afterwards so they reflect the new state.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isPlayingThisPlaylist()) return;

			if ("com.valnetia.suaraheroml.broadcast.STATE_CHANGED".equals(action)) {
				String strState = intent.getStringExtra("com.valnetia.suaraheroml.extra.STATE");
				intent.getIntExtra("com.valnetia.suaraheroml.extra.PLAYER_TYPE", 0);

				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(strState);
				switch (playbackState) {
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");

						// Show Play and hide Pause.
						updatePlayPauseVisibility(false);

						stopTimeBlink();
						// A stopped player blanks the title unless it already reads no_track.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Preparing:
						// Update UI with new track info
						if (audioService != null) {
							String itemTitle = audioService.getNowPlayingText();
							setTrackTitle(itemTitle);
						}
						updatePlayPauseVisibility(true);
						stopTimeBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Playing:
						updateSeekBar();
						// Hide Play and show Pause.
						updatePlayPauseVisibility(true);
						stopTimeBlink();
						break;
					case Paused:
						// Show Play and hide Pause.
						updatePlayPauseVisibility(false);
						if (statusBlinker != null) {
							statusBlinker.start();
						}
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.valnetia.suaraheroml.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates are applied only when the seek bar is already cached.
				if (seekBar != null) {
					int progress = intent.getIntExtra("com.valnetia.suaraheroml.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.format(progress));
				}
			} else if ("com.valnetia.suaraheroml.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String itemTitle = intent.getStringExtra("com.valnetia.suaraheroml.extra.NOW_PLAYING_TEXT");
				// An empty text becomes no_track. While stopped, any other text is blanked unless
				// the title already reads no_track; for example, a stopped player titled "Song"
				// that receives "Song 2" shows "".
				if (itemTitle == null || itemTitle.length() == 0) {
					itemTitle = getString(R.string.no_track);
				} else {
					boolean isStopped = (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped);
					if (isStopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							itemTitle = "";
						}
					}
				}
				setTrackTitle(itemTitle);
			} else if ("com.valnetia.suaraheroml.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.valnetia.suaraheroml.broadcast.ERROR".equals(action)) {
				// Service errors are shown in the title line.
				String errorMsg = intent.getStringExtra("com.valnetia.suaraheroml.extra.ERROR_MESSAGE");
				if (errorMsg != null) {
					setTrackTitle(errorMsg);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.valnetia.suaraheroml.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.valnetia.suaraheroml.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Receives playlist manager results. Loaded and expanded playlists replace currentPlaylist
	 * with the stored modes applied, are synced with the service and shown. A failed load starts
	 * an expansion. An expansion error removes the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.valnetia.suaraheroml.Audio452092.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out against the old playlist before it is replaced: true when the service
				// has no playlist or one with the same id.
				boolean isPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameId(currentPlaylist)));
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();
				Playlist playlist = Audio452092_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					currentPlaylist = playlist;
					currentPlaylist.repeatMode = repeat;
					currentPlaylist.shuffleMode = shuffle;

					// Synced with the service before the list refreshes, so refreshList's
					// auto-play sees the service already holding it.
					syncServicePlaylist(currentPlaylist);
					refreshList();

					// Make sure the UI indicators match the current states.
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Save the loaded playlist.
					savePlaylist();

					if (isPlaying) {
						audioService.setPlaylist(currentPlaylist);
						audioService.resumePosition = 0;
					}
					updateSeekBar();

					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (statusBlinker != null) {
							statusBlinker.start();
						}
					}
				}
			} else if ("com.valnetia.suaraheroml.Audio452092.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Continue with expansion if it couldn't be loaded.
				expandPlaylist();
			} else if ("com.valnetia.suaraheroml.Audio452092.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same as the loaded case, but without saving here; the expand request already
				// asked the manager to save afterwards.
				boolean isPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameId(currentPlaylist)));
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();
				Playlist playlist = Audio452092_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					currentPlaylist = playlist;
					currentPlaylist.repeatMode = repeat;
					currentPlaylist.shuffleMode = shuffle;

					syncServicePlaylist(currentPlaylist);
					refreshList();

					// Make sure the UI indicators match the current states.
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (isPlaying) {
						audioService.setPlaylist(currentPlaylist);
						audioService.resumePosition = 0;
					}
				}
				hideRefreshAction();
			} else if ("com.valnetia.suaraheroml.Audio452092.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.valnetia.suaraheroml.Audio452092.PlaylistManager.broadcast.ERROR".equals(action)) {
				String saveStatusStr = intent.getStringExtra("com.valnetia.suaraheroml.PlaylistManager.extra.STATUS");
				if (saveStatusStr != null) {
					// The STATUS extra must be a PlaylistStatus name, as valueOf parses it.
					PlaylistStatus saveStatus = PlaylistStatus.valueOf(saveStatusStr);
					switch (saveStatus) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Gives the service the freshly loaded playlist while keeping its place. If the service's list
	 * differs and has another id, nothing changes. If the ids match, the current index is carried
	 * over, the player state is copied, and the service receives the loaded list with its resume
	 * position reset. When the service has no playlist, the loaded one is handed over directly.
	 */
	private void syncServicePlaylist(Playlist loadedPlaylist)
	{
		if (audioService != null && loadedPlaylist != null) {
			Playlist playingPlaylist = audioService.getPlaylist();
			if (playingPlaylist != null) {
				// Must run before equals() is called on any playlist.
				Playlist.prepareComparison();
				if (!playingPlaylist.equals(currentPlaylist)) {
					if (!playingPlaylist.hasSameId(loadedPlaylist)) {
						return;
					}
					// The playlist might have been rebuilt, so find the index of the current item in the loaded playlist.
					int currentIndex = playingPlaylist.getCurrentIndex();
					// The playing list's index is kept only when its item still matches the
					// service's current item. Otherwise the item is looked up in the loaded list,
					// first with indexOf, then by uri. For example, index -1 with the current item
					// at loaded position 4 gives 4; if neither lookup finds it, the result is -1
					// and the loaded list's index stays as it was.
					if (currentIndex == -1 || !AudioItem.areSame(playingPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem nowPlayingItem = audioService.getCurrentItem();
						if (nowPlayingItem != null) {
							currentIndex = loadedPlaylist.indexOf(nowPlayingItem);
							if (currentIndex == -1) {
								currentIndex = loadedPlaylist.indexOfUri(nowPlayingItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					if (loadedPlaylist.isValidIndex(currentIndex)) {
						loadedPlaylist.setCurrentIndex(currentIndex);
					}
				}
				loadedPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(loadedPlaylist);
			audioService.resumePosition = 0;
		}
	}

	/**
	 * Creates the adapter on first use or rebinds it, starts a cache sync and scrolls to the
	 * position savePosition stored. With a bound service it then auto-plays, but only when the
	 * service is stopped, or paused on another playlist. autoPlayTrack is cleared either way.
	 */
	private void refreshList()
	{
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio452092));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(currentPlaylist);
			}
		}
		startCacheSync();
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int position = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(position);
			}
		}

		if (currentPlaylist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean nowPlayingThisPlaylist = currentPlaylist.hasSameId(audioService.getPlaylist());
				boolean stopped = audioService.isStopped();
				if (stopped || (audioService.isPaused() && !nowPlayingThisPlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!pendingAutoPlay) {
					// Returns before the reset below, leaving pendingAutoPlay as it was.
					return;
				}
				boolean nowPlayingThisPlaylist = currentPlaylist.hasSameId(audioService.getPlaylist());
				boolean stopped = audioService.isStopped();
				if (stopped || (audioService.isPaused() && !nowPlayingThisPlaylist)) {
					playTrack(0);
				}
			}
			pendingAutoPlay = false;
		}
	}

	/**
	 * Runs a CacheSyncTask once the cache service and the playlist are both there; a sync still
	 * running is replaced.
	 */
	private void startCacheSync()
	{
		if (audioCacheService != null && currentPlaylist != null) {
			if (cacheSyncTask != null) {
				cacheSyncTask.cancel(true);
			}
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.owner = this;
			cacheSyncTask.execute();
		}
	}

	private SharedPreferences getPrefs()
	{
		// Modes live in this named file, while list position and track live in the activity's own
		// preferences from getPreferences.
		return getSharedPreferences("com.valnetia.suaraheroml.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Stores the first fully visible row (0 when none is), plus the playlist's player state and
	 * current index.
	 */
	private void savePosition()
	{
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1) {
				position = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor ed = prefs.edit();
				if (ed != null) {
					ed.putInt("listIndex", position);
					if (currentPlaylist != null) {
						ed.putString("playerState", currentPlaylist.playerState.name());
						ed.putInt("currentTrack", currentPlaylist.getCurrentIndex());
					}
					ed.commit();
				}
			}
		}
	}

	private boolean isPlayingThisPlaylist()
	{
		return audioService != null && currentPlaylist != null && currentPlaylist.hasSameId(audioService.getPlaylist());
	}

	private boolean canWriteSettings()
	{
		// Write access to system settings is a runtime permission only from Android 6 (API 23);
		// earlier versions need no check.
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private boolean isPhoneCapable()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony service counts as phone-capable; only PHONE_TYPE_NONE rules the
		// device out.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void updateRefreshAction()
	{
		boolean startWhenReady;
		if (refreshItem != null) {
			// A ProgressBar replaces the refresh icon as a spinner. Before the menu exists the
			// request is remembered for onCreateOptionsMenu.
			MenuItemCompat.setActionView(refreshItem, new ProgressBar(this));
			startWhenReady = false;
		} else {
			// Menu not created yet; start when the refresh action is available.
			startWhenReady = true;
		}
		startProgressWhenReady = startWhenReady;
	}

	private void hideRefreshAction()
	{
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Looks the seek bar up on every call. While the service holds this playlist, the bar is
	 * enabled and, once the service is prepared, gets the duration as its maximum, the current
	 * position, both time labels and a missing title; seekBarUpdater is scheduled if playing. User
	 * drags seek the service and update the time label. Otherwise everything resets to zero and
	 * the title reads no_track.
	 */
	private void updateSeekBar()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when no view is cached yet, no text is set, or it
					// still reads no_track, so an error text stays put.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getCurrentPosition();
					String timeText;
					if (position != -1) {
						seekBar.setProgress(position);
						timeText = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
						timeText = "0:00";
					}
					setCurrentTime(timeText);
					int duration = audioService.getDuration();
					setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekBarUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {
					}
				});
				updatePlayPauseVisibility(audioService.isPlaying());
				return;
			}
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseVisibility(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopTimeBlink();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * The playlist goes through the manager's static setter rather than the intent, which carries
	 * only the file name; it is set before the SAVE intent is sent.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.valnetia.suaraheroml.Audio452092.PlaylistManager.action.SAVE", null, this, Audio452092_PlaylistManager.class);
		intent.putExtra("com.valnetia.suaraheroml.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio452092_PlaylistManager.setCurrentPlaylist(currentPlaylist);
		startService(intent);
	}

	private void stopTimeBlink()
	{
		// Does nothing until the time view has been found; afterwards it leaves the view visible
		// so blinking never ends hidden.
		if (statusBlinker != null && currentTimeView != null) {
			statusBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void setTotalTime(String text)
	{
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void setCurrentTime(String text)
	{
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTrackTitle(String text)
	{
		statusText = text;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	private void showToast(String message)
	{
		// Null and empty messages are ignored, which is how callers skip the toast.
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Asks the manager to load the saved playlist file, with the maximum age in milliseconds
	 * passed as an extra.
	 */
	private void startPlaylistLoad(long maxAge)
	{
		Intent intent = new Intent("com.valnetia.suaraheroml.Audio452092.PlaylistManager.action.LOAD", null, this, Audio452092_PlaylistManager.class);
		intent.putExtra("com.valnetia.suaraheroml.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.valnetia.suaraheroml.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Seeds the manager with an empty playlist carrying folder, origin, modes and owner, and sends
	 * the resource array ids to expand from, asking for a save afterwards. The application context
	 * keeps the intent independent of this activity, and the refresh spinner shows until
	 * PLAYLIST_EXPANDED or an expansion error arrives.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.valnetia.suaraheroml.Audio452092.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio452092_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = PLAYLIST_ID;
		expander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio452092_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.valnetia.suaraheroml.PlaylistManager.extra.FILES_RES_ID", R.array.Audio452092_track_files);
		intent.putExtra("com.valnetia.suaraheroml.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio452092_track_titles);
		intent.putExtra("com.valnetia.suaraheroml.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio452092_track_descriptions);
		intent.putExtra("com.valnetia.suaraheroml.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio452092_track_types);
		intent.putExtra("com.valnetia.suaraheroml.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.valnetia.suaraheroml.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		updateRefreshAction();
	}

	/**
	 * OK and Cancel share one listener, which tells them apart by the button argument; the cancel
	 * listener covers dismissal by back or by touching outside.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener);
		builder.create().show();
	}
}
