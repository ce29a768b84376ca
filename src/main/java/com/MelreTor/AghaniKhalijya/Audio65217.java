/*
 * Shows a fixed set of tracks, defined by resource arrays, as a playlist screen. The screen has
 * play, pause, previous, next, shuffle and repeat controls, a seek bar, per-track context actions
 * and a track info dialog. The activity plays nothing itself: it binds AudioService and
 * AudioCacheService in onStart, sends them intents, and learns of changes through four broadcast
 * receivers registered in onStart and unregistered in onStop. The playlist is either built
 * straight from the resources or, when expandable, loaded, expanded and saved by
 * Audio65217_PlaylistManager, whose broadcasts hand it back through syncPlaylist and
 * updateListAdapter. Shuffle and repeat modes are kept in a shared preferences file and pushed to
 * both this playlist and the service's. View references are cached lazily and cleared in onStop,
 * so helpers look them up again when they are null.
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

public class Audio65217 
extends SherlockListActivity 
implements View.OnClickListener {
	private static boolean enabled = true;
	/**
	 * Stays -1 until onCreate asks ActionBarHelper for the theme; the app-title fallback in the
	 * share texts also uses it.
	 */
	int themeIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * These track info fields are saved in onSaveInstanceState and restored in onCreate, so the
	 * info dialog survives recreation; onPrepareDialog shows each field that is non-empty.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched. Context group 6 sets it before showing dialog 3,
	 * onPrepareDialog reads it, and a failed asset open or onDestroy clears it.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Metadata task started by onPrepareDialog for dialog 3; onDestroy cancels it.
	 */
	MetadataTask trackInfoTask;
	/**
	 * Null until the service connection supplies it and nulled again in onDestroy, so code here
	 * checks it, directly or through isPlayingPlaylist, before each use.
	 */
	AudioService audioService;
	AudioCacheService audioCacheService;
	boolean bound = false;
	/**
	 * Keeps onStart and playTrack from binding a second time while a bind is pending; onStop
	 * resets it together with bound.
	 */
	private boolean bindRequested = false;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	TextView currentTimeView;
	private TextView trackTitleView;
	private TextView totalTimeView;
	SeekBar seekBar;
	/**
	 * Last text given to setTrackTitle, kept even when the title view isn't found. The receivers
	 * compare it with the no-track string, and it is saved and restored across recreation.
	 */
	String statusText;
	private View trackInfoView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private Audio65217$AudioServiceReceiver audioServiceReceiver;
	private Audio65217$SetRingtoneReceiver setRingtoneReceiver;
	private Audio65217$PlaylistManagerReceiver playlistManagerReceiver;
	private Audio65217$AudioCacheServiceReceiver cacheServiceReceiver;
	/**
	 * Added to a list position to get a playlist index in onCreateContextMenu,
	 * onContextItemSelected and onListItemClick.
	 */
	private int listOffset;
	Playlist playlist;

	private final Handler handler = new Handler();
	private ImageView backgroundImageView;
	boolean pendingStop = false;
	ProgressTicker progressTicker;
	Runnable progressRunnable;
	private int lastRotation = -1;
	private MenuItem refreshMenuItem;
	/**
	 * Whether the track resources describe a playlist that must be expanded. onCreate uses it to
	 * choose between loading through the manager and building the playlist directly, and onRestart
	 * and onStop do their manager work only when it is set.
	 */
	private boolean playlistExpandable;
	/**
	 * Set when showRefreshProgress runs before the options menu exists, so onCreateOptionsMenu can
	 * start the spinner once refreshMenuItem is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * onCreateOptionsMenu removes the refresh item unless this is set; it is set for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;
	private static HomeUpChecker homeUpChecker = new HomeUpChecker();
	/**
	 * List scroll state taken from the bundle in onRestoreInstanceState, applied once in onResume
	 * and then cleared.
	 */
	private Parcelable listState;
	private MetadataTask loadTask;
	boolean cacheBound;
	boolean showingTrackInfo;
	private boolean retainingConfig;
	
	private ServiceConnection serviceConnection = new AudioServiceConnection65217(this);
	private ServiceConnection cacheServiceConnection = new CacheServiceConnection65217(this);
	/**
	 * When true, the next updateListAdapter that has both a playlist and a service may start track
	 * 0, then clears the flag; onCreate resets it to false.
	 */
	boolean pendingTrackSync;
	
	/**
	 * Both helpers get this activity: updateSeekBar posts progressRunnable, and the receivers
	 * start and stop the ticker's blinking.
	 */
	public Audio65217() {
		this.progressTicker = new ProgressTicker(new TickerListener(this));
		this.progressRunnable = new ProgressUpdater65217(this);
	}			

	 
	/**
	 * Builds the "listening to" text for a track. It uses the title, then, in parentheses and
	 * separated by commas, whichever of album, artist and year are non-empty, then a space and the
	 * URI for a remote item. With title T, artist A, year 1999 and no album the inner text is "T
	 * (A, 1999)". A track without a title uses its URI alone, and a null item leaves the inner
	 * text empty; both are still wrapped in the listening_to format.
	 */
	private String describeItem(AudioItem item) {
		String itemString = "";
		if (item != null) {
			String trackTitle = item.getTitle();
			if (trackTitle != null && trackTitle.length() > 0) {
				itemString = trackTitle;
				String trackAlbum = item.getAlbum();
				String trackArtist = item.getArtist();
				String trackYear = item.getYear();
				boolean haveAlbum = trackAlbum != null && trackAlbum.length() > 0;
				boolean haveArtist = trackArtist != null && trackArtist.length() > 0;
				boolean haveYear = trackYear != null && trackYear.length() > 0;
				if (haveAlbum || haveArtist || haveYear) {
					itemString = trackTitle + " (";
					if (haveAlbum) {
						itemString += trackAlbum;
						if (haveArtist) {
							itemString += ", " + trackArtist;
						}
						if (haveYear) {
							itemString += ", " + trackYear;
						}
					} else if (haveArtist) {
						itemString += trackArtist;
						if (haveYear) {
							itemString += ", " + trackYear;
						}
					} else if (haveYear) {
						itemString += trackYear;
					}
					itemString += ")";
				}
				if (item.isRemote()) {
					if (itemString.length() > 0) {
						itemString += " ";
					}
					itemString += item.getUri();
				}
			} else {
				String path = item.getUri();
				if (path != null && path.length() > 0) {
					itemString = item.getUri();
				}
			}
		}
        return getString(R.string.listening_to, itemString);
	}
	 
	/**
	 * Maps the three RingtoneManager type constants to display names for toasts; any other value
	 * throws IllegalArgumentException, so callers pass only those constants.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
	    switch (ringtoneType) {
	    case RingtoneManager.TYPE_RINGTONE:
	        return getString(R.string.ringtone);
	    case RingtoneManager.TYPE_NOTIFICATION:
	        return getString(R.string.notification_sound);
	    case RingtoneManager.TYPE_ALARM:
            return getString(R.string.alarm_sound);
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
	    }
	}

    /**
     * Hands a playlist track to SetRingtoneService after checking, in this order, that external
     * storage is mounted, a playlist exists, the index gives an item, and the item is not a live
     * stream. Each failed check shows its own long toast and nothing is started.
     */
    private void setRingtone(int contextMenuIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem ringtoneItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(contextMenuIndex)) {
                    ringtoneItem = playlist.getItem(contextMenuIndex);
                }
                if (ringtoneItem != null) {
                    if (ringtoneItem.getType().isLiveStream()) {
                        // Can't download whole stream - no duration or size information
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Notification and alarm sounds are allowed on devices without a phone
                        // radio; only TYPE_RINGTONE needs telephony, as decided by hasTelephony.
                        if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            // The item goes as a Parcelable extra, together with the playlist's
                            // folder and the ringtone type.
                            setRingtoneIntent.putExtra("com.MelreTor.AghaniKhalijya.SetRingtoneService.AUDIO_ITEM", (Parcelable) ringtoneItem);
                            setRingtoneIntent.putExtra("com.MelreTor.AghaniKhalijya.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                            setRingtoneIntent.putExtra("com.MelreTor.AghaniKhalijya.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(setRingtoneIntent);
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
	}

	/**
	 * Starts the manager's LOAD action for the playlist file, with a maximum age given by the
	 * caller. Results arrive at the PlaylistManagerReceiver as PLAYLIST_LOADED, or as
	 * PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.MelreTor.AghaniKhalijya.Audio65217.PlaylistManager.action.LOAD", null, this, Audio65217_PlaylistManager.class);
		intent.putExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.FILENAME", "Audio65217_playlist.json");
		intent.putExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Binds the current playlist to the list, creating a PlaylistAdapter on the first call and
	 * swapping its playlist on later calls. It then restores the scroll position that
	 * savePlaybackState wrote to this activity's private preferences; with nothing stored, the
	 * list goes to the top.
	 */
	void updateListAdapter(ListView listView) {
		if (listView != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio65217));
			} else {
				PlaylistAdapter playlistAdapter = (PlaylistAdapter)(getListAdapter());
				if (playlistAdapter != null) {
					playlistAdapter.setPlaylist(playlist);
				}
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				int listTop = prefs.getInt("listTop", 0);
				ListView lv = getListView();
				lv.setSelectionFromTop(listIndex, listTop);
			}
			// A pending sync starts track 0 only when the service is idle, or stopped on a
			// different playlist, so a service already on this playlist is not restarted. The flag
			// is cleared either way once both the playlist and the service exist.
			if (pendingTrackSync && playlist != null && audioService != null) {
				boolean equalPlaylists = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isIdle() || (audioService.isStopped() && !equalPlaylists)) {
					playTrack(0);
				}
            	pendingTrackSync = false;
			}
		}
	}

	/**
	 * The indicator is looked up on each call, so it still works after the views are recreated;
	 * any mode other than SHUFFLE shows the off icon.
	 */
	void updateShuffleIndicator(PlaylistMode playlistMode) {
		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (playlistMode) {
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			case SHUFFLE:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
				break;
			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			}
		}
	}

	/**
	 * Applies the mode to both this activity's playlist and the service's, stores it under
	 * PLAYLIST_MODE in the shared preferences that getPlaylistMode reads, updates the indicator,
	 * and shows a toast when the text is non-empty.
	 */
	private void setPlaylistMode(PlaylistMode playlistMode, String toastText) {
		if (playlist != null) {
			playlist.setPlaylistMode(playlistMode);
			// Any time shuffle mode is turned on, the playlist must be
			// re-randomized.
			if (playlistMode == PlaylistMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist audioServicePlaylist = null;
		if (audioService != null) {
			audioServicePlaylist = audioService.getPlaylist();
		}
		if (audioServicePlaylist != null) {
			audioServicePlaylist.setPlaylistMode(playlistMode);
			// Re-shuffle the service's playlist unless it has the same order as this activity's playlist.
			if (playlistMode == PlaylistMode.SHUFFLE) {
				if (playlist != null) {
					if (!audioServicePlaylist.hasSameOrder(playlist)) {
						audioServicePlaylist.shuffle();
					}
				} else {
					audioServicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(playlistMode);
		// commit writes synchronously, so the next getPlaylistMode call already returns the new
		// mode.
		SharedPreferences prefs = getSharedPreferences("com.MelreTor.AghaniKhalijya.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("PLAYLIST_MODE", playlistMode.name());
			    prefsEditor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
	        showToast(toastText);
		}
	}

	/**
	 * Looked up on each call like the shuffle indicator; any value outside the three listed modes
	 * shows the off icon.
	 */
	void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (repeatMode) {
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
	 * Follows the same pattern as setPlaylistMode, under the key REPEAT_MODE. It sets the mode on
	 * the service directly, not on the service's playlist, and it makes no reshuffle.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}
		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getSharedPreferences("com.MelreTor.AghaniKhalijya.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", repeatMode.name());
			    prefsEditor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
	        showToast(toastText);
		}
	}

    /**
     * A single Toast is created lazily and reused, so each new message replaces the text of the
     * same toast.
     */
    private void showToast(String text) {
    	if (text != null && text.length() > 0) {
    		if (this.toast == null) {
    			this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    		}
    		if (this.toast != null) {
    			this.toast.setText(text);
    			this.toast.show();
    		}
    	}
    }

	/**
	 * The pause button shows only when playing is true and the service is on this activity's
	 * playlist; otherwise the play button shows. If another screen's playlist is playing, playing
	 * is true but isPlayingPlaylist is false, so this screen shows play.
	 */
	void updatePlayPauseButtons(boolean playing) {
		boolean thisActivityPlaying = false;
		if (playing) {
			thisActivityPlaying = isPlayingPlaylist();
		}
		if (playButton == null) {
			playButton = ((ImageButton) findViewById(R.id.play));
		}
		if (playButton != null) {
			if (thisActivityPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = ((ImageButton) findViewById(R.id.pause));
		}
		if (pauseButton != null) {
			if (thisActivityPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	// Whether the given track has a cached file on the device
	final boolean isTrackCached(String uri) {
		// False when the cache service is unbound or the URI is empty; otherwise checks the disk
		// for a file at the cache service's path for the URI. onCreateContextMenu calls it each
		// time a menu opens.
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getPath(uri)).exists();
	}

	/**
	 * Makes the service play the given index of this playlist. It sets the index as current, hands
	 * the playlist to the service and starts the play action with TRACK_INDEX. The item is read
	 * from the list adapter, so the adapter must already be set. If the service isn't bound, the
	 * play intent is also used to bind it; otherwise the seek bar is refreshed at once.
	 */
	void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioItem item = (AudioItem) getListAdapter().getItem(index);
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.refresh();
			audioService.setAutoPlay(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.MelreTor.AghaniKhalijya.extra.TRACK_INDEX", index);
			startService(playIntent);
			// Don't keep displaying the old track information after a new track has been selected
			trackTitleView = null;
			if (!bound) {
				bindRequested = true;
				bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * Hands loadedPlaylist to the service while keeping the service's place in it. When the
	 * service holds a playlist other than this.playlist itself, the method returns early unless
	 * the two are the same playlist. If they are, the loaded copy's current index is moved to the
	 * service's track, found by index, then by item, then by URI. Suppose the service is at index
	 * 3 on track X and the loaded list has X at 5: index 3 does not match X, indexOf gives 5, and
	 * 5 becomes current. The service's playback state is copied onto the loaded playlist before
	 * the handover.
	 */
	void syncPlaylist(Playlist loadedPlaylist) {
		if ((audioService != null) && (loadedPlaylist != null)) {
			Playlist audioServicePlaylist = audioService.getPlaylist();
			if (audioServicePlaylist != null) {
				Playlist.prepareSync();
				if (!audioServicePlaylist.isSameInstance(this.playlist)) {
					// Leave the service's playlist alone unless it matches the loaded one.
					if (!audioServicePlaylist.isSamePlaylist(loadedPlaylist)) {
						return;
					}
					int playlistPosition = audioServicePlaylist.getCurrentIndex();
					if ((!loadedPlaylist.isValidIndex(playlistPosition))
							|| !AudioItem.isSameItem(loadedPlaylist.getItem(playlistPosition), audioService
									.getCurrentItem())) {
						// If the loaded playlist has no track at the shared playlist's
						// current index, or its track there isn't the same as the one
						// that audioService is on, look up the track that audioService
						// is on.
						AudioItem serviceTrack = audioService.getCurrentItem();
						playlistPosition = -1;
						if (serviceTrack != null) {
							playlistPosition = loadedPlaylist.indexOf(serviceTrack);
							if (playlistPosition == -1) {
								playlistPosition = loadedPlaylist.indexOfUri(serviceTrack.getUri());
							}
						}
					}
					// When both lookups give -1, the loaded playlist keeps its own current index.
					if (loadedPlaylist.isValidIndex(playlistPosition)) {
						loadedPlaylist.setCurrentIndex(playlistPosition);
					}
				}
				loadedPlaylist.setPlaybackState(audioService.getState());
			}
			// A service that held no playlist skips the matching above and simply receives
			// loadedPlaylist.
			audioService.setPlaylist(loadedPlaylist);
			audioService.refresh();
		}
	}

	/**
	 * Same lazy lookup as the other view setters; it does nothing while the view is missing.
	 */
	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = ((TextView) findViewById(R.id.time_total));
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = ((TextView) findViewById(R.id.time_current));
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * statusText is updated even when the view is missing, so the text can still be saved and
	 * compared. playTrack and onStop null trackTitleView, which makes this look the view up again.
	 */
	final void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = ((TextView) findViewById(R.id.track_title));
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Builds an empty playlist with this screen's id and its current modes, places it in the
	 * manager as the current playlist, and starts the EXPAND action with the four track resource
	 * arrays and a request to save afterwards. The spinner shown here is hidden again when
	 * PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING arrives.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent("com.MelreTor.AghaniKhalijya.Audio65217.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio65217_PlaylistManager.class);
		Playlist uninitializedPlaylist = new PlaylistBuilder(this)
		.setId("Audio65217/playlist_470092_499528_65217")
		.setExpandMode(ExpandMode.AUTOMATIC)
		.setPlaylistMode(getPlaylistMode())
		.setRepeatMode(getRepeatMode())
		.setOwner(getClass().getName())
		.build();
		if (uninitializedPlaylist != null) {
			Audio65217_PlaylistManager.setCurrentPlaylist(uninitializedPlaylist);
			intent.putExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.FILES_RES_ID", R.array.Audio65217_track_files);
			intent.putExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio65217_track_titles);
			intent.putExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio65217_track_descriptions);
			intent.putExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio65217_track_types);
			intent.putExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.FILENAME", "Audio65217_playlist.json");
			intent.putExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
	
			startService(intent);
			showRefreshProgress();
		} else {
			// If the builder returns null, the list is rebound to whatever playlist the activity
			// already has.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			ListView listView = getListView();
			updateListAdapter(listView);
		}
	}

	/**
	 * Reads REPEAT_MODE from the shared preferences, defaulting to OFF when nothing is stored;
	 * valueOf throws IllegalArgumentException for a stored name that is not a RepeatMode.
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences("com.MelreTor.AghaniKhalijya.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		// If preferences are unavailable, take repeat mode from the existing playlist.
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.getRepeatMode();
			} else {
				if (audioService != null) {
					repeatMode = audioService.getRepeatMode();
				} else {
					repeatMode = RepeatMode.OFF;
				}
			}
		}
		return repeatMode;
	}

	/**
	 * Reads PLAYLIST_MODE the same way, defaulting to SEQUENTIAL; a stored name that is not a
	 * PlaylistMode throws IllegalArgumentException.
	 */
	final PlaylistMode getPlaylistMode() {
		PlaylistMode playlistMode = null;
		SharedPreferences prefs = getSharedPreferences("com.MelreTor.AghaniKhalijya.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			playlistMode = PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
		}
		// If preferences are unavailable, take playlist mode from the existing playlist.
		if (playlistMode == null) {
			if (playlist != null) {
				playlistMode = playlist.getPlaylistMode();
			} else {
				if (audioService != null) {
					playlistMode = audioService.getPlaylistMode();
				} else {
					playlistMode = PlaylistMode.SEQUENTIAL;
				}
			}
		}
		return playlistMode;
	}

	/**
	 * Stores the first visible row and its pixel offset, so that updateListAdapter can restore the
	 * same scroll, and, when a playlist exists, its playback state and current index. With row 4
	 * partly scrolled 12 px above the top, this saves listIndex 4 and listTop -12.
	 */
	private void savePlaybackState() {
		ListView lv = getListView();
		
		int listIndex = lv.getFirstVisiblePosition();
		View itemView = lv.getChildAt(0);
		int listTop = itemView == null ? 0 : itemView.getTop();

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putInt("listIndex", listIndex);
				prefsEditor.putInt("listTop", listTop);
				if (playlist != null) {
					prefsEditor.putString("playerState", playlist.getPlaybackState().name());
					prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Compares with isSamePlaylist rather than by identity, so a copy of this playlist loaded by
	 * the manager still counts. The receivers and the prev and next controls depend on this check.
	 */
	final boolean isPlayingPlaylist() {
		return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()); 
	}

	/**
	 * A missing TelephonyManager is treated as having telephony; otherwise only PHONE_TYPE_NONE
	 * counts as none.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE); 
		if (telephony == null) {
			return true;
		}
		return telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE; 
	}

	/**
	 * Picks the share text in this order: the service's now-playing text when it is prepared,
	 * skipping the no-track string, followed by a remote item's URI; otherwise describeItem of the
	 * playlist's current track; otherwise the app title. Any path that leaves the text empty falls
	 * back to the app title.
	 */
	private Intent buildShareIntent() {
		String nowPlaying = "";
		if ((audioService != null) && audioService.isPrepared()) {
			String currentTrack = audioService.getNowPlayingText();
			if ((currentTrack != null) && (currentTrack.length() > 0) && !currentTrack.equals(getString(R.string.no_track))) {
				nowPlaying = getString(R.string.listening_to, currentTrack);
			}
			AudioItem item = audioService.getCurrentItem();
			if (item != null) {
				if (item.isRemote()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += item.getUri();
				}
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			nowPlaying = describeItem(playlist.getCurrentItem());
		}
		if (nowPlaying.length() == 0) {
			nowPlaying = getString(R.string.listening_to, ActionBarHelper.getAppTitle(this, this.themeIndex));
		}
	    Intent shareIntent = new Intent(Intent.ACTION_SEND);
	    shareIntent.setType("text/plain");
	    shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
		return shareIntent;
	}

	/**
	 * Before the menu exists the request is only remembered, and onCreateOptionsMenu starts the
	 * spinner later.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * The pending flag is cleared too, so a menu created later does not start a spinner that is no
	 * longer wanted.
	 */
	final void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Finds the seek bar again on each call and enables it only while the service plays this
	 * activity's playlist. When the track is prepared, the max is set to the duration and the
	 * progress to the position; a -1 for either shows as 0 and "0:00". While playing,
	 * progressRunnable is posted after 1000 ms. A new change listener is attached on each call,
	 * and the buttons are set from the service's playing state.
	 */
	final void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// Show the current track title if the title view has been reset.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					} else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBarChangeListener65217(this));
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}		
	}

	/**
	 * The playlist travels through the manager's static current-playlist slot, not through the
	 * intent, so it is set before the service starts.
	 */
	final void savePlaylist() {
		Intent intent = new Intent("com.MelreTor.AghaniKhalijya.Audio65217.PlaylistManager.action.SAVE", null, this, Audio65217_PlaylistManager.class);
		intent.putExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.FILENAME", "Audio65217_playlist.json");
		Audio65217_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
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
     * Play hands this playlist to the service again and plays its current index, or 0 without a
     * playlist. Prev and next reach the service only when it plays this playlist; otherwise they
     * only move this playlist's position and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.refresh();
                    Intent playIntent = new Intent(
                            audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    playIntent.putExtra(
                            "com.MelreTor.AghaniKhalijya.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra(
                            "com.MelreTor.AghaniKhalijya.extra.PLAYER_TYPE",
                            0);
                    startService(playIntent);
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent pauseIntent = new Intent(
                            audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                	Intent stopIntent = new Intent(
                			audioService.getStopAction(), null, this,
                			audioService.getClass());
                	startService(stopIntent);
                }
                break;
            case R.id.prev:
            	if (isPlayingPlaylist()) {
            		Intent stopIntent = new Intent(
            				audioService.getPreviousAction(), null, this,
            				audioService.getClass());
            		startService(stopIntent);
            	} else {
            		if (playlist != null) {
            			playlist.previous();
            			BaseAdapter adapter = (BaseAdapter) getListAdapter();
            			if (adapter != null) {
            				adapter.notifyDataSetChanged();
            			}
            		} else {
            			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            		}
            	}
            	break;
            case R.id.next:
            	if (isPlayingPlaylist()) {
            		Intent stopIntent = new Intent(
            				audioService.getNextAction(), null, this,
            				audioService.getClass());
            		startService(stopIntent);
            	} else {
            		if (playlist != null) {
            			playlist.advance(AdvanceReason.MANUAL);
            			BaseAdapter adapter = (BaseAdapter) getListAdapter();
            			if (adapter != null) {
            				adapter.notifyDataSetChanged();
            			}
            		} else {
            			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            		}
            	}
            	break;
            case R.id.indicator_shuffle_box:
            	// The shuffle box toggles the mode; any mode other than SEQUENTIAL turns shuffle
            	// off.
            	if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
            		setPlaylistMode(PlaylistMode.SHUFFLE, 
            				getString(R.string.audio_shuffle_is_on));
            	} else {
            		setPlaylistMode(PlaylistMode.SEQUENTIAL, 
            				getString(R.string.audio_shuffle_is_off));
            	}
                break;
            case R.id.indicator_repeat_box:
            	RepeatMode repeatMode = getRepeatMode();
            	// The repeat box cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
            	// for each step.
            	switch (repeatMode) {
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
            	}
            	break;
            }
        }
    }

	/**
	 * The group id selects the action, and the item id is the list position, to which listOffset
	 * is added to get the playlist index. Each group handled below returns true, even when its
	 * action is disabled or fails; an item id of -1 or any other group goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem menuItem) {
		boolean retVal = false;
		int index = menuItem.getItemId();
		if (index != -1) {
			Intent intent;
			retVal = false;
			switch (menuItem.getGroupId()) {
			case 1:
				if (ringtoneEnabled) {
					setRingtone(index + listOffset, RingtoneManager.TYPE_RINGTONE);
				}
				retVal = true;
				break;
			case 2:
				if (notificationEnabled) {
					setRingtone(index + listOffset, RingtoneManager.TYPE_NOTIFICATION);
				}
				retVal = true;
				break;
			case 3:
				if (alarmEnabled) {
					setRingtone(index + listOffset, RingtoneManager.TYPE_ALARM);
				}
				retVal = true;
				break;
			case 4:
				intent = null;
				if (shareEnabled) {
					if (playlist != null) {
						AudioItem item = playlist.getItem(index + listOffset);
						if (item != null) {
							String text = describeItem(item);
					        if (text.length() == 0) {
					        	text = getString(R.string.listening_to, ActionBarHelper.getAppTitle(this, this.themeIndex));
					        }
						    intent = new Intent(Intent.ACTION_SEND);
						    intent.setType("text/plain");
						    intent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				if (intent != null) {
					startActivity(intent);
				}
				retVal = true;
				break;
			case 6:
				if (playlist != null) {
					AudioItem item = playlist.getItem(index + listOffset);
					if (item != null) {
						item.getType().isLiveStream();
						// Dialog 3 is the progress dialog; its onPrepareDialog starts the info
						// task for pendingTrackItem.
						pendingTrackItem = item;
						showDialog(3);
					}
				}
				retVal = true;
				break;
			case 11:
				if (playlist != null) {
					AudioItem item = playlist.getItem(index + listOffset);
					if (item != null && item.isDownloadable() && !item.getType().isLiveStream()) {
						// With the cache service bound it downloads directly; otherwise a DOWNLOAD
						// intent starts the service, with AUTOPLAY true for group 11 and false for
						// group 12. Live streams and items that can't be downloaded are skipped.
						if (audioCacheService != null) {
							audioCacheService.download(item.getUri(), false, true);
						} else {
							intent = new Intent(
									"com.MelreTor.AghaniKhalijya.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"com.MelreTor.AghaniKhalijya.extra.FROM_URI",
									item.getUri());
							intent.putExtra("com.MelreTor.AghaniKhalijya.extra.AUTOPLAY",
									true);
							startService(intent);
						}
					}
				}
				retVal = true;
				break;
			case 12:
				if (playlist != null) {
					AudioItem item = playlist.getItem(index + listOffset);
					if (item != null && item.isDownloadable() && !item.getType().isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(item.getUri(), false, false);
						} else {
							intent = new Intent(
									"com.MelreTor.AghaniKhalijya.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"com.MelreTor.AghaniKhalijya.extra.FROM_URI",
									item.getUri());
							intent.putExtra("com.MelreTor.AghaniKhalijya.extra.AUTOPLAY",
									false);
							startService(intent);
						}
					}
				}
				retVal = true;
				break;
			case 13:
				if (playlist != null && audioCacheService != null) {
					AudioItem item = playlist.getItem(index + listOffset);
					if (item != null) {
						audioCacheService.cancelDownload(item.getUri());
					}
				}
				retVal = true;
				break;
			case 14:
				playTrack(index + listOffset);
				retVal = true;
				break;
			case 15:
				playTrack(index + listOffset);
				retVal = true;
				break;
			case 16:
				if (audioService != null && playlist != null) {
					// Pause (16) and stop (17) act only when the service plays this playlist and
					// the chosen row is its current track.
					boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index + listOffset);
					if (playlistMatches) {
						audioService.refresh();
						audioService.setAutoPlay(false);
						Intent pauseIntent = new Intent(
								audioService.getPauseAction(), null, this,
								audioService.getClass());
						startService(pauseIntent);
					}
				}
				retVal = true;
				break;
			case 17:
				if (audioService != null && playlist != null) {
					boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index + listOffset);
					if (playlistMatches) {
						audioService.refresh();
						audioService.setAutoPlay(false);
						Intent stopIntent = new Intent(
								audioService.getStopAction(), null, this,
								audioService.getClass());
						startService(stopIntent);
					}
				}
				retVal = true;
				break;
			case 18:
				if (audioService != null && playlist != null) {
					boolean restartedCurrentTrack = false;
					// Rewinding the track being played seeks it to 0 and clears its cached
					// progress. Any other track only has its cached progress reset, which needs
					// the cache service. The rows are redrawn only when something was reset.
					boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index + listOffset);
					if (playlistMatches) {
						audioService.refresh();
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(index + listOffset), 0);
						}
						restartedCurrentTrack = true;
					} else {
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(index + listOffset), 0);
							restartedCurrentTrack = true;
						}
					}
					if (restartedCurrentTrack) {
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				retVal = true;
				break;
			case 19:
				if (playlist != null) {
					AudioItem item = playlist.getItem(index + listOffset);
					if (item != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteItem(item.getUri());
						} else {
							intent = new Intent(
									"com.MelreTor.AghaniKhalijya.AudioCache.action.DELETE", null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"com.MelreTor.AghaniKhalijya.extra.FROM_URI",
									item.getUri());
							startService(intent);
						}
					}
				}
				retVal = true;
				break;
			}
		}
		if (!retVal) {
			retVal = super.onContextItemSelected(menuItem);
		}
		return retVal;
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
        
		setContentView(R.layout.audio_list);
        
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			} else {
				TextView title = (TextView)inflated.findViewById(R.id.track_title);
				if (title != null) {
					try { title.setTextColor(ColorParser.parse("#bebebe")); } 
					catch (IllegalArgumentException e) { }
				}
			}
		}
		if (playButton == null) {
			playButton = ((ImageButton) findViewById(R.id.play));
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = ((ImageButton) findViewById(R.id.pause));
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton button = (ImageButton)(findViewById(R.id.prev));
		if (button != null)
		{
			button.setOnClickListener(this);
		}
		button = (ImageButton)(findViewById(R.id.next));
		if (button != null)
		{
			button.setOnClickListener(this);
		}
		View item = (View)(findViewById(R.id.indicator_shuffle_box));
		if (item != null) {
			item.setOnClickListener(this);
		}
		item = (View)(findViewById(R.id.indicator_repeat_box));
		if (item != null) {
			item.setOnClickListener(this);
		}

        if (themeIndex == -1) {
        	themeIndex = ActionBarHelper.getThemeStyle(this);
		}
		ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
        	ActionBarHelper.setupActionBar(actionBar, false, homeUpChecker.shouldUseHomeAsUp(this, "classic"));
        	ActionBarHelper.applyTheme(this, actionBar, themeIndex);
        }
		ListView listView = getListView();
		registerForContextMenu(listView);
        
		backgroundImageView = (ImageView)findViewById(R.id.background_image);
		if (backgroundImageView != null) {
			ImageLoader.load(backgroundImageView, getResources(), R.drawable.audio65217_background_image);
		}
		item = findViewById(R.id.background_frosting);
		if (item != null) {
            item.setBackgroundColor(0x7f333333);
		}
		boolean restoringTrackInfo = false;
		if (icicle != null) {
			showingTrackInfo = icicle.getBoolean("ShowingTrackInfo");
			pendingTrackItem = (AudioItem)icicle.getParcelable("GettingTrackInfo");
			// A pending info fetch and an open info dialog both count as restoring track info; in
			// either case the load below asks for a maximum age of 0 instead of 86400000.
			restoringTrackInfo = pendingTrackItem != null ? true : showingTrackInfo;
			trackInfoTitle = icicle.getString("TrackInfoTitle");
			trackInfoAlbum = icicle.getString("TrackInfoAlbum");
			trackInfoArtist = icicle.getString("TrackInfoArtist");
			trackInfoYear = icicle.getString("TrackInfoYear");
			trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
			trackInfoDescription = icicle.getString("TrackInfoDescription");
			trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);
			statusText = icicle.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = icicle.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = icicle.getBoolean("NeedRefreshAction");
			playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
		}
		pendingTrackSync = false;
		if (!Audio65217_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio65217_track_types, R.array.Audio65217_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;	
				loadPlaylist(showingTrackInfo || restoringTrackInfo ? 0 : 86400000L);
			} else {
				playlist = new PlaylistBuilder(this)
						.setId("Audio65217/playlist_470092_499528_65217")
						.setTrackResources(this, R.array.Audio65217_track_files, R.array.Audio65217_track_titles, R.array.Audio65217_track_descriptions, R.array.Audio65217_track_types)
						.setExpandMode(ExpandMode.AUTOMATIC)
						.setPlaylistMode(getPlaylistMode())
						.setRepeatMode(getRepeatMode())
						.setOwner(getClass().getName())
						.build();
				// A playlist that isn't expandable needs no round trip through the manager, so the
				// list is bound immediately.
				updateListAdapter(listView);
			}
		} else {
			// A playlist load is already in progress.
			if (icicle == null) {
				// Only a fresh start works these out again; after recreation the values restored
				// from the bundle stand.
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio65217_track_types, R.array.Audio65217_track_files);
				needRefreshAction = playlistExpandable;
			}
			// A running expansion shows the spinner, or sets it to start once the menu exists.
			if (Audio65217_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		// Make the volume keys affect music playback
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		ActivityTracker.onCreate(this);
		LifecycleTracker.track(this);
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int index = info.position;
		index += listOffset;
		if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.getTitle());
                menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
            	menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
            	menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
            	menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
            	menu.add(4, info.position, 0, R.string.audio_context_menu_share);
            }
            if (item != null) {
            	// A remote file is offered for download until it is cached, then for removal from
            	// the cache (groups 12 and 19); any track can be rewound (group 18).
            	if (item.isDownloadable()) {
            		if (isTrackCached(item.getUri())) {
            			menu.add(19, info.position, 0, R.string.audio_context_menu_delete_cached);
            		} else {
            			menu.add(12, info.position, 0, R.string.audio_context_menu_download);
            		}
            	}
            	menu.add(18, info.position, 0, R.string.audio_context_menu_rewind);
            }
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 0:
			dialog = AboutDialogFactory.createAboutDialog(this);
			break;
		case 2:
			trackInfoView = LayoutInflater.from(Audio65217.this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(Audio65217.this)
			.setTitle(R.string.track_info_dialog_title)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new TrackInfoOkListener65217(this))
			.setOnCancelListener(new TrackInfoCancelListener65217(this))
			.create();
			break; 
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new ProgressCancelListener65217(this));
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = false;
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
			    ShareActionProvider provider = (ShareActionProvider)shareItem.getActionProvider();
			    if (provider != null) {
			    	provider.setShareHistoryFileName("share_history.xml");
			    	provider.setShareIntent(buildShareIntent());
			    }
			}
		} else {
			menu.removeItem(R.id.share);
		}
		inflater.inflate(R.menu.default_options_menu, menu);
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		result = super.onCreateOptionsMenu(menu);
		return result;
	}

	@Override
	protected void onDestroy() {
		ActivityTracker.onDestroy(this);
		super.onDestroy();
		AudioService audioService = this.audioService;
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		this.audioService = null;
		if (backgroundImageView != null) {
			backgroundImageView.setImageDrawable(null);
			backgroundImageView.setBackgroundDrawable(null);
			backgroundImageView = null;
		}
	}

	@Override
    protected void onListItemClick(ListView listView, View listItem, int position, long id)
    {
		int index = position + listOffset;
		if (index >= 0) {
			playTrack(index);
		}
		super.onListItemClick(listView, listItem, position, id);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean retVal = true;
        switch (menuItem.getItemId()) {
        case R.id.stop:
            if (audioService != null) {
            	startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            break;
        case R.id.refresh:
        	savePlaybackState();
        	expandPlaylist();
        	break;
        case R.id.share:
	        startActivity(buildShareIntent());
	        break;
		case R.id.shuffle_mode_on:
			setPlaylistMode(PlaylistMode.SHUFFLE, null);
			retVal = false;
            break;
        case R.id.shuffle_mode_off:
        	setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
			retVal = false;
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
            	setRepeatMode(RepeatMode.OFF, null);
            } else {
            	retVal = false;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
           	setRepeatMode(RepeatMode.ONE_TRACK, null);
            } else {
            	retVal = false;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
            	setRepeatMode(RepeatMode.ALL_TRACKS, null);
            } else {
            	retVal = false;
            }
            break;
        case R.id.goto_current_track:
            if (playlist != null) {
            	AudioService audioService = this.audioService;
            }
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
        default:
        	retVal = false;
        }
		if (!retVal) {
			retVal = ActionBarHelper.handleOptionsItem(this, menuItem);
		}
		if (!retVal) {
            retVal = super.onOptionsItemSelected(menuItem);
		}
		return retVal;
	}

	@Override
	protected void onPause() {
		ActivityTracker.onPause(this);
		super.onPause();
		savePlaybackState();
		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
						textView.setText(getString(R.string.track_has_no_title));
					} else {
						textView.setText(trackInfoTitle);
					}
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
					if (artistHeading != null) artistHeading.setVisibility(View.GONE);
					if (artistLine != null) artistLine.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				} else {
					if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if (textView != null) 
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
					if (albumHeading != null) albumHeading.setVisibility(View.GONE);
					if (albumLine != null) albumLine.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				} else {
					if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
					if (textView != null) 
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear == null || trackInfoYear.length() == 0) {
					if (yearHeading != null) yearHeading.setVisibility(View.GONE);
					if (yearLine != null) yearLine.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				} else {
					if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
					if (textView != null) 
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				} else {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
					if (textView != null) 
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				} else {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
					if (textView != null) 
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new ScrollRestorer(this, scrollView));
						}
					}
				}
			}
		} else if (id == 3) {
			final AudioItem item = pendingTrackItem;
			if (item != null) {
				if (item.getType().isLiveStream()) {
					pendingTrackItem = item;
					RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(new StreamInfoListener(this, item));
					trackInfoTask = remoteTask;
					remoteTask.execute(new String[] { item.getUri() });
				} else {
					pendingTrackItem = item;
					TrackInfoListener65217 listener = new TrackInfoListener65217(this, item);
					if (item.isAsset()) {
						AssetLoadTask assetLoadTask = new AssetLoadTask(listener);
						trackInfoTask = assetLoadTask;
						try {
							String filename = item.getUri();
							// The asset path gets the playlist's audio folder as a prefix when
							// non-empty: folder "audio" with URI "a.mp3" gives "audio/a.mp3". Without
							// a playlist there is no folder.
							String audioFolder = playlist != null ? playlist.getFolder() : null;
							if (audioFolder != null && !"".equals(audioFolder)) {
								filename = audioFolder + "/" + filename;
							}
							assetLoadTask.execute(new AssetFileDescriptor[] { getAssets().openFd(filename) });
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new TrackInfoErrorNotifier(this, item));
							}
						}
					} else {
						FileLoadTask fileLoadTask = new FileLoadTask(listener);
						trackInfoTask = fileLoadTask;
						fileLoadTask.execute(new String[] { item.getUri() });
					}
				}
			} else {
				// With no pending item, a MissingTrackNotifier is posted to the handler instead.
				if (handler != null) {
					handler.post(new MissingTrackNotifier(this));
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean result = false;
		MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
		if (shuffleMode != null) {
			SubMenu subMenu = shuffleMode.getSubMenu();
			if (subMenu != null) {
				PlaylistMode playlistMode = getPlaylistMode();
				int id = playlistMode == PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem item = subMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		MenuItem repeatMode = (MenuItem)menu.findItem(R.id.repeat_mode);
		if (repeatMode != null) {
			SubMenu subMenu = repeatMode.getSubMenu();
			if (subMenu != null) {
            	RepeatMode mode = getRepeatMode();
            	int id = R.id.repeat_mode_off;
            	switch (mode) {
            	case OFF:
            		id = R.id.repeat_mode_off;
            		break;
            	case ONE_TRACK:
            		id = R.id.repeat_mode_single;
            		break;
            	case ALL_TRACKS:
            		id = R.id.repeat_mode_all;
            		break;
            	}
            	MenuItem item = subMenu.findItem(id);
            	if (item != null) {
            		item.setChecked(true);
            	}
			}
    	}

		result = super.onPrepareOptionsMenu(menu);
		return result;
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			ActivityTracker.onRestart();
			PlaylistStatus status = Audio65217_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
        listState = bundle.getParcelable("listState");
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
        retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
        ListView listView = getListView();
        listState = listView.onSaveInstanceState();
        bundle.putParcelable("listState", listState);
		if (pendingTrackItem != null) {
			bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		bundle.putBoolean("NeedRefreshAction", needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		ActivityTracker.onStart(this);
        ActionBarHelper.applyActionBarTheme(this.getSupportActionBar(), this.themeIndex);
        playerType = PodcastPreferences.getPlayerType(this);
		if (!bound && !bindRequested) {
			bindRequested = true;
	    	Intent startPlaybackServiceIntent = new Intent("com.MelreTor.AghaniKhalijya.audio.action.START", null, this, AudioService.class);
	    	startPlaybackServiceIntent.putExtra("com.MelreTor.AghaniKhalijya.extra.PLAYER_TYPE", 0);
	    	bindService(startPlaybackServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound)
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.MelreTor.AghaniKhalijya.broadcast.STATE_CHANGED");
			filter.addAction("com.MelreTor.AghaniKhalijya.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.MelreTor.AghaniKhalijya.broadcast.POSITION_CHANGED");
			filter.addAction("com.MelreTor.AghaniKhalijya.broadcast.TRACK_CHANGED");
			filter.addAction("com.MelreTor.AghaniKhalijya.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Audio65217$AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.MelreTor.AghaniKhalijya.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.MelreTor.AghaniKhalijya.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new Audio65217$SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.MelreTor.AghaniKhalijya.Audio65217.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.MelreTor.AghaniKhalijya.Audio65217.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.MelreTor.AghaniKhalijya.Audio65217.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.MelreTor.AghaniKhalijya.Audio65217.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.MelreTor.AghaniKhalijya.Audio65217.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Audio65217$PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
		if (cacheServiceReceiver == null) {
			// Rows are drawn again when the cache loads, gets or loses a track.
			IntentFilter filter = new IntentFilter("com.MelreTor.AghaniKhalijya.AudioCache.broadcast.LOADED");
			filter.addAction("com.MelreTor.AghaniKhalijya.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.MelreTor.AghaniKhalijya.AudioCache.broadcast.DELETED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			// This receiver takes the activity through its field rather than a constructor, so the
			// field is set before registration.
			cacheServiceReceiver = new Audio65217$AudioCacheServiceReceiver();
			cacheServiceReceiver.audio = this;
			registerReceiver(cacheServiceReceiver, filter);
		}
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio65217_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		if (bound) {
			unbindService(serviceConnection);
			bound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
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
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
		ActivityTracker.onStop(this);
	}
	
	@Override
	protected void onUserLeaveHint() {
		AudioService audioService = this.audioService;
	}
}
