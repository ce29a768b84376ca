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

/**
 * Activity that lists the playlist tracks and drives the bound AudioService by sending it start
 * intents. It loads, expands and saves the playlist through Audio65222_PlaylistManager. All three
 * receivers are registered in onStart and unregistered in onStop.
 */
public class Audio65222 extends SherlockListActivity implements View.OnClickListener
{
	private static boolean defaultEnabled = true;
	/** Used to decide how the action bar is set up for the "classic" theme. */
	private static HomeUpChecker themeHelper = new HomeUpChecker();
	/** Theme style of the action bar; -1 until it has been read. */
	int themeStyle = -1;
	private MetadataTask loadTask;
	/** Type of player that is currently selected in preferences. */
	private PlayerType playerType = PlayerType.STREAM;
	/** Toast object used to display small non-modal messages */
	private Toast toast = null;
	/** True when the audio service is bound. */
	boolean serviceBound = false;
	/**
	 * True if we successfully called bindService() requesting that the AudioService
	 * be started and bound to. Since we don't want to request binding twice (or more),
	 * this flag indicates that a request has already been made.
	 */
	private boolean bindRequested = false;
	/** True while the activity is being recreated for a configuration change. */
	private boolean retainingConfig;
	/*
	 * Track info dialog members.
	 */
	/** Inflated track info view which will be placed inside the Dialog. */
	private View trackInfoView;
	/** True if the track info dialog is showing. */
	boolean showingTrackInfo;
	/** ID3 title if we're showing the track info dialog. */
	String trackInfoTitle;
	/** ID3 album if we're showing the track info dialog. */
	String trackInfoAlbum;
	/** ID3 artist if we're showing the track info dialog. */
	String trackInfoArtist;
	/** Track year if we're showing the track info dialog. */
	String trackInfoYear;
	/** Shoutcast API info if we're showing the track info dialog. */
	String trackInfoShoutcast;
	/** Shoutcast description if we're showing the track info dialog. */
	String trackInfoDescription;
	/** Current scroll position for the track info dialog. */
	int trackInfoScrollY;
	
	/** True if we should enable the "set ringtone" context menu item. */
	private boolean ringtoneEnabled = true;
	/** True if we should enable the "set notification sound" context menu item. */
	private boolean notificationEnabled = true;
	/** True if we should enable the "set alarm sound" context menu item. */
	private boolean alarmEnabled = true;
	/** True if we should enable the "share" context menu item. */
	private boolean shareEnabled = true;
	/** True if we should enable the "share" popup menu item. */
	private boolean shareMenuEnabled = true;
	boolean playRequested = false;
	/** Handler used to post UI updates. */
	private final Handler handler = new Handler();
	/** Playlist to be played. */
	Playlist playlist;
	boolean fetchPending = false;
	/** Last display rotation, read in onCreate(). */
	private int lastRotation = -1;
	/**
	 * Used to store the last screen state of the ListView so we can restore it
	 * when the activity is recreated.
	 */
	private Parcelable listState;
	/** Offset added to list positions to get playlist positions. */
	private int listOffset;
	/** Menu item for "refresh", so we can toggle it. */
	private MenuItem refreshItem;
	/** Remembers if we should be showing the progress indicator in the action bar. */
	private boolean progressPending;
	/** True if we need to make the Refresh action visible. */
	private boolean needRefreshAction;
	/** Currently-selected item in the list, pending playlist refresh. */
	boolean selectionPending;
	/** True if the playlist can be expanded by the playlist manager. */
	private boolean playlistExpandable;
	/** Button that starts playback. */
	private ImageButton playButton;
	/** Button that pauses playback. */
	private ImageButton pauseButton;
	/** TextView used to update the currently-playing track. */
	private TextView trackTitleView;
	/** TextView used to update the current time. */
	TextView currentTimeView;
	/** TextView used to update the total time. */
	private TextView totalTimeView;
	/** Seek bar that shows and allows users to change the progress. */
	SeekBar seekBar;
	/** Progress ticker used while paused to update the time display. */
	ProgressTicker progressTicker = new ProgressTicker(new ProgressListener(this));
	/** Runnable that updates the time elapsed and seek bar. */
	Runnable progressRunnable = new SeekRunnable(this);
	/**
	 * Its drawables are cleared in onDestroy so the view stops holding the image.
	 */
	private ImageView backgroundImage;
	
	/** Current get-info task. */
	MetadataTask pendingLoad;
	/** Audio item whose track info is currently being loaded. */
	AudioItem trackInfoItem;
	/**
	 * Text representation of the currently-playing audio track. Usually just the
	 * title of the track, but could have other info such as "Connected" or "Loading".
	 */
	String statusText;
	/** The bound audio service, or null. */
	AudioService audioService;
	/** The bound audio cache service, or null. */
	AudioCacheService audioCacheService;
	/**
	 * The four receivers are non-null only between their registration in onStart and
	 * unregistration in onStop; null means not registered.
	 */
	private Audio65222$AudioServiceReceiver audioReceiver;
	private Audio65222$SetRingtoneReceiver ringtoneReceiver;
	private Audio65222$PlaylistManagerReceiver audioServiceReceiver;
	private Audio65222$AudioCacheServiceReceiver cacheServiceReceiver;
	/**
	 * Each connection is created once per activity instance, so unbindService in onStop gets the
	 * same object that was passed to bindService.
	 */
	private ServiceConnection serviceConnection = new AudioServiceConnection65222(this);
	private ServiceConnection audioCacheConnection = new AudioCacheServiceConnection65222(this);

