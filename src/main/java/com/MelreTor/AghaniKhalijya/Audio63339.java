/*
 * A list screen that shows one playlist built from resource arrays, drives a bound audio service
 * with play, pause, stop, previous and next, and lets each row be shared, set as ringtone,
 * notification or alarm sound, downloaded to or removed from a cache, or rewound. onStart binds
 * the audio service, binds the cache service unless pendingAutoplay is set, and registers four
 * receivers that call back into the package-private methods here; onStop unregisters them. An
 * expandable playlist is loaded or expanded by a separate manager service whose result comes back
 * by broadcast; otherwise onCreate builds it directly. Shuffle and repeat modes are kept in shared
 * preferences and copied into both the local playlist and the service's.
 */
package com.MelreTor.AghaniKhalijya;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;

import java.io.File;
import java.io.IOException;

public class Audio63339 extends SherlockListActivity 
	implements View.OnClickListener {
	// -- Constants
	private static final int DIALOG_ALERT_ID = 0;
	/**
	 * Ids passed to showDialog; onCreateDialog builds each dialog once and onPrepareDialog fills
	 * it every time it is shown.
	 */
	private static final int DIALOG_TRACK_INFO_ID = 2;
	private static final int DIALOG_GETTING_INFO_ID = 3;
	/**
	 * Name of the file the playlist manager is told to load from and save to.
	 */
	protected static final String PLAYLIST_FILENAME = "Audio63339_playlist.json";
	/**
	 * Holds REPEAT_MODE and PLAYLIST_MODE; the list scroll position and player state go to
	 * getPreferences instead.
	 */
	private static final String PREFS_FILE_NAME = "com.MelreTor.AghaniKhalijya.AudioActivity";

	// -- Context menu groups
	private static final int CMD_RINGTONE = 1;
	/**
	 * Context menu entries use these as group ids and the row's list position as item id;
	 * onContextItemSelected switches on the group.
	 */
	private static final int CMD_NOTIFICATION = 2;
	private static final int CMD_ALARM = 3;
	private static final int CMD_SHARE = 4;
	private static final int CMD_TRACK_INFO = 6;
	private static final int CMD_DOWNLOAD_AND_PLAY = 11;
	private static final int CMD_DOWNLOAD = 12;
	private static final int CMD_CANCEL_DOWNLOAD = 13;
	private static final int PLAY_AS_NEXT = 14;
	private static final int PLAY_NOW = 15;
	private static final int PAUSE = 16;
	private static final int STOP = 17;
	private static final int RESET_ITEM = 18;
	private static final int CMD_DELETE_ITEM_FROM_CACHE = 19;

	// -- Static members
	private static HomeUpChecker themeHelper = new HomeUpChecker();

	/**
	 * Returned by refreshPlaybackUi.
	 */
	private static boolean debugEnabled = true;

	// will be a reference to the audio service
	AudioService audioService;
	// will be a reference to the audio cache service
	AudioCacheService audioCacheService;
	/**
	 * The playlist shown in the list; it may be null until a manager broadcast or onCreate
	 * supplies one, so most callers check it first.
	 */
	Playlist playlist;
	MetadataTask playlistLoadTask;
	// -- Member variables
	private PlayerType sourceType = PlayerType.STREAM;
	// the actionbar theme style
	int themeStyle = -1;

	private View trackInfoView;
	private Toast toast = null;
	private ImageView backgroundImage;

	boolean serviceBound = false;
	/**
	 * Blocks a second bind while one is in flight, both in onStart and in playTrack; onStop clears
	 * it together with serviceBound.
	 */
	private boolean serviceBindRequested = false;

	private ImageButton playButton;

	private ImageButton pauseButton;

	/**
	 * Each of these flags gates both adding a context menu entry and acting on it when chosen.
	 */
	private boolean ringtoneMenuEnabled = true;

	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	// track info attributes
	boolean showingTrackInfo;
	/**
	 * The track info fields are written to the instance state in onSaveInstanceState and read back
	 * in onCreate, so an open info dialog survives recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	MetadataTask pendingInfoTask;
	/**
	 * Mirrors the last value passed to setTrackTitle; the receivers compare it with the no-track
	 * string before blanking the title.
	 */
	String statusText;
	int trackInfoScrollY;
	AudioItem trackInfoItem;
	/**
	 * When true, the next updateListAdapter call with a playlist and a bound service may start
	 * track 0 and then clears it; onCreate resets it to false.
	 */
	boolean pendingPlaylistSync;
	private Audio63339$PlaylistManagerReceiver playlistManagerReceiver;
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a progress request made before the refresh menu item existed; onCreateOptionsMenu
	 * applies it once the item is found.
	 */
	private boolean startProgressWhenReady;
	private boolean shareMenuEnabled = true;
	private boolean shareMenuVisible = true;
	/**
	 * Whether the playlist comes from the manager service; onRestart and onStop only talk to the
	 * manager when it is set.
	 */
	private boolean playlistExpandable;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item or removes it.
	 */
	private boolean needRefreshAction;
	private MetadataTask pendingSaveTask;
	
	private Audio63339$SetRingtoneReceiver setRingtoneReceiver;
	private Audio63339$AudioServiceReceiver audioServiceReceiver;
	private Audio63339$AudioCacheServiceReceiver cacheServiceReceiver;
	
	private TextView trackTitle;
	
	TextView timeCurrent;
	private TextView timeTotal;
	SeekBar seekBar;
	// are we seeking?
	boolean seeking = false;
	
	// -- Handler instance
	private final Handler handler = new Handler();
	
	/**
	 * Set in onRetainNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingInstance;
	
	/**
	 * List scroll state read in onRestoreInstanceState and applied once in onResume, then dropped.
	 */
	private Parcelable listState;
	/**
	 * Decides in onStart whether the cache service is bound and in onStop whether it is unbound.
	 */
	boolean pendingAutoplay;
	/**
	 * Display rotation read once in onCreate.
	 */
	private int displayRotation = -1;
	
	/**
	 * Connections passed to bindService for the audio service and the cache service.
	 */
	private ServiceConnection playerConnection = new AudioServiceConnectionAlt(
			this);

	private ServiceConnection cacheConnection = new AudioCacheServiceConnectionAlt(
			this);

	/**
	 * Blinks the current play position while playback is paused.
	 */
	ProgressTicker nowPlayingUpdater = new ProgressTicker(
			new ProgressBlinkRunnableAlt(this));
	/**
	 * Posted on the seek bar one second later by updateSeekBar while the service is playing.
	 */
	Runnable positionUpdater = new ProgressUpdateRunnableAlt(this);

	/**
	 * Added to a list position to get the playlist index in row clicks and context menus.
	 */
	private int listOffset;

	// -- Utility methods
	private String describeItem(AudioItem theItem) {
		// Builds "Title (artist, album, year)" keeping only the non-empty parts, appends the URI
		// for remote items, and falls back to the URI alone when there is no title; the result is
		// then wrapped in the listening_to format. Example: title "Song", no artist, album "A",
		// year "1999" gives "Song (A, 1999)" before wrapping.
		String description = "";
		if (theItem != null) {
			description = theItem.getTitle();
			if (description != null && description.length() > 0) {
				String artist = theItem.getArtist();
				String album = theItem.getAlbum();
				String year = theItem.getYear();
				boolean gotArtist = false, gotAlbum = false, gotYear = false;
				if (artist != null && artist.length() > 0) {
					gotArtist = true;
				}
				if (album != null && album.length() > 0) {
					gotAlbum = true;
				}
				if (year != null && year.length() > 0) {
					gotYear = true;
				}
				if (gotArtist || gotAlbum || gotYear) {
					description = description + " (";
					if (gotArtist) {
						description = description + artist;
						if (gotAlbum) {
							description = description + ", " + album;
						}
						if (gotYear) {
							description = description + ", " + year;
						}
					} else if (gotAlbum) {
						description = description + album;
						if (gotYear) {
							description = description + ", " + year;
						}
					} else if (gotYear) {
						description = description + year;
					}
					description = description + ")";
				}
				// A remote item's URI follows after a space, so a shared message can carry the
				// link.
				if (theItem.isRemote()) {
					if (description.length() > 0) {
						description += " ";
					}
					description += theItem.getUri();
				}
			} else {
				String nullTest = theItem.getUri();
				if (nullTest != null && nullTest.length() > 0) {
					description = theItem.getUri();
				} else {
					description = "";
				}
			}
		}
		// Every path ends here, so a null item still yields the listening_to format around an
		// empty description.
		description = getString(
				com.MelreTor.AghaniKhalijya.R.string.listening_to,
				description);
		return description;
	}
	
	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * item is not a live stream and, for a ringtone only, that the phone has a radio; only when
	 * all pass does it start SetRingtoneService with the item, the playlist folder and the type,
	 * otherwise it shows the toast for the first check that failed.
	 */
	private void setAsRingtone(int audioItemIndex, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			Playlist playlist = this.playlist;
			if (playlist != null) {
				AudioItem theItem = null;
				if (playlist.isValidIndex(audioItemIndex)) {
					theItem = playlist.getItem(audioItemIndex);
				}
				if (theItem != null) {
					if (theItem.getType().isLiveStream() == false) {
						// Notification and alarm sounds are allowed without a phone radio; only
						// TYPE_RINGTONE needs one.
						if (this.hasPhoneRadio() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.MelreTor.AghaniKhalijya.SetRingtoneService.AUDIO_ITEM",
									theItem);
							intent.putExtra("com.MelreTor.AghaniKhalijya.SetRingtoneService.AUDIO_FOLDER",
									playlist.getFolder());
							intent.putExtra("com.MelreTor.AghaniKhalijya.SetRingtoneService.RINGTONE_TYPE",
									ringtoneType);
							startService(intent);
						} else {
							Toast.makeText(
									this,
									com.MelreTor.AghaniKhalijya.R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}
					} else {
						// ringtoneTypeLabel throws for any type but the three RingtoneManager
						// ones, so this method must only be called with one of them.
						Toast.makeText(
								this,
								getString(
										com.MelreTor.AghaniKhalijya.R.string.unable_to_set_live_stream,
										ringtoneTypeLabel(ringtoneType)),
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(
							this,
							com.MelreTor.AghaniKhalijya.R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(
							R.string.unable_to_set_no_external_storage,
							ringtoneTypeLabel(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Starts the playlist manager's LOAD action for the playlist file; maxAge is passed on as
	 * MAX_AGE_MILLISECS, and callers here pass 0 or 86,400,000 (3,600,000 × 24, one day). The
	 * outcome comes back to the manager receiver by broadcast, not as a return value.
	 */
	private void loadPlaylist(long maxAge) {
		// start the loader service
		Intent intent = new Intent(
				"com.MelreTor.AghaniKhalijya.Audio63339.PlaylistManager.action.LOAD", null, this,
				Audio63339_PlaylistManager.class);
		intent.putExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
		intent.putExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);
		startService(intent);
	}

	/**
	 * Creates the adapter on the first call and afterwards swaps in the current playlist, then
	 * scrolls back to the saved position. With a sync pending and the service bound, playback
	 * starts at track 0 when the service is idle, or stopped on a different playlist.
	 */
	void updateListAdapter(ListView list) {
		if (list != null) {
			// The adapter is created once; later calls only swap its playlist, so the ListView
			// keeps the same adapter.
			if (getListAdapter() == null) {
				PlaylistAdapter adapter = new PlaylistAdapter(
						this,
						this.playlist,
						com.MelreTor.AghaniKhalijya.R.layout.audio_list_row_audio63339);
				setListAdapter(adapter);
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(this.playlist);
				}
			}
			// Restore the ListView position
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int restoredIndex = prefs.getInt("listIndex", 0);
				int top = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(restoredIndex, top);
			}
			// Check whether to start playing the first audio item
			if (pendingPlaylistSync && this.playlist != null
					&& audioService != null) {
				boolean synced = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isIdle()
						|| (audioService.isStopped() && synced == false)) {
					playTrack(0);
				}
				pendingPlaylistSync = false;
			}
		}
	}

	/**
	 * Hands the given playlist to the audio service, keeping the track the
	 * service is currently on.
	 */
	void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			// With no service playlist, the new one is handed over as it is, without any index or
			// state copied onto it.
			if (servicePlaylist != null) {
				Playlist.prepareSync();
				// When the service holds the activity's own playlist instance, the current index
				// is already shared, so no matching is needed.
				if (!servicePlaylist.isSameInstance(this.playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						// A service playing a different playlist keeps it: the method returns
						// before setPlaylist and refresh.
						return;
					}
					// Example: the service is at index 3 on item X. If the new playlist also has X
					// at 3, index 3 is kept; if X moved to 5, indexOf finds 5; if X is not found
					// as an item, its URI is tried; if neither matches, -1 leaves the new
					// playlist's index unchanged.
					int matchingIndex = servicePlaylist.getCurrentIndex();
					// The service's own index is trusted only if the new playlist's item at it is
					// the item the service is actually on. Otherwise the item is looked up in the
					// new playlist, first as an item, then by URI.
					if (!newPlaylist.isValidIndex(matchingIndex)
							|| !AudioItem.isSameItem(newPlaylist.getItem(matchingIndex),
									audioService.getCurrentItem())) {
						AudioItem theItem = audioService.getCurrentItem();
						if (theItem != null) {
							matchingIndex = newPlaylist.indexOf(theItem);
							if (matchingIndex == -1) {
								matchingIndex = newPlaylist.indexOfUri(theItem.getUri());
							}
						} else {
							matchingIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(matchingIndex)) {
						newPlaylist.setCurrentIndex(matchingIndex);
					}
				}
				// The playback state is copied so the new playlist reports what the service is
				// actually doing.
				newPlaylist.setPlaybackState(audioService.getState());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.refresh();
		}
	}

	/**
	 * Any mode other than SHUFFLE shows the off image.
	 */
	private void updateShuffleIndicator(PlaylistMode shuffleMode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			switch (shuffleMode) {
			case SEQUENTIAL: {
				indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_off));
				break;
			}
			case SHUFFLE: {
				indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_on));
				break;
			}
			default: {
				indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_off));
			}
			}
		}
	}
	/**
	 * Applies the mode to the local playlist, then to the service's playlist, then updates the
	 * indicator and stores the name under PLAYLIST_MODE; savedToast is shown only when non-empty,
	 * so the options menu passes null to stay silent.
	 */
	private void setShuffleMode(PlaylistMode shuffleMode, String savedToast) {
		// First update the Playlist
		Playlist playlist = this.playlist;
		if (playlist != null) {
			playlist.setPlaylistMode(shuffleMode);
			if (shuffleMode == PlaylistMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		// Then update the playlist held by the audio service
		Playlist ringtoneList = null;
		if (audioService != null) {
			ringtoneList = audioService.getPlaylist();
		}
		if (ringtoneList != null) {
			ringtoneList.setPlaylistMode(shuffleMode);
			if (shuffleMode == PlaylistMode.SHUFFLE) {
				// The service's list is shuffled only when there is no local playlist or
				// hasSameOrder reports a different order, so a list already matching the local
				// shuffle is not shuffled a second time.
				if (playlist == null || ringtoneList.hasSameOrder(playlist) == false) {
					ringtoneList.shuffle();
				}
			}
		}
		// Update the indicator image
		updateShuffleIndicator(shuffleMode);
		// Update preferences
		SharedPreferences prefs = getSharedPreferences(PREFS_FILE_NAME, 0);
		if (prefs != null) {
			SharedPreferences.Editor preferenceEditor = prefs.edit();
			if (preferenceEditor != null) {
				preferenceEditor.putString("PLAYLIST_MODE",
						shuffleMode.name());
				// commit writes before returning, so getPlaylistMode can read the new value at
				// once.
				preferenceEditor.commit();
			}
		}
		if (savedToast != null && savedToast.length() > 0) {
			showToast(savedToast);
		}
	}
	/**
	 * Any mode outside the three known ones shows the off image.
	 */
	private void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (repeatMode) {
			case OFF: {
				indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_off));
				break;
			}
			case ONE_TRACK: {
				indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_one));
				break;
			}
			case ALL_TRACKS: {
				indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_all));
				break;
			}
			default: {
				indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_off));
			}
			}
		}
	}
	/**
	 * Sets the mode on the service, the local playlist and the indicator, then stores its name
	 * under REPEAT_MODE; savedToast is shown only when non-empty.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String savedToast) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		Playlist playlist = this.playlist;
		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getSharedPreferences(PREFS_FILE_NAME, 0);
		if (prefs != null) {
			SharedPreferences.Editor preferenceEditor = prefs.edit();
			if (preferenceEditor != null) {
				preferenceEditor.putString("REPEAT_MODE",
						repeatMode.name());
				preferenceEditor.commit();
			}
		}
		if (savedToast != null && savedToast.length() > 0) {
			showToast(savedToast);
		}
	}

	/**
	 * One Toast is created lazily and reused, so repeated calls change the text of the same toast
	 * rather than building a new one each time; a null or empty message shows nothing.
	 */
	private void showToast(String message) {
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
	 * Exactly one of play and pause is visible; pause shows only when the caller says the player
	 * is playing and the service holds this playlist. Example: the service playing another
	 * playlist leaves the play button showing here.
	 */
	void updatePlayPauseButtons(boolean playerIsPlaying) {
		boolean showPause = false;
		if (playerIsPlaying && isPlayingCurrentPlaylist()) {
			showPause = true;
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True only with a bound cache service, a non-empty URI and an existing file at the path the
	 * cache gives for that URI.
	 */
	boolean isCached(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getPath(uri)).exists();
	}

	/**
	 * Sets the playlist's current index, hands the playlist to the service with auto play off and
	 * starts the play action with the index. The item is read from the list adapter at the same
	 * index, so the adapter must already be set; without a service only the index changes.
	 */
	void playTrack(int whichTrack) {
		Playlist playlist = this.playlist;
		if (playlist != null) {
			playlist.setCurrentIndex(whichTrack);
		}
		AudioItem theItem = (AudioItem) getListAdapter().getItem(whichTrack);
		if (theItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.refresh();
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			intent.putExtra("com.MelreTor.AghaniKhalijya.extra.TRACK_INDEX", whichTrack);
			startService(intent);
			// Dropping the view reference makes updateSeekBar set the title again from the
			// service's now-playing text.
			trackTitle = null;
			// Bind to the service if not yet bound
			if (!serviceBound) {
				// The play intent doubles as the bind intent; serviceBindRequested stops onStart
				// from issuing a second bind.
				serviceBindRequested = true;
				bindService(intent, playerConnection,
						Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * The view is looked up on first use and kept afterwards.
	 */
	private void setTotalTime(String totalTimeDescription) {
		if (timeTotal == null) {
			timeTotal = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotal != null) {
			timeTotal.setText(totalTimeDescription);
		}
	}

	/**
	 * Maps the three RingtoneManager types to their display labels; any other value throws
	 * IllegalArgumentException.
	 */
	private String ringtoneTypeLabel(int ringtoneType) {
		String retval = "";
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			retval = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			retval = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			retval = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return retval;
	}

	/**
	 * The view is looked up on first use; stopPositionBlink relies on this lookup having happened.
	 */
	void setCurrentTime(String currentTimeDescription) {
		if (timeCurrent == null) {
			timeCurrent = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrent != null) {
			timeCurrent.setText(currentTimeDescription);
		}
	}

	/**
	 * 
	 * @param trackTitleString A string to be displayed
	 */
	final void setTrackTitle(String trackTitleString) {
		// statusText is stored even when the view is missing, so the text still reaches the
		// instance state and the receivers' checks.
		statusText = trackTitleString;
		if (trackTitle == null) {
			trackTitle = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitle != null) {
			trackTitle.setText(trackTitleString);
		}
	}

	/**
	 * Builds an empty playlist with the fixed id and the current modes, stores it as the manager's
	 * current playlist and starts EXPAND with the four resource arrays, the file name and a
	 * save-after-expanding flag, then shows the refresh progress. If build returns null, a toast
	 * is shown and the adapter refreshed with the existing playlist.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent(
				"com.MelreTor.AghaniKhalijya.Audio63339.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio63339_PlaylistManager.class);
		Playlist playlist = new PlaylistBuilder(this).setId(
				"Audio63339/playlist_470092_499528_63339").setExpandMode(ExpandMode.AUTOMATIC)
				.setPlaylistMode(getPlaylistMode()).setRepeatMode(getRepeatMode())
				.setOwner(this.getClass().getName()).build();
		if (playlist != null) {
			// The receiver later takes its playlist from getCurrentPlaylist, the static slot set
			// here.
			Audio63339_PlaylistManager.setCurrentPlaylist(playlist);
			intent.putExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.FILES_RES_ID",
					com.MelreTor.AghaniKhalijya.R.array.Audio63339_track_files);
			intent.putExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.TITLES_RES_ID",
					com.MelreTor.AghaniKhalijya.R.array.Audio63339_track_titles);
			intent.putExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					com.MelreTor.AghaniKhalijya.R.array.Audio63339_track_descriptions);
			intent.putExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					com.MelreTor.AghaniKhalijya.R.array.Audio63339_track_types);
			intent.putExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.FILENAME",
					PLAYLIST_FILENAME);
			intent.putExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
					true);
			startService(intent);
			showRefreshProgress();
		} else {
			Toast.makeText(
					this,
					com.MelreTor.AghaniKhalijya.R.string.unable_to_expand_playlist,
					Toast.LENGTH_LONG).show();
			updateListAdapter(getListView());
		}
	}

	/**
	 * The stored name defaults to OFF; the fallback to the playlist, then the service, then OFF
	 * runs only when no preferences object is returned. A stored name outside RepeatMode makes
	 * valueOf throw.
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences(PREFS_FILE_NAME, 0);
		if (prefs != null) {
			String repeatModeString = prefs.getString(
					"REPEAT_MODE", RepeatMode.OFF.name());
			repeatMode = RepeatMode.valueOf(repeatModeString);
		}
		if (repeatMode == null) {
			Playlist playlist = this.playlist;
			if (playlist != null) {
				repeatMode = playlist.getRepeatMode();
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * The stored name defaults to SEQUENTIAL; the fallback to the playlist, then the service, then
	 * SEQUENTIAL runs only when no preferences object is returned. A stored name outside
	 * PlaylistMode makes valueOf throw.
	 */
	final PlaylistMode getPlaylistMode() {
		PlaylistMode shuffleMode = null;
		SharedPreferences prefs = getSharedPreferences(PREFS_FILE_NAME, 0);
		if (prefs != null) {
			String shuffleModeString = prefs.getString(
					"PLAYLIST_MODE",
					PlaylistMode.SEQUENTIAL.name());
			shuffleMode = PlaylistMode.valueOf(shuffleModeString);
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.getPlaylistMode();
			} else if (audioService != null) {
				shuffleMode = audioService.getPlaylistMode();
			} else {
				shuffleMode = PlaylistMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Stores the first visible row and its top offset in pixels, so updateListAdapter can restore
	 * the exact scroll. Example: row 12 scrolled 30 pixels up stores listIndex 12 and listTop -30.
	 * The playback state and current track are added only when a playlist exists.
	 */
	private void savePlaylistState() {
		// Save the ListView's position
		int index = getListView().getFirstVisiblePosition();
		View view = getListView().getChildAt(0);
		int y = (view == null ? 0 : view.getTop());
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor preferenceEditor = prefs.edit();
			if (preferenceEditor != null) {
				preferenceEditor.putInt("listIndex", index);
				preferenceEditor.putInt("listTop", y);
				if (playlist != null) {
					preferenceEditor.putString("playerState", playlist
							.getPlaybackState().name());
					preferenceEditor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				preferenceEditor.commit();
			}
		}
	}

	/**
	 * True only when the service is bound, a playlist exists and the service's playlist is the
	 * same playlist; the receivers gate all their updates on this.
	 */
	final boolean isPlayingCurrentPlaylist() {
		boolean playingPlaylist = audioService != null
				&& playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
		return playingPlaylist;
	}

	/**
	 * Does nothing until setCurrentTime has looked up the time view; when it runs, the time is
	 * left visible because the blink may have hidden it.
	 */
	void stopPositionBlink() {
		if (nowPlayingUpdater != null && timeCurrent != null) {
			nowPlayingUpdater.stopBlinking();
			timeCurrent.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A missing TelephonyManager counts as having a radio; only PHONE_TYPE_NONE counts as none.
	 */
	private boolean hasPhoneRadio() {
		boolean hasRadio = true;
		TelephonyManager telMan = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (telMan != null) {
			int telPhoneType = telMan.getPhoneType();
			if (telPhoneType == TelephonyManager.PHONE_TYPE_NONE) {
				hasRadio = false;
			}
		}
		return hasRadio;
	}

	/**
	 * With a prepared service the text is "listening to" the now-playing title, skipped when that
	 * title is the no-track string, plus the URI of a remote current item. Otherwise the
	 * playlist's current item is described. If both give nothing, the app title is used, so the
	 * text is never empty.
	 */
	private Intent buildShareIntent() {
		String messageText = "";
		if (audioService != null && audioService.isPrepared()) {
			String trackTitle = audioService.getNowPlayingText();
			if (trackTitle != null && trackTitle.length() > 0) {
				if (!trackTitle
						.equals(getString(com.MelreTor.AghaniKhalijya.R.string.no_track))) {
					messageText = getString(
							com.MelreTor.AghaniKhalijya.R.string.listening_to,
							trackTitle);
				}
			}
			AudioItem currentItem = audioService.getCurrentItem();
			if (currentItem != null && currentItem.isRemote()) {
				if (messageText.length() > 0) {
					messageText += " ";
				}
				messageText += currentItem.getUri();
			}
		} else {
			Playlist playlist = this.playlist;
			if (playlist != null && playlist.getCurrentIndex() != -1) {
				messageText = describeItem(playlist.getCurrentItem());
			}
		}
		if (messageText.length() == 0) {
			messageText = getString(
					com.MelreTor.AghaniKhalijya.R.string.listening_to,
					ActionBarHelper.getAppTitle(this, themeStyle));
		}
		Intent retval = new Intent(Intent.ACTION_SEND);
		retval.setType("text/plain");
		retval.putExtra(Intent.EXTRA_TEXT, messageText);
		return retval;
	}

	/**
	 * Before the options menu exists there is no item to change, so the request is kept in
	 * startProgressWhenReady and applied in onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem
					.setActionView(com.MelreTor.AghaniKhalijya.R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Looks up the seek bar if needed, puts it at 0 and the elapsed time at "0:00".
	 */
	void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * The deferred flag is also cleared, so a menu created later does not start the progress
	 * again.
	 */
	final void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * The seek bar is looked up again on every call. It is enabled only while the service plays
	 * this playlist; then, once prepared, its maximum becomes the duration and its progress the
	 * position, with -1 from the service shown as "0:00". The listener is replaced and the buttons
	 * follow the service's playing state; otherwise the bar is just disabled.
	 */
	final void updateSeekBar() {
		SeekBar seekBar = this.seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			AudioService service = audioService;
			if (service != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (service.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitle == null) {
						setTrackTitle(service.getNowPlayingText());
					}
					int currentPos = service.getPosition();
					if (currentPos != -1) {
						seekBar.setProgress(currentPos);
						setCurrentTime(TimeFormatter.format(currentPos));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int totalTime = service.getDuration();
					if (totalTime != -1) {
						setTotalTime(TimeFormatter.format(totalTime));
					} else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						// positionUpdater is posted only while playing; updateSeekBar itself posts
						// it once per call.
						seekBar.postDelayed(positionUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekChangeListener(this));

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * The playlist is stored as the manager's current playlist before SAVE starts, so the manager
	 * has it when it runs.
	 */
	final void savePlaylist() {
		Intent intent = new Intent(
				"com.MelreTor.AghaniKhalijya.Audio63339.PlaylistManager.action.SAVE", null,
				this, Audio63339_PlaylistManager.class);
		intent.putExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
		Audio63339_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	void startPositionBlink() {
		if (nowPlayingUpdater != null) {
			nowPlayingUpdater.startBlinking();
		}
	}

	/**
	 * Both indicators are set from preferences, not from the playlist.
	 */
	void updateModeIndicators() {
		updateShuffleIndicator(getPlaylistMode());
		updateRepeatIndicator(getRepeatMode());
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		ActivityTracker.onBackPressed(this);
		super.onBackPressed();
	}
	
	/**
	 * Play hands this playlist to the service and plays its current index, or 0 without a
	 * playlist. Pause and stop send the service's own actions. Shuffle toggles between SEQUENTIAL
	 * and SHUFFLE, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, each with a
	 * confirming toast.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int clickedControl = v.getId();
			if (clickedControl == R.id.play) {
				AudioService currentService = audioService;
				if (currentService != null) {
					currentService.setPlaylist(playlist);
					currentService.refresh();
					Intent intent = new Intent(
							currentService.getPlayAction(), null,
							this,
							currentService.getClass());
					intent.putExtra("com.MelreTor.AghaniKhalijya.extra.TRACK_INDEX",
							playlist != null ? playlist
									.getCurrentIndex() : 0);
					intent.putExtra(
							"com.MelreTor.AghaniKhalijya.extra.PLAYER_TYPE",
							0);
					startService(intent);
				}
			} else if (clickedControl == R.id.pause) {
				AudioService currentService = audioService;
				if (currentService != null) {
					startService(new Intent(currentService.getPauseAction(), null,
							this, currentService.getClass()));
				}
			} else if (clickedControl == R.id.stop) {
				AudioService currentService = audioService;
				if (currentService != null) {
					startService(new Intent(currentService.getStopAction(), null,
							this, currentService.getClass()));
				}
			} else if (clickedControl == R.id.prev) {
				// While another playlist is playing, previous and next only move this list's
				// current position and redraw it; playback is not touched.
				if (!isPlayingCurrentPlaylist()) {
					Playlist playlist = this.playlist;
					if (playlist != null) {
						playlist.previous();
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				} else {
					// audioService is used directly because this branch is reached only when
					// isPlayingCurrentPlaylist is true, which needs a bound service.
					startService(new Intent(audioService.getPreviousAction(), null,
							this, audioService.getClass()));
				}
			} else if (clickedControl == R.id.next) {
				if (!isPlayingCurrentPlaylist()) {
					Playlist playlist = this.playlist;
					if (playlist != null) {
						playlist.advance(AdvanceReason.MANUAL);
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				} else {
					startService(new Intent(audioService.getNextAction(), null,
							this, audioService.getClass()));
				}
			} else if (clickedControl == R.id.indicator_shuffle_box) {
				PlaylistMode currentMode = getPlaylistMode();
				if (currentMode == PlaylistMode.SEQUENTIAL) {
					setShuffleMode(
							PlaylistMode.SHUFFLE,
							getString(com.MelreTor.AghaniKhalijya.R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(
							PlaylistMode.SEQUENTIAL,
							getString(com.MelreTor.AghaniKhalijya.R.string.audio_shuffle_is_off));
				}
			} else if (clickedControl == R.id.indicator_repeat_box) {
				RepeatMode currentMode = getRepeatMode();
				switch (currentMode) {
				case OFF:
					setRepeatMode(
							RepeatMode.ONE_TRACK,
							getString(com.MelreTor.AghaniKhalijya.R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(
							RepeatMode.ALL_TRACKS,
							getString(com.MelreTor.AghaniKhalijya.R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(
							RepeatMode.OFF,
							getString(com.MelreTor.AghaniKhalijya.R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * The item id is the list position set in onCreateContextMenu and listOffset turns it into a
	 * playlist index; the group id picks the command. An id of -1 or an unknown group falls
	 * through to super.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled = false;
		int itemIndex = item.getItemId();
		if (itemIndex != -1) {
			int clickedIndex = listOffset + itemIndex;
			int menuId = item.getGroupId();
			handled = true;
			switch (menuId) {
			case CMD_RINGTONE:
				if (ringtoneMenuEnabled) {
					setAsRingtone(clickedIndex,
							RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case CMD_NOTIFICATION:
				if (notificationMenuEnabled) {
					setAsRingtone(clickedIndex,
							RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case CMD_ALARM:
				if (alarmMenuEnabled) {
					setAsRingtone(clickedIndex,
							RingtoneManager.TYPE_ALARM);
				}
				break;
			case CMD_SHARE:
				Intent intent = null;
				if (shareMenuEnabled) {
					// A share needs a playlist and an item at the index; the activity is started
					// only if an intent was built.
					if (playlist != null) {
						AudioItem theItem = playlist
								.getItem(clickedIndex);
						if (theItem != null) {
							String theMessage = describeItem(theItem);
							if (theMessage.length() == 0) {
								theMessage = getString(
										com.MelreTor.AghaniKhalijya.R.string.listening_to,
										ActionBarHelper.getAppTitle(
												this, themeStyle));
							}
							intent = new Intent(
									android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(
									android.content.Intent.EXTRA_TEXT,
									theMessage);
						} else {
							Toast.makeText(
									this,
									com.MelreTor.AghaniKhalijya.R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case CMD_TRACK_INFO:
				if (playlist != null) {
					AudioItem theItem = playlist.getItem(clickedIndex);
					if (theItem != null) {
						theItem.getType().isLiveStream();
						trackInfoItem = theItem;
						// Showing this dialog runs onPrepareDialog, which starts the info fetch
						// for trackInfoItem.
						showDialog(DIALOG_GETTING_INFO_ID);
					}
				}
				break;
			case CMD_DOWNLOAD_AND_PLAY:
			    if (playlist != null) {
			    	AudioItem theItem = playlist.getItem(clickedIndex);
			    	if (theItem != null) {
			    		if (theItem.isDownloadable() && theItem.getType().isLiveStream() == false) {
			    			// With the cache service bound the download is asked for directly;
			    			// otherwise the DOWNLOAD action starts the service with the URI and
			    			// the autoplay flag.
			    			if (audioCacheService != null) {
			    				audioCacheService.download(theItem.getUri(), false, true);
			    			} else {
			    				Intent theIntent = new Intent("com.MelreTor.AghaniKhalijya.AudioCache.action.DOWNLOAD", 
			    						null, getApplicationContext(), AudioCacheService.class);
			    	    		theIntent.putExtra("com.MelreTor.AghaniKhalijya.extra.FROM_URI", theItem.getUri());
			    	    		theIntent.putExtra("com.MelreTor.AghaniKhalijya.extra.AUTOPLAY", true);
			    	    		startService(theIntent);
			    			}
			    		}
			    	}
			    }
				break;
			case CMD_DOWNLOAD:
			    if (playlist != null) {
			    	AudioItem theItem = playlist.getItem(clickedIndex);
			    	if (theItem != null) {
			    		if (theItem.isDownloadable() && theItem.getType().isLiveStream() == false) {
			    			if (audioCacheService != null) {
			    				audioCacheService.download(theItem.getUri(), false, false);
			    			} else {
			    				Intent theIntent = new Intent("com.MelreTor.AghaniKhalijya.AudioCache.action.DOWNLOAD", 
			    						null, getApplicationContext(), AudioCacheService.class);
			    	    		theIntent.putExtra("com.MelreTor.AghaniKhalijya.extra.FROM_URI", theItem.getUri());
			    	    		theIntent.putExtra("com.MelreTor.AghaniKhalijya.extra.AUTOPLAY", false);
			    	    		startService(theIntent);
			    			}
			    		}
			    	}
			    }
				break;
			case CMD_CANCEL_DOWNLOAD:
			    if (playlist != null) {
			    	// Cancelling needs a bound cache service; there is no intent fallback here.
			    	if (audioCacheService != null) {
			    		AudioItem theItem = playlist.getItem(clickedIndex);
			    		if (theItem != null) {
			    			audioCacheService.cancelDownload(theItem.getUri());
			    		}
			    	}
			    }
			    break;
			case CMD_DELETE_ITEM_FROM_CACHE:
			    if (playlist != null) {
					AudioItem theItem = playlist.getItem(clickedIndex);
					if (theItem != null) {
						// Deleting from the cache works with or without a bound cache service,
						// through the DELETE action when unbound.
						if (audioCacheService != null) {
							audioCacheService.deleteItem(theItem.getUri());
						} else {
							Intent theIntent = new Intent("com.MelreTor.AghaniKhalijya.AudioCache.action.DELETE", 
									null,  getApplicationContext(), AudioCacheService.class);
							theIntent.putExtra("com.MelreTor.AghaniKhalijya.extra.FROM_URI", theItem.getUri());
							startService(theIntent);
						}
			        }
			    }
			    break;
			case PLAY_AS_NEXT:
				playTrack(clickedIndex);
				break;
			case PLAY_NOW:
				playTrack(clickedIndex);
				break;
			case PAUSE:
				if (audioService != null && playlist != null) {
					boolean isPlayingCurrentFolder = playlist.isSamePlaylist(audioService.getPlaylist());
					// Pause and stop act only on the row that is the current track of the playlist
					// the service is playing.
					if (isPlayingCurrentFolder && playlist.isCurrentIndex(clickedIndex)) {
						audioService.refresh();
						AudioService currentService = audioService;
						currentService.setAutoPlay(false);
						intent = new Intent(currentService.getPauseAction(),
								null, this,
								currentService.getClass());
						startService(intent);
					}
				}
				break;
			case STOP:
				if (audioService != null && playlist != null) {
					boolean isPlayingCurrentFolder = playlist.isSamePlaylist(audioService.getPlaylist());
					if (isPlayingCurrentFolder && playlist.isCurrentIndex(clickedIndex)) {
						audioService.refresh();
						AudioService currentService = audioService;
						currentService.setAutoPlay(false);
						intent = new Intent(currentService.getStopAction(),
								null, this,
								currentService.getClass());
						startService(intent);
					}
				}
				break;
			// Rewinds a row: the current track of the playing playlist also seeks the player to 0,
			// while any other row only has its stored cache progress set to 0. The list is redrawn
			// only when something changed, which needs the cache service for any other row.
			case RESET_ITEM:
				if (audioService != null && playlist != null) {
					boolean synced = false;
					boolean isPlayingCurrentFolder = playlist
							.isSamePlaylist(audioService.getPlaylist());
					if (isPlayingCurrentFolder && playlist.isCurrentIndex(clickedIndex)) {
						audioService.refresh();
						AudioService currentService = audioService;
						currentService.setAutoPlay(false);
						currentService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(clickedIndex), 0);
						}
						synced = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(clickedIndex), 0);
						synced = true;
					}
					if (synced) {
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			default:
				handled = false;
			}
		}
		if (!handled) {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Inflates the controls stub, wires the buttons, action bar and background, restores saved
		// fields, then picks the playlist source. When the manager is idle, an expandable playlist
		// is loaded through it and any other is built from the resource arrays and shown at once.
		// When the manager is busy, only the flags are set and the result arrives through the
		// manager receiver.
		super.onCreate(savedInstanceState);
		setContentView(com.MelreTor.AghaniKhalijya.R.layout.audio_list);
		ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
		if (controls != null) {
			controls.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the inflated root's own id rather than giving it a new one.
			controls.setInflatedId(View.NO_ID);
			View inflatedTree = controls.inflate();
			if (inflatedTree == null) {
				controls.setVisibility(View.GONE);
			} else {
				TextView textView = (TextView) inflatedTree
						.findViewById(R.id.track_title);
				if (textView != null) {
					try {
						textView.setTextColor(ColorParser
								.parse("#dedede"));
					} catch (IllegalArgumentException badColor) {
						// Leave it at the XML setting
					}
				}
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
		View shuffleBox = findViewById(R.id.indicator_shuffle_box);
		if (shuffleBox != null) {
			shuffleBox.setOnClickListener(this);
		}
		View repeatBox = findViewById(R.id.indicator_repeat_box);
		if (repeatBox != null) {
			repeatBox.setOnClickListener(this);
		}
		if (themeStyle == -1) {
			themeStyle = ActionBarHelper.getThemeStyle(this);
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.setupActionBar(actionBar, false,
					themeHelper.shouldUseHomeAsUp(this, "classic"));
			ActionBarHelper.applyTheme(this, actionBar, themeStyle);
		}
		ListView list = getListView();
		registerForContextMenu(list);

		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageLoader.load(backgroundImage, getResources(),
					com.MelreTor.AghaniKhalijya.R.drawable.audio63339_background_image);
		}
		View backgroundFrosting = findViewById(R.id.background_frosting);
		if (backgroundFrosting != null) {
			// An ARGB color with alpha 0x7f, about half opaque, laid over the background image.
			backgroundFrosting.setBackgroundColor(0x7f333333);
		}
		boolean gettingInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			trackInfoItem = (AudioItem) savedInstanceState
					.getParcelable("GettingTrackInfo");
			// A saved item means an info fetch was running; it affects which max age is passed to
			// loadPlaylist below.
			gettingInfo = trackInfoItem == null ? false : true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState
					.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}
		// Cleared so that creating the screen never starts playback on its own.
		pendingPlaylistSync = false;
		if (Audio63339_PlaylistManager.isLoadingOrExpanding(this) == false) {
			playlistExpandable = Playlist.isExpandable(this,
					com.MelreTor.AghaniKhalijya.R.array.Audio63339_track_types,
					com.MelreTor.AghaniKhalijya.R.array.Audio63339_track_files);
			if (playlistExpandable) {
				// The refresh action is offered; with track info showing or being fetched a max
				// age of 0 is passed, otherwise one day, 86,400,000 ms.
				needRefreshAction = true;
				// Only allow a cached playlist if
				// we're not already showing info
				loadPlaylist((showingTrackInfo || gettingInfo) ? 0L
						: (3600000L * 24L));
			} else {
				playlist = new PlaylistBuilder(this)
						.setId("Audio63339/playlist_470092_499528_63339")
						.setTrackResources(
								this,
								com.MelreTor.AghaniKhalijya.R.array.Audio63339_track_files,
								com.MelreTor.AghaniKhalijya.R.array.Audio63339_track_titles,
								com.MelreTor.AghaniKhalijya.R.array.Audio63339_track_descriptions,
								com.MelreTor.AghaniKhalijya.R.array.Audio63339_track_types)
						.setExpandMode(ExpandMode.AUTOMATIC).setPlaylistMode(getPlaylistMode())
						.setRepeatMode(getRepeatMode()).setOwner(this.getClass().getName()).build();
				updateListAdapter(list);
			}

		} else {
			// After recreation while the manager is busy the saved flags are kept; only a fresh
			// start works them out again.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist
						.isExpandable(this,
								com.MelreTor.AghaniKhalijya.R.array.Audio63339_track_types,
								com.MelreTor.AghaniKhalijya.R.array.Audio63339_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio63339_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		ActivityTracker.onCreate(this);
		LifecycleTracker.track(this);
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	/**
	 * Entries are added only for a valid playlist index. Each entry's item id is the raw list
	 * position, without listOffset, which onContextItemSelected adds back. The ringtone entry also
	 * needs a phone radio.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int itemPosition = info.position + listOffset;
		Playlist playlist = this.playlist;
		if (playlist != null && playlist.isValidIndex(itemPosition)) {
			AudioItem clickedItem = playlist.getItem(itemPosition);
			if (clickedItem != null) {
				menu.setHeaderTitle(clickedItem.getTitle());
				menu.add(
						CMD_TRACK_INFO,
						info.position,
						0,
						com.MelreTor.AghaniKhalijya.R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(com.MelreTor.AghaniKhalijya.R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled && hasPhoneRadio()) {
				menu.add(CMD_RINGTONE, info.position, 0,
						com.MelreTor.AghaniKhalijya.R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(
						CMD_NOTIFICATION,
						info.position,
						0,
						com.MelreTor.AghaniKhalijya.R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(
						CMD_ALARM,
						info.position,
						0,
						com.MelreTor.AghaniKhalijya.R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(CMD_SHARE, info.position, 0,
						com.MelreTor.AghaniKhalijya.R.string.audio_context_menu_share);
			}
			if (clickedItem != null) {
				// A remote file is offered for download until it is cached, then for removal
				// from the cache; any track can be rewound.
				if (clickedItem.isDownloadable()) {
					if (isCached(clickedItem.getUri())) {
						menu.add(CMD_DELETE_ITEM_FROM_CACHE, info.position, 0,
								com.MelreTor.AghaniKhalijya.R.string.audio_context_menu_delete_cached);
					} else {
						menu.add(CMD_DOWNLOAD, info.position, 0,
								com.MelreTor.AghaniKhalijya.R.string.audio_context_menu_download);
					}
				}
				menu.add(RESET_ITEM, info.position, 0,
						com.MelreTor.AghaniKhalijya.R.string.audio_context_menu_rewind);
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		// The about dialog comes from a factory; the two track info dialogs are built here.
		case DIALOG_ALERT_ID:
			dialog = AboutDialogFactory.createAboutDialog(this);
			break;
		case DIALOG_TRACK_INFO_ID:
			// The view is kept in a field so onPrepareDialog and onSaveInstanceState can reach its
			// child views.
			trackInfoView = LayoutInflater.from(this).inflate(
					com.MelreTor.AghaniKhalijya.R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
					.setTitle(
							com.MelreTor.AghaniKhalijya.R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
							new TrackInfoOkListenerAlt(this))
					.setOnCancelListener(new TrackInfoCancelListenerAlt(this))
					.create();
			break;
		case DIALOG_GETTING_INFO_ID:
			// The cancel listener is attached to the progress dialog, so cancelling it goes
			// through TaskCancelListenerAlt.
			final ProgressDialog pDialog = new ProgressDialog(this);
			dialog = pDialog;
			pDialog.setMessage(getString(
					com.MelreTor.AghaniKhalijya.R.string.getting_track_info));
			pDialog.setIndeterminate(true);
			pDialog.setOnCancelListener(new TaskCancelListenerAlt(this));
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The share provider gets its intent when the menu is created, so the text reflects the
		// track at that moment. The refresh item is kept only when needRefreshAction is set, and a
		// progress request deferred earlier is applied once the item is found.
		boolean present = false;
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(com.MelreTor.AghaniKhalijya.R.menu.audio_list_options_menu, menu);
		if (shareMenuVisible) {
			MenuItem shareItem = menu
					.findItem(com.MelreTor.AghaniKhalijya.R.id.share);
			if (shareItem != null) {
				ShareActionProvider shareActionProvider = (ShareActionProvider) shareItem
						.getActionProvider();
				if (shareActionProvider != null) {
					shareActionProvider.setShareHistoryFileName("share_history.xml");
					shareActionProvider.setShareIntent(buildShareIntent());
				}
			}
		} else {
			menu.removeItem(
					com.MelreTor.AghaniKhalijya.R.id.share);
		}
		inflater.inflate(com.MelreTor.AghaniKhalijya.R.menu.default_options_menu, menu);
		if (needRefreshAction) {
			refreshMenuItem = menu
					.findItem(com.MelreTor.AghaniKhalijya.R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(
					com.MelreTor.AghaniKhalijya.R.id.refresh);
		}
		present = super.onCreateOptionsMenu(menu);
		return present;
	}

	@Override
	protected void onDestroy() {
		// Cancels a running info task, drops the service and item references and clears the
		// background drawables.
		ActivityTracker.onDestroy(this);
		super.onDestroy();
		AudioService currentService = audioService;
		if (pendingInfoTask != null) {
			pendingInfoTask.cancel(true);
			pendingInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	@Override
	protected void onListItemClick(ListView listView, View selectedView,
			int position, long id) {
		// A negative adjusted position starts nothing; super still runs.
		int adjustedPosition = listOffset + position;
		if (adjustedPosition >= 0) {
			playTrack(adjustedPosition);
		}
		super.onListItemClick(listView, selectedView, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The shuffle choices do not set handled, so those items also go on to ActionBarHelper and
		// super; the repeat choices count as handled only when a playlist exists.
		boolean handled = false;
		switch (item.getItemId()) {
		case com.MelreTor.AghaniKhalijya.R.id.shuffle_mode_on: {
			setShuffleMode(PlaylistMode.SHUFFLE, null);
			break;
		}
		case com.MelreTor.AghaniKhalijya.R.id.shuffle_mode_off: {
			setShuffleMode(PlaylistMode.SEQUENTIAL, null);
			break;
		}
		case com.MelreTor.AghaniKhalijya.R.id.repeat_mode_off: {
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;
		}
		case com.MelreTor.AghaniKhalijya.R.id.repeat_mode_single: {
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		}
		case com.MelreTor.AghaniKhalijya.R.id.repeat_mode_all: {
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		}
		case com.MelreTor.AghaniKhalijya.R.id.goto_current_track: {
			Playlist playlist = this.playlist;
			if (playlist != null) {
				AudioService currentService = audioService;
			}
			Toast.makeText(
					this,
					com.MelreTor.AghaniKhalijya.R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}
		case com.MelreTor.AghaniKhalijya.R.id.stop: {
			AudioService currentService = audioService;
			if (currentService != null) {
				Intent intent = new Intent(currentService.getStopAction(),
						null, this,
						currentService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		}
		// The list position is saved first so updateListAdapter can restore it when the expanded
		// playlist comes back.
		case com.MelreTor.AghaniKhalijya.R.id.refresh: {
			savePlaylistState();
			expandPlaylist();
			handled = true;
			break;
		}
		case com.MelreTor.AghaniKhalijya.R.id.share: {
			Intent intent = buildShareIntent();
			startActivity(intent);
			handled = true;
			break;
		}
		}
		if (!handled) {
			handled = ActionBarHelper.handleOptionsItem(this, item);
		}
		if (handled == false) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	protected void onPause() {
		// The list position is stored every time the screen pauses.
		ActivityTracker.onPause(this);
		super.onPause();

		// Save the current ListView position
		savePlaylistState();
		retainingInstance = false;
	}

	/**
	 * For track info, each field's heading, line and text show only when that value is non-empty.
	 * For the getting-info dialog a fetch starts: live streams by RemoteTrackInfoTask, assets through
	 * an AssetFileDescriptor, other files by FileLoadTask. The task is kept in pendingInfoTask
	 * so it can be cancelled.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO_ID) {
			// Fields are filled only while track info is being shown and the view has been
			// inflated by onCreateDialog.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView
						.findViewById(com.MelreTor.AghaniKhalijya.R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					} else {
						String noTitle = getString(com.MelreTor.AghaniKhalijya.R.string.track_has_no_title);
						titleText.setText(noTitle);
					}
				}
				View artistHeading = trackInfoView
						.findViewById(com.MelreTor.AghaniKhalijya.R.id.artist_heading);
				View artistLine = trackInfoView
						.findViewById(com.MelreTor.AghaniKhalijya.R.id.artist_line);
				TextView artistText = (TextView) trackInfoView
						.findViewById(com.MelreTor.AghaniKhalijya.R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView
						.findViewById(com.MelreTor.AghaniKhalijya.R.id.album_heading);
				View albumLine = trackInfoView
						.findViewById(com.MelreTor.AghaniKhalijya.R.id.album_line);
				TextView albumText = (TextView) trackInfoView
						.findViewById(com.MelreTor.AghaniKhalijya.R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView
						.findViewById(com.MelreTor.AghaniKhalijya.R.id.year_heading);
				View yearLine = trackInfoView
						.findViewById(com.MelreTor.AghaniKhalijya.R.id.year_line);
				TextView yearText = (TextView) trackInfoView
						.findViewById(com.MelreTor.AghaniKhalijya.R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView
						.findViewById(com.MelreTor.AghaniKhalijya.R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView
						.findViewById(com.MelreTor.AghaniKhalijya.R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView
						.findViewById(com.MelreTor.AghaniKhalijya.R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView
						.findViewById(com.MelreTor.AghaniKhalijya.R.id.description_heading);
				View descriptionLine = trackInfoView
						.findViewById(com.MelreTor.AghaniKhalijya.R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView
						.findViewById(com.MelreTor.AghaniKhalijya.R.id.description_text);
				if (trackInfoDescription != null
						&& trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(com.MelreTor.AghaniKhalijya.R.id.scrollview);
						if (scrollView != null) {
							// Posting waits until the layout has run, so the scroll applies to the
							// measured content.
							scrollView
									.post(new ScrollToBottomRunnable(this,
											scrollView));
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GETTING_INFO_ID) {
			AudioItem theItem = trackInfoItem;
			if (theItem != null) {
				if (theItem.getType().isLiveStream()) {
					trackInfoItem = theItem;
					StreamMetadataCallback2 theCallback = new StreamMetadataCallback2(this, theItem);
					RemoteTrackInfoTask theTask = new RemoteTrackInfoTask(theCallback);
					pendingInfoTask = theTask;
					theTask.execute(theItem.getUri());
				} else {
					// It's an asset or an external file
					trackInfoItem = theItem;
					ItemInfoCallbackAlt theCallback = new ItemInfoCallbackAlt(this, theItem);
					if (theItem.isAsset()) {
						AssetLoadTask theTask = new AssetLoadTask(theCallback);
						pendingInfoTask = theTask;
						AssetFileDescriptor descriptor;
						try {
							String utilFilename = theItem.getUri();
							// A non-empty playlist folder prefixes the asset name. Example: folder
							// "audio" and URI "a.mp3" open "audio/a.mp3".
							String utilFolder = playlist != null ? playlist.getFolder() : null;
							if (utilFolder != null
									&& ("".equals(utilFolder) == false)) {
								utilFilename = utilFolder + "/"
										+ utilFilename;
							}
							descriptor = getAssets().openFd(utilFilename);
							theTask.execute(descriptor);
						} catch (IOException e) {
							e.printStackTrace();
							pendingInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new ItemInfoErrorRunnable(this,
										theItem));
							}
						}
					} else {
						FileLoadTask theTask = new FileLoadTask(theCallback);
						pendingInfoTask = theTask;
						theTask.execute(theItem.getUri());
					}
				}
			} else {
				// With no item to look up, a runnable is posted to handle the empty case.
				if (handler != null) {
					handler.post(new NullItemRunnable(this));
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entry matching the stored mode; any shuffle mode other than
		// SEQUENTIAL checks the on entry.
		MenuItem shuffleItem = menu
				.findItem(com.MelreTor.AghaniKhalijya.R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				int selectId = com.MelreTor.AghaniKhalijya.R.id.shuffle_mode_off;
				PlaylistMode currentMode = getPlaylistMode();
				if (currentMode != PlaylistMode.SEQUENTIAL) {
					selectId = com.MelreTor.AghaniKhalijya.R.id.shuffle_mode_on;
				}
				MenuItem theItem = subMenu.findItem(selectId);
				if (theItem != null) {
					theItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu
				.findItem(com.MelreTor.AghaniKhalijya.R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				// Any repeat mode outside the three known ones checks the off entry.
				RepeatMode currentMode = getRepeatMode();
				int selectId = com.MelreTor.AghaniKhalijya.R.id.repeat_mode_off;
				switch (currentMode) {
				case OFF: {
					selectId = com.MelreTor.AghaniKhalijya.R.id.repeat_mode_off;
					break;
				}
				case ONE_TRACK: {
					selectId = com.MelreTor.AghaniKhalijya.R.id.repeat_mode_single;
					break;
				}
				case ALL_TRACKS: {
					selectId = com.MelreTor.AghaniKhalijya.R.id.repeat_mode_all;
					break;
				}
				default: {
					selectId = com.MelreTor.AghaniKhalijya.R.id.repeat_mode_off;
				}
				}
				MenuItem theItem = subMenu.findItem(selectId);
				if (theItem != null) {
					theItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	protected void onRestart() {
		// For an expandable playlist an EXPANDED status runs the expansion again and SAVED reloads
		// with a one-day max age; any other status does nothing.
		super.onRestart();
		if (playlistExpandable) {
			ActivityTracker.onRestart();
			PlaylistStatus status = Audio63339_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(3600000L * 24L);
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Kept until onResume applies it to the list.
		listState = savedInstanceState.getParcelable("listState");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		ActivityTracker.onResume(this);
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		// The flag lasts only until the next onPause.
		retainingInstance = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saves the list state, the track info fields and the flags onCreate reads back; the info
		// scroll offset is stored only while the info dialog is shown.
		super.onSaveInstanceState(outState);
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView
					.findViewById(com.MelreTor.AghaniKhalijya.R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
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
	protected void onStart() {
		// The player service is bound with the START action unless already bound or requested.
		// Each receiver is registered only when its field is null, and onStop nulls them, so
		// receivers are never registered twice. The seek bar is refreshed last.
		super.onStart();
		ActivityTracker.onStart(this);
		ActionBar actionBar = getSupportActionBar();
		ActionBarHelper.applyActionBarTheme(actionBar, themeStyle);
		sourceType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent bindIntent = new Intent("com.MelreTor.AghaniKhalijya.audio.action.START", null,
					this, AudioService.class);
			bindIntent.putExtra("com.MelreTor.AghaniKhalijya.extra.PLAYER_TYPE",
					0);
			bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!pendingAutoplay)
			bindService(new Intent(this, AudioCacheService.class), cacheConnection,
					Context.BIND_AUTO_CREATE);
		if (audioServiceReceiver == null) {
			IntentFilter audioFilter = new IntentFilter(
					"com.MelreTor.AghaniKhalijya.broadcast.STATE_CHANGED");
			audioFilter
					.addAction("com.MelreTor.AghaniKhalijya.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.MelreTor.AghaniKhalijya.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.MelreTor.AghaniKhalijya.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.MelreTor.AghaniKhalijya.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Audio63339$AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, audioFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter setFilter = new IntentFilter(
					"com.MelreTor.AghaniKhalijya.SetRingtoneService.RINGTONE_SET");
			setFilter.addAction("com.MelreTor.AghaniKhalijya.SetRingtoneService.ERROR");
			setFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new Audio63339$SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, setFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter managerFilter = new IntentFilter(
					"com.MelreTor.AghaniKhalijya.Audio63339.PlaylistManager.broadcast.PLAYLIST_LOADED");
			managerFilter
					.addAction("com.MelreTor.AghaniKhalijya.Audio63339.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			managerFilter
					.addAction("com.MelreTor.AghaniKhalijya.Audio63339.PlaylistManager.broadcast.PLAYLIST_SAVED");
			managerFilter
					.addAction("com.MelreTor.AghaniKhalijya.Audio63339.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			managerFilter.addAction("com.MelreTor.AghaniKhalijya.Audio63339.PlaylistManager.broadcast.ERROR");
			managerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Audio63339$PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, managerFilter);
			}
		}
		if (cacheServiceReceiver == null) {
			// Rows are drawn again when the cache loads, gets or loses a track.
			IntentFilter cacheFilter = new IntentFilter(
					"com.MelreTor.AghaniKhalijya.AudioCache.broadcast.LOADED");
			cacheFilter.addAction("com.MelreTor.AghaniKhalijya.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("com.MelreTor.AghaniKhalijya.AudioCache.broadcast.DELETED");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			// This receiver takes no constructor argument, and its onReceive reads activity, so
			// the field must be set before registering.
			cacheServiceReceiver = new Audio63339$AudioCacheServiceReceiver();
			cacheServiceReceiver.activity = this;
			registerReceiver(cacheServiceReceiver, cacheFilter);
		}
		updateSeekBar();
	}
	
	@Override
	protected void onStop() {
		// Saves an expandable playlist unless the manager is already saving or expanding, cancels
		// a pending save task, releases the player binding and unregisters all four receivers.
		super.onStop();
		if (playlistExpandable
				&& !Audio63339_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (pendingSaveTask != null) {
			pendingSaveTask.cancel(true);
			pendingSaveTask = null;
		}
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (pendingAutoplay) {
			unbindService(cacheConnection);
			pendingAutoplay = false;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		if (cacheServiceReceiver != null) {
			unregisterReceiver(cacheServiceReceiver);
			cacheServiceReceiver = null;
		}
		// Nulling the views makes the next uses look them up again; a null trackTitle also lets
		// updateSeekBar set the title from the service.
		trackTitle = null;
		seekBar = null;
		hideRefreshProgress();
		ActivityTracker.onStop(this);
	}
	
	
	@Override
	protected void onUserLeaveHint() {
		AudioService currentService = audioService;
	}

	/* Package-private members for the helpers of this screen */

	/**
	 * Read where the helpers refresh the player state; it only tells whether debugging is on.
	 */
	boolean refreshPlaybackUi() {
		return debugEnabled;
	}

	/**
	 * Clears the pending sync once it has been applied.
	 */
	void restoreListPosition() {
		// Only the flag is cleared; the list position itself is restored in updateListAdapter.
		pendingPlaylistSync = false;
	}

	/**
	 * Forgets the cache service once it is gone.
	 */
	void clearCacheReference() {
		// isCached and the context menu actions check this reference, so they fall back once it is
		// null.
		audioCacheService = null;
	}

	/**
	 * The item whose info was fetched is done with.
	 */
	void resetTrackInfo() {
		// With the item cleared, onSaveInstanceState no longer stores it, so a recreated screen
		// does not resume the fetch.
		trackInfoItem = null;
	}

	/**
	 * New track info is shown from its top.
	 */
	void refreshTrackInfo() {
		// onSaveInstanceState overwrites this only while the info dialog is shown.
		trackInfoScrollY = 0;
	}

	/**
	 * The info fetch is over.
	 */
	void dismissTrackInfoLoading() {
		// Dropping the reference means onDestroy has no task left to cancel.
		pendingInfoTask = null;
	}
}
