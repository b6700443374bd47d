/*
 * Drives a playlist screen for audio tracks. It binds to a playback service and a cache service,
 * and it reacts to local broadcasts from the playback service and from a playlist manager service.
 * The playlist comes either from a saved file that the manager loads, or from string-array
 * resources that are expanded in place or by the manager. The result is kept in the `playlist`
 * field, which the service connection and the manager receiver may later swap for another
 * instance. onStart binds the services and registers the receivers, and onStop undoes both; the
 * connection callbacks reconcile the activity's playlist with the service's and run any pending
 * auto-play. Around this sit shuffle and repeat modes kept in shared preferences, ringtone,
 * notification and alarm assignment behind permission prompts, sharing, and a track-info dialog
 * filled by background metadata tasks.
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
 * Acts as the click listener for the transport buttons and as the item-click and context-menu
 * listener for the playlist adapter, so every row and button event lands in this class.
 */
public class Audio452098
		extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Replaced wholesale by the manager's loaded playlist or, when ids match, by the service's own
	 * instance; code that holds a reference across those points may end up with a stale object.
	 */
	private Playlist playlist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Toast toast = null;
	/**
	 * -1 means not looked up yet; onCreate resolves it once and the share paths pass it to
	 * AppInfo.getAppName for the fallback text.
	 */
	int appNameResId = -1;
	private boolean retainingInstance;
	/**
	 * When true, the next point where both the service and the playlist exist plays track 0 and
	 * clears the flag; onCreate resets it to false.
	 */
	private boolean autoPlayPending;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Request code (1, 2 or 3) of a ringtone-type action that is waiting on a permission prompt or
	 * the write-settings screen; -1 means nothing is waiting.
	 */
	private int pendingPermissionRequest = -1;
	/**
	 * Playlist index paired with pendingPermissionRequest; it is always set and cleared together
	 * with it.
	 */
	private int pendingTrackIndex = -1;
	/**
	 * applyThemeColors overwrites both colors; until then active and inactive hold the same value.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	private TextView totalTimeView;
	private TextView currentTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * True only between onServiceConnected and onServiceDisconnected or onStop.
	 */
	private boolean serviceBound = false;
	/**
	 * Set when bindService is called, so onStart does not bind twice while a connection is still
	 * pending; onStop unbinds when either flag is set.
	 */
	private boolean serviceBinding = false;
	private AudioService audioService;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private SetRingtoneReceiver setRingtoneReceiver;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private CacheConnectionTask playlistBinding;
	private CacheSyncTask cacheSyncTask;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * Flipped on every blink tick, so consecutive ticks alternate between showing and hiding the
	 * current-time label.
	 */
	private boolean timeBlinkVisible = false;
	private String statusText;
	private MenuItem refreshMenuItem;
	/**
	 * Remembers that the refresh spinner should be running; it is saved in the bundle and makes
	 * onCreateOptionsMenu start the spinner once the menu item exists.
	 */
	private boolean progressVisible;
	/**
	 * Whether the options menu keeps the refresh item; onCreate sets it only for expandable
	 * playlists, and it survives rotation through the bundle.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track-info dialog should be visible; the dialog's OK and cancel handlers
	 * clear it, and onPrepareDialog fills the views only when it is set.
	 */
	boolean showingTrackInfo;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private SeekBar seekBar;
	private TextView titleView;
	private int toolbarColor;
	/**
	 * The runnable is handed to BlinkTimer, which calls it on each tick; start and stop are driven
	 * by pause and play state changes.
	 */
	private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				// The flag is read before it is flipped, so the first tick after start hides the
				// label, because the flag starts false.
				currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});
	private final Handler handler = new Handler();
	/**
	 * Polls the service position into the seek bar and the time label, then reposts itself after
	 * 1000 ms only while the service reports playing, so the chain ends by itself on pause or
	 * stop.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					// -1 from getCurrentPosition means no position is known, so the label falls
					// back to "0:00" instead of a formatted time.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						// Posting through the seek bar ties the next poll to that view's message
						// queue; refreshPlaybackUi starts a new chain whenever playback is
						// running.
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};
	/**
	 * Captured once in onCreate from the default display.
	 */
	private int rotation = -1;
	private static boolean enabled = true;
	/**
	 * Static, so one checker is shared by every instance of this screen.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * Track index from the launch intent's AutoPlayTrack extra, or -1; whichever of
	 * onServiceConnected or refreshAdapter first sees both the service and the playlist consumes
	 * it and resets it to -1.
	 */
	private int pendingAutoPlayTrack = -1;

	/**
	 * Binding callbacks for the playback service; onStart binds with this connection, and
	 * playTrack may bind with it again.
	 */
	private ServiceConnection playlistConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder carries a reference that get() reads; the null checks that follow cover a
			// null result.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			// Runs before reconciliation, so the seek bar and buttons reflect whatever the service
			// is already doing.
			refreshPlaybackUi();
			if (audioService != null) {
				// A pause that was already in effect before onStop stopped the blink restarts it
				// here, but only when the service is on this screen's playlist.
				if (isPlayingPlaylist()) {
					AudioService.PlaybackState state = audioService.getState();
					if (state == AudioService.PlaybackState.Paused) {
						if (blinkController != null) {
							blinkController.start();
						}
					}
				}
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no tracks takes this screen's playlist, with resume and auto-play
				// off, so it does not start by itself.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					audioService.setAutoPlay(false);
				} else {
					// With the same id, the activity adopts the service's instance, so both share
					// one current index and shuffle order, and the adapter is pointed at it too.
					if (playlist.hasSameId(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.resumePosition = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				// A track from the launch intent wins over the generic auto-play flag; both are
				// cleared after one attempt.
				if (pendingAutoPlayTrack >= 0) {
					playTrack(pendingAutoPlayTrack);
					pendingAutoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// Icons come from the stored preferences rather than from either playlist object.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy
			// nulls it.
			serviceBound = false;
		}
	};

	/**
	 * Binding callbacks for the cache service, bound in onStart alongside the playback service.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			// The two file calls run before startCacheSync, so the first sync runs against the
			// cache state left by them.
			audioCacheService.loadAndMerge("audio_cache.dat");
			audioCacheService.switchTo("Audio452098_cache.dat");
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			// playlistBinding is dropped with the connection.
			playlistBinding = null;
		}
	};

	/**
	 * Builds the share sentence for one item. Example: title "T", no album, artist "B", year "Y"
	 * gives "T (B, Y)"; an album "A" as well gives "T (A, B, Y)". A remote item appends a space
	 * and its URI. With no title, the URI alone is used, and with neither, an empty text goes into
	 * the listening_to format.
	 */
	private String buildListeningText(AudioItem audioItem) {
		String text = "";

		if (audioItem != null) {
			String title = audioItem.title;

			if (title != null && title.length() > 0) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;

				boolean hasAlbum = ((album != null) && (album.length() > 0));
				boolean hasArtist = ((artist != null) && (artist.length() > 0));
				boolean hasYear = ((year != null) && (year.length() > 0));
				// The parenthesis is added only when at least one of album, artist or year is
				// non-empty, so a bare title is left unchanged.
				if (hasAlbum || hasArtist || hasYear) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", " + artist;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasArtist) {
						title += artist;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}

				// Only remote items expose their URI in the text; local ones share just the title
				// line.
				if (audioItem.isRemote()) {
					text = title.length() > 0 ? title + " " : title;
					text += audioItem.uri;
				} else {
					text = title;
				}
			} else {
				String uri = audioItem.uri;
				if ((uri != null) && (uri.length() > 0)) {
					text = audioItem.uri;
				}
			}
		}

		return getString(R.string.listening_to, text);
	}

	/**
	 * Records the request code and index first, so the rationale dialog's button and
	 * onRequestPermissionsResult can act on them later. There are three outcomes: show a rationale
	 * dialog, ask the system directly with `which` as the request code, or, when storage
	 * permission is already granted, set the sound at once and clear the pending values.
	 */
	private void setRingtoneWithPermission(
			int which, final int trackIndex) {
		pendingPermissionRequest = which;
		pendingTrackIndex = trackIndex;
		int permissionCheck = ContextCompat.checkSelfPermission(
				this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Only WRITE_EXTERNAL_STORAGE is checked here; the write-settings check has already been
		// done by the caller, onContextItemSelected or onActivityResult.
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				showPermissionDialog(getString(R.string.file_save_permission_request),
									 new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int whichButton) {
						switch (whichButton) {
							case DialogInterface.BUTTON_POSITIVE:
								// The request code is the stored pending value, which equals
								// `which`, so onRequestPermissionsResult receives 1, 2 or 3 and
								// maps it to a sound type.
								ActivityCompat.requestPermissions(Audio452098.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionRequest);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Declining clears the pending pair, so a later unrelated
								// permission result does not act on a stale index.
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						which);
			}
		} else {
			// request codes 1..3 map to ringtone types 1, 2 and 4
			switch (which)
			{
				case 1:
					setItemAsSound(trackIndex, 1);
					break;
				case 2:
					setItemAsSound(trackIndex, 2);
					break;
				case 3:
					setItemAsSound(trackIndex, 4);
					break;
			}
			pendingPermissionRequest = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file, passing maxAge along with
	 * it; the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
	 * PlaylistManagerReceiver.
	 */
	private void schedulePlaylistLoad(long maxAge) {
		Intent loadIntent =
				new Intent("com.valnetia.suaraheroml.Audio452098.PlaylistManager.action.LOAD",
						   null, this, Audio452098_PlaylistManager.class);
		loadIntent.putExtra("com.valnetia.suaraheroml.PlaylistManager.extra.FILENAME",
							  PLAYLIST_FILE);
		loadIntent.putExtra(
				"com.valnetia.suaraheroml.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

	/**
	 * The track-info dialog's contents are held in fields rather than in views, so onPrepareDialog
	 * can fill a reused dialog and onSaveInstanceState can carry them across recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;
	/**
	 * Vertical scroll of the dialog's ScrollView; it is saved in the bundle while the dialog shows
	 * and reapplied after layout in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * The item whose info is being fetched; non-null means the progress dialog is up or should be
	 * restored after recreation.
	 */
	AudioItem pendingItem;
	/**
	 * The running metadata task, kept so the progress dialog's cancel and onDestroy can cancel it.
	 */
	TrackInfoTask metadataTask;
	/**
	 * Volatile because it is read and written across threads; it is saved in and restored from the
	 * bundle.
	 */
	volatile String lastBadHtml;

	/**
	 * True for any non-null text that differs from lastBadHtml; while lastBadHtml is null, every
	 * non-null value passes.
	 */
	private boolean hasNewHtml(String html) {
		return ((html != null) && !html.equals(lastBadHtml));
	}

	/**
	 * False when the cache service is unbound or the name is null or empty; otherwise the service
	 * maps the name to a path and the file system is checked. CacheSyncTask calls it from its
	 * background thread.
	 */
	private boolean isCachedFilePresent(String path) {
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getFilePath(path)).exists();
	}

	/**
	 * The tag lookup's helpers call these while they swap the progress dialog for the
	 * track info dialog. A finished lookup is no longer pending, and the dialog opens scrolled to
	 * the top, as in showTrackInfo.
	 */
	static void clearTrackInfoState(Audio452098 activity) {
		activity.metadataTask = null;
		activity.pendingItem = null;
	}

	static void refreshTrackInfoViews(Audio452098 activity) {
		activity.trackInfoScrollY = 0;
	}

	/**
	 * Nothing to prepare: onPrepareDialog fills the dialog's views from the fields.
	 */
	static void prepareTrackInfoDisplay(Audio452098 activity) {
	}

	/**
	 * Clears the pending fetch at once on the calling thread, then posts the dialog swap to the
	 * main handler. Views must be touched there, and the progress dialog must be removed before
	 * the info dialog is shown.
	 */
	void showTrackInfo(final AudioItem item, final StreamStatus info) {
		metadataTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					String shoutcastString = "";

					// StreamStatus.empty() is compared by identity and means that no stream data is
					// available. Only real data adds the song line and the listener statistics.
					if ((info != null) && (info != StreamStatus.empty())) {
						String separator = System.getProperty("line.separator");

						if (info.getSongTitle().length() > 0) {
							// Example: item title "Radio" and song title "Tune" give "Radio", a
							// blank line, then "Tune".
							trackInfoTitle = item.title + separator + separator + info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// A non-zero status picks the online string; the lines that follow add the
						// listener counts, peak, maximum and bitrate, each ended by the platform
						// line separator except the last.
						shoutcastString =
								getString((info.status != 0) ? R.string.metadata_status_online :
										  R.string.metadata_status_offline) + separator;
						shoutcastString +=
								getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator;
						shoutcastString +=
								getString(R.string.metadata_peak_listeners, info.peakListeners) + separator;
						shoutcastString +=
								getString(R.string.metadata_max_listeners, info.maxListeners) + separator;
						shoutcastString +=
								getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = shoutcastString;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// A fresh dialog opens at the top; only onSaveInstanceState records another
					// scroll position.
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					// The fields must be set before this call, because showDialog triggers
					// onPrepareDialog, which copies them into the views.
					showDialog(DIALOG_TRACK_INFO);

					hasNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Applies a shuffle mode to both the activity's playlist and the service's, updates the icon,
	 * persists the mode name, and shows the toast only when text is given; the menu paths pass
	 * null.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null) {
					// When the service shares the activity's playlist object, the shuffle above
					// already reordered it, hasSameOrder holds, and the list is not shuffled a
					// second time.
					if (!servicePlaylist.hasSameOrder(playlist)) {
						servicePlaylist.shuffle();
					}
				} else {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(mode);

		SharedPreferences settings = getPlayerPreferences();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(USE_PLAYLIST_MODE, mode.name());
				// commit writes synchronously, so getShuffleMode reads the new value right away.
				editor.commit();
			}
		}

		if ((toastText != null) && (toastText.length() > 0)) {
			showToast(toastText);
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and tints it with the active color; SEQUENTIAL and any
	 * other value reset the drawable and use the inactive color. The default branch tints and
	 * returns on its own.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			int color;
			switch (mode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				case SHUFFLE:
					color = activeColor;
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Pushes the repeat mode to the service and the playlist, refreshes the icon and persists the
	 * mode name; the toast appears only for non-empty text.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIcon(mode);

		SharedPreferences settings = getPlayerPreferences();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE, mode.name());
				editor.commit();
			}
		}

		if ((toastText != null) && (toastText.length() > 0)) {
			showToast(toastText);
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one drawable, while OFF and ALL_TRACKS use the plain repeat
	 * drawable; the mode then decides between the active and inactive tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			int color;
			switch (mode) {
				case OFF:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				case ONE_TRACK:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
				case ALL_TRACKS:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = activeColor;
					break;
				default:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The same listener handles OK and Cancel and tells them apart by the button constant;
	 * dismissing by back or outside touch goes to cancelListener instead.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener buttonListener,
									  DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog.Builder builder =
				new AlertDialog.Builder(this)
						.setMessage(message)
						.setPositiveButton(android.R.string.ok, buttonListener)
						.setNegativeButton(android.R.string.cancel, buttonListener)
						.setOnCancelListener(cancelListener);
		builder.create().show();
	}

	/**
	 * Exactly one of play or pause is visible. Pause shows only when playback is running and the
	 * service is on this screen's playlist, so playback of another list leaves play visible here.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean playingThisPlaylist = playing && isPlayingPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playingThisPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playingThisPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Before Android M there is no runtime check for system settings, so the result stays true.
	 */
	private boolean canWriteSettings() {
		boolean result = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}

		return result;
	}

	/**
	 * Stores the pending pair, then offers the system write-settings screen for this package under
	 * request code 50; onActivityResult checks the permission again and continues with the stored
	 * pair.
	 */
	private void requestWriteSettingsAndSet(
			int what, final int trackIndex) {
		pendingPermissionRequest = what;
		pendingTrackIndex = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
							 new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int whichButton) {
				switch (whichButton) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent appIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// A "package:" URI opens the settings page for this app instead of the
						// general list.
						appIntent.setData(Uri.parse("package:com.valnetia.suaraheroml"));
						startActivityForResult(appIntent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * One Toast is reused, so rapid messages replace the shown text instead of queueing behind
	 * each other.
	 */
	private void showToast(String toastText) {
		if ((toastText != null) && (toastText.length() > 0)) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(toastText);
				this.toast.show();
			}
		}
	}

	/**
	 * Looks the view up only on first use; later calls reuse the cached reference.
	 */
	private void setTotalTime(String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}

	/**
	 * -1 means no swatch color is known. The active color then comes from the toolbar theme's
	 * primary text color when that theme attribute resolves, and otherwise keeps its previous
	 * value. The inactive color is derived from the active one through the theme's secondary text
	 * color. Transport icons and time texts get the active color; shuffle and repeat start
	 * inactive and are retinted by mode later.
	 */
	private void applyThemeColors(int swatchAccentColor) {
		if (swatchAccentColor == -1) {
			int attrResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (attrResId != 0) {
				swatchAccentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, attrResId));
				activeColor = swatchAccentColor;
			}
		} else {
			activeColor = swatchAccentColor;
		}
		// Starts the inactive color equal to the active one, so it has a value even when the theme
		// attribute is missing.
		inactiveColor = activeColor;
		int attrResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (attrResId != 0) {
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, attrResId), activeColor);
		}
		ImageView playIcon = (ImageView) findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleTextView = (TextView) findViewById(R.id.track_title);
		if (titleTextView != null) {
			titleTextView.setTextColor(activeColor);
		}
		TextView timeTextView = (TextView) findViewById(R.id.time_current);
		if (timeTextView != null) {
			timeTextView.setTextColor(activeColor);
		}
		ImageView prevIcon = (ImageView) findViewById(R.id.prev);
		if (prevIcon != null) {
			prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextIcon = (ImageView) findViewById(R.id.next);
		if (nextIcon != null) {
			nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTextView = (TextView) findViewById(R.id.time_total);
		if (totalTextView != null) {
			totalTextView.setTextColor(activeColor);
		}
	}

	/**
	 * Registered in onStart for the ringtone service's set and error actions and unregistered in
	 * onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		public SetRingtoneReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.valnetia.suaraheroml.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.valnetia.suaraheroml.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Every broadcast is ignored unless the service is playing this screen's playlist, so playback
	 * started from another list does not drive these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		public AudioServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (isPlayingPlaylist()) {
				if ("com.valnetia.suaraheroml.broadcast.STATE_CHANGED".equals(action))
				{
					String state =
							intent.getStringExtra("com.valnetia.suaraheroml.extra.STATE");
					intent.getIntExtra("com.valnetia.suaraheroml.extra.PLAYER_TYPE", 0);
					// Enum.valueOf throws on a null or unknown name, so the STATE extra must carry
					// a PlaybackState constant name.
					switch (AudioService.PlaybackState.valueOf(state)) {
						case Paused:
							updatePlayPauseButtons(false);
							// While paused, the current-time label blinks. stopPauseBlink stops
							// the blinking and makes the label visible again.
							if (blinkController != null) {
								blinkController.start();
							}
							break;
						case Playing:
							// Refreshing on Playing also restarts the once-a-second progress
							// polling, which stopped by itself when playback paused.
							refreshPlaybackUi();
							updatePlayPauseButtons(true);
							stopPauseBlink();
							break;
						case Preparing:
							if (audioService != null) {
								// While preparing, the title comes from the service and the bar
								// and time are reset, because no duration is known yet.
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							stopPauseBlink();
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							break;
						case Stopped:
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							updatePlayPauseButtons(false);
							stopPauseBlink();
							if (statusText != null) {
								// A title that reads no_track is left alone; any other title, such
								// as a track name, is blanked on stop.
								if (!statusText.equals(getString(R.string.no_track))) {
									setTrackTitle("");
								}
							}
							break;
					}
					// Rows are redrawn after every state change so the adapter can reflect the new
					// playing or paused state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.valnetia.suaraheroml.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar != null) {
						// The position extra drives both the bar and the label; 0 is used when the
						// extra is missing.
						int position =
								intent.getIntExtra("com.valnetia.suaraheroml.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
				} else if ("com.valnetia.suaraheroml.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String nowPlayingText =
							intent.getStringExtra("com.valnetia.suaraheroml.extra.NOW_PLAYING_TEXT");
					// An empty text becomes the no_track message. When the service has stopped, a
					// non-empty text is blanked unless the current title is already no_track.
					if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
						nowPlayingText = getString(R.string.no_track);
					} else if (audioService != null) {
						if (audioService.getState() ==
								AudioService.PlaybackState.Stopped) {
							if (statusText != null) {
								if (!statusText.equals(getString(R.string.no_track))) {
									nowPlayingText = "";
								}
							}
						}
					}
					setTrackTitle(nowPlayingText);
				} else if ("com.valnetia.suaraheroml.broadcast.TRACK_CHANGED".equals(action))
				{
				} else if ("com.valnetia.suaraheroml.broadcast.ERROR".equals(action))
				{
					String message =
							intent.getStringExtra("com.valnetia.suaraheroml.extra.ERROR_MESSAGE");
					// A service error message replaces the title line; a missing message changes
					// nothing.
					if (message != null) {
						setTrackTitle(message);
					}
				}
			}
		}
	}

	/**
	 * Handles the playlist manager's results. A loaded or expanded playlist replaces the
	 * activity's, takes the modes stored in preferences, and is handed to the service when the
	 * service held the old playlist or none. A failed load falls back to expanding from resources.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		public PlaylistManagerReceiver() {
		}

		@Override
		public void onReceive(final Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.valnetia.suaraheroml.Audio452098.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Decided before `playlist` is replaced, so hasSameId compares the service's list
				// with the previous activity playlist.
				boolean handToService = false;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if ((servicePlaylist == null) ||
							servicePlaylist.hasSameId(playlist)) {
						handToService = true;
					}
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist =
						Audio452098_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					// Modes come from preferences and override whatever the loaded file stored.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// Writes the freshly loaded list back through the manager; savePlaylist also
					// makes it the manager's loaded playlist.
					savePlaylist();

					if (handToService) {
						// handToService is only true when audioService was non-null, so this
						// dereference is guarded.
						audioService.setPlaylist(playlist);
						// Resume is turned off after the handover, so the service starts the next
						// track from the beginning.
						audioService.resumePosition = 0;
					}

					refreshPlaybackUi();
					if (audioService != null) {
						if (isPlayingPlaylist()) {
							AudioService.PlaybackState state = audioService.getState();
							if (state == AudioService.PlaybackState.Paused) {
								if (blinkController != null) {
									blinkController.start();
								}
							}
						}
					}
				}
			}
			else if ("com.valnetia.suaraheroml.Audio452098.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// With no saved playlist available, the list is rebuilt from the resource arrays;
				// the manager answers with PLAYLIST_EXPANDED.
				expandPlaylist();
			}
			else if ("com.valnetia.suaraheroml.Audio452098.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean handToService = false;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if ((servicePlaylist == null) ||
							servicePlaylist.hasSameId(playlist)) {
						handToService = true;
					}
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist =
						Audio452098_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// Unlike the loaded case, no save is requested here, because the expand intent
					// already asked the manager to save after expanding.
					if (handToService) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}

				// The spinner stops even when getLoadedPlaylist returns null.
				stopRefreshSpinner();
			}
			else if ("com.valnetia.suaraheroml.Audio452098.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.valnetia.suaraheroml.Audio452098.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status =
						intent.getStringExtra("com.valnetia.suaraheroml.PlaylistManager.extra.STATUS");
				if (status != null) {
					// PlaylistStatus.valueOf throws on an unknown name; only an expansion error
					// stops the spinner.
					switch (PlaylistStatus.valueOf(status)) {
						case ERROR_EXPANDING: {
							stopRefreshSpinner();
							break;
						}
						case ERROR_LOADING:
						case ERROR_SAVING:
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		public AudioCacheServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Reconciles cache entries for every playlist item with the files on disk and with the item
	 * the service is playing, on a background thread. It returns whether any entry changed so that
	 * onPostExecute can redraw the list. The `activity` field must be set before execute, as
	 * startCacheSync does.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio452098 activity;

		CacheSyncTask() {
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean updated = false;
			if ((activity.playlist != null) &&
					(activity.audioCacheService != null)) {
				// Storage availability and download permission are read once per run, not per
				// item.
				boolean isCaching = CacheSettings.isStorageAvailable();
				boolean isPreloading = CacheSettings.isDownloadAllowed();
				if (activity.audioService != null) {
					Playlist servicePlaylist = activity.audioService.getPlaylist();
					// isTrack is acted on only together with isSamePlaylist, so matches against
					// another playlist's item are never used.
					boolean isSamePlaylist =
							activity.playlist.hasSameId(servicePlaylist);
					AudioItem serviceItem = isSamePlaylist
							? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					// The loop stops at the next item after cancel(true), so a replaced sync ends
					// early.
					for (int i = 0; (i < count) &&
							!isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isTrack =
									item.isSameAs(serviceItem);
							if (activity.audioCacheService.contains(uri)) {
								CacheItem ci = activity.audioCacheService.getItem(uri);
								// An entry marked downloaded whose file is missing, or whose
								// storage is unavailable, loses the mark.
								if (ci.downloaded) {
									boolean isPresent = false;
									if (isCaching) {
										isPresent =
												activity.isCachedFilePresent(ci.fileName);
									}
									if (!isPresent) {
										activity.audioCacheService.setDownloaded(uri, false);
										updated = true;
									}
								} else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
									boolean isPresent = isCaching && activity.isCachedFilePresent(ci.fileName);
									if (isPresent) {
										activity.audioCacheService.setDownloaded(uri, true);
									} else {
										activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
									}
									updated = true;
								}

								CacheItem.CacheState state = ci.state;
								// Queued items start downloading only when preloading is allowed
								// and the item is downloadable and not a live stream; starting a
								// download does not set `updated`.
								if (isPreloading &&
										(state == CacheItem.CacheState.QUEUED)) {
									if (item.isDownloadable()) {
										if (!item.type.isLiveStream()) {
											activity.audioCacheService.download(item.uri);
										}
									}
								} else if ((state == CacheItem.CacheState.PLAYING)
										|| (state == CacheItem.CacheState.STREAMING)) {
									// A playing or streaming mark left on any item other than the
									// service's current one is reset to STOPPED.
									if (!isSamePlaylist || !isTrack) {
										activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
										updated = true;
									}
								}
							}
							// The current item is stamped STREAMING, PLAYING or PAUSED on every
							// run, so a sync during playback or pause always reports an update and
							// redraws the list.
							if (isSamePlaylist && isTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
									}
									updated = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
									updated = true;
								}
							}
						}
					}
				} else {
					// Without the playback service, only the file-presence checks run; no playing
					// states are touched.
					int count = activity.playlist.size();
					for (int i = 0; (i < count) &&
							!isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.contains(uri)) {
								CacheItem ci = activity.audioCacheService.getItem(uri);
								if (ci.downloaded) {
									boolean isPresent = false;
									if (isCaching) {
										isPresent =
												activity.isCachedFilePresent(ci.fileName);
									}
									if (!isPresent) {
										activity.audioCacheService.setDownloaded(uri, false);
										updated = true;
									}
								} else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
									boolean isPresent = isCaching && activity.isCachedFilePresent(ci.fileName);
									if (isPresent) {
										activity.audioCacheService.setDownloaded(uri, true);
									} else {
										activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
									}
									updated = true;
								}
							}
						}
					}
				}
			}
			return new Boolean(updated);
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			boolean updated = ((Boolean) result).booleanValue();
			// A task that was cancelled leaves the list untouched, even when it reported updates.
			if (!isCancelled()) {
				if (updated) {
					RecyclerView siblingRecyclerView = activity.recyclerView;
					if (siblingRecyclerView != null) {
						RecyclerView.Adapter playlistAdapter =
								siblingRecyclerView.getAdapter();
						if (playlistAdapter != null) {
							playlistAdapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	/**
	 * Checks run in order: external storage mounted, a playlist present, a valid index, not a live
	 * stream, and a phone radio for type 1. Then SetRingtoneService gets the item, the playlist
	 * folder and the type. Example: type 2 on a device without telephony proceeds, while type 1
	 * there shows the Wi-Fi-only toast.
	 */
	private void setItemAsSound(int trackIndex, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
									   getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					} else {
						boolean okToSet = hasCellularService() || (type != 1);
						if (okToSet) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.valnetia.suaraheroml.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.valnetia.suaraheroml.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.valnetia.suaraheroml.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						} else {
							Toast.makeText(this,
										   R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
						   getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only 1, 2 and 4 are valid and map to ringtone, notification and alarm names; any other value
	 * throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		int resId = -1;
		switch (type) {
			case 4: {
				resId = R.string.alarm_sound;
				break;
			}
			case 2: {
				resId = R.string.notification_sound;
				break;
			}
			case 1: {
				resId = R.string.ringtone;
				break;
			}
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	/**
	 * Assumes service when no TelephonyManager is returned; false only when the phone type is
	 * NONE.
	 */
	private boolean hasCellularService() {
		boolean result = true;

		TelephonyManager telephony =
				(TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (telephony != null) {
			result = (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		}
		return result;
	}

	/**
	 * Looks the label up once and caches it; onStop does not clear this cache.
	 */
	private void setCurrentTime(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	/**
	 * Does nothing unless the service is available and the adapter has an item at index. The service
	 * gets the playlist with resume off, so playback starts at the track's beginning.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			// The index is set before the handover, so the service receives a playlist already
			// pointing at the chosen track.
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.resumePosition = 0;
				audioService.setAutoPlay(false);

				// The start intent uses the service's own play action and carries the index, so
				// the service knows which track to start.
				Intent intent = new Intent(audioService.getPlayAction(),
										   null, this, audioService.getClass());
				intent.putExtra("com.valnetia.suaraheroml.extra.TRACK_INDEX", index);
				startService(intent);

				// Clearing titleView makes refreshPlaybackUi replace the title with the service's
				// now-playing text.
				titleView = null;
				if (!serviceBound) {
					serviceBinding = true;
					// Binding with the play intent reconnects when the earlier connection was
					// lost; the reconciliation in onServiceConnected then runs again.
					bindService(intent, playlistConnection, BIND_AUTO_CREATE);
				} else {
					refreshPlaybackUi();
				}
			}
		}
	}

	private void setTrackTitle(String title) {
		// statusText is the last title shown; it is saved in the bundle and compared with the
		// no_track string elsewhere.
		statusText = title;

		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Always returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	public final void onItemClick(int index) {
		// Negative indices from the adapter are ignored, so no service intent is sent.
		if (index < 0) {
			return;
		}

		playTrack(index);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Creates the adapter on first use and otherwise swaps its playlist, then restarts the cache
	 * sync, scrolls to the saved list position and handles any pending auto-play. Auto-play fires
	 * only when the service is stopped, or paused on a different playlist. Example:
	 * pendingAutoPlayTrack 3 with the service paused on this same list plays nothing, but the
	 * pending value is still cleared.
	 */
	private void refreshAdapter()
	{
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(
					this, this, this, playlist,
					R.layout.audio_list_row_audio452098));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		startCacheSync();

		// The list position lives in this activity's private preferences, while the modes use the
		// named PLAYER_PREFERENCES file.
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null) {
			int listIndex = settings.getInt(LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if ((playlist != null) && (audioService != null)) {
			if (pendingAutoPlayTrack >= 0) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean isSamePlaylist = playlist.hasSameId(servicePlaylist);

				if (audioService.isStopped()) {
					playTrack(pendingAutoPlayTrack);
				} else if (audioService.isPaused()) {
					if (!isSamePlaylist) {
						playTrack(pendingAutoPlayTrack);
					}
				}

				pendingAutoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean isSamePlaylist = playlist.hasSameId(servicePlaylist);

				if (audioService.isStopped()) {
					playTrack(0);
				} else if (audioService.isPaused()) {
					if (!isSamePlaylist) {
						playTrack(0);
					}
				}

				autoPlayPending = false;
			}
		}
	}

	/**
	 * Runs a CacheSyncTask once the cache service and the playlist are both there; a sync still
	 * running is replaced.
	 */
	private void startCacheSync() {
		if ((audioCacheService != null) && (playlist != null)) {
			if (cacheSyncTask != null) {
				// The old task is cancelled before it is replaced, so two syncs never write to the
				// cache service for the same screen.
				cacheSyncTask.cancel(true);
			}
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = this;
			cacheSyncTask.execute();
		}
	}

	/**
	 * A named file, so every instance of this screen reads and writes the same stored modes.
	 */
	private SharedPreferences getPlayerPreferences() {
		return getSharedPreferences(PLAYER_PREFERENCES, MODE_PRIVATE);
	}

	/**
	 * Enum.valueOf never returns null, so the fallbacks to the playlist, then the service, then
	 * OFF run only when settings is null; a stored name that is not a constant throws.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences settings = getPlayerPreferences();
		if (settings != null) {
			repeatMode = Playlist.RepeatMode.valueOf(
					settings.getString(REPEAT_MODE,
									   Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Same lookup order as getRepeatMode, with SEQUENTIAL as the default for both the preference
	 * and the final fallback.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences settings = getPlayerPreferences();
		if (settings != null) {
			shuffleMode =
					Playlist.ShuffleMode.valueOf(
							settings.getString(USE_PLAYLIST_MODE,
											   Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * Saves the first fully visible row (0 when none is), plus the playlist's player state and
	 * current index; nothing is written while there is no layout manager.
	 */
	private void savePlaybackState() {
		LinearLayoutManager layoutManager = this.layoutManager;
		if (layoutManager != null) {
			int currentPosition =
					layoutManager.findFirstCompletelyVisibleItemPosition();
			if (currentPosition == -1) {
				currentPosition = 0;
			}
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt(LIST_INDEX, currentPosition);

					if (playlist != null) {
						editor.putString(PLAYER_STATE, playlist.playerState.name());
						editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * False whenever either side is missing; otherwise it compares playlist ids, not contents or
	 * order.
	 */
	private boolean isPlayingPlaylist() {
		return ((audioService != null) && (playlist != null) &&
				playlist.hasSameId(audioService.getPlaylist()));
	}

	// Hands the newly loaded playlist to the service, keeping the current track position when possible.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// A service playlist with a different id is left in place and the method returns without
		// handing over. For the same id, the service's current index is kept when it still points
		// at the service's current item; otherwise the item is searched in the new list, first by
		// item and then by URI. Example: a service at index 2 whose current item is elsewhere,
		// found at 5 in the new list, moves the new list to 5.
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepareComparison();
				// Call sites have already assigned newPlaylist to `playlist`, so this compares the
				// service's list with the new one.
				if (!servicePlaylist.equals(playlist)) {
					if (!servicePlaylist.hasSameId(newPlaylist)) {
						return;
					}
					int serviceIndex = servicePlaylist.getCurrentIndex();
					if (serviceIndex == -1 ||
							!AudioItem.areSame(servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							serviceIndex = newPlaylist.indexOf(currentItem);
							if (serviceIndex == -1) {
								serviceIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							serviceIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(serviceIndex)) {
						newPlaylist.setCurrentIndex(serviceIndex);
					}
				}
				// The new playlist takes the service's playback state, so the rows show the right
				// playing or paused state after the swap.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.resumePosition = 0;
		}
	}

	/**
	 * Sets a playlist with only the folder, modes and owner as the manager's loaded playlist, then
	 * passes the resource array ids for files, titles, descriptions and types, and asks for a save
	 * after expanding. The filled list arrives with the PLAYLIST_EXPANDED broadcast, which also
	 * stops the spinner started here.
	 */
	private void expandPlaylist()
	{
		Intent svcIntent =
				new Intent("com.valnetia.suaraheroml.Audio452098.PlaylistManager.action.EXPAND",
						   null, getApplicationContext(), Audio452098_PlaylistManager.class);

		Playlist.PlaylistExpander expander =
				new Playlist.PlaylistExpander(this);
		expander.folder = "Audio452098/playlist_878680_495624_452098";
		expander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Playlist expandedPlaylist = expander.build();

		Audio452098_PlaylistManager.setLoadedPlaylist(expandedPlaylist);

		int resArray =
				R.array.Audio452098_track_files;
		svcIntent.putExtra("com.valnetia.suaraheroml.PlaylistManager.extra.FILES_RES_ID", resArray);

		resArray = R.array.Audio452098_track_titles;
		svcIntent.putExtra("com.valnetia.suaraheroml.PlaylistManager.extra.TITLES_RES_ID", resArray);

		resArray = R.array.Audio452098_track_descriptions;
		svcIntent.putExtra("com.valnetia.suaraheroml.PlaylistManager.extra.DESCRIPTIONS_RES_ID", resArray);

		resArray = R.array.Audio452098_track_types;
		svcIntent.putExtra("com.valnetia.suaraheroml.PlaylistManager.extra.TRACK_TYPES_RES_ID", resArray);

		svcIntent.putExtra("com.valnetia.suaraheroml.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		svcIntent.putExtra("com.valnetia.suaraheroml.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(svcIntent);
		startRefreshSpinner();
	}

	/**
	 * When the menu item already exists, the spinner shows at once and progressVisible ends up
	 * false.
	 */
	private void startRefreshSpinner() {
		boolean spinning = false;
		if (refreshMenuItem != null) {
			// The ProgressBar replaces the item's icon as its action view until stopRefreshSpinner
			// clears it.
			MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
		} else {
			// the menu item isn't ready yet, so start spinning once it is
			spinning =
					true;
		}

		progressVisible = spinning;
	}

	/**
	 * Clears both the action view and the pending flag, so a saved state does not restart the
	 * spinner.
	 */
	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		progressVisible = false;
	}

	/**
	 * The static setter runs before startService, so the manager saves this screen's current
	 * playlist under PLAYLIST_FILE.
	 */
	private void savePlaylist()
	{
		Intent svcIntent =
				new Intent("com.valnetia.suaraheroml.Audio452098.PlaylistManager.action.SAVE",
						   null, this, Audio452098_PlaylistManager.class);
		svcIntent.putExtra("com.valnetia.suaraheroml.PlaylistManager.extra.FILENAME",
						   PLAYLIST_FILE);
		Audio452098_PlaylistManager.setLoadedPlaylist(playlist);
		startService(svcIntent);
	}

	/**
	 * The seek bar is looked up on every call because onStop nulls it. With the service on this
	 * playlist, the bar, times and title follow the service, and polling starts while it plays.
	 * Otherwise every control resets to zero, the title shows no_track, and the blink stops.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					int maxDuration = audioService.getDuration();
					seekBar.setMax(maxDuration);
					// The title is replaced only when no title view is cached, no status is
					// recorded, or the status is no_track, so an error message shown earlier
					// survives a refresh.
					if ((titleView == null) || (statusText == null) ||
							statusText.equals(getString(R.string.no_track))) {
						String nowPlayingText = audioService.getNowPlayingText();
						setTrackTitle(nowPlayingText);
					}
					String currentTime = "0:00";
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						currentTime = TimeFormatter.format(position);
						seekBar.setProgress(position);
					} else {
						seekBar.setProgress(0);
					}
					setCurrentTime(currentTime);
					String totalTime = "0:00";
					int totalMillis = audioService.getDuration();
					// -1 from getDuration means no duration is known, so the total stays "0:00".
					if (totalMillis != -1) {
						totalTime = TimeFormatter.format(totalMillis);
					}
					setTotalTime(totalTime);
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// The listener is installed again on each refresh; a drag seeks only while the
				// service plays this playlist, but the label always follows the thumb.
				seekBar.setOnSeekBarChangeListener(
						new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTime(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				boolean isPlaying = audioService.isPlaying();
				updatePlayPauseButtons(isPlaying);
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopPauseBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	/**
	 * Stops only when the label view is known, and forces it visible so a stop in the hidden phase
	 * does not leave the time blank.
	 */
	private void stopPauseBlink() {
		if (blinkController != null) {
			if (currentTimeView != null) {
				blinkController.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Delegates to the shared checker with the "material" key.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		String label =
				getString(R.string.Audio452098_activity_title);
		return label;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Request code 50 comes from requestWriteSettingsAndSet. With the setting now granted, the
	 * stored pair goes back through setRingtoneWithPermission, which may still prompt for storage.
	 * Without the setting, the pair is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50: {
				boolean okToSet = canWriteSettings();
				if (okToSet) {
					int permissionRequest = pendingPermissionRequest;
					int trackIndex = pendingTrackIndex;
					if ((permissionRequest != -1) && (trackIndex != -1)) {
						setRingtoneWithPermission(permissionRequest, trackIndex);
					}
				} else {
					pendingPermissionRequest = -1;
					pendingTrackIndex = -1;
				}
				break;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Codes 1, 2 and 3 come from setRingtoneWithPermission and set the pending index as ringtone,
	 * notification or alarm sound when the first result is granted. The pending pair is cleared
	 * for every code, including those passed to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						setItemAsSound(pendingTrackIndex, 1);
					}
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						setItemAsSound(pendingTrackIndex, 2);
					}
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						setItemAsSound(pendingTrackIndex, 4);
					}
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Ids for the framework's managed dialogs, used with showDialog, removeDialog, onCreateDialog
	 * and onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Name of the shared-preferences file that holds the repeat and shuffle modes.
	 */
	private static final String PLAYER_PREFERENCES = "com.valnetia.suaraheroml.AudioActivity";
	/**
	 * File name the playlist manager loads from and saves to for this screen.
	 */
	private static final String PLAYLIST_FILE = "Audio452098_playlist.json";
	private static final String LIST_INDEX = "listIndex";
	private static final String PLAYER_STATE = "playerState";
	private static final String CURRENT_TRACK = "currentTrack";

	/**
	 * Sets up the controls, the list and the restored state, then picks the playlist source. If
	 * the manager is idle, an expandable list is loaded from the saved file and a fixed list is
	 * built from resources on the spot. If the manager is busy, its broadcast delivers the result
	 * later. Theming with no swatch runs last.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		boolean gettingTrackInfoPreserved = false;

		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio452098_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID, the inflated root keeps the id from its own layout instead of taking the
			// stub's.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// The layout must contain this RecyclerView; the next line dereferences it without a
		// check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameResId == -1) {
			appNameResId = AppInfo.getAppNameResId(this);
		}

		// Restores the dialog, title and spinner state, so a rotation keeps an open track-info
		// dialog or a pending fetch.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(TRACKINFO_SHOWING);
			lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML);

			pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACKINFO_ID);
			// A preserved pending item means the progress dialog will be recreated and
			// onPrepareDialog will start the fetch again.
			if (pendingItem != null) {
				gettingTrackInfoPreserved = true;
			}

			trackInfoTitle = savedInstanceState.getString(TRACKINFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACKINFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACKINFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACKINFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACKINFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACKINFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACKINFO_SCROLL_Y, 0);

			statusText = savedInstanceState.getString(STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressVisible = savedInstanceState.getBoolean(REFRESH_VISIBLE);
			needRefreshAction = savedInstanceState.getBoolean(REFRESH_ENABLED);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE);
		}

		Intent intent = getIntent();
		if (intent != null) {
			// -1 when the launch intent carries no AutoPlayTrack extra.
			pendingAutoPlayTrack = intent.getIntExtra(AUTOPLAY_TRACK, -1);
			intent.getBooleanExtra(FROM_NOTIFICATION, false);
		}

		autoPlayPending = false;

		if (!Audio452098_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable =
					Playlist.isExpandable(this, R.array.Audio452098_track_types, R.array.Audio452098_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// maxAge becomes 0 when a track-info dialog is showing or a fetch was pending
				// before recreation; the value goes to the manager unchanged.
				long maxAge = 86400000L;
				if (showingTrackInfo || gettingTrackInfoPreserved)
				{
					maxAge = 0L;
				}
				schedulePlaylistLoad(maxAge);
			} else {
				// A fixed playlist is built synchronously from the four resource arrays, and
				// refreshAdapter shows it at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folder = "Audio452098/playlist_878680_495624_452098";
				expander = expander.fromResources(this,
						R.array.Audio452098_track_files,
						R.array.Audio452098_track_titles,
						R.array.Audio452098_track_descriptions,
						R.array.Audio452098_track_types);
				expander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				refreshAdapter();
			}
		} else {
			// With a saved bundle the expandable and refresh flags were already restored, so they
			// are recomputed only on a fresh start.
			if (savedInstanceState == null) {
				playlistExpandable =
						Playlist.isExpandable(this, R.array.Audio452098_track_types, R.array.Audio452098_track_files);
				needRefreshAction = playlistExpandable;
			}

			// A running expansion gets its spinner back; PLAYLIST_EXPANDED or an expansion error
			// stops it.
			if (Audio452098_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}

		// Hardware volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadContentAd(this, adLayout);

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
		{
			rotation = display.getRotation();
		}

		// -1 tells applyThemeColors that no swatch is known yet; onToolbarSwatchReady calls it
		// again with a real accent color.
		int swatchAccentColor = -1;
		applyThemeColors(swatchAccentColor);
	}

	/**
	 * Managed dialogs are created once per id and reused until removeDialog; onPrepareDialog
	 * refreshes them on every show. Both OK and cancel on the info dialog clear showingTrackInfo.
	 * Cancelling the progress dialog cancels the fetch and removes the dialog, so the next request
	 * builds a new one.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog = null;
		switch (id) {
			case DIALOG_TRACK_INFO: {
				LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept in a field, so onPrepareDialog and onSaveInstanceState
				// can reach its children.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog =
						new AlertDialog.Builder(this)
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
				break;
			}
			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog progressDialog =
						new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog) {
						// The cleanup runs only when a task exists; cancelling before a task
						// starts leaves pendingItem set.
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				dialog = progressDialog;
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	@Override
	protected void onDestroy() {
		// A running metadata task is cancelled and every reference to the service and the pending
		// item is dropped.
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are refreshed. An EXPANDED status rebuilds from resources,
		// SAVED reloads the saved file, and any other status changes nothing.
		if (playlistExpandable) {
			AdLoader.refresh();
			PlaylistStatus status = Audio452098_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxAge = 86400000L;
				schedulePlaylistLoad(maxAge);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saving on every pause keeps the stored list position and current track up to date
		// whenever the screen leaves the foreground.
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The scroll position is read from the live view only while the dialog shows; otherwise no
	 * scroll key is written, and onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);

		if (pendingItem != null) {
			bundle.putParcelable(GETTING_TRACKINFO_ID, pendingItem);
		}
		bundle.putString(LAST_BAD7_HTML, lastBadHtml);
		bundle.putBoolean(TRACKINFO_SHOWING, showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					bundle.putInt(TRACKINFO_SCROLL_Y, trackInfoScrollY);
				}
			}
		}
		bundle.putString(TRACKINFO_TITLE, trackInfoTitle);
		bundle.putString(TRACKINFO_ALBUM, trackInfoAlbum);
		bundle.putString(TRACKINFO_ARTIST, trackInfoArtist);
		bundle.putString(TRACKINFO_YEAR, trackInfoYear);
		bundle.putString(TRACKINFO_SHOUTCAST, trackInfoShoutcast);
		bundle.putString(TRACKINFO_DESCRIPTION, trackInfoDescription);
		bundle.putBoolean(REFRESH_VISIBLE, progressVisible);
		bundle.putBoolean(REFRESH_ENABLED, needRefreshAction);
		bundle.putBoolean(PLAYLIST_EXPANDABLE, playlistExpandable);
		bundle.putString(STATUS_TEXT, statusText);
	}

	/**
	 * Binds both services in one block guarded by the binding flags, registers each receiver once
	 * (the null checks skip receivers that already exist), then refreshes the controls from
	 * whatever state is known.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound) {
			if (!serviceBinding) {
				serviceBinding = true;
				Intent intent = new Intent("com.valnetia.suaraheroml.audio.action.START",
										   null, this, AudioService.class);
				// Player type 0 is placed on the bind intent; the play actions in onClick and the
				// cache-and-play path put the same value.
				intent.putExtra("com.valnetia.suaraheroml.extra.PLAYER_TYPE", 0);
				bindService(intent, playlistConnection, BIND_AUTO_CREATE);
				// The cache service is bound only in this block, so it is not bound again when
				// only playTrack rebinds playback.
				bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
			}
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter =
					new IntentFilter("com.valnetia.suaraheroml.broadcast.STATE_CHANGED");
			filter.addAction("com.valnetia.suaraheroml.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.valnetia.suaraheroml.broadcast.POSITION_CHANGED");
			filter.addAction("com.valnetia.suaraheroml.broadcast.TRACK_CHANGED");
			filter.addAction("com.valnetia.suaraheroml.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter =
					new IntentFilter("com.valnetia.suaraheroml.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.valnetia.suaraheroml.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter =
					new IntentFilter("com.valnetia.suaraheroml.Audio452098.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.valnetia.suaraheroml.Audio452098.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.valnetia.suaraheroml.Audio452098.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.valnetia.suaraheroml.Audio452098.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.valnetia.suaraheroml.Audio452098.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

		refreshPlaybackUi();
	}

	/**
	 * Reverses onStart. The playlist is saved unless the manager is already saving or expanding,
	 * the sync is cancelled, both services are unbound, the receivers are dropped, and the cached
	 * views are cleared for the next onStart.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		// The pause blink ends with the screen; onServiceConnected starts it again.
		stopPauseBlink();

		if (playlistExpandable) {
			if (!Audio452098_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinds even when the connection was only requested, which releases a binding still in
		// flight.
		if (serviceBound || serviceBinding) {
			unbindService(playlistConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Nulling the views forces new lookups, and clearing titleView lets refreshPlaybackUi
		// replace the title again.
		titleView = null;
		seekBar = null;
		stopRefreshSpinner();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout adLayout =
				(LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadContentAd(this, adLayout);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * -1 means no swatch color; only a real swatch recolors the control strip, while the accent
	 * color always goes through applyThemeColors.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int swatchAccentColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(swatchAccentColor);
	}

	/**
	 * Share is always shown as an action with its icon; refresh stays only for expandable lists,
	 * and a spinner requested before the menu existed starts here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionEnabled) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				menuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressVisible) {
				startRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes every time the
	 * menu opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		SubMenu subMenu = null;
		if (menuItem != null) {
			subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				int itemId = 0;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					itemId = R.id.shuffle_mode_off;
				} else {
					itemId = R.id.shuffle_mode_on;
				}
				menuItem = subMenu.findItem(itemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		subMenu = null;
		if (menuItem != null) {
			subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				int itemId = 0;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF: {
						itemId = R.id.repeat_mode_off;
						break;
					}
					case ONE_TRACK: {
						itemId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS: {
						itemId = R.id.repeat_mode_all;
						break;
					}
					default: {
						itemId = R.id.repeat_mode_off;
					}
				}
				menuItem = subMenu.findItem(itemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Items not marked handled go to the base class, whose answer is returned.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				handled = true;
				// Scrolls so the current track sits at the top; a missing or out-of-range index
				// shows a toast instead.
				if ((playlist != null) && playlist.isValidIndex(playlist.getCurrentIndex())) {
					layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.refresh: {
				// Saves the list position before rebuilding, so refreshAdapter can scroll back to
				// it after the new list arrives.
				savePlaybackState();
				expandPlaylist();
				handled = true;
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case R.id.shuffle_mode_on:
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setPlaylistMode(shuffleMode, null);
				break;
			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setPlaylistMode(shuffleMode, null);
				break;
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
											   null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}
			case R.id.share: {
				// Prefers the service's now-playing text when the service is prepared and the text
				// is not no_track, then appends the URI of a remote current item. Otherwise the
				// text is built from the playlist's current item, and the app name is the last
				// fallback.
				String listeningText = "";
				if ((audioService != null) && audioService.isPrepared()) {
					String nowPlayingText = audioService.getNowPlayingText();
					if ((nowPlayingText != null) && (nowPlayingText.length() > 0)) {
						if (!nowPlayingText.equals(getString(R.string.no_track))) {
							listeningText =
									getString(R.string.listening_to, nowPlayingText);
						}
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (currentItem.isRemote()) {
							if (listeningText.length() > 0) {
								listeningText += " ";
							}
							listeningText += currentItem.uri;
						}
					}
				} else if ((playlist != null) && playlist.getCurrentIndex() != -1) {
					AudioItem audioItem = playlist.getCurrentItem();
					listeningText = buildListeningText(audioItem);
				}
				if (listeningText.length() == 0) {
					String appName = AppInfo.getAppName(this, appNameResId);
					listeningText =
							getString(R.string.listening_to, appName);
				}
				Intent sendIntent =
						new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
				startActivity(sendIntent);
				handled = true;
				break;
			}
		}

		if (!handled) {
			handled = super.onOptionsItemSelected(item);

			if (handled) {
				return true;
			} else {
				return false;
			}
		}

		return true;
	}

	/**
	 * Play hands this playlist to the service and starts at its current index, or 0 without a
	 * playlist. Prev and next go to the service only when it plays this list; otherwise they move
	 * the local current index and redraw the rows. Shuffle toggles, and repeat cycles OFF,
	 * ONE_TRACK, ALL_TRACKS, then OFF.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null) {
			return;
		}
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.resumePosition = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.valnetia.suaraheroml.extra.TRACK_INDEX",
								playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.valnetia.suaraheroml.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			if (isPlayingPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			switch (getRepeatMode()) {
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

	/**
	 * Each entry's item id is the row position, and the group says which action to take, so
	 * onContextItemSelected recovers both from the chosen MenuItem.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null) {
			if (playlist.isValidIndex(position))
			{
				AudioItem item = playlist.getItem(position);
				if (item != null)
				{
					menu.setHeaderTitle(item.title);

					int itemId = position;
					int order = 0;
					int titleResId = R.string.audio_context_menu_track_info;
					menu.add(CONTEXT_GROUP_TRACK_INFO, itemId, order, titleResId);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				if (ringtoneMenuEnabled) {
					// The ringtone entry appears only on devices with a phone radio, which matches
					// the check in setItemAsSound.
					if (hasCellularService())
					{
						int itemId = position;
						int order = 0;
						int titleResId = R.string.audio_context_menu_ringtone;
						menu.add(CONTEXT_GROUP_RINGTONE, itemId, order, titleResId);
					}
				}
				if (notificationMenuEnabled) {
					int itemId = position;
					int order = 0;
					int titleResId = R.string.audio_context_menu_notification_sound;
					menu.add(CONTEXT_GROUP_NOTIFICATION, itemId, order, titleResId);
				}
				if (alarmMenuEnabled) {
					int itemId = position;
					int order = 0;
					int titleResId = R.string.audio_context_menu_alarm_sound;
					menu.add(CONTEXT_GROUP_ALARM, itemId, order, titleResId);
				}
				if (shareMenuEnabled)
				{
					int itemId = position;
					int order = 0;
					int titleResId = R.string.audio_context_menu_share;
					menu.add(CONTEXT_GROUP_SHARE, itemId, order, titleResId);
				}
			}
		}
	}

	/**
	 * The item id is the row index from onCreateContextMenu. The three sound groups check the
	 * write-settings permission before storage, passing 1, 2 or 3, the codes
	 * setRingtoneWithPermission maps to sound types. Groups not listed here go to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		int index = menuItem.getItemId();
		if (index != -1) {
			AudioItem item = null;
			switch (menuItem.getGroupId()) {
				case CONTEXT_GROUP_TRACK_INFO: {
					if (playlist != null) {
						item = playlist.getItem(index);
						if (item != null) {
							item.type.isLiveStream();
							// Setting pendingItem before showDialog matters, because
							// onPrepareDialog reads it to choose and start the fetch.
							pendingItem = item;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				}
				case CONTEXT_GROUP_RINGTONE: {
					if (ringtoneMenuEnabled) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(1, index);
						} else {
							requestWriteSettingsAndSet(1, index);
						}
					}
					break;
				}
				case CONTEXT_GROUP_NOTIFICATION: {
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(2, index);
						} else {
							requestWriteSettingsAndSet(2, index);
						}
					}
					break;
				}
				case CONTEXT_GROUP_ALARM: {
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(3, index);
						} else {
							requestWriteSettingsAndSet(3, index);
						}
					}
					break;
				}
				case CONTEXT_GROUP_SHARE: {
					if (shareMenuEnabled) {
						Intent sendIntent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(index);
							if (audioItem != null) {
								String listeningText =
										buildListeningText(audioItem);
								if (listeningText.length() == 0) {
									String appName = AppInfo.getAppName(this, appNameResId);
									listeningText =
											getString(R.string.listening_to, appName);
								}
								sendIntent =
										new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
							} else {
								Toast.makeText(this,
											   R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (sendIntent != null) {
							startActivity(sendIntent);
						}
					}
					break;
				}
				case CONTEXT_GROUP_PLAY:
				case CONTEXT_GROUP_PLAY_SWIPE: {
					playTrack(index);

					getEventName();
					getActivityTitleForAnalytics();
					break;
				}
				case CONTEXT_GROUP_PLAY_PAUSE: {
					if (audioService != null && playlist != null) {
						// Pause and stop act only when the row is the current track of the
						// playlist the service is playing.
						if (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.resumePosition = 0;
							audioService.setAutoPlay(false);

							Intent intent = new Intent(audioService.getPauseAction(),
													   null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				}
				case CONTEXT_GROUP_PLAY_STOP: {
					if (audioService != null && playlist != null) {
						if (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.resumePosition = 0;
							audioService.setAutoPlay(false);

							Intent intent = new Intent(audioService.getStopAction(),
													   null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				}
				case CONTEXT_GROUP_PLAY_RESET: {
					if (audioService != null && playlist != null) {
						boolean reset = false;
						// For the service's current track, the seek goes back to 0 as well; for
						// any other row, only the cached progress is reset, and that needs the
						// cache service.
						if (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.resumePosition = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);

							if (audioCacheService != null) {
								String uri = playlist.getUri(index);
								audioCacheService.setProgress(uri, 0);
							}
							reset = true;
						} else if (audioCacheService != null) {
							String uri = playlist.getUri(index);
							audioCacheService.setProgress(uri, 0);
							reset = true;
						}
						if (reset) {
							RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				case CONTEXT_GROUP_CACHE: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						// Downloads only downloadable, non-live items, directly through the bound
						// service or else by starting the cache service with the item's URI.
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri);
							} else {
								Intent intent = new Intent(
										"com.valnetia.suaraheroml.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								String uri = audioItem.uri;
								intent.putExtra("com.valnetia.suaraheroml.extra.FROM_URI", uri);
								intent.putExtra("com.valnetia.suaraheroml.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				}
				case CONTEXT_GROUP_CACHE_AND_PLAY: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							if (audioItem.isDownloadable()) {
								if (!audioItem.type.isLiveStream()) {
									// Separate request codes from IdGenerator keep this
									// PendingIntent and the load PendingIntent below from matching
									// earlier ones and overwriting their extras.
									int requestCode = IdGenerator.next();

									String uri = audioItem.uri;

									String title = audioItem.title;

									Intent audioServiceIntent =
											new Intent(
													"com.valnetia.suaraheroml.audio.action.PLAY",
													null, this, AudioService.class);

									audioServiceIntent.putExtra("com.valnetia.suaraheroml.extra.TRACK_INDEX", index);
									audioServiceIntent.putExtra("com.valnetia.suaraheroml.extra.PLAYER_TYPE", 0);
									audioServiceIntent.putExtra("com.valnetia.suaraheroml.extra.PLAYLIST_ID",
																playlist.id);

									String prefix = Audio452098_PlaylistManager.getPrefix();
									audioServiceIntent.putExtra("com.valnetia.suaraheroml.extra.PLAYLIST_MANAGER_PREFIX", prefix);

									if ((title != null) && !title.isEmpty()) {
										audioServiceIntent.putExtra("com.valnetia.suaraheroml.extra.TITLE", title);
									}

									Intent loadIntent =
											Audio452098_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
									PendingIntent loadPendingIntent = PendingIntent.getService(
											this,
											IdGenerator.next(),
											loadIntent,
											0);

									audioServiceIntent.putExtra("com.valnetia.suaraheroml.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
									PendingIntent playPendingIntent = PendingIntent.getService(
											this,
											requestCode,
											audioServiceIntent,
											0);

									if (playPendingIntent != null) {
										if (audioCacheService != null) {
											boolean forceDownload = false;
											boolean autoPlay = true;
											// Without a forced download and with auto-play on, the
											// play PendingIntent is handed to the cache service;
											// the unbound branch passes the same values as extras.
											audioCacheService.startDownload(uri, forceDownload, autoPlay, playPendingIntent);
										} else {
											Intent intent = new Intent(
													"com.valnetia.suaraheroml.AudioCache.action.DOWNLOAD", null,
													getApplicationContext(), AudioCacheService.class);
											intent.putExtra("com.valnetia.suaraheroml.extra.FROM_URI", uri);
											intent.putExtra("com.valnetia.suaraheroml.extra.AUTOPLAY", true);
											intent.putExtra("com.valnetia.suaraheroml.extra.AUTOPLAY_INTENT", playPendingIntent);
											startService(intent);
										}
										getEventName();
										getActivityTitleForAnalytics();
									} else {
										Toast.makeText(this,
													   R.string.error_unable_to_start_audio_service,
													   Toast.LENGTH_LONG).show();
									}
								}
							}
						}
					}
					break;
				}
				case CONTEXT_GROUP_DELETE_CACHED_COPY: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.delete(audioItem.uri);
							} else {
								Intent intent = new Intent(
										"com.valnetia.suaraheroml.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								String uri = audioItem.uri;
								intent.putExtra("com.valnetia.suaraheroml.extra.FROM_URI", uri);
								startService(intent);
							}
						}
					}
					break;
				}
				case CONTEXT_GROUP_VACATE_CACHE: {
					// Cancelling a download needs the bound cache service; no fallback intent is
					// sent.
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				}
				default: {
					return super.onContextItemSelected(menuItem);
				}
			}
		} else {
			return super.onContextItemSelected(menuItem);
		}

		return true;
	}

	/**
	 * For the info dialog, each section is shown with its text or hidden entirely when empty. For
	 * the progress dialog, the metadata fetch for pendingItem starts here, so every show of that
	 * dialog, including one after recreation, starts a fetch.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_TRACK_INFO: {
				if (showingTrackInfo) {
					if (trackInfoView != null) {
						TextView titleTextView =
								(TextView) trackInfoView.findViewById(R.id.title_text);
						if (titleTextView != null) {
							String title = trackInfoTitle;
							// An empty or null title is replaced by the track_has_no_title string
							// rather than left blank.
							if ((title == null) || (title.length() <= 0)) {
								title = getString(R.string.track_has_no_title);
							}
							titleTextView.setText(title);
						}
						View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
						View artistLine = trackInfoView.findViewById(R.id.artist_line);
						TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
						if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
							if (artistHeading != null) {
								artistHeading.setVisibility(View.VISIBLE);
							}
							if (artistLine != null) {
								artistLine.setVisibility(View.VISIBLE);
							}
							if (artistTextView != null) {
								artistTextView.setText(trackInfoArtist);
								artistTextView.setVisibility(View.VISIBLE);
							}
						} else {
							if (artistHeading != null) {
								artistHeading.setVisibility(View.GONE);
							}
							if (artistLine != null) {
								artistLine.setVisibility(View.GONE);
							}
							if (artistTextView != null) {
								artistTextView.setVisibility(View.GONE);
							}
						}
						View albumHeading = trackInfoView.findViewById(R.id.album_heading);
						View albumLine = trackInfoView.findViewById(R.id.album_line);
						TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
						if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
							if (albumHeading != null) {
								albumHeading.setVisibility(View.VISIBLE);
							}
							if (albumLine != null) {
								albumLine.setVisibility(View.VISIBLE);
							}
							if (albumTextView != null) {
								albumTextView.setText(trackInfoAlbum);
								albumTextView.setVisibility(View.VISIBLE);
							}
						} else {
							if (albumHeading != null) {
								albumHeading.setVisibility(View.GONE);
							}
							if (albumLine != null) {
								albumLine.setVisibility(View.GONE);
							}
							if (albumTextView != null) {
								albumTextView.setVisibility(View.GONE);
							}
						}
						View yearHeading = trackInfoView.findViewById(R.id.year_heading);
						View yearLine = trackInfoView.findViewById(R.id.year_line);
						TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
						if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
							if (yearHeading != null) {
								yearHeading.setVisibility(View.VISIBLE);
							}
							if (yearLine != null) {
								yearLine.setVisibility(View.VISIBLE);
							}
							if (yearTextView != null) {
								yearTextView.setText(trackInfoYear);
								yearTextView.setVisibility(View.VISIBLE);
							}
						} else {
							if (yearHeading != null) {
								yearHeading.setVisibility(View.GONE);
							}
							if (yearLine != null) {
								yearLine.setVisibility(View.GONE);
							}
							if (yearTextView != null) {
								yearTextView.setVisibility(View.GONE);
							}
						}
						View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
						View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
						TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
						if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
							if (shoutcastHeading != null) {
								shoutcastHeading.setVisibility(View.VISIBLE);
							}
							if (shoutcastLine != null) {
								shoutcastLine.setVisibility(View.VISIBLE);
							}
							if (shoutcastTextView != null) {
								shoutcastTextView.setText(trackInfoShoutcast);
								shoutcastTextView.setVisibility(View.VISIBLE);
							}
						} else {
							if (shoutcastHeading != null) {
								shoutcastHeading.setVisibility(View.GONE);
							}
							if (shoutcastLine != null) {
								shoutcastLine.setVisibility(View.GONE);
							}
							if (shoutcastTextView != null) {
								shoutcastTextView.setVisibility(View.GONE);
							}
						}
						View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
						View descriptionLine = trackInfoView.findViewById(R.id.description_line);
						TextView descriptionTextView =
								(TextView) trackInfoView.findViewById(R.id.description_text);
						if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
							if (descriptionHeading != null) {
								descriptionHeading.setVisibility(View.VISIBLE);
							}
							if (descriptionLine != null) {
								descriptionLine.setVisibility(View.VISIBLE);
							}
							if (descriptionTextView != null) {
								descriptionTextView.setText(trackInfoDescription);
								descriptionTextView.setVisibility(View.VISIBLE);

								final ScrollView scrollView =
										(ScrollView) trackInfoView.findViewById(R.id.scrollview);
								if (scrollView != null) {
									// The scroll is posted so it runs after layout, when the
									// content height is known; it is reapplied only when a
									// description is shown.
									scrollView.post(new Runnable()
									{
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
							if (descriptionLine != null) {
								descriptionLine.setVisibility(View.GONE);
							}
							if (descriptionTextView != null) {
								descriptionTextView.setVisibility(View.GONE);
							}
						}
					}
				}
				break;
			}
			case DIALOG_GETTING_TRACK_INFO: {
				AudioItem item = pendingItem;
				if (item != null) {
					if (item.type.isLiveStream()) {
						// For live streams a fetch runs only when hasNewHtml accepts the URI;
						// otherwise the dialog opens at once with no stream data.
						boolean hasNewInfo = hasNewHtml(item.uri);
						if (hasNewInfo) {
							pendingItem = item;

							Audio452098_TrackInfoResultListener listener =
									new Audio452098_TrackInfoResultListener(this, item);

							final MetadataFetchTask task = new MetadataFetchTask(listener);
							metadataTask = task;
							task.execute(new String[]{item.uri});
						} else {
							StreamStatus info = StreamStatus.empty();

							showTrackInfo(item, info);
						}
					} else {
						pendingItem = item;

						Audio452098_TrackInfoReadyCallback listener =
								new Audio452098_TrackInfoReadyCallback(this, item);

						// Asset items are read from the APK through a file descriptor; other
						// non-live items go to StreamInfoTask by URI.
						boolean isLocalItem = item.isAsset();
						if (isLocalItem) {
							final AssetInfoTask task = new AssetInfoTask(listener);
							metadataTask = task;
							try {
								final String uri = item.uri;

								String filename = uri;
								// Asset paths are relative to the playlist's audio folder when it
								// has one. Example: folder "sounds" and uri "a.mp3" open
								// "sounds/a.mp3". The list is not loaded yet when a turned screen
								// shows this again.
								String audioFolder = (playlist != null) ? playlist.folder : "Audio452098/playlist_878680_495624_452098";
								if ((audioFolder != null) &&
										!"".equals(audioFolder)) {
									filename = audioFolder + "/" + filename;
								}
								final AssetFileDescriptor fd = getAssets().openFd(filename);
								task.execute(new AssetFileDescriptor[]{fd});
							} catch (IOException ex) {
								ex.printStackTrace();
								metadataTask = null;
								pendingItem = null;

								if (handler != null) {
									handler.post(new Audio452098_TrackInfoFallbackRunnable(this, item));
								}
							}
						} else {
							final StreamInfoTask task = new StreamInfoTask(listener);
							metadataTask = task;
							task.execute(new String[]{item.uri});
						}
					}
				} else {
					// With no pending item, an error runnable is posted instead of starting a
					// fetch.
					if (handler != null) {
						handler.post(new Audio452098_TrackInfoErrorRunnable(this));
					}
				}
				break;
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Bundle keys; onSaveInstanceState and onCreate must use the same constants, or restored
	 * values come back as defaults.
	 */
	private static final String TRACKINFO_SHOWING = "ShowingTrackInfo";
	private static final String GETTING_TRACKINFO_ID = "GettingTrackInfo";
	private static final String LAST_BAD7_HTML = "LastBad7Html";
	private static final String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
	private static final String REFRESH_VISIBLE = "StartProgressWhenActionReady";
	private static final String REFRESH_ENABLED = "NeedRefreshAction";

	private static final String TRACKINFO_TITLE = "TrackInfoTitle";
	private static final String TRACKINFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACKINFO_ARTIST = "TrackInfoArtist";
	private static final String TRACKINFO_YEAR = "TrackInfoYear";
	private static final String TRACKINFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACKINFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACKINFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String STATUS_TEXT = "StatusText";
	/**
	 * Intent extra keys; onCreate reads AutoPlayTrack from the launch intent.
	 */
	private static final String FROM_NOTIFICATION = "fromNotification";
	private static final String AUTOPLAY_TRACK = "AutoPlayTrack";
	/**
	 * Group ids given to menu.add and switched on in onContextItemSelected; the play, cache and
	 * reset groups are not added by onCreateContextMenu here.
	 */
	private static final int CONTEXT_GROUP_RINGTONE = 1;
	private static final int CONTEXT_GROUP_NOTIFICATION = 2;
	private static final int CONTEXT_GROUP_ALARM = 3;
	private static final int CONTEXT_GROUP_SHARE = 4;
	private static final int CONTEXT_GROUP_TRACK_INFO = 6;
	private static final int CONTEXT_GROUP_CACHE_AND_PLAY = 11;
	private static final int CONTEXT_GROUP_CACHE = 12;
	private static final int CONTEXT_GROUP_VACATE_CACHE = 13;
	private static final int CONTEXT_GROUP_PLAY = 14;
	private static final int CONTEXT_GROUP_PLAY_SWIPE = 15;
	private static final int CONTEXT_GROUP_PLAY_PAUSE = 16;
	private static final int CONTEXT_GROUP_PLAY_STOP = 17;
	private static final int CONTEXT_GROUP_PLAY_RESET = 18;
	private static final int CONTEXT_GROUP_DELETE_CACHED_COPY = 19;
	/**
	 * Preference keys under which setRepeatMode and setPlaylistMode store the mode names that
	 * getRepeatMode and getShuffleMode read back.
	 */
	private static final String REPEAT_MODE = "REPEAT_MODE";
	private static final String USE_PLAYLIST_MODE = "PLAYLIST_MODE";
	/**
	 * Set in onCreate from the resource arrays or the bundle; it gates the refresh in onRestart
	 * and the save in onStop, and is saved across recreation.
	 */
	private boolean playlistExpandable;
}