	/**
	 * Builds the "listening to" text for the given track.
	 */
	private String describeTrack(AudioItem item) {
		// Builds "title (artist, album, year)" and skips the missing parts. For example, title
		// "Song", artist "Band", no album and year "Y" give "Song (Band, Y)". Without a title the
		// URI is used, and without either the text is empty.
		String text;
		if (item != null) {
			text = item.getTitle();
			if (text != null && text.length() > 0) {
				String artist = item.getArtist();
				String album = item.getAlbum();
				String year = item.getYear();
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					String details = text + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum)
							details = details + ", " + album;
						if (hasYear)
							details = details + ", " + year;
					} else if (hasAlbum) {
						details = details + album;
						if (hasYear)
							details = details + ", " + year;
					} else if (hasYear) {
						details = details + year;
					}
					text = details + ")";
				}
				// The URI is appended only in the titled branch, because the untitled branch
				// already uses the URI as the whole text.
				if (item.isRemote()) {
					if (text.length() > 0)
						text = text + " ";
					text = text + item.getUri();
				}
			} else {
				String uri = item.getUri();
				if (uri != null && uri.length() > 0) {
					text = item.getUri();
				} else {
					text = "";
				}
			}
		} else {
			text = "";
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Asks the playlist manager to load the saved playlist.
	 * @param maxAgeMillis Maximum age of the saved playlist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		// Results come back as playlist manager broadcasts, which are registered in onStart.
		// PLAYLIST_NOT_LOADED makes the receiver call expandPlaylist.
		Intent intent = new Intent("com.MelreTor.AghaniKhalijya.Audio65222.PlaylistManager.action.LOAD",
				null, this, Audio65222_PlaylistManager.class);
		// expandPlaylist and savePlaylist pass the same file name, so load, expand and save all
		// work on one file.
		intent.putExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.FILENAME",
				"Audio65222_playlist.json");
		intent.putExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(intent);
	}

	/**
	 * Creates or updates the list adapter for the current playlist and restores
	 * the saved list position.
	 * @param listView The ListView that shows the playlist.
	 */
	void updateList(ListView listView) {
		// With a null listView the whole method does nothing, including the pending selection.
		if (listView != null) {
			/*
			 * Either create or update the ListAdapter. We are making the
			 * assumption that if this method is called, the playlist contents
			 * have changed.
			 */
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio65222));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null)
					adapter.setPlaylist(playlist);
			}
			
			// Restores the row and pixel offset written by saveListPosition. Missing keys default
			// to 0, which is the top of the list.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				int listTop = prefs.getInt("listTop", 0);
				ListView list = getListView();
				list.setSelectionFromTop(listIndex, listTop);
			}
			
			// Start the first track if a selection was pending.
			if (selectionPending && playlist != null && audioService != null) {
				// Track 0 is started only when the service is idle, or active on a different
				// playlist. A service already playing this playlist is not restarted.
				boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isIdle() || (audioService.isStopped() && !playing)) {
					playTrack(0);
				}
				// The pending flag is cleared even when no track was started.
				selectionPending = false;
			}
		}
	}
	
	/**
	 * The mode must not be null, since switching on a null enum throws NullPointerException. Every
	 * mode other than SHUFFLE shows the "off" icon.
	 */
	void updateShuffleIndicator(PlaylistMode mode) {
		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (mode) {
				case SHUFFLE:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
					break;
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
					break;
			}
		}
	}

	/**
	 * Applies the mode to our playlist, the service's playlist, the indicator and the
	 * PLAYLIST_MODE preference. getShuffleMode reads that preference back.
	 */
	private void setShuffleMode(PlaylistMode mode, String toastMessage) {
		// Set the current playlist's mode so our UI updates immediately
		if (playlist != null) {
			playlist.setPlaylistMode(mode);
			if (mode == PlaylistMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist audioServicePlaylist = null;
		if (audioService != null)
			audioServicePlaylist = audioService.getPlaylist();
		if (audioServicePlaylist != null) {
			// Set the mode on the audio service's playlist as well.
			audioServicePlaylist.setPlaylistMode(mode);
			// The service's copy is shuffled only if its order differs from ours. If both lists
			// share one order after our shuffle, they stay in step.
			if (mode == PlaylistMode.SHUFFLE && (playlist == null || !audioServicePlaylist.hasSameOrder(playlist))) {
				audioServicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		final SharedPreferences prefs = getSharedPreferences("com.MelreTor.AghaniKhalijya.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor e = prefs.edit();
			if (e != null) {
				e.putString("PLAYLIST_MODE", mode.name());
				// commit() writes synchronously on this thread, before the toast is shown.
				e.commit();
			}
		}
		// A null or empty message changes the mode silently, as the options menu does.
		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	/**
	 * The mode must not be null. OFF and any unlisted mode show the "off" icon.
	 */
	void updateRepeatIndicator(RepeatMode mode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (mode) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
					break;
			}
		}
	}
	
	/**
	 * Same persistence as setShuffleMode but under REPEAT_MODE. Repeat changes never reorder
	 * either playlist.
	 */
	private void setRepeatMode(RepeatMode mode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
			playlist.setRepeatMode(mode);
		updateRepeatIndicator(mode);
		final SharedPreferences prefs = getSharedPreferences("com.MelreTor.AghaniKhalijya.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor e = prefs.edit();
			if (e != null) {
				e.putString("REPEAT_MODE", mode.name());
				e.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	/**
	 * Shows a short message, reusing a single Toast object.
	 */
	private void showToast(String toastMessage) {
		// One Toast is reused, so repeated clicks replace the visible text instead of queueing a
		// toast per click.
		if (toastMessage != null && toastMessage.length() > 0) {
			if (toast == null) {
				// Created with empty text; the real text is set just below.
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(toastMessage);
				toast.show();
			}
		}
	}
	
	/**
	 * Updates the visible state of the play/pause buttons based on the
	 * current playback state.
	 * @param playing If true and our playlist is the one being played, the play
	 * button is hidden and the pause button is shown.
	 */
	void updatePlayPauseButtons(boolean playing) {
		// When this is true the play button is hidden and the pause button shown, otherwise the
		// reverse. It is true only while our playlist is the one the service plays.
		boolean shouldShowPlayButton = playing && hasPlayingCurrentPlaylist();
		// The button views are looked up lazily and cached.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (shouldShowPlayButton) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (shouldShowPlayButton) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Returns true if the given track has been cached by the audio cache service.
	 */
	final boolean isTrackCached(String uri) {
		// Returns false when the cache service is unbound or the URI is null or empty. Otherwise
		// it checks for a file at the path the cache service reports.
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getPath(uri)).exists();
	}

	/**
	 * Starts playback of the track at the given position in the playlist.
	 * @param position The zero-indexed position of the track to start playing.
	 */
	private void playTrack(int position) {
		// Set the current position in the playlist.
		if (playlist != null)
			playlist.setCurrentIndex(position);

		// List position and playlist position are used as the same index here, and the list
		// adapter must already be set.
		AudioItem albumTrack = (AudioItem) getListAdapter().getItem(position);
		if (albumTrack != null) {
			// Set the current playlist in the audio service.
			if (audioService != null) {
				// The playlist is handed to the service and refreshed before the play intent is
				// sent, so TRACK_INDEX refers to positions in this playlist.
				audioService.setPlaylist(playlist);
				audioService.refresh();
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.MelreTor.AghaniKhalijya.extra.TRACK_INDEX", position);
				startService(intent);
				// Clearing the cached view makes updateProgressUi look it up again and reset the
				// title from the service's now playing text.
				trackTitleView = null;
				
				// Bind to the audio service unless we're already bound.
				if (!serviceBound) {
					// The flag is set before binding so onStart does not issue a second bind.
					bindRequested = true;
					bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateProgressUi();
				}
			}
		}
	}

	/**
	 * Updates the given playlist from the audio service's playlist and hands it
	 * to the audio service.
	 */
	void syncWithAudioService(Playlist newPlaylist) {
		// Copies the service's current track and playback state onto a newly loaded playlist, so
		// the playing track stays marked after a reload.
		if (audioService != null && newPlaylist != null) {
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null) {
				Playlist.prepareSync();
				// When the service's playlist already equals ours, the index search is skipped and
				// only the playback state is copied.
				if (!oldPlaylist.isSameInstance(playlist)) {
					// A service playlist unrelated to the new one is left alone. The method
					// returns before setPlaylist, so the service keeps its own list.
					if (!oldPlaylist.isSamePlaylist(newPlaylist))
						return;
					// The old index is trusted only if the new playlist's item at it is still the
					// one being played. Otherwise the track is searched by item, then by URI, which
					// covers a reordered list.
					int trackIndex = oldPlaylist.getCurrentIndex();

					// If we don't have a match for the track by index in the new playlist...
					if (!newPlaylist.isValidIndex(trackIndex) ||
							!AudioItem.isSameItem(newPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						// Search for the current item in the new playlist by item, then by URI.
						AudioItem currentTrack = audioService.getCurrentItem();
						if (currentTrack != null) {
							trackIndex = newPlaylist.indexOf(currentTrack);
							if (trackIndex == -1)
								trackIndex = newPlaylist.indexOfUri(currentTrack.getUri());
						} else {
							trackIndex = -1;
						}
					}
					// An index that was not found (-1) leaves the new playlist's current index
					// unchanged.
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				newPlaylist.setPlaybackState(audioService.getState());
			}
			// Also reached when the service has no playlist yet; the new one is handed over
			// directly.
			audioService.setPlaylist(newPlaylist);
			audioService.refresh();
		}
	}

	/**
	 * Sets the total time text view. The text passed in to this method should already
	 * be formatted (ex. "0:30", etc.).
	 * @param timeText The formatted total time that we want to appear in UI components.
	 */
	private void setTotalTime(String timeText) {
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(timeText);
	}

	/**
	 * Returns the display name of a ringtone type.
	 * @param type RingtoneManager type constant.
	 * @return The localized name of the type.
	 */
	private String ringtoneTypeName(int type) {
		// Only the three RingtoneManager types are accepted. Any other type throws
		// IllegalArgumentException, even when called while building an error toast.
		String typeName = null;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				typeName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeName;
	}

	/**
	 * Sets the current time text view.
	 * @param timeText The formatted current time.
	 */
	void setCurrentTime(String timeText) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(timeText);
	}

	/**
	 * Remembers the status text and shows it in the track title view.
	 */
	final void setTrackTitle(String text) {
		// statusText is saved in onSaveInstanceState, so the title survives recreation even when
		// the view cannot be found yet.
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}
	
	/**
	 * Checks run in order: storage mounted, playlist present, valid index, not a live stream, and
	 * a phone present for TYPE_RINGTONE. Each failure shows a long toast.
	 */
	private void setRingtone(int position, int ringtoneType) {
		// The storage check comes first, so without mounted storage even a live-stream item gets
		// the storage message.
		boolean canSetRingtone = Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState());
		if (canSetRingtone) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(position) ?
						playlist.getItem(position) : null;
				if (item != null) {
					if (item.getType().isLiveStream()) {
						// A live stream can't be used as a ringtone.
						Toast.makeText(
								Audio65222.this,
								getString(R.string.unable_to_set_live_stream,
										ringtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					} else if (!hasGsmPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						// A ringtone can't be set on a device without a phone.
						Toast.makeText(Audio65222.this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						// SetRingtoneService does the work, and its result comes back as
						// broadcasts to SetRingtoneReceiver.
						Intent i = new Intent(this, SetRingtoneService.class);
						i.putExtra("com.MelreTor.AghaniKhalijya.SetRingtoneService.AUDIO_ITEM", item);
						i.putExtra("com.MelreTor.AghaniKhalijya.SetRingtoneService.AUDIO_FOLDER",
								playlist.getFolder());
						i.putExtra("com.MelreTor.AghaniKhalijya.SetRingtoneService.RINGTONE_TYPE",
								ringtoneType);
						startService(i);
					}
				} else {
					Toast.makeText(
							Audio65222.this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Audio65222.this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					Audio65222.this,
					getString(R.string.unable_to_set_no_external_storage,
							ringtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Asks the playlist manager to rebuild the playlist from the resource arrays.
	 * PLAYLIST_EXPANDED or an ERROR broadcast with status ERROR_EXPANDING later hides the progress
	 * indicator.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent("com.MelreTor.AghaniKhalijya.Audio65222.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio65222_PlaylistManager.class);
		
		// Build an empty playlist shell for the playlist manager service to expand.
		PlaylistBuilder builder = new PlaylistBuilder(this);
		// This local shadows the field, which stays unchanged until the PLAYLIST_EXPANDED
		// broadcast. The id is the same one onCreate uses.
		Playlist playlist = builder
				.setId("Audio65222/playlist_470092_499528_65222")
				.setExpandMode(ExpandMode.AUTOMATIC)
				.setPlaylistMode(getShuffleMode())
				.setRepeatMode(getRepeatMode())
				.setOwner(getClass().getName())
				.build();
		if (playlist != null) {
			// Make sure the playlist manager has the current playlist in memory
			Audio65222_PlaylistManager.setCurrentPlaylist(playlist);
			
			// Add the resources we need to the intent so the service can expand the playlist
			intent.putExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.FILES_RES_ID",
					R.array.Audio65222_track_files);
			intent.putExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Audio65222_track_titles);
			intent.putExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Audio65222_track_descriptions);
			intent.putExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Audio65222_track_types);
			intent.putExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.FILENAME",
					"Audio65222_playlist.json");
			// Asks the manager to write the expanded result to the same JSON file.
			intent.putExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
					true);
			startService(intent);
			// If the options menu does not exist yet, this only records the request in
			// progressPending.
			showExpandingProgress();
		} else {
			// Playlist builder is unable to construct a playlist
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			// On failure the list is redrawn with the playlist already held.
			updateList(getListView());
		}
	}
	
	/**
	 * The stored preference takes precedence over the playlist and the service, and OFF is used
	 * when the key is absent. valueOf throws IllegalArgumentException for a stored string that is
	 * not a RepeatMode name.
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode mode = null;
		SharedPreferences prefs = getSharedPreferences("com.MelreTor.AghaniKhalijya.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			mode = RepeatMode.valueOf(
					prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		// valueOf never returns null, so this fallback runs only when no preferences object is
		// returned.
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.getRepeatMode();
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = RepeatMode.OFF;
			}
		}
		return mode;
	}
	
	/**
	 * Same lookup order as getRepeatMode, with SEQUENTIAL as the default and PLAYLIST_MODE as the
	 * key.
	 */
	final PlaylistMode getShuffleMode() {
		PlaylistMode mode = null;
		SharedPreferences prefs = getSharedPreferences("com.MelreTor.AghaniKhalijya.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			mode = PlaylistMode.valueOf(
					prefs.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.getPlaylistMode();
			} else if (audioService != null) {
				mode = audioService.getPlaylistMode();
			} else {
				mode = PlaylistMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Saves the first visible row and its pixel offset so updateList can restore the exact scroll.
	 * For example, row 12 scrolled 30 px up is saved as listIndex 12, listTop -30.
	 */
	private void saveListPosition() {
		// Store the index of the top view.
		int listIndex = getListView().getFirstVisiblePosition();

		// Store the pixel offset of the top view.
		View v = getListView().getChildAt(0);
		// An empty list has no child view, so the offset is 0.
		int listTop = (v == null) ? 0 : v.getTop();
		
		// Save off the position.
		final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor e = prefs.edit();
			if (e != null) {
				e.putInt("listIndex", listIndex);
				e.putInt("listTop", listTop);
				// The playback state name and current index are stored alongside only when a
				// playlist exists.
				if (playlist != null) {
					e.putString("playerState", playlist.getPlaybackState().name());
					e.putInt("currentTrack", playlist.getCurrentIndex());
				}
				e.commit();
			}
		}
	}

	/**
	 * Returns true if the current playlist equals the audio service's playlist.
	 * If there is no current playlist (ex. null), false is returned.
	 * @return Returns true if the current playlist is the audio service's playlist.
	 */
	final boolean hasPlayingCurrentPlaylist() {
		// False while the service is unbound. Every AudioServiceReceiver update is gated on this
		// check.
		final boolean matchesAudioServicePlaylist = audioService != null &&
				playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
		return matchesAudioServicePlaylist;
	}

	/**
	 * Any phone type except PHONE_TYPE_NONE counts.
	 */
	private boolean hasGsmPhone() {
		TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Without a telephony manager we assume the device has a phone.
		final boolean hasSim = telephony == null ||
				telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		return hasSim;
	}

	/**
	 * Text priority: the service's now playing text when it is prepared, then our current item,
	 * then the app title.
	 */
	private Intent createShareIntent() {
		String shareText = "";
		if (audioService != null && audioService.isPrepared()) {
			String currentTrack = audioService.getNowPlayingText();
			if (currentTrack != null &&
					currentTrack.length() > 0 &&
					!currentTrack.equals(getString(R.string.no_track))) {
				shareText = getString(R.string.listening_to, currentTrack);
			}
			AudioItem item = audioService.getCurrentItem();
			if (item != null && item.isRemote()) {
				// The URI is still added when there is no text; the space is inserted only between
				// the two.
				if (shareText.length() > 0)
					shareText += " ";
				shareText += item.getUri();
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			AudioItem podcastTrack = playlist.getCurrentItem();
			shareText = describeTrack(podcastTrack);
		}
		// Fallback used when neither the service nor the playlist gave any text.
		if (shareText.length() == 0) {
			shareText = getString(R.string.listening_to,
					ActionBarHelper.getAppTitle(this, themeStyle));
		}
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, shareText);
		return intent;
	}
	
	/**
	 * When the refresh item does not exist (menu not created yet, or the item removed), the
	 * request is kept in progressPending and replayed by onCreateOptionsMenu.
	 */
	private void showExpandingProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	final void hideExpandingProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}
		// The pending flag is cleared whether or not the item exists, so a later menu creation
		// does not show the spinner.
		progressPending = false;
	}

	final void updateProgressUi() {
		// Looked up on every call because onStop sets seekBar to null.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			boolean hasPlayingTrack = audioService != null &&
					hasPlayingCurrentPlaylist();
			if (hasPlayingTrack) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					// Max and progress both use the service's duration and position values, which
					// TimeFormatter also formats.
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int pos = audioService.getPosition();
					// A position or duration of -1 is shown as 0:00.
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1)
						setTotalTime(TimeFormatter.format(duration));
					else
						setTotalTime("0:00");
					// The runnable is posted, one second later, only while the service is playing.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressRunnable, 1000);
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBarListener65222(this));
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// Seeking is disabled while nothing or another playlist is playing.
				seekBar.setEnabled(false);
			}
		}
	}

	final void savePlaylist() {
		/*
		 * Initiate the playlist save operation.
		 */
		Intent intent = new Intent("com.MelreTor.AghaniKhalijya.Audio65222.PlaylistManager.action.SAVE",
				null, this, Audio65222_PlaylistManager.class);
		intent.putExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.FILENAME",
				"Audio65222_playlist.json");
		// The manager takes the playlist from this static, so it must be set before startService.
		Audio65222_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/*
	 * Standard Activity methods.
	 */

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Called by the OS when the back button is pressed.
	 */
	@Override
	public void onBackPressed() {
		// The tracker is told before super, which may finish the activity.
		ActivityTracker.onBackPressed(this);
		super.onBackPressed();
	}

	/**
	 * Used for handling button clicks on the music controls.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				// Set the current playlist in the audio service.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.refresh();
					// Start playing the current track.
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Without a playlist the play intent asks for track 0.
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.MelreTor.AghaniKhalijya.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.MelreTor.AghaniKhalijya.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
			} else if (id == R.id.pause) {
				// Pause the audio service.
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// Ask the audio service to play the previous track if it plays our playlist.
				if (hasPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				// Ask the audio service to play the next track if it plays our playlist.
				if (hasPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.advance(AdvanceReason.MANUAL);
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle_box) {
				// Shuffle toggles. Any mode other than SEQUENTIAL switches back to SEQUENTIAL.
				PlaylistMode mode = getShuffleMode();
				if (mode == PlaylistMode.SEQUENTIAL) {
					setShuffleMode(PlaylistMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(PlaylistMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat_box) {
				RepeatMode mode = getRepeatMode();
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
				switch (mode) {
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Called when a context menu item is selected.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		// Items carry the list row as their item id and the action as their group id. Adding
		// listOffset turns the row into a playlist position.
		int itemId = item.getItemId();
		// An item id of -1 goes straight to super.
		if (itemId != -1) {
			// Context menu.
			int position = listOffset + itemId;
			int type = item.getGroupId();
			switch (type) {
				case 1:
					// Each handled group returns true even when its feature is disabled, so the
					// event is consumed either way.
					if (ringtoneEnabled) {
						setRingtone(position, RingtoneManager.TYPE_RINGTONE);
					}
					return true;
				case 2:
					if (notificationEnabled) {
						setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					}
					return true;
				case 3:
					if (alarmEnabled) {
						setRingtone(position, RingtoneManager.TYPE_ALARM);
					}
					return true;
				case 4:
					if (shareEnabled) {
						Intent shareIntent = null;
						if (playlist != null) {
							AudioItem item2 = playlist.getItem(position);
							if (item2 != null) {
								String stream = describeTrack(item2);
								if (stream.length() == 0) {
									stream = getString(R.string.listening_to,
											ActionBarHelper.getAppTitle(this, themeStyle));
								}
								shareIntent = new Intent();
								shareIntent.setAction(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, stream);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null)
							startActivity(shareIntent);
					}
					return true;
				case 6: {
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(position);
						if (item2 != null) {
							item2.getType().isLiveStream();
							// showDialog(3) leads to onPrepareDialog, which reads trackInfoItem to
							// choose and start the load task.
							trackInfoItem = item2;
							showDialog(3);
						}
					}
					return true;
				}
				/** Start a remote download and play it when done. */
				case 11: {
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(position);
						if (item2 != null && item2.isDownloadable() && !item2.getType().isLiveStream()) {
							if (audioCacheService != null) {
								// When the cache service is bound it is called directly; otherwise
								// a DOWNLOAD intent starts it. This case asks for autoplay.
								audioCacheService.download(item2.getUri(), false, true);
							} else {
								Intent i = new Intent("com.MelreTor.AghaniKhalijya.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								i.putExtra("com.MelreTor.AghaniKhalijya.extra.FROM_URI", item2.getUri());
								i.putExtra("com.MelreTor.AghaniKhalijya.extra.AUTOPLAY", true);
								startService(i);
							}
						}
					}
					return true;
				}
				/** Start a remote download without playing it. */
				case 12: {
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(position);
						if (item2 != null && item2.isDownloadable() && !item2.getType().isLiveStream()) {
							if (audioCacheService != null) {
								// Same as the previous case, but without autoplay.
								audioCacheService.download(item2.getUri(), false, false);
							} else {
								Intent i = new Intent("com.MelreTor.AghaniKhalijya.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								i.putExtra("com.MelreTor.AghaniKhalijya.extra.FROM_URI", item2.getUri());
								i.putExtra("com.MelreTor.AghaniKhalijya.extra.AUTOPLAY", false);
								startService(i);
							}
						}
					}
					return true;
				}
				case 13: {
					// Cancelling needs the bound cache service; there is no intent fallback.
					if (playlist != null && audioCacheService != null) {
						AudioItem item2 = playlist.getItem(position);
						if (item2 != null) {
							audioCacheService.cancelDownload(item2.getUri());
						}
					}
					return true;
				}
				case 14: {
					// Start playing the audio item at the given position
					playTrack(position);
					return true;
				}
				case 15: {
					// Start playing the audio item at the given position
					playTrack(position);
					return true;
				}
				case 16: {
					// Pause the item if it is the one being played.
					if (audioService != null && playlist != null) {
						// Acts only when our playlist is the one the service plays and this row is
						// its current track.
						boolean item2 = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
						if (item2) {
							audioService.refresh();
							audioService.setAutoPlay(false);
							Intent intent2 = new Intent(audioService.getPauseAction(),
									null, this, audioService.getClass());
							startService(intent2);
						}
					}
					return true;
				}
				case 17: {
					// Stop the item if it is the one being played.
					if (audioService != null && playlist != null) {
						boolean item2 = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
						if (item2) {
							audioService.refresh();
							audioService.setAutoPlay(false);
							Intent intent2 = new Intent(audioService.getStopAction(),
									null, this, audioService.getClass());
							startService(intent2);
						}
					}
					return true;
				}
				case 18: {
					if (audioService != null && playlist != null) {
						boolean dataChanged = false;
						// Resets saved progress to 0, and also seeks the player to the start when
						// this item is the one playing.
						boolean item2 = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
						// Reset the position to zero, seeking the player too if this item is being played.
						if (item2) {
							audioService.refresh();
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								// Progress is stored per URI in the cache service, so a reset
								// needs it bound.
								audioCacheService.setProgress(playlist.getUri(position), 0);
							}
							dataChanged = true;
						} else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(position), 0);
							dataChanged = true;
						}
						// The list is redrawn only when some progress was actually reset.
						if (dataChanged) {
							BaseAdapter adapter = (BaseAdapter) getListAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					return true;
				}
				/** Delete a cached file. */
				case 19: {
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(position);
						if (item2 != null) {
							if (audioCacheService != null) {
								// The cache service deletes directly when bound; otherwise a
								// DELETE intent is sent.
								audioCacheService.deleteItem(item2.getUri());
							} else {
								Intent i = new Intent("com.MelreTor.AghaniKhalijya.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								i.putExtra("com.MelreTor.AghaniKhalijya.extra.FROM_URI", item2.getUri());
								startService(i);
							}
						}
					}
					return true;
				}
			}
		}
		return super.onContextItemSelected(item);
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);
		
		/*
		 * Inflate the music controls from the view stub.
		 */
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated controls keep the id from their own layout.
			stub.setInflatedId(-1);
			View stubView = stub.inflate();
			if (stubView == null) {
				// If nothing was inflated the stub is hidden.
				stub.setVisibility(View.GONE);
			} else {
				TextView trackTitle = (TextView) stubView.findViewById(R.id.track_title);
				if (trackTitle != null) {
					try {
						// A parse failure leaves the layout's default text color.
						trackTitle.setTextColor(ColorParser.parse("#bebebe"));
					} catch (IllegalArgumentException e) {
					}
				}
			}
		}
				
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);
		View shuffleBox = (View) findViewById(R.id.indicator_shuffle_box);
		if (shuffleBox != null)
			shuffleBox.setOnClickListener(this);
		View repeatBox = (View) findViewById(R.id.indicator_repeat_box);
		if (repeatBox != null)
			repeatBox.setOnClickListener(this);
		
		// Set up the theme.
		if (themeStyle == -1)
			themeStyle = ActionBarHelper.getThemeStyle((Context) this);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			// The home-as-up decision comes from themeHelper for the "classic" theme.
			ActionBarHelper.setupActionBar(actionBar, false, themeHelper.shouldUseHomeAsUp(this, "classic"));
			ActionBarHelper.applyTheme(this, actionBar, themeStyle);
		}
		
		ListView list = getListView();
		// Register the ListView for the context menu
		registerForContextMenu(list);
		
		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null)
			ImageLoader.load(backgroundImage, getResources(), R.drawable.audio65222_background_image);
		View v = findViewById(R.id.background_frosting);
		if (v != null)
			v.setBackgroundColor(0x7F333333);
		
		/*
		 * True if the track info dialog was showing or its info was being
		 * loaded when the activity was saved.
		 */
		boolean restoringTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// True if a track info load was in progress (its item was saved) or the dialog was
			// showing.
			restoringTrackInfo = trackInfoItem != null ? true : showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		selectionPending = false;
		
		// While the manager is busy, no new load is started. The flags are computed only on a
		// fresh start; otherwise the restored ones are kept.
		if (Audio65222_PlaylistManager.isLoadingOrExpanding(this)) {
			// If the playlist manager is expanding, show the progress indicator
			if (savedInstanceState == null)
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio65222_track_types, R.array.Audio65222_track_files);
			// The spinner is shown for expanding only, not for loading.
			if (Audio65222_PlaylistManager.isExpanding(this)) {
				showExpandingProgress();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio65222_track_types, R.array.Audio65222_track_files);
			if (playlistExpandable) {
				// Load the saved playlist; any age is accepted while restoring track info.
				needRefreshAction = true;
				// 86,400,000 ms is 24 × 60 × 60 × 1000, one day. The 0 used while restoring track
				// info is passed on to the manager as is.
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			} else {
				// A non-expandable playlist is built directly from the resource arrays without the
				// manager, using the same id as expandPlaylist.
				playlist = new PlaylistBuilder(this)
						.setId("Audio65222/playlist_470092_499528_65222")
						.setTrackResources(this,
								R.array.Audio65222_track_files,
								R.array.Audio65222_track_titles,
								R.array.Audio65222_track_descriptions,
								R.array.Audio65222_track_types)
						.setExpandMode(ExpandMode.AUTOMATIC)
						.setPlaylistMode(getShuffleMode())
						.setRepeatMode(getRepeatMode())
						.setOwner(getClass().getName())
						.build();
				updateList(list);
			}
		}
		
		// Use the volume controls to adjust music volume.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		ActivityTracker.onCreate(this);
		LifecycleTracker.track(this);
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// info.position is the raw row; listOffset turns it into a playlist position.
		int position = info.position + listOffset;
		boolean isAudioItem = playlist != null && playlist.isValidIndex(position);
	
		// Only show the context menu if it's an AudioItem we're clicking on.
		if (isAudioItem) {
			AudioItem item = playlist.getItem(position);
	
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
				// The item id is the raw row, not the playlist position. onContextItemSelected
				// adds listOffset itself, and the group id selects the action.
				menu.add(
						6,
						info.position,
						Menu.NONE,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			// Add "Set ringtone" only if the device has a phone.
			if (ringtoneEnabled && hasGsmPhone()) {
				menu.add(1, info.position, Menu.NONE,
						R.string.audio_context_menu_ringtone);
			}
			
			if (notificationEnabled) {
				menu.add(2, info.position, Menu.NONE,
						R.string.audio_context_menu_notification_sound);
			}
			
			if (alarmEnabled) {
				menu.add(3, info.position, Menu.NONE,
						R.string.audio_context_menu_alarm_sound);
			}
			
			if (shareEnabled) {
				menu.add(4, info.position, Menu.NONE,
						R.string.audio_context_menu_share);
			}
			
			if (item != null) {
				// A remote file is offered for download until it is cached, then for removal from
				// the cache (groups 12 and 19); any track can be rewound (group 18).
				if (item.isDownloadable()) {
					if (isTrackCached(item.getUri()))
						menu.add(19, info.position, Menu.NONE, R.string.audio_context_menu_delete_cached);
					else
						menu.add(12, info.position, Menu.NONE, R.string.audio_context_menu_download);
				}
				menu.add(18, info.position, Menu.NONE, R.string.audio_context_menu_rewind);
			}
		}
	}

	/**
	 * Creates the about, track info and "getting track info" dialogs.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// Ids: 0 is the about dialog, 2 the track info dialog, 3 the "getting track info"
		// progress. Id 3 is opened from context group 6.
		Dialog dialog = null;
		switch (id) {
			case 0: {
				dialog = AboutDialogFactory.createAboutDialog(this);
				break;
			}
			case 2: {
				// Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
				// its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
		       	dialog = new AlertDialog.Builder(this)
			       	.setTitle(R.string.track_info_dialog_title)
			       	.setView(trackInfoView)
			       	.setPositiveButton(android.R.string.ok, new TrackInfoOkListener65222(this))
			       	.setOnCancelListener(new TrackInfoCancelListener65222(this))
			       	.create();
		       	break;
			}
			case 3: {
				dialog = new ProgressDialog(this);
				ProgressDialog progress = (ProgressDialog) dialog;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new TrackInfoProgressCancelListener(this));
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Called to create the activity options menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		if (shareMenuEnabled) {
			// Find the ActionProvider for the "Share" action item.
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider shareActionProvider = (ShareActionProvider) shareItem.getActionProvider();
				if (shareActionProvider != null) {
					shareActionProvider.setShareHistoryFileName("share_history.xml");
					// The share intent reflects playback state at the moment the menu is created.
					shareActionProvider.setShareIntent(createShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		inflater.inflate(R.menu.default_options_menu, menu);
		// refreshItem stays null when the action is not wanted, and both progress methods handle
		// null.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			// Replays a progress request made before the menu existed.
			if (progressPending) {
				showExpandingProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Cancels pending work and clears references when the activity is destroyed.
	 */
	@Override
	protected void onDestroy() {
		ActivityTracker.onDestroy(this);
		super.onDestroy();
		AudioService audioService = this.audioService;
		if (pendingLoad != null) {
			// Cancels the pending track info load.
			pendingLoad.cancel(true);
			pendingLoad = null;
		}
		
		// Clear references to anything that may hold an activity reference.
		trackInfoItem = null;
		// Clears the service reference only; unbinding happens in onStop.
		this.audioService = null;
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		int listPosition = listOffset + position;
		// Negative positions are ignored.
		if (listPosition >= 0) {
			playTrack(listPosition);
		}
		super.onListItemClick(l, v, position, id);
	}
	
	/**
	 * Handles the options menu items.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;
		switch (item.getItemId()) {
			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				consumed = true;
				break;
			}
			case R.id.refresh: {
				// The position is saved first so updateList can restore it once the expanded list
				// arrives.
				saveListPosition();
				expandPlaylist();
				consumed = true;
				break;
			}
			case R.id.share: {
				// Open the standard Android share chooser.
				Intent share = createShareIntent();
				startActivity(share);
				consumed = true;
				break;
			}
			// The shuffle items leave consumed false, so they also reach ActionBarHelper and
			// super.
			case R.id.shuffle_mode_on:
				setShuffleMode(PlaylistMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(PlaylistMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				// The repeat items are consumed only when a playlist exists; otherwise they fall
				// through to the helpers.
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					consumed = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					consumed = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					consumed = true;
				}
				break;
			case R.id.goto_current_track: {
				if (playlist != null) {
					AudioService audioService = this.audioService;
				}
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				consumed = true;
				break;
			}
		}
		// Short-circuits: the helpers run only for items not consumed above.
		return consumed || ActionBarHelper.handleOptionsItem(this, item)  || super.onOptionsItemSelected(item);
	}
	
	/**
	 * Saves the list position when the activity is paused.
	 */
	@Override
	protected void onPause() {
		ActivityTracker.onPause(this);
		super.onPause();
		// Saved on every pause so the next updateList can restore the scroll.
		saveListPosition();
		// onRetainNonConfigurationInstance sets this true again during a configuration change.
		retainingConfig = false;
	}
	
	/**
	 * Called when the dialog is about to be shown and allows us to update the
	 * text in the dialog properly for the track.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Each section's heading, line and text are visible only when its value is non-empty;
		// otherwise all three are GONE.
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
				
				// Set the artist info text.
				View artistView = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistView != null)
						artistView.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistView != null)
						artistView.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}
				
				// Set the album info text.
				View albumView = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumView != null)
						albumView.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumView != null)
						albumView.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}
				
				// Set the year text.
				View yearView = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearView != null)
						yearView.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearView != null)
						yearView.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}
				
				// Set the Shoutcast API info text.
				View shoutcastView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastView != null)
						shoutcastView.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastView != null)
						shoutcastView.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}
				
				// Set the description text.
				View descView = trackInfoView.findViewById(R.id.description_heading);
				View descLine = trackInfoView.findViewById(R.id.description_line);
				TextView descTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descView != null)
						descView.setVisibility(View.VISIBLE);
					if (descLine != null)
						descLine.setVisibility(View.VISIBLE);
					if (descTextView != null) {
						descTextView.setText(trackInfoDescription);
						descTextView.setVisibility(View.VISIBLE);
						final ScrollView v = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (v != null) {
							// Restore the saved scroll position once laid out.
							v.post(new ScrollPost(this, v));
						}
					}
				} else {
					if (descView != null)
						descView.setVisibility(View.GONE);
					if (descLine != null)
						descLine.setVisibility(View.GONE);
					if (descTextView != null)
						descTextView.setVisibility(View.GONE);
				}
			}
		} else if (id == 3) {
			// Chooses the load task: a live stream is fetched remotely, an asset through an asset
			// descriptor, anything else as a file. pendingLoad holds the task so onDestroy can
			// cancel it.
			AudioItem item = trackInfoItem;
			if (item != null) {
				if (item.getType().isLiveStream()) {
					trackInfoItem = item;
					DownloadCallback callback = new DownloadCallback(this, item);
					RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
					pendingLoad = task;
					task.execute(item.getUri());
				} else {
					trackInfoItem = item;
					TrackLoadCallback callback = new TrackLoadCallback(this, item);
					// Read the track from the app's assets or from a file.
					if (item.isAsset()) {
						AssetLoadTask task = new AssetLoadTask(callback);
						pendingLoad = task;
						try {
							String trackFileName = item.getUri();
							// Assets live under the playlist folder. For example, folder "f" and
							// URI "a.mp3" open "f/a.mp3".
							String subdirName = playlist != null ? playlist.getFolder() : null;
							if (subdirName != null && !"".equals(subdirName)) {
								trackFileName = subdirName + "/" + trackFileName;
							}
							AssetFileDescriptor afd = getAssets().openFd(trackFileName);
							task.execute(afd);
						} catch (IOException e) {
							// On failure the state is cleared and the error is posted through the
							// handler rather than shown from inside onPrepareDialog.
							e.printStackTrace();
							pendingLoad = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new ErrorPoster(this, item));
							}
						}
					} else {
						FileLoadTask task = new FileLoadTask(callback);
						pendingLoad = task;
						task.execute(item.getUri());
					}
				}
			} else {
				if (handler != null) {
					handler.post(new NullItemPoster(this));
				}
			}
		}
	}
	
	/**
	 * Called every time the options menu is about to be shown; checks the
	 * current shuffle and repeat modes.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
			if (shuffleSubMenu != null) {
				// Any mode other than SEQUENTIAL checks the "on" item.
				MenuItem currentMode = shuffleSubMenu.findItem(getShuffleMode() == PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on); 
				if (currentMode != null)
					currentMode.setChecked(true);
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatSubMenu = repeatItem.getSubMenu();
			if (repeatSubMenu != null) {
				// Stays on the "off" item if the mode matches no case.
				int menuItem = R.id.repeat_mode_off;
				RepeatMode mode = getRepeatMode();
				switch (mode) {
					case OFF:
						menuItem = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						menuItem = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuItem = R.id.repeat_mode_all;
						break;
				}
				MenuItem currentMode = repeatSubMenu.findItem(menuItem); 
				if (currentMode != null)
					currentMode.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Expands or reloads the playlist when the user returns to the activity.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		// Only manager-backed playlists are refreshed here.
		if (playlistExpandable) {
			ActivityTracker.onRestart();
			PlaylistStatus status = Audio65222_PlaylistManager.readStatus(this);
			// EXPANDED re-expands, and SAVED reloads if the file is less than a day old. Any other
			// status does nothing.
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	/**
	 * Reads the saved list state.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Applied in onResume rather than here, then cleared so it is used once.
		listState = savedInstanceState.getParcelable("listState");
	}

	/**
	 * Restores the list state.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		ActivityTracker.onResume(this);
	}
	
	/**
	 * Marks that the activity is being recreated for a configuration change.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		// onPause resets this flag.
		retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}
	
	/**
	 * Saves the list state and the track info dialog state.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Save off the list state and the track info data
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);
		if (trackInfoItem != null) {
			// Written only while a load is pending or the dialog is shown; onCreate treats its
			// presence as "restoring track info".
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				// The scroll is read only while the dialog is showing; otherwise the last saved
				// value is written out.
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
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	/**
	 * Binds to the {@link AudioService} and registers the receivers when this
	 * activity is started.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		ActivityTracker.onStart(this);
		ActionBarHelper.applyActionBarTheme(getSupportActionBar(), themeStyle);
		
		// Read the player type and bind to the audio service if not yet bound.
		playerType = PodcastPreferences.getPlayerType(this);
		// Binds only once. bindRequested also covers a bind already made by playTrack.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.MelreTor.AghaniKhalijya.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.MelreTor.AghaniKhalijya.extra.PLAYER_TYPE", 0);
			// BIND_AUTO_CREATE creates the service if it is not running.
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache connection keeps no bound flag: its service field stands for one.
		if (audioCacheService == null)
			bindService(new Intent(this, AudioCacheService.class), audioCacheConnection, Context.BIND_AUTO_CREATE);
		
		// The null checks prevent registering a receiver twice.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.MelreTor.AghaniKhalijya.broadcast.STATE_CHANGED");
			filter.addAction("com.MelreTor.AghaniKhalijya.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.MelreTor.AghaniKhalijya.broadcast.POSITION_CHANGED");
			filter.addAction("com.MelreTor.AghaniKhalijya.broadcast.TRACK_CHANGED");
			filter.addAction("com.MelreTor.AghaniKhalijya.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new Audio65222$AudioServiceReceiver(this);
			if (audioReceiver != null)
				registerReceiver(audioReceiver, filter);
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.MelreTor.AghaniKhalijya.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.MelreTor.AghaniKhalijya.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Audio65222$SetRingtoneReceiver(this);
			if (ringtoneReceiver != null)
				registerReceiver(ringtoneReceiver, filter);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.MelreTor.AghaniKhalijya.Audio65222.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.MelreTor.AghaniKhalijya.Audio65222.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.MelreTor.AghaniKhalijya.Audio65222.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.MelreTor.AghaniKhalijya.Audio65222.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.MelreTor.AghaniKhalijya.Audio65222.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Audio65222$PlaylistManagerReceiver(this);
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, filter);
		}
		if (cacheServiceReceiver == null) {
			// Rows are drawn again when the cache loads, gets or loses a track.
			IntentFilter filter = new IntentFilter("com.MelreTor.AghaniKhalijya.AudioCache.broadcast.LOADED");
			filter.addAction("com.MelreTor.AghaniKhalijya.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.MelreTor.AghaniKhalijya.AudioCache.broadcast.DELETED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheServiceReceiver = new Audio65222$AudioCacheServiceReceiver();
			cacheServiceReceiver.activity = this;
			registerReceiver(cacheServiceReceiver, filter);
		}
		
		// The service may not be bound yet, in which case the seek bar stays disabled.
		updateProgressUi();
	}

	/**
	 * Saves the playlist, unbinds from the audio service and unregisters the
	 * receivers.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// Saves unless the manager is already saving or expanding.
		if (playlistExpandable && !Audio65222_PlaylistManager.isSavingOrExpanding(this)) {
			/*
			 * Initiate the playlist save operation.
			 */
			savePlaylist();
		}
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		if (serviceBound) {
			// Unbinds only once the connection is marked bound, and resets bindRequested so the
			// next onStart binds again.
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (audioCacheService != null) {
			unbindService(audioCacheConnection);
			audioCacheService = null;
		}
		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (cacheServiceReceiver != null) {
			unregisterReceiver(cacheServiceReceiver);
			cacheServiceReceiver = null;
		}
		
		// Nulled so the next start looks these views up again.
		trackTitleView = null;
		seekBar = null;
		hideExpandingProgress();
		
		ActivityTracker.onStop(this);
	}
	
	@Override
	protected void onUserLeaveHint() {
		AudioService audioService = this.audioService;
	}

}
