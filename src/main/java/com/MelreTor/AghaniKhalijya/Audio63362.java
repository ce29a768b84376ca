/*
 * A list screen for a fixed playlist of tracks that drives a separate audio service and an audio
 * cache service. onStart binds both services and registers four broadcast receivers, which update
 * this activity's fields and views as the services report state, position, playlist loads and
 * cache changes; onStop saves, unbinds and unregisters them again. The playlist either comes
 * straight from the track resource arrays or, when those need expanding, from the playlist manager
 * service, whose answer arrives through a receiver. Buttons, list taps and the context menu become
 * service intents or direct calls on the bound service, and the shuffle and repeat modes live in
 * shared preferences.
 */
package com.MelreTor.AghaniKhalijya;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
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

public class Audio63362 extends SherlockListActivity implements View.OnClickListener {

	/**
	 * Volume keys change the music stream while this screen is in front, set in onCreate.
	 */
	private static final int VOLUME_CONTROL_STREAM = AudioManager.STREAM_MUSIC;
	/**
	 * Dialog ids for showDialog and onCreateDialog; showing TRACK_INFO_PROGRESS starts the
	 * metadata task in onPrepareDialog.
	 */
	private static final int DIALOG_ABOUT = 0;
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_INFO_PROGRESS = 3;
	/**
	 * File the playlist manager loads from and saves to, passed with each load, expand and save
	 * intent.
	 */
	private static final String PLAYLIST_FILENAME = "Audio63362_playlist.json";
	private static final String THEME_NAME = "classic";
	/**
	 * Context-menu group ids. onContextItemSelected switches on the group, while the item id
	 * carries the row position.
	 */
	private static final int POPUP_RINGTONE = 1;
	private static final int POPUP_NOTIFICATION = 2;
	private static final int POPUP_ALARM = 3;
	private static final int POPUP_SHARE = 4;
	private static final int POPUP_TRACK_INFO = 6;
	private static final int POPUP_MEDIA_PLAYER = 11;
	private static final int POPUP_EXTERNAL_PLAYER = 12;
	private static final int POPUP_CANCEL_DOWNLOAD = 13;
	private static final int POPUP_PLAY_FROM_BEGINNING = 14;
	private static final int POPUP_RESUME_PLAYING = 15;
	private static final int POPUP_PAUSE = 16;
	private static final int POPUP_STOP = 17;
	private static final int POPUP_CLEAR_RESUME_INFO = 18;
	private static final int POPUP_DELETE_DOWNLOAD = 19;
	private static HomeUpChecker themer = new HomeUpChecker();
	
	/**
	 * -1 means not read yet; onCreate fills it once from ActionBarHelper.
	 */
	int themeStyle = -1;
	/**
	 * The screen's playlist. The service may hold this playlist or another, and
	 * isServicePlayingPlaylist compares the two.
	 */
	Playlist playlist;
	private PlayerType playerType = PlayerType.STREAM;
	SeekBar seekBar;
	TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private MenuItem refreshMenuItem;
	private ImageView backgroundImage;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private Toast toast = null;
	/**
	 * Last text passed to setTrackTitle; it is saved across recreation and compared with the
	 * no-track string by the receiver.
	 */
	String statusText;
	/**
	 * Keeps the refresh item in the options menu; onCreate sets it only for an expandable
	 * playlist.
	 */
	private boolean needRefreshAction;
	/**
	 * True while progress should show but the refresh menu item does not exist yet;
	 * onCreateOptionsMenu then shows it.
	 */
	private boolean refreshing;
	private View trackInfoView;
	/**
	 * Track-info dialog state; onSaveInstanceState and onCreate carry these fields across
	 * recreation.
	 */
	boolean showingTrackInfo;
	AudioItem trackInfoItem;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	private boolean retainingInstance;
	/**
	 * Null until the service connection delivers the service, and set to null again in onDestroy,
	 * so callers check it first.
	 */
	AudioService audioService;
	AudioCacheService audioCacheService;
	boolean cacheServiceConnected;
	/**
	 * serviceConnected means bound; bindRequested stops a second bindService while one is pending.
	 * onStop resets both after unbinding.
	 */
	boolean serviceConnected = false;
	private boolean bindRequested = false;
	/**
	 * The running metadata task for the track-info dialog; onDestroy cancels it.
	 */
	MetadataTask pendingTask;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Static, so the value is shared by every instance of this screen.
	 */
	private static boolean firstRunDone = true;
	private Audio63362$AudioServiceReceiver audioServiceReceiver;
	private Audio63362$SetRingtoneReceiver setRingtoneReceiver;
	private Audio63362$PlaylistManagerReceiver playlistReceiver;
	private Audio63362$AudioCacheServiceReceiver cacheServiceReceiver;
	private boolean playlistExpandable;
	private CacheRefreshTask6 loadTask;
	/**
	 * Asks updateListAdapter to start track 0 once both the playlist and the service are there;
	 * onCreate clears it.
	 */
	boolean pendingSync;
	private final Handler uiHandler = new Handler();
	/**
	 * Added to a row position to get the playlist index, in menus, clicks and context actions.
	 */
	private int listOffset;
	private int displayRotation = -1;	
	/**
	 * List scroll state passed from onRestoreInstanceState to onResume.
	 */
	private Parcelable listState;
	private ServiceConnection serviceConnection = new AudioServiceConnection5(this);
	private ServiceConnection cacheServiceConnection = new CacheServiceConnection5(this);
	boolean autoAdvance = false;
	/**
	 * Blinks the elapsed time while paused; updateSeekBar posts seekBarUpdater one second ahead
	 * while playing.
	 */
	ProgressTicker seekBarHelper = new ProgressTicker(new BlinkRunnable4(this));
	Runnable seekBarUpdater = new ProgressUpdateRunnable5(this);

	// Builds the "listening to" text for a track item,
	// like "Name (artist, title, album)"
	private String describeItem(AudioItem item) {

		String message = "";

		// With no title, the URI stands alone without any bracket part, and an item with neither
		// gives an empty inner text. Example: title "Song", artist "Ann", no album gives "Song
		// (Ann, Song)", because the title is repeated inside the brackets; a remote item then gets
		// a space and its URI added.
		if (item != null) {
			
			message = item.getTitle();

			if (message == null || message.length() <= 0) {
				
				message = item.getUri();
				
				if (message == null || message.length() <= 0) {
					
					message = "";
					
				}
				
			} else {
				
				String artist = item.getArtist();
				String title = item.getTitle();
				String album = item.getAlbum();
				
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasTitle = title != null && title.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				
				if (hasArtist || hasTitle || hasAlbum) {
					
					message += " (";
					
					if (hasArtist) {
						
						message += artist;
						
						if (hasTitle) {
						
							message += ", " + title;
							
						}
						
						if (hasAlbum) {
							
							message += ", " + album;
							
						}
						
					} else if (hasTitle) {
						
						message += title;
						
						if (hasAlbum) {
							
							message += ", " + album;
							
						}
						
					} else if (hasAlbum) {
						
						message += album;
						
					}
					
					message += ")";
					
				}
				
				if (item.isRemote()) {

					if (message.length() > 0) {
						
						message += " ";
						
					}
					
					message += item.getUri();
					
				}
				
			} 
		
		}
		
		// Even a null item goes through the listening_to format string, with an empty argument.
		message = getString(R.string.listening_to, message);

		return message;

	}

	// Sets the track at the given index as ringtone, notification or alarm sound.
	private void setAsRingtone(int index, int type) {

		// The checks run in order: storage mounted, playlist present, valid index, not a live
		// stream, and a telephony device for the ringtone type. Each failure only shows a toast.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

			if (playlist != null) {

				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;

				if (item != null) {
					
					if (item.getType().isLiveStream())  {
						
						Toast.makeText(
								this, 
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), 
								Toast.LENGTH_LONG).show();
						
					} else if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
						
						Toast.makeText(
								this,  
								R.string.unable_to_set_ringtone_on_wifi, 
								Toast.LENGTH_LONG).show();
						
					} else {

						// The service gets the item, the playlist folder and the type, and its
						// result broadcast reaches SetRingtoneReceiver.
						Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
						setRingtoneIntent.putExtra("com.MelreTor.AghaniKhalijya.SetRingtoneService.AUDIO_ITEM", item);
						setRingtoneIntent.putExtra("com.MelreTor.AghaniKhalijya.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						setRingtoneIntent.putExtra("com.MelreTor.AghaniKhalijya.SetRingtoneService.RINGTONE_TYPE", type);

						startService(setRingtoneIntent);

					}
					
				} else {

					Toast.makeText(
							this, 
							R.string.error_could_not_get_selected_item, 
							Toast.LENGTH_LONG).show();

				}

			} else {

				Toast.makeText(
						this, 
						R.string.error_no_playlist, 
						Toast.LENGTH_LONG).show();

			}

		} else {

			Toast.makeText(
					this, 
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), 
					Toast.LENGTH_LONG).show();

		}

	}

	// Queue up the PlaylistManager service to load a fresh playlist if the
	// stored playlist is older than the specified maximum age [in milliseconds]
	private void refreshPlaylist(long maxAge) {

		// Callers pass 86400000, one day in milliseconds, or 0; the outcome comes back as a
		// PlaylistManagerReceiver broadcast.
		Intent intent = new Intent(
				"com.MelreTor.AghaniKhalijya.Audio63362.PlaylistManager.action.LOAD", 
				null, 
				this, 
				Audio63362_PlaylistManager.class);
		
		intent.putExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		
		startService(intent);

	}

	/**
	 * Creates the adapter on first use and later only swaps its playlist, then restores the saved
	 * scroll position and, if a sync is pending, may start track 0. A null view does nothing.
	 */
	void updateListAdapter(ListView view) {
	
		if (view != null) {

			if (getListAdapter() == null) {
	
				setListAdapter(
						new PlaylistAdapter(
								this, 
								playlist, 
								R.layout.audio_list_row_audio63362));

			} else {

				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();

				if (adapter != null) {
					
					adapter.setPlaylist(playlist);
					
				}

			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if (prefs != null) {

				// These are the row index and pixel offset that savePreferences wrote on pause or
				// before a refresh.
				int index = prefs.getInt("listIndex", 0);
				int position = prefs.getInt("listTop", 0);

				getListView().setSelectionFromTop(index, position);

			}

			if (pendingSync && playlist != null && audioService != null) {
				
				// Track 0 starts when the service is idle, or when it is stopped on a different
				// playlist; a stopped service already on this playlist is left alone. pendingSync
				// is cleared in every case.
				boolean playingNewPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				
				if (audioService.isIdle() || (audioService.isStopped() && !playingNewPlaylist)) {
				
					playTrack(0);
					
				}
				
				pendingSync = false;
				
			}

		}

	}

	void updateShuffleIndicator(PlaylistMode mode) {
	
		ImageView indicatorView = (ImageView) findViewById(R.id.indicator_shuffle);
	
		if (indicatorView != null) {
	
			// Any mode other than SHUFFLE shows the off image.
			switch (mode) {
	
			case SEQUENTIAL:
				indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			case SHUFFLE:
				indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
				break;
			default:
				indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			}
	
		}
	
	}

	/**
	 * Applies the mode to both this screen's playlist and the service's, shuffling when shuffle is
	 * turned on. It then updates the indicator, stores the mode name and shows the message if
	 * there is one.
	 */
	private void setPlaylistMode(PlaylistMode mode, String message) {

		if (playlist != null) {
			
			playlist.setPlaylistMode(mode);
			
			if (mode == PlaylistMode.SHUFFLE) {
				
				playlist.shuffle();
				
			}
			
		}
		
		Playlist servicePlaylist = null;
		
		if (audioService != null) {
			
			servicePlaylist = audioService.getPlaylist();
			
		}
		
		if (servicePlaylist != null) {
			
			servicePlaylist.setPlaylistMode(mode);
			
			if (mode == PlaylistMode.SHUFFLE) {
				
				// The service's list is shuffled only when its order differs from this screen's
				// list, which was just shuffled; with no screen list it is always shuffled.
				if (playlist == null || (!servicePlaylist.hasSameOrder(playlist))) {

					servicePlaylist.shuffle();
					
				}
				
			}
			
		}

		updateShuffleIndicator(mode);

		SharedPreferences playerPref =
				getSharedPreferences(
						"com.MelreTor.AghaniKhalijya.AudioActivity", 
						MODE_PRIVATE);

		if (playerPref != null) {

			SharedPreferences.Editor prefsEditor = playerPref.edit();

			if (prefsEditor != null) {

				// Stored as the enum constant's name. Renaming a PlaylistMode constant makes
				// valueOf in getPlaylistMode throw on values saved earlier.
				prefsEditor.putString("PLAYLIST_MODE", mode.name());
				// commit writes before returning, so a later getPlaylistMode call reads the new
				// value.
				prefsEditor.commit();

			}

		}

		if (message != null && message.length() > 0) {

			showToast(message);

		}

	}

	void updateRepeatIndicator(RepeatMode mode) {
	
		ImageView indicatorView = (ImageView) findViewById(R.id.indicator_repeat);
	
		if (indicatorView != null) {
	
			switch (mode) {
	
			case OFF:
				indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			case ONE_TRACK:
				indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
				break;
			case ALL_TRACKS:
				indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
				break;
			default:
				indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			}
	
		}
	
	}

	/**
	 * Same steps as setPlaylistMode, for repeat, with no reordering.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {

		if (audioService != null) {
			
			audioService.setRepeatMode(mode);
			
		}
		
		if (playlist != null) {

			playlist.setRepeatMode(mode);

		}

		updateRepeatIndicator(mode);

		SharedPreferences prefs =
				getSharedPreferences(
						"com.MelreTor.AghaniKhalijya.AudioActivity", 
						MODE_PRIVATE);

		if (prefs != null) {

			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {

				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();

			}

		}

		if (message != null && message.length() > 0) {

			showToast(message);

		}

	}

	private void showToast(String message) {

		if (message != null && message.length() > 0) {

			// One Toast is created on first use and reused, so each message replaces the text of
			// the same toast.
			if (toast == null) {

				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			}

			if (toast != null) {

				toast.setText(message);
				toast.show();

			}

		}

	}

	void updatePlayPauseButtons(boolean playing) {

		// Only one of the two buttons is visible: pause shows only when the caller says playing
		// and the service holds this screen's playlist. Both views are looked up once and cached.
		boolean servicePlayingPlaylist = playing && isServicePlayingPlaylist();
		
		if (playButton == null) {

			playButton = (ImageButton) findViewById(R.id.play);

		}

		if (playButton != null) {

			playButton.setVisibility(servicePlayingPlaylist ? View.GONE : View.VISIBLE);

		}

		if (pauseButton == null) {

			pauseButton = (ImageButton) findViewById(R.id.pause);

		}

		if (pauseButton != null) {

			pauseButton.setVisibility(servicePlayingPlaylist ? View.VISIBLE : View.GONE);

		}

	}

	// Returns whether the cache service holds a local file for the given URI
	boolean isCachedFileAvailable(String uri) {

		// The checks come first, so getPath is called only with a bound cache service and a
		// non-empty URI.
		return audioCacheService != null
				&& uri != null
				&& uri.length() > 0
				&& new File(audioCacheService.getPath(uri)).exists();

	}

	// Plays the track at the specified position in the playlist
	private void playTrack(int position) {

		if (playlist != null) {

			// The index is set first, so the service receives a playlist that already points at
			// the chosen track.
			playlist.setCurrentIndex(position);

		}

		// The list adapter must exist here, and the same position is used as the playlist index.
		AudioItem item = (AudioItem) getListAdapter().getItem(position);

		if (item != null && audioService != null) {

			audioService.setPlaylist(playlist);
			audioService.refresh();

			audioService.setAutoPlay(false);
			
			Intent startIntent = new Intent(
					audioService.getPlayAction(), 
					null, 
					Audio63362.this, 
					audioService.getClass());

			startIntent.putExtra("com.MelreTor.AghaniKhalijya.extra.TRACK_INDEX", position);

			startService(startIntent);

			// With the title view cleared, updateSeekBar sets the title from the service on its
			// next prepared pass.
			trackTitleView = null;

			// The start intent is also used to bind when no connection exists; otherwise the seek
			// bar is refreshed at once.
			if (!serviceConnected) {

				bindRequested = true;
				bindService(startIntent, serviceConnection, BIND_AUTO_CREATE);

			} else {

				updateSeekBar();

			}

		}

	}

	// Hands a freshly loaded playlist to the service, keeping the service's current track where possible
	void syncServicePlaylist(Playlist newPlaylist) {

		// Without a bound service or a new playlist nothing happens.
		if (audioService != null && newPlaylist != null) {

			Playlist oldPlaylist = audioService.getPlaylist();

			if (oldPlaylist != null) {

				Playlist.prepareSync();

				// When the service already holds this screen's playlist object, no index is
				// carried over. Another playlist with the same identity has its current track
				// carried over, and a different playlist ends the method without handing anything
				// over.
				if (!oldPlaylist.isSameInstance(playlist)) {

					if (!oldPlaylist.isSamePlaylist(newPlaylist)) {

						return;

					}

					// Example: the service is at index 3 playing item X. If the new list holds X
					// at 3, the index stays 3; if X moved to 5, indexOf finds 5; with no equal
					// item the URI is tried, and -1 leaves the new list's own index.
					int currentTrack = oldPlaylist.getCurrentIndex();

					// The stored index is trusted only while the new list's item at it is the
					// service's current item. Otherwise the item is looked up in the new list,
					// first by equality and then by URI.
					if (!newPlaylist.isValidIndex(currentTrack) || !AudioItem.isSameItem(newPlaylist.getItem(currentTrack), audioService.getCurrentItem())) {

						AudioItem cachedItem = audioService.getCurrentItem();

						if (cachedItem != null) {

							// Try looking for the exact current item

							currentTrack = newPlaylist.indexOf(cachedItem);

							if (currentTrack == -1) {

								// Fall back to looking it up by its URI

								currentTrack = newPlaylist.indexOfUri(cachedItem.getUri());

							}

						} else {

							currentTrack = -1;

						}

					}

					if (newPlaylist.isValidIndex(currentTrack)) {

						newPlaylist.setCurrentIndex(currentTrack);

					}

				}

				// The new list takes the service's playback state even when no index was carried
				// over.
				newPlaylist.setPlaybackState(audioService.getState());

			}

			// If the service had no playlist before, the new one is handed over with no index or
			// state transfer.
			audioService.setPlaylist(newPlaylist);
			audioService.refresh();

		}

	}

	private void setTotalTimeText(String text) {
		
		if (totalTimeView == null) {

			totalTimeView = (TextView) findViewById(R.id.time_total);

		}

		if (totalTimeView != null) {

			totalTimeView.setText(text);

		}

	}
	
	void setCurrentTimeText(String text) {
		
		if (currentTimeView == null) {

			currentTimeView = (TextView) findViewById(R.id.time_current);

		}

		if (currentTimeView != null) {

			currentTimeView.setText(text);

		}
		
	}

	final void setTrackTitle(String description) {
		
		// statusText is stored even when the view cannot be found yet, so the text is kept across
		// recreation.
		statusText = description;

		if (trackTitleView == null) {

			trackTitleView = (TextView) findViewById(R.id.track_title);

		}

		if (trackTitleView != null) {

			trackTitleView.setText(description);

		}

	}

	private String getRingtoneTypeName(int type) {
		
		String name;
		
		// Only the three RingtoneManager types are accepted; any other throws
		// IllegalArgumentException, even when the name is wanted only for a toast.
		switch (type) {
		
		case RingtoneManager.TYPE_RINGTONE:
			name = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			name = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			name = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		
		return name;
	}

	final void expandPlaylist() {

		// Registers a playlist built without track resources as the manager's current one and
		// starts the manager with the resource arrays to fill it. The answer arrives as
		// PLAYLIST_EXPANDED or an ERROR broadcast.
		Intent intent = new Intent(
				"com.MelreTor.AghaniKhalijya.Audio63362.PlaylistManager.action.EXPAND", 
				null, 
				getApplicationContext(), 
				Audio63362_PlaylistManager.class);

		// Same id as the playlist built from resources in onCreate.
		Playlist p = 
				new PlaylistBuilder(this)
					.setId("Audio63362/playlist_470092_499528_63362")
					.setExpandMode(ExpandMode.AUTOMATIC)
					.setPlaylistMode(getPlaylistMode())
					.setRepeatMode(getRepeatMode())
					.setOwner(getClass().getName())
					.build();

		if (p != null) {
			
			Audio63362_PlaylistManager.setCurrentPlaylist(p);
			
			intent.putExtra(
					"com.MelreTor.AghaniKhalijya.PlaylistManager.extra.FILES_RES_ID", 
					R.array.Audio63362_track_files);
			
			intent.putExtra(
					"com.MelreTor.AghaniKhalijya.PlaylistManager.extra.TITLES_RES_ID", 
					R.array.Audio63362_track_titles);
			
			intent.putExtra(
					"com.MelreTor.AghaniKhalijya.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
					R.array.Audio63362_track_descriptions);
			
			intent.putExtra(
					"com.MelreTor.AghaniKhalijya.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
					R.array.Audio63362_track_types);
			
			intent.putExtra(
					"com.MelreTor.AghaniKhalijya.PlaylistManager.extra.FILENAME", 
					PLAYLIST_FILENAME);
			
			intent.putExtra(
					"com.MelreTor.AghaniKhalijya.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
					true);

			startService(intent);

			// If the refresh item does not exist yet, this only sets refreshing, and
			// onCreateOptionsMenu shows the progress later.
			showRefreshProgress();
			
		} else {
			
			// If the build fails, a toast is shown and the current list is drawn again.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			
			updateListAdapter(getListView());
									
		}

	}

	final RepeatMode getRepeatMode() {
		
		RepeatMode repeatMode = null;
		
		SharedPreferences playerPref =
				getSharedPreferences(
						"com.MelreTor.AghaniKhalijya.AudioActivity", 
						MODE_PRIVATE);

		if (playerPref != null) {

			// The stored name wins and OFF is the default when none is stored; valueOf throws on a
			// name that is not a RepeatMode constant. The fallbacks below apply only when no
			// preferences object is returned.
			repeatMode = RepeatMode.valueOf(playerPref.getString("REPEAT_MODE", RepeatMode.OFF.name()));
			
		}
		
		if (repeatMode==null) {
						
			if (playlist != null) {
				
				repeatMode = playlist.getRepeatMode();
				
			} else if(audioService != null) {
				
				repeatMode = audioService.getRepeatMode();
				
			} else {
				
				repeatMode = RepeatMode.OFF;
				
			}
			
		}
		
		return repeatMode;
		
	}

	/**
	 * Same lookup as getRepeatMode: the stored name defaults to SEQUENTIAL and must match a
	 * PlaylistMode constant.
	 */
	final PlaylistMode getPlaylistMode() {

		PlaylistMode playlistMode = null;

		SharedPreferences playerPref =
				getSharedPreferences(
						"com.MelreTor.AghaniKhalijya.AudioActivity", 
						MODE_PRIVATE);

		if (playerPref != null) {

			playlistMode = PlaylistMode.valueOf(playerPref.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL
					.name()));

		}

		if (playlistMode == null) {

			if (playlist != null) {

				playlistMode = playlist.getPlaylistMode();

			} else if (audioService != null) {
				
				playlistMode = audioService.getPlaylistMode();
				
			} else {

				playlistMode = PlaylistMode.SEQUENTIAL;

			}

		}

		return playlistMode;

	}

	private void savePreferences() {
		
		// Example: if row 7 is first and scrolled up by 20 px, listIndex 7 and listTop -20 are
		// stored, and setSelectionFromTop(7, -20) restores the same view.
		int index = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		int position = (v == null) ? 0 : v.getTop();

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);

		if (prefs != null) {

			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {

				editor.putInt("listIndex", index);
				editor.putInt("listTop", position);

				// The playback state and index are stored only when a playlist exists.
				if (playlist != null) {

					editor.putString("playerState", playlist.getPlaybackState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());

				}

				editor.commit();

			}

		}

	}

	final boolean isServicePlayingPlaylist(){
		
		// True only when the service holds a playlist that isSamePlaylist matches to this
		// screen's; the controls and receivers check this before acting.
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
		
	}
	
	private boolean isPhoneDevice(){
		
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		
		// A missing telephony service counts as a phone; only PHONE_TYPE_NONE marks a device
		// without one.
		return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		
	}
	
	private Intent createShareIntent() {
		
		String message = "";
		
		// A prepared service supplies the now-playing text, plus the URI for a remote track.
		// Otherwise the playlist's current item is described, and if all that gives nothing the
		// app title is used.
		if (audioService != null && audioService.isPrepared()) {
			
			String description = audioService.getNowPlayingText();
			
			// The no-track placeholder is never shared as a title.
			if (description != null && description.length() > 0 && !description.equals(getString(R.string.no_track))) {

				message = getString(R.string.listening_to, description);

			}

			AudioItem item = audioService.getCurrentItem();
						
			if (item != null) {
				
				if (item.isRemote()) {

					if (message.length() > 0) {
						
						message += " ";

					}

					message += item.getUri();
					
				}
				
			}
			
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			
			AudioItem item = playlist.getCurrentItem();
			
			message = describeItem(item);
			
		}
	
		if (message.length() == 0) {

			message = getString(R.string.listening_to, ActionBarHelper.getAppTitle(this, themeStyle));
			
		}
	
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
	
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, message);

		return shareIntent;
		
	}
	
	private void showRefreshProgress() {

		// refreshing works as a pending flag: true means a spinner is still due for a refresh item
		// that does not exist yet.
		if (refreshMenuItem != null) {
			
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshing = false;

		} else {

			refreshing = true;

		}

	}

	final void hideRefreshProgress() {

		if (refreshMenuItem != null) {

			refreshMenuItem.setActionView(null);

		}

		refreshing = false;

	}
	
	final void updateSeekBar() {
		
		// The bar is looked up on each call and stored in the field, because onStop clears it.
		SeekBar seekBar = (SeekBar) findViewById(R.id.seekbar);
		this.seekBar = seekBar;
		
		if (seekBar != null) {
			

			// The bar is enabled and filled only when the service plays this screen's playlist;
			// otherwise it is disabled.
			if (audioService != null && isServicePlayingPlaylist()) {

				seekBar.setEnabled(true);
												
				if (audioService.isPrepared()) {

					seekBar.setMax(audioService.getDuration());

					if (trackTitleView == null) {

						setTrackTitle(audioService.getNowPlayingText());

					}

					int currentTimeMillis = audioService.getPosition();

					// -1 from getPosition or getDuration means unknown and shows as 0:00.
					if (currentTimeMillis != -1) {

						seekBar.setProgress(currentTimeMillis);
						setCurrentTimeText(TimeFormatter.format(currentTimeMillis));

					} else {
						
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");

					}
					
					int maxTimeMillis = audioService.getDuration();

					if (maxTimeMillis != -1) {

						setTotalTimeText(TimeFormatter.format(maxTimeMillis));

					} else {
						
						setTotalTimeText("0:00");

					}
					
					if (audioService.isPlaying()) {

						// The updater runs one second later, and only while the service is
						// playing.
						seekBar.postDelayed(seekBarUpdater, 1000);

					}
					
				} else {
					
					seekBar.setProgress(0);
					
				}
				
				// A new listener is attached on each call and replaces the previous one.
				seekBar.setOnSeekBarChangeListener(new AudioSeekListener(this));
							
				updatePlayPauseButtons(audioService.isPlaying());
				
			} else {
				
				seekBar.setEnabled(false);
				
			}
			
		}		
		
	}
	
	final void savePlaylist() {
		
		Intent nIntent = new Intent(
				"com.MelreTor.AghaniKhalijya.Audio63362.PlaylistManager.action.SAVE", 
				null, 
				this, 
				Audio63362_PlaylistManager.class);

		nIntent.putExtra(
				"com.MelreTor.AghaniKhalijya.PlaylistManager.extra.FILENAME", 
				PLAYLIST_FILENAME);
		
		// The playlist reaches the manager through its static current-playlist slot, not the
		// intent, so it is set before the service starts.
		Audio63362_PlaylistManager.setCurrentPlaylist(playlist);
		
		startService(nIntent);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

	}

	@Override
	public void onBackPressed(){

		ActivityTracker.onBackPressed(this);
		
		super.onBackPressed();
		
	}

	@Override
	public void onClick(View view) {
		
		if (view != null) {
			
			int id = view.getId();
			
			if (id == R.id.play) {
				
				// Play first hands this screen's playlist to the service, so a play from here
				// targets it, at the playlist's current index or 0 without a playlist.
				if (audioService != null) {
					
					audioService.setPlaylist(playlist);
					audioService.refresh();
					
					Intent playIntent = new Intent(
							audioService.getPlayAction(),
							null,
							Audio63362.this,
							audioService.getClass());
					
					playIntent.putExtra(
							"com.MelreTor.AghaniKhalijya.extra.TRACK_INDEX", 
							playlist != null ? playlist.getCurrentIndex() : 0);
					
					playIntent.putExtra(
							"com.MelreTor.AghaniKhalijya.extra.PLAYER_TYPE", 
							0);
					
					startService(playIntent);  
					
				}

			} else if (id == R.id.pause) {
					
				if (audioService != null) {

					Intent pauseIntent = new Intent(
							audioService.getPauseAction(),
							null, 
							Audio63362.this, 
							audioService.getClass());

					startService(pauseIntent);

				} 
			
			} else if (id == R.id.stop) {
				
				if (audioService != null) {
					
					Intent stopIntent = new Intent(
							audioService.getStopAction(),
							null, 
							Audio63362.this, 
							audioService.getClass());

					startService(stopIntent);
					
				}
				
			} else if (id == R.id.prev) {
				
				// When the service plays another playlist or none, prev and next only move this
				// screen's current index and redraw the rows, without playing.
				if (isServicePlayingPlaylist()) {
					
					Intent prevIntent = new Intent(
							audioService.getPreviousAction(),
							null,
							Audio63362.this,
							audioService.getClass());

					startService(prevIntent);
					
				} else if (playlist != null) {
					
					playlist.previous();
					
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					
					if (adapter != null) {
						
						adapter.notifyDataSetChanged();
						
					}
					
				} else {

					Toast.makeText(
							this, 
							R.string.error_no_playlist, 
							Toast.LENGTH_LONG).show();

				}
								
			} else if (id == R.id.next) {
				
				if (isServicePlayingPlaylist()) {
				
					Intent nextIntent = new Intent(
							audioService.getNextAction(),
							null, 
							Audio63362.this, 
							audioService.getClass());

					startService(nextIntent);
					
				} else if (playlist != null) {
					
					playlist.advance(AdvanceReason.MANUAL);
					
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					
					if (adapter != null) {
						
						adapter.notifyDataSetChanged();
						
					}
					
				} else {

					Toast.makeText(
							this, 
							R.string.error_no_playlist, 
							Toast.LENGTH_LONG).show();

				}
				
			} else if (id == R.id.indicator_shuffle_box) {
					
				// The shuffle box toggles between the two modes, starting from the stored one.
				if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
	
					setPlaylistMode(
							PlaylistMode.SHUFFLE, 
							getString(R.string.audio_shuffle_is_on));
					
				} else {
					
					setPlaylistMode(
							PlaylistMode.SEQUENTIAL, 
							getString(R.string.audio_shuffle_is_off));
	
				}
				
			} else if (id == R.id.indicator_repeat_box) {
					
				// The repeat box cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
				RepeatMode repeatMode = getRepeatMode();
				
				switch (repeatMode) {
				
				case OFF:					
					setRepeatMode(
							RepeatMode.ONE_TRACK, 
							getString(R.string.repeating_current_song));					
					break;
					
				case ONE_TRACK:
					setRepeatMode(
							RepeatMode.ALL_TRACKS, 
							getString(R.string.repeating_all_songs));
					break;
					
				case ALL_TRACKS:
					setRepeatMode(
							RepeatMode.OFF, 
							getString(R.string.repeat_is_off));					
					break;

				default:
					break;
				}

				
			}
			
		}
		
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {

		boolean handled = false;

		// Entries were added with the row position as item id and the action as group id, so the
		// group selects the action and the id plus listOffset gives the playlist index.
		final int itemIndex = item.getItemId();

		if (itemIndex != -1) {

			switch (item.getGroupId()) {

			case POPUP_RINGTONE:

				if (ringtoneEnabled) {
					
					setAsRingtone(itemIndex + listOffset, RingtoneManager.TYPE_RINGTONE);
					
				}
				
				break;

			case POPUP_NOTIFICATION:

				if (notificationEnabled) {
					
					setAsRingtone(itemIndex + listOffset, RingtoneManager.TYPE_NOTIFICATION);
					
				}
				
				break;

			case POPUP_ALARM:

				if (alarmEnabled) {
					
					setAsRingtone(itemIndex + listOffset, RingtoneManager.TYPE_ALARM);
					
				}
				
				break;

			case POPUP_SHARE:

				if (shareEnabled) {
					
					Intent shareIntent = null;
					
					if (playlist != null) {
						
						AudioItem shareItem = playlist.getItem(itemIndex + listOffset);
						
						if (shareItem != null) {
							
							String message = describeItem(shareItem);
							
							if (message.length() == 0) {

								message = getString(R.string.listening_to, ActionBarHelper.getAppTitle(this, themeStyle));
								
							}
							
							shareIntent = new Intent(Intent.ACTION_SEND);
							
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, message);														

						} else {
							
							Toast.makeText(
									this, 
									R.string.error_could_not_get_selected_item, 
									Toast.LENGTH_LONG).show();
							
						}
						
					} else {
						
						Toast.makeText(
								this, 
								R.string.error_no_playlist, 
								Toast.LENGTH_LONG).show();
						
					}
					
					if (shareIntent != null) {
					
						startActivity(shareIntent);

					}
					
				}

				break;

			case POPUP_TRACK_INFO:

				if (playlist != null) {

					AudioItem item2 = playlist.getItem(itemIndex + listOffset);

					if (item2 != null) {
						
						item2.getType().isLiveStream();

						// The item is stored before showDialog because onPrepareDialog reads
						// trackInfoItem to start the metadata task.
						trackInfoItem = item2;

						showDialog(DIALOG_TRACK_INFO_PROGRESS);
						
					}

				}

				break;

			case POPUP_MEDIA_PLAYER: {

				if (playlist != null) {

					AudioItem selectedItem = playlist.getItem(itemIndex + listOffset);

					if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.getType().isLiveStream()) {

						// A bound cache service downloads directly. Otherwise the same request
						// goes out as a DOWNLOAD intent, whose autoplay extra matches the third
						// download argument.
						if (audioCacheService != null) {

							audioCacheService.download(selectedItem.getUri(), false, true);

						} else {

							Intent intent = new Intent(
									"com.MelreTor.AghaniKhalijya.AudioCache.action.DOWNLOAD",
									null, 
									getApplicationContext(),
									AudioCacheService.class);

							intent.putExtra(
									"com.MelreTor.AghaniKhalijya.extra.FROM_URI", 
									selectedItem.getUri());
							
							intent.putExtra(
									"com.MelreTor.AghaniKhalijya.extra.AUTOPLAY", 
									true);

							startService(intent);

						}

					}

				}

			}

				break;

			case POPUP_EXTERNAL_PLAYER: {

				if (playlist != null) {

					AudioItem selectedItem = playlist.getItem(itemIndex + listOffset);

					if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.getType().isLiveStream()) {

						if (audioCacheService != null) {

							audioCacheService.download(selectedItem.getUri(), false, false);

						} else {

							Intent intent = new Intent(
									"com.MelreTor.AghaniKhalijya.AudioCache.action.DOWNLOAD",
									null, 
									getApplicationContext(),
									AudioCacheService.class);

							intent.putExtra(
									"com.MelreTor.AghaniKhalijya.extra.FROM_URI", 
									selectedItem.getUri());
							
							intent.putExtra(
									"com.MelreTor.AghaniKhalijya.extra.AUTOPLAY", 
									false);

							startService(intent);

						}

					}

				}

			}

				break;

			case POPUP_CANCEL_DOWNLOAD: {

				if (playlist != null && audioCacheService != null) {
					
					AudioItem selectedItem = playlist.getItem(itemIndex + listOffset);

					if (selectedItem != null) {

						audioCacheService.cancelDownload(selectedItem.getUri());

					}

				}

			}

				break;
				
			case POPUP_PLAY_FROM_BEGINNING:

				playTrack(itemIndex + listOffset);

				break;
				
			case POPUP_RESUME_PLAYING:

				playTrack(itemIndex + listOffset);

				break;
				
			case POPUP_PAUSE:

				if (audioService != null && playlist != null) {
					
					// Pause and stop act only when the chosen row is the current track of the
					// playlist the service is playing.
					boolean selectedTrackPlaying = 
							playlist.isSamePlaylist(audioService.getPlaylist()) 
								&& playlist.isCurrentIndex(itemIndex + listOffset);
					
					
					if (selectedTrackPlaying) {
						
						audioService.refresh();
						audioService.setAutoPlay(false);
						
						Intent pauseIntent = new Intent(
								audioService.getPauseAction(),
								null, 
								Audio63362.this, 
								audioService.getClass());

						startService(pauseIntent);

					}

				}
				
				break;
				
			case POPUP_STOP:

				if (audioService != null && playlist != null) {
					
					boolean selectedTrackPlaying = 
							playlist.isSamePlaylist(audioService.getPlaylist()) 
								&& playlist.isCurrentIndex(itemIndex + listOffset);
					
					
					if (selectedTrackPlaying) {
						
						audioService.refresh();
						audioService.setAutoPlay(false);
						
						Intent stopIntent = new Intent(
								audioService.getStopAction(),
								null, 
								Audio63362.this, 
								audioService.getClass());

						startService(stopIntent);

					}

				}
				
				break;

			case POPUP_CLEAR_RESUME_INFO:

				if (audioService != null && playlist != null) {
					
					boolean selectedTrackPlaying = 
							playlist.isSamePlaylist(audioService.getPlaylist()) 
								&& playlist.isCurrentIndex(itemIndex + listOffset);
					
					// Rewind sets the stored progress for that URI to 0, and also seeks the
					// service to 0 when that track is the one playing. The rows are redrawn only
					// if something was reset.
					boolean handledResumeInfo = false;
					
					if (selectedTrackPlaying) {

						audioService.refresh();
						audioService.setAutoPlay(false);
						audioService.seekTo(0);

						if (audioCacheService != null) {
							
							audioCacheService.setProgress(
									playlist.getUri(itemIndex + listOffset), 
									0);
							
						}
						
						handledResumeInfo = true;

					} else if (audioCacheService != null) {
						
						audioCacheService.setProgress(
								playlist.getUri(itemIndex + listOffset), 
								0);
						
						handledResumeInfo = true;
						
					}
					
					if (handledResumeInfo) {
						
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						
						if (adapter != null) {
							
							adapter.notifyDataSetChanged();
							
						}						
						
					}
					
				}
				
				break;

			case POPUP_DELETE_DOWNLOAD:

				if (playlist != null) {
					
					AudioItem selectedItem = playlist.getItem(itemIndex + listOffset);

					if (selectedItem != null) {
						
						// Without a bound cache service, deletion goes through a DELETE intent
						// instead.
						if (audioCacheService != null) {
							
							audioCacheService.deleteItem(selectedItem.getUri());
							
						} else {

							Intent intent = new Intent(
									"com.MelreTor.AghaniKhalijya.AudioCache.action.DELETE",
									null, 
									getApplicationContext(),
									AudioCacheService.class);
							
							intent.putExtra(
									"com.MelreTor.AghaniKhalijya.extra.FROM_URI", 
									selectedItem.getUri());
							
							startService(intent);
							
						}

					}

				}

				break;
	
			default:
				return super.onContextItemSelected(item);
			}

			// Any matching group counts as handled, even when its action did nothing.
			handled = true;

		} else {
			
			handled = super.onContextItemSelected(item);
			
		}

		return handled;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		View view;
		ViewStub stub;
		final View audioControls;

		setContentView(R.layout.audio_list);
		
		// The controls come from a ViewStub inflated with music_controls; with NO_ID the inflated
		// view keeps the id from its layout.
		stub = (ViewStub) findViewById(R.id.music_controls);
		
		if (stub != null) {
			
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			
			audioControls = stub.inflate();
			
			if (audioControls == null) {
				
				stub.setVisibility(View.GONE);

			} else {

				TextView trackTitle = (TextView) audioControls.findViewById(R.id.track_title);
				
				try {

					if (trackTitle != null) {

						// ColorParser throws IllegalArgumentException on a bad string, and the
						// catch then leaves the default text color.
						trackTitle.setTextColor(ColorParser.parse("#dedede"));

					}

				} catch (IllegalArgumentException e) {
					
					// invalid color string
					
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

		view = findViewById(R.id.prev);
		
		if (view != null) {

			view.setOnClickListener(this);

		}
		
		view = findViewById(R.id.next);
		
		if (view != null) {

			view.setOnClickListener(this);

		}
		
		view = findViewById(R.id.indicator_shuffle_box);
		
		if (view != null) {

			view.setOnClickListener(this);

		}
		
		view = findViewById(R.id.indicator_repeat_box);
		
		if (view != null) {

			view.setOnClickListener(this);

		}
		
		if (themeStyle == -1) {
			
			themeStyle = ActionBarHelper.getThemeStyle(this);
			
		}
		
		ActionBar bar = getSupportActionBar();

		if (bar != null) {

			ActionBarHelper.setupActionBar(bar, false, themer.shouldUseHomeAsUp(this, THEME_NAME));
			
			ActionBarHelper.applyTheme(this, bar, themeStyle);

		}
				
		ListView list = getListView();
		
		// Registering the list makes a long press on a row call onCreateContextMenu.
		registerForContextMenu(list);
		
		backgroundImage = (ImageView)findViewById(R.id.background_image);
		
		if (backgroundImage != null) {
			
			ImageLoader.load(
					backgroundImage, 
					getResources(), 
					R.drawable.audio63362_background_image);
			
		}
		
		view = findViewById(R.id.background_frosting);
		
		if (view != null) {
			
			view.setBackgroundColor(2134061875);
			
		}
		
		boolean restoredIsShowingTrackInfo = false;
		
		// The dialog counts as showing if it was showing, or if an info fetch was under way when
		// state was saved; this makes the playlist load below use max age 0.
		if (savedInstanceState != null) {
			
			// restore ui state
			
			restoredIsShowingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			restoredIsShowingTrackInfo = restoredIsShowingTrackInfo ? true : (trackInfoItem != null);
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

			// refreshing comes back as the pending-spinner flag, so the new menu shows progress
			// again.
			refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

		}

		pendingSync = false;

		// With no manager work under way, an expandable playlist asks the manager for a load and
		// any other is built straight from the resources. Work already under way is left to
		// finish, and only its progress is shown.
		if (!Audio63362_PlaylistManager.isLoadingOrExpanding(this)) {
	
			// The playlist has not been loaded yet
			
			playlistExpandable = Playlist.isExpandable(
					this, 
					R.array.Audio63362_track_types,
					R.array.Audio63362_track_files);
			
			if (playlistExpandable) {
				
				needRefreshAction = true;
				
				// Example: a fresh start with no dialog passes 86400000; a restored dialog passes
				// 0.
				boolean loadFresh = !(
						restoredIsShowingTrackInfo 
							|| showingTrackInfo);
				
				refreshPlaylist(loadFresh ? 86400000 : 0);
				
			} else {
				
				playlist = 
						new PlaylistBuilder(this)
							.setId("Audio63362/playlist_470092_499528_63362")
							.setTrackResources(
									this,
									R.array.Audio63362_track_files,
									R.array.Audio63362_track_titles,
									R.array.Audio63362_track_descriptions,
									R.array.Audio63362_track_types)
							.setExpandMode(ExpandMode.AUTOMATIC)
							.setPlaylistMode(getPlaylistMode())
							.setRepeatMode(getRepeatMode())
							.setOwner(getClass().getName())
							.build();
				
				updateListAdapter(list);
								
			}
			
		} else {
						
			boolean freshInstance = (savedInstanceState == null);
			
			if (freshInstance) {
				
				playlistExpandable = Playlist.isExpandable(
						this, 
						R.array.Audio63362_track_types,
						R.array.Audio63362_track_files);
								
				// Only a fresh instance works this out again; a recreated one keeps the saved
				// values.
				needRefreshAction = playlistExpandable;				
								
			}
					
			if (Audio63362_PlaylistManager.isExpanding(this)) {
				
				// The playlist is in the process of being modified/loaded 
				
				showRefreshProgress();
				
			}
			
		}
			
		setVolumeControlStream(VOLUME_CONTROL_STREAM);

		ActivityTracker.onCreate(this);
		
		LifecycleTracker.track(this);
		
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		
		if (display!=null) {
			
			displayRotation = display.getRotation();
			
		}
		
	}

	@Override
	public void onCreateContextMenu(
			ContextMenu menu, 
			View v, 
			ContextMenu.ContextMenuInfo menuInfo) {

		super.onCreateContextMenu(menu, v, menuInfo);

		// The cast holds because only the ListView is registered for a context menu. Item ids keep
		// the raw row position, and listOffset is added again when an entry is chosen.
		int idx = ((AdapterView.AdapterContextMenuInfo) menuInfo).position + listOffset;

		if (playlist != null && playlist.isValidIndex(idx)) {

			AudioItem item = playlist.getItem(idx);
			
			if (item != null) {
				
				menu.setHeaderTitle(item.getTitle());

				menu.add(
						POPUP_TRACK_INFO, 
						((AdapterView.AdapterContextMenuInfo)menuInfo).position, 
						0, 
						R.string.audio_context_menu_track_info);
				
			} else {
				
				menu.setHeaderTitle(R.string.audio_context_menu_title);
				
			}

			// The ringtone entry appears only on a telephony device, the same test setAsRingtone
			// makes.
			if (ringtoneEnabled && isPhoneDevice()) {
				
				menu.add(
						POPUP_RINGTONE, 
						((AdapterView.AdapterContextMenuInfo)menuInfo).position, 
						0, 
						R.string.audio_context_menu_ringtone);
				
			}

			if (notificationEnabled) {

				menu.add(
						POPUP_NOTIFICATION, 
						((AdapterView.AdapterContextMenuInfo)menuInfo).position, 
						0, 
						R.string.audio_context_menu_notification_sound);

			}

			if (alarmEnabled) {

				menu.add(
						POPUP_ALARM, 
						((AdapterView.AdapterContextMenuInfo)menuInfo).position, 
						0, 
						R.string.audio_context_menu_alarm_sound);

			}

			if (shareEnabled) {

				menu.add(
						POPUP_SHARE, 
						((AdapterView.AdapterContextMenuInfo)menuInfo).position, 
						0, 
						R.string.audio_context_menu_share);

			}

			if (item != null) {

				// A remote file is offered for download until it is cached, then for removal
				// from the cache; any track can be rewound.
				int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;

				if (item.isDownloadable()) {

					if (isCachedFileAvailable(item.getUri())) {

						menu.add(POPUP_DELETE_DOWNLOAD, position, 0, R.string.audio_context_menu_delete_cached);

					} else {

						menu.add(POPUP_EXTERNAL_PLAYER, position, 0, R.string.audio_context_menu_download);

					}

				}

				menu.add(POPUP_CLEAR_RESUME_INFO, position, 0, R.string.audio_context_menu_rewind);

			}

		}

	}

	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog result;

		// The framework calls this once per id and calls onPrepareDialog before each show;
		// trackInfoView is kept so that onPrepareDialog can fill it.
		switch (id) {

		case DIALOG_ABOUT:

			result = AboutDialogFactory.createAboutDialog(this);
			break;

		case DIALOG_TRACK_INFO:
		
			AlertDialog.Builder builder;
			AlertDialog alertDialog;

			LayoutInflater inflater = LayoutInflater.from(this);

			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

			DialogInterface.OnClickListener clickListener = new RemoteDialogClickListener(this);
			DialogInterface.OnCancelListener cancelListener = new RemoteDialogCancelListener(this);
			
			builder = new AlertDialog.Builder(this);
			alertDialog = builder.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, clickListener)
					.setOnCancelListener(cancelListener)
					.create();
			
			result = alertDialog;
			
			break;

		case DIALOG_TRACK_INFO_PROGRESS:
			
			ProgressDialog progressDialog = new ProgressDialog(this);			
			DialogInterface.OnCancelListener pdCancelListener = new RemoteTaskCancelListener(this);
			
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(pdCancelListener);
			
			result = progressDialog;
			
			break;			

		default:
			
			result = super.onCreateDialog(id);
			
			break;

		}

		return result;

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		boolean success = true;
		
		MenuInflater inflater = getSupportMenuInflater();
		
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		// The share provider gets an intent built now, so its text describes the track at the time
		// the menu is created.
		if (shareMenuEnabled) {

			MenuItem shareItem = menu.findItem(R.id.share);
	
			if (shareItem != null) {
	
				ShareActionProvider actionProvider = (ShareActionProvider) shareItem.getActionProvider();
	
				if (actionProvider != null) {
	
					actionProvider.setShareHistoryFileName("share_history.xml");
					actionProvider.setShareIntent(createShareIntent());
					
				}
	
			}
			
		} else {
			
			menu.removeItem(R.id.share);
			
		}
			
		inflater.inflate(R.menu.default_options_menu, menu);
		
		// The refresh item is kept only when needed; refreshMenuItem is what showRefreshProgress
		// and hideRefreshProgress act on.
		if (needRefreshAction) {
			
			refreshMenuItem = menu.findItem(R.id.refresh);
					
			if (refreshing) {
	
				showRefreshProgress();
	
			}
			
		} else {
			
			refreshMenuItem = null;
			
			menu.removeItem(R.id.refresh);
			
		}
		
		success = super.onCreateOptionsMenu(menu);

		return success;

	}

	@Override
	protected void onDestroy() {
		
		ActivityTracker.onDestroy(this);
		
		super.onDestroy();
		
		AudioService tempService = audioService;
		
		// The pending info task is cancelled and dropped together with the item it was fetching.
		if (pendingTask != null) {
			
			pendingTask.cancel(true);
			pendingTask = null;
			
		}
		
		trackInfoItem = null;

		audioService = tempService = null;
		
		if (backgroundImage != null) {
			
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
			
		}

	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {

		// Row position plus listOffset gives the playlist index; negative results are ignored.
		int index = position + listOffset;

		if (index >= 0) {
			
			playTrack(index);
			
		}

		super.onListItemClick(l, v, position, id);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = false, success = true;

		// The shuffle entries leave handled false, so they also pass through ActionBarHelper and
		// the superclass. The result is false only when nothing handles the item.
		switch (item.getItemId()) {

		case R.id.stop:

			if (audioService != null) {

				Intent stopIntent = new Intent(
						audioService.getStopAction(),
						null, 
						Audio63362.this, 
						audioService.getClass());

				startService(stopIntent);

			}
			
			handled = true;

			break;
			
		case R.id.refresh:

			// The scroll position is saved first, so updateListAdapter can restore it when the
			// expanded list arrives.
			savePreferences();
			expandPlaylist();

			handled = true;

			break;

		case R.id.share:
			
			startActivity(createShareIntent());
			
			handled = true;
			
			break;

		case R.id.shuffle_mode_on:

			setPlaylistMode(PlaylistMode.SHUFFLE, null);
			break;

		case R.id.shuffle_mode_off:

			setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
			break;

		case R.id.repeat_mode_off:

			// Repeat entries need a playlist; without one they fall through as unhandled.
			if (playlist != null) {

				setRepeatMode(RepeatMode.OFF, null);
				handled = true;

			}

			break;

		case R.id.repeat_mode_single:

			if (playlist != null) {

				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;

			}

			break;
			
		case R.id.repeat_mode_all:

			if (playlist != null) {

				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;

			}

			break;
			
		case R.id.goto_current_track:

			Toast.makeText(
					this, 
					R.string.no_current_track, 
					Toast.LENGTH_LONG).show();
			handled = true;

			break;

		}

		if (!handled && !ActionBarHelper.handleOptionsItem(this, item) && !super.onOptionsItemSelected(item)) {

			success = false;

		}

		return success;

	}

	@Override
	protected void onPause() {
		
		ActivityTracker.onPause(this);
		
		super.onPause();

		savePreferences();
		
		retainingInstance = false;
		
	}

	@Override
	protected void onPrepareDialog(
			int id, 
			Dialog dialog) {
		
		super.onPrepareDialog(id, dialog);

		View view;
		TextView textView;

		if (id == DIALOG_TRACK_INFO) {
			
			// Each info field has a heading, a line and a text view. All three show when the value
			// is non-empty and hide otherwise, while a missing title shows a placeholder text
			// instead.
			if (showingTrackInfo && trackInfoView != null) {

				textView = (TextView) trackInfoView.findViewById(R.id.title_text);

				if (textView != null) {

					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						
						textView.setText(trackInfoTitle);
						
					} else {
						
						textView.setText(getString(R.string.track_has_no_title));
						
					}

				}

				view = trackInfoView.findViewById(R.id.artist_heading);
				View view2 = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {

					if (view != null) {

						view.setVisibility(View.VISIBLE);

					}

					if (view2 != null) {

						view2.setVisibility(View.VISIBLE);

					}

					if (textView != null) {

						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);

					}

				} else {

					if (view != null) {

						view.setVisibility(View.GONE);

					}

					if (view2 != null) {

						view2.setVisibility(View.GONE);

					}
					
					if (textView != null) {

						textView.setVisibility(View.GONE);

					}

				}

				view = trackInfoView.findViewById(R.id.album_heading);
				view2 = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {

					if (view != null) {

						view.setVisibility(View.VISIBLE);

					}

					if (view2 != null) {

						view2.setVisibility(View.VISIBLE);

					}

					if (textView != null) {

						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);

					}

				} else {

					if (view != null) {

						view.setVisibility(View.GONE);

					}

					if (view2 != null) {

						view2.setVisibility(View.GONE);

					}

					if (textView != null) {

						textView.setVisibility(View.GONE);

					}

				}
				
				view = trackInfoView.findViewById(R.id.year_heading);
				view2 = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0) {

					if (view != null) {

						view.setVisibility(View.VISIBLE);

					}

					if (view2 != null) {

						view2.setVisibility(View.VISIBLE);

					}

					if (textView != null) {

						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);

					}

				} else {

					if (view != null) {

						view.setVisibility(View.GONE);

					}
					
					if (view2 != null) {

						view2.setVisibility(View.GONE);

					}

					if (textView != null) {

						textView.setVisibility(View.GONE);

					}

				}

				view = trackInfoView.findViewById(R.id.shoutcast_heading);
				view2 = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {

					if (view != null) {

						view.setVisibility(View.VISIBLE);

					}

					if (view2 != null) {

						view2.setVisibility(View.VISIBLE);

					}

					if (textView != null) {

						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);

					}

				} else {

					if (view != null) {

						view.setVisibility(View.GONE);

					}

					if (view2 != null) {

						view2.setVisibility(View.GONE);

					}

					if (textView != null) {

						textView.setVisibility(View.GONE);

					}

				}

				view = trackInfoView.findViewById(R.id.description_heading);
				view2 = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {

					if (view != null) {

						view.setVisibility(View.VISIBLE);

					}

					if (view2 != null) {

						view2.setVisibility(View.VISIBLE);

					}

					if (textView != null) {

						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						
						if (scrollView != null) {
	
							// The scroll is posted so it runs after the current pass, once the
							// description text is set.
							scrollView.post(new RemoteScrollToPositionRunnable(this, scrollView));
	
						}

					}

				} else {

					if (view != null) {
						
						view.setVisibility(View.GONE);

					}

					if (view2 != null) {
						
						view2.setVisibility(View.GONE);

					}

					if (textView != null) {

						textView.setVisibility(View.GONE);
						
					}

				}

			}

		} else if (id == DIALOG_TRACK_INFO_PROGRESS) {
		
			// The progress dialog starts a fetch each time it is shown, choosing the loader by
			// item type.
			AudioItem item = trackInfoItem;
			
			if (item != null) {
				
				if (item.getType().isLiveStream()) {
					
					trackInfoItem = item;
					
					// Live streams get a RemoteTrackInfoTask on the URI. Assets get an AssetLoadTask
					// on a file descriptor under the playlist folder. Everything else gets a
					// FileLoadTask on the URI.
					pendingTask = 	new RemoteTrackInfoTask(
							new StreamMetadataCallback3(
									this, 
									item));

					((RemoteTrackInfoTask)pendingTask).execute(item.getUri());
										
				} else {
					
					trackInfoItem = item;
					
					TrackInfoCallback2 callback = new TrackInfoCallback2(
							Audio63362.this,
							item);
					
					if (item.isAsset()) {
						
						pendingTask = new AssetLoadTask(callback);
						
						try {
		
							String filePath;
							String filename = item.getUri();
							// The asset path joins the playlist folder and the item's URI, or uses
							// the URI alone without a folder; example: folder "a" and URI "b.mp3"
							// give "a/b.mp3".
							String folder = playlist != null ? playlist.getFolder() : null;
							
							if (folder != null && !"".equals(folder)) {
								
								filePath = folder + "/" + filename;
								
							} else {
								
								filePath = filename;
								
							}
							
							((AssetLoadTask)pendingTask).execute(getAssets().openFd(filePath));
						
						} catch (IOException e) {
							
							// Error trying to obtain asset file descriptor.
										
							e.printStackTrace();
										
							// When the asset cannot be opened, the task and item are dropped, and
							// a runnable is posted with the item instead.
							pendingTask = null;
							trackInfoItem = null;
										
							if (uiHandler != null) {
										
								uiHandler.post(new ApplyRemoteTrackInfoRunnable(this, item));
										
							}
										
						}

					} else {
						
						pendingTask = new FileLoadTask(callback);
						((FileLoadTask)pendingTask).execute(item.getUri());
						
					}
					
				}
				
			} else {
				
				// With no item to fetch, a failure runnable is posted instead of starting a task.
				if (uiHandler != null) {
					
					uiHandler.post(new UnableToGetRemoteTrackInfoRunnable(this));
					
				}
				
			}
			
		}

	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Checks the submenu entries that match the stored shuffle and repeat modes each time the
		// menu is shown.
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);

		if (menuItem != null) {

			SubMenu subMenu = menuItem.getSubMenu();

			if (subMenu != null) {

				int id = getPlaylistMode() == PlaylistMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;

				MenuItem subMenuItem = subMenu.findItem(id);

				if (subMenuItem != null) {

					subMenuItem.setChecked(true);

				}

			}

		}

		menuItem = menu.findItem(R.id.repeat_mode);

		if (menuItem != null) {

			SubMenu subMenu = menuItem.getSubMenu();

			if (subMenu != null) {

				int id = R.id.repeat_mode_off;

				switch (getRepeatMode()) {

				case OFF:
					id = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				default:
					id = R.id.repeat_mode_off;
					break;

				}

				MenuItem subMenuItem = subMenu.findItem(id);

				if (subMenuItem != null) {

					subMenuItem.setChecked(true);

				}

			}

		}

		return super.onPrepareOptionsMenu(menu);

	}

	@Override
	protected void onRestart() {
		
		super.onRestart();
		
		// For an expandable playlist, an EXPANDED status starts a new expansion, and a SAVED
		// status asks for a reload if the saved one is older than one day.
		if (playlistExpandable) {
			
			ActivityTracker.onRestart();
			
			PlaylistStatus status = Audio63362_PlaylistManager.getStatus(this);
			
			if (status == PlaylistStatus.EXPANDED) {
				
				expandPlaylist();
				
			} else if (status == PlaylistStatus.SAVED) {

				refreshPlaylist(86400000);

			}

		}

	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		
		super.onRestoreInstanceState(savedInstanceState);
		
		listState = savedInstanceState.getParcelable("listState");
		
	}

	@Override
	protected void onResume() {
		
		super.onResume();
		
		// The list state is applied once and then cleared, so a later resume does not scroll back
		// to it.
		if (listState != null) {
			
			getListView().onRestoreInstanceState(listState);
			listState = null;
			
		}

		ActivityTracker.onResume(this);
		
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		
		retainingInstance = true;
		
		return super.onRetainNonConfigurationInstance();
		
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		
		super.onSaveInstanceState(outState);
		
		// The list state is kept in the field as well as in the bundle.
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);

		if (trackInfoItem != null) {
			
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
			
		}
		
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		if (showingTrackInfo) {
			
			if (trackInfoView != null) {

				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				
				if (scrollView != null) {
					
					// The offset is read from the live view only while the dialog shows; otherwise
					// no offset is saved and onCreate restores 0.
					trackInfoScrollY = scrollView.getScrollY();
					
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
					
				}
				
			}
							
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		// refreshing is saved so that a spinner still due survives recreation.
		outState.putBoolean("StartProgressWhenActionReady", refreshing);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		outState.putString("StatusText", statusText);
		
	}

	@Override
	protected void onStart() {
		
		super.onStart();
		
		ActivityTracker.onStart(this);
		
		ActionBarHelper.applyActionBarTheme(getSupportActionBar(), themeStyle);
				
		playerType = PodcastPreferences.getPlayerType(this);
		
		// If the service is not yet bound or being bound to this activity, bind it
		
		if (!serviceConnected && !bindRequested) {

			bindRequested = true;

			Intent startIntent = new Intent(
					"com.MelreTor.AghaniKhalijya.audio.action.START",
					null, 
					this, 
					AudioService.class);

			startIntent.putExtra("com.MelreTor.AghaniKhalijya.extra.PLAYER_TYPE", 0);

			bindService(startIntent, serviceConnection, BIND_AUTO_CREATE);

		}
		// The cache service is bound whenever it is not connected; onStop clears the flag after
		// unbinding.
		if (!cacheServiceConnected)
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

		IntentFilter actionFilter;

		// Each receiver is created and registered only while its field is null; onStop unregisters
		// and nulls each one, so every start registers a fresh set.
		if (audioServiceReceiver == null) {

			actionFilter = new IntentFilter("com.MelreTor.AghaniKhalijya.broadcast.STATE_CHANGED");
			actionFilter.addAction("com.MelreTor.AghaniKhalijya.broadcast.NOW_PLAYING_TEXT_CHANGED");
			actionFilter.addAction("com.MelreTor.AghaniKhalijya.broadcast.POSITION_CHANGED");
			actionFilter.addAction("com.MelreTor.AghaniKhalijya.broadcast.TRACK_CHANGED");
			actionFilter.addAction("com.MelreTor.AghaniKhalijya.broadcast.ERROR");
			actionFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new Audio63362$AudioServiceReceiver(this);

			if (audioServiceReceiver != null) {

				registerReceiver(audioServiceReceiver, actionFilter);

			}

		}

		if (setRingtoneReceiver == null) {

			actionFilter = new IntentFilter("com.MelreTor.AghaniKhalijya.SetRingtoneService.RINGTONE_SET");
			actionFilter.addAction("com.MelreTor.AghaniKhalijya.SetRingtoneService.ERROR");
			actionFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new Audio63362$SetRingtoneReceiver(this);

			if (setRingtoneReceiver != null) {

				registerReceiver(setRingtoneReceiver, actionFilter);

			}

		}

		if (playlistReceiver == null) {

			actionFilter = new IntentFilter("com.MelreTor.AghaniKhalijya.Audio63362.PlaylistManager.broadcast.PLAYLIST_LOADED");
			actionFilter.addAction("com.MelreTor.AghaniKhalijya.Audio63362.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			actionFilter.addAction("com.MelreTor.AghaniKhalijya.Audio63362.PlaylistManager.broadcast.PLAYLIST_SAVED");
			actionFilter.addAction("com.MelreTor.AghaniKhalijya.Audio63362.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			actionFilter.addAction("com.MelreTor.AghaniKhalijya.Audio63362.PlaylistManager.broadcast.ERROR");
			actionFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new Audio63362$PlaylistManagerReceiver(this);

			if (playlistReceiver != null) {

				registerReceiver(playlistReceiver, actionFilter);

			}

		}

		if (cacheServiceReceiver == null) {

			// Rows are drawn again when the cache loads, gets or loses a track.
			actionFilter = new IntentFilter("com.MelreTor.AghaniKhalijya.AudioCache.broadcast.LOADED");
			actionFilter.addAction("com.MelreTor.AghaniKhalijya.AudioCache.broadcast.DOWNLOADED");
			actionFilter.addAction("com.MelreTor.AghaniKhalijya.AudioCache.broadcast.DELETED");
			actionFilter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheServiceReceiver = new Audio63362$AudioCacheServiceReceiver();
			cacheServiceReceiver.owner = this;
			registerReceiver(cacheServiceReceiver, actionFilter);

		}

		// The seek bar is refreshed now; if the service is not bound yet, the bar is disabled.
		updateSeekBar();

	}

	@Override
	protected void onStop() {
		
		super.onStop();
		
		// An expandable playlist is saved unless the manager is already saving or expanding it.
		if (playlistExpandable && !Audio63362_PlaylistManager.isSavingOrExpanding(this)) {
			
			savePlaylist();
			
		}
		
		if (loadTask != null) {
			
			loadTask.cancel(true);

			loadTask = null;
			
		}
		
		// Unbinding resets both flags, so onStart binds again.
		if (serviceConnected) {
			
			unbindService(serviceConnection);

			serviceConnected = false;
			
			bindRequested = false;
			
		}
		if (cacheServiceConnected) {
			unbindService(cacheServiceConnection);
			cacheServiceConnected = false;
		}

		if (audioServiceReceiver != null) {

			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;

		}

		if (setRingtoneReceiver != null) {

			unregisterReceiver(setRingtoneReceiver);

			setRingtoneReceiver = null;

		}

		if (playlistReceiver != null) {

			unregisterReceiver(playlistReceiver);

			playlistReceiver = null;

		}

		if (cacheServiceReceiver != null) {

			unregisterReceiver(cacheServiceReceiver);
			cacheServiceReceiver = null;

		}

		// Cached views are dropped and looked up again after the next start.
		trackTitleView = null;

		seekBar = null;

		hideRefreshProgress();
		
		ActivityTracker.onStop(this);
		
	}

	@Override
	protected void onUserLeaveHint() {
				
		AudioService service = audioService;
		
	}
	

	/* Members the helpers of this screen call */

	/**
	 * Read where the helpers refresh the player state; it only tells whether the first run is
	 * done.
	 */
	static boolean isFirstRunDone() {
		return firstRunDone;
	}

	/**
	 * A paused service makes the elapsed time blink.
	 */
	static void startBlinking(Audio63362 audio) {
		// Does nothing when the screen has no blink helper.
		if (audio.seekBarHelper != null)
			audio.seekBarHelper.startBlinking();
	}

	/**
	 * Shows the current shuffle and repeat modes.
	 */
	static void updateIndicators(Audio63362 audio) {
		audio.updateShuffleIndicator(audio.getPlaylistMode());
		audio.updateRepeatIndicator(audio.getRepeatMode());
	}

	/**
	 * The pending sync starts the first track.
	 */
	static void playFirstTrack(Audio63362 audio) {
		// playTrack needs the list adapter to be set before this call.
		audio.playTrack(0);
	}

	/**
	 * Clears the pending sync once it has been applied.
	 */
	static void clearPendingSync(Audio63362 audio) {
		audio.pendingSync = false;
	}

	/**
	 * Forgets the cache service once it is gone.
	 */
	static void clearCacheService(Audio63362 audio) {
		audio.audioCacheService = null;
	}

	/**
	 * The info task is over.
	 */
	void clearTrackTask() {
		pendingTask = null;
	}

	/**
	 * New track info is shown from its top.
	 */
	void formatTrackInfo() {
		trackInfoScrollY = 0;
	}

	/**
	 * The item whose info was fetched is done with, so a rotation fetches nothing again.
	 */
	void clearTrackInfoScrollPosition() {
		trackInfoItem = null;
	}
}
