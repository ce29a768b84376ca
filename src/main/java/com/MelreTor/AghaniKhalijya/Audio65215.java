/*
 * An Android list screen for tracks defined in resource arrays. Play, pause, stop, skip, shuffle
 * and repeat all go through a bound playback service, and a long press offers per-track actions:
 * setting a ringtone, notification or alarm sound, sharing, fetching track info, and downloading
 * to or deleting from a cache. The playlist is either built directly from the arrays in onCreate
 * or, when it is expandable, loaded or expanded by a separate playlist manager service, whose
 * broadcasts replace the playlist field and hand it on to the playback service. onStart binds the
 * playback and cache services and registers four broadcast receivers, and onStop unbinds and
 * unregisters each of them, so the two must stay paired. Shuffle and repeat modes are kept in
 * shared preferences and pushed to both the local playlist and the service's playlist; static
 * helpers at the end expose a few fields and view updates to other classes in the package.
 */
package com.MelreTor.AghaniKhalijya;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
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
import android.text.format.DateUtils;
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
 * Implements the click listener itself so that onCreate can attach this activity to the play,
 * pause, previous, next, shuffle and repeat controls, which onClick then tells apart by view id.
 */
public class Audio65215 extends SherlockListActivity implements View.OnClickListener {
	/**
	 * Dialog ids passed to showDialog and matched in onCreateDialog and onPrepareDialog; the two
	 * track-info ids chain, because the progress dialog starts the fetch whose result fills the
	 * info dialog.
	 */
	static final int ABOUT_DIALOG =						0;
	static final int TRACK_INFO_DIALOG =				2;
	static final int GETTING_TRACK_INFO_DIALOG =		3;
	/**
	 * Set by onRetainNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingConfig;
	/**
	 * Private and only read here through refreshPlaybackControls, which returns it unchanged.
	 */
	private static boolean enabled =					true;
	/**
	 * When true, the next updateListView decides whether to start track 0 on the service and then
	 * clears it; onCreate always starts it as false.
	 */
	boolean needsSync;
	/**
	 * ListView scroll state from the saved bundle, held from onRestoreInstanceState until onResume
	 * applies it and drops it.
	 */
	private Parcelable listState;
	/**
	 * Added to adapter positions to turn them into playlist indexes in the click, context-menu and
	 * context-item handlers.
	 */
	private int listOffset;
    /**
     * Tells whether the cache service is bound: onStart binds it only while this is false, and
     * onStop unbinds it and resets the flag.
     */
    boolean active =									false;
    /**
     * Inflated body of the track info dialog; onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll offset from it.
     */
    private View trackInfoView;
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose track info is being fetched; it is set from the context menu, read when the
	 * progress dialog is prepared, and saved across restarts, where a non-null value makes
	 * onCreate ask the manager for a fresh playlist.
	 */
	AudioItem gettingTrackInfo;
	/**
	 * Running metadata fetch, kept so onDestroy can cancel it.
	 */
	MetadataTask trackInfoTask;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is true only for an
	 * expandable playlist.
	 */
	private boolean needRefreshAction;
	/**
	 * Null whenever the refresh item was removed or the menu is not built yet; showProgress and
	 * hideProgress check it before touching the action view.
	 */
	private MenuItem refreshItem;
	/**
	 * Pending request to show the spinner, set by showProgress when refreshItem does not exist yet
	 * and replayed by onCreateOptionsMenu once the item is created.
	 */
	private boolean refreshing;
	/**
	 * Whether the track arrays call for the playlist manager; it also decides whether onStop saves
	 * and onRestart reloads.
	 */
	private boolean playlistExpandable;
	private MetadataTask playlistTask;
	private static HomeUpChecker homeUpChecker = 		new HomeUpChecker();
	/**
	 * -1 means the theme has not been read yet; onCreate reads it once, and onStart and the share
	 * fallback reuse it.
	 */
	int themeId = 										-1;
	Playlist playlist;
	private TextView trackTitleView;
	String statusText;
	TextView currentTimeView;
	private TextView totalTimeView;
	SeekBar seekBar;
	private ImageView backgroundImage;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Read from the podcast preferences on each onStart.
	 */
	private PlayerType playerType = 					PlayerType.STREAM;
	AudioService audioService;
	AudioCacheService cacheService;
	/**
	 * A single toast reused by showStatus, so quick repeated taps change its text instead of
	 * queuing new toasts.
	 */
	private Toast statusToast = 						null;
	/**
	 * connected and bindRequested together keep onStart and playTrack from binding the player
	 * service twice: bindRequested covers the gap between bindService and the connection callback.
	 */
	boolean connected =									false;
	private boolean bindRequested = 					false;
	/**
	 * Flags gating the ringtone, notification, alarm and share entries both when the context menu
	 * is built and when an item is chosen.
	 */
	private boolean canSetRingtone =					true;
	private boolean canSetNotification =				true;
	private boolean canSetAlarm =						true;
	private boolean canShare =							true;
	private boolean showShareAction =					true;
	/**
	 * Marks the activity as destroyed for classes that hold a reference to it.
	 */
	boolean destroyed =									false;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheServiceReceiver cacheServiceReceiver;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted from
	 * onPrepareDialog run on the UI thread.
	 */
	private final Handler handler = 					new Handler();
    /**
     * Display rotation captured at the end of onCreate.
     */
    private int rotation =								-1;
	private ServiceConnection playerConnection = 		new PlayerServiceConnection3(this);
	private ServiceConnection cacheConnection = 		new CacheServiceConnection10(this);
	/**
	 * The ticker gets a blink runnable that makes the elapsed-time view blink while paused;
	 * progressRunnable is the one updateSeekBar posts once a second during playback.
	 */
	ProgressTicker progressTicker = 					new ProgressTicker(new BlinkRunnable7(this));
	Runnable progressRunnable = 						new ProgressRunnable(this);
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// The tracker is told before super finishes the activity.
		ActivityTracker.onBackPressed(this);
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
	    if (v != null) {
	        int id = v.getId();
	        if (id == R.id.play) {
	            if (audioService != null) {
                    // The service gets this screen's playlist before the play intent, so the index
                    // sent with it refers to that playlist; with no playlist it starts track 0.
                    audioService.setPlaylist(playlist);
                    audioService.refresh();
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
	            	intent.putExtra("com.MelreTor.AghaniKhalijya.extra.TRACK_INDEX",
	            			playlist != null ? playlist.getCurrentIndex() : 0);
	            	intent.putExtra("com.MelreTor.AghaniKhalijya.extra.PLAYER_TYPE", 0);
					startService(intent);
	            }
	        } else if (id == R.id.pause) {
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
	            // When the service is already playing this playlist it moves the track itself;
	            // otherwise only the local current index moves and the list is redrawn to show it,
	            // without starting playback.
	            if (hasPlayingPlaylist()) {
	            	Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);            	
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
	        } else if (id == R.id.next) {
            	if (hasPlayingPlaylist()) {
            		Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);            		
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
	        } else if (id == R.id.indicator_shuffle_box) {
	        	// Any mode other than SEQUENTIAL counts as shuffle on, so the toggle always turns
	        	// it off from there.
	        	if (getShuffleMode() == PlaylistMode.SEQUENTIAL) {
	        		setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
	        	} else {
	        		setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
	        	}
	        } else if (id == R.id.indicator_repeat_box) {
	        	// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, each step
	        	// showing its own status message.
	        	RepeatMode repeatMode = getRepeatMode();
	        	switch (repeatMode) {
	        	case OFF:
	        		setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
	        		break;
	        	case ONE_TRACK:
	        		setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
	        		break;
	        	case ALL_TRACKS:
	        		setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
	        		break;
	        	}
	        }
	    }
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		// The item id is the adapter position stored by onCreateContextMenu, and the group id
		// picks the action; an id of -1 means the item carries no position and is left to the
		// superclass.
		int itemId = item.getItemId();
		boolean handled;
		if (itemId != -1) {
			// Adding listOffset here mirrors onCreateContextMenu, which used the same offset when
			// it checked the index but stored the raw adapter position as the id.
			int position = listOffset + itemId;
			switch (item.getGroupId()) {
			// Groups 1 to 3 map to the ringtone, notification and alarm types of RingtoneManager;
			// a disabled flag skips the action but the item still counts as handled.
			case 1:
				if (canSetRingtone)  {
					setAsSound(position, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (canSetNotification)  {
					setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (canSetAlarm)  {
					setAsSound(position, RingtoneManager.TYPE_ALARM);
				}
				break;
			case 4:
				if (canShare)  {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audio = playlist.getItem(position);
						if (audio != null) {
							// The share text falls back to the app title when the now-playing text
							// comes out empty.
							String statusText = getNowPlayingText(audio);
							if (statusText.length() == 0) {
								statusText = getString(R.string.listening_to, ActionBarHelper.getAppTitle(this,
										themeId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, statusText);
						} else {
					    	Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
				    	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			// The item is only stored here and the progress dialog shown; onPrepareDialog starts
			// the actual fetch once the dialog is about to appear.
			case 6:
				if (playlist != null) {
					AudioItem audio = playlist.getItem(position);
					if (audio != null) {
						audio.getType().isLiveStream();
						gettingTrackInfo = audio;
				        showDialog(GETTING_TRACK_INFO_DIALOG);
					}
				}
				break;
			// Groups 11 and 12 download the same way and differ only in the autoplay flag; live
			// streams and items that are not downloadable are skipped. A bound cache service is
			// called directly, otherwise the service is started with a download intent carrying
			// the URI.
			case 11:
				if (playlist != null) {
					AudioItem audio = playlist.getItem(position);
					if (audio != null && audio.isDownloadable() && !audio.getType().isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(audio.getUri(), false, true);
						} else {
							Intent cacheIntent = new Intent("com.MelreTor.AghaniKhalijya.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.MelreTor.AghaniKhalijya.extra.FROM_URI", audio.getUri());
							cacheIntent.putExtra("com.MelreTor.AghaniKhalijya.extra.AUTOPLAY", true);
							startService(cacheIntent);
						}
					}
				}
				break;
			case 12:
				if (playlist != null) {
					AudioItem audio = playlist.getItem(position);
					if (audio != null && audio.isDownloadable() && !audio.getType().isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(audio.getUri(), false,
								false);
						} else {
							Intent cacheIntent = new Intent("com.MelreTor.AghaniKhalijya.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.MelreTor.AghaniKhalijya.extra.FROM_URI", audio.getUri());
							cacheIntent.putExtra("com.MelreTor.AghaniKhalijya.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
					}
				}
				break;
			// Cancelling needs the bound cache service; with no binding nothing happens.
			case 13:
				if (playlist != null && cacheService != null) {
					AudioItem audio = playlist.getItem(position);
					if (audio != null) {
						cacheService.cancelDownload(audio.getUri());
					}
				}
				break;
			case 14:
				playTrack(position);
				break;
			case 15:
				playTrack(position);
				break;
			// Pause and stop apply only when the chosen row is the service's current track in this
			// same playlist, and autoplay is turned off first so the service does not resume on
			// its own.
			case 16:
				if (audioService != null && playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.refresh();
					audioService.setAutoPlay(false);
            		Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case 17:
				if (audioService != null && playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.refresh();
					audioService.setAutoPlay(false);
            		Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			// Rewind seeks the service to 0 only when the row is its current track of this
			// playlist; for any other row only the saved progress in the cache service is reset.
			// The list is redrawn only when one of these ran, and with no cache service and no
			// current match nothing changes.
			case 18:
				if (audioService != null && playlist != null) {
					boolean needRefresh;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.refresh();
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(position), 0);
						}
						needRefresh = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(position), 0);
						needRefresh = true;
					} else {
						needRefresh = false;
					}
            		if (needRefresh) {
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
            		}
				}
				break;
			// A bound cache service deletes directly; otherwise a delete intent with the URI
			// starts it.
			case 19:
				if (playlist != null) {
					AudioItem audio = playlist.getItem(position);
					if (audio != null) {
						if (cacheService != null) {
							cacheService.deleteItem(audio.getUri());
						} else {
							Intent cacheIntent = new Intent("com.MelreTor.AghaniKhalijya.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.MelreTor.AghaniKhalijya.extra.FROM_URI", audio.getUri());
							startService(cacheIntent);
						}
					}
				}
				break;
			// Unknown groups go to the superclass, and all known groups report the item as
			// handled.
			default:
				return super.onContextItemSelected(item);
			}
			handled = true;
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);
        // The control bar lives in a stub; setInflatedId(-1) keeps whatever id the inflated layout
        // declares, and a failed inflation hides the stub.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
        	viewStub.setLayoutResource(R.layout.music_controls);
        	viewStub.setInflatedId(-1);
        	View inflated = viewStub.inflate();
        	if (inflated != null) {
		        TextView titleView = (TextView) inflated.findViewById(R.id.track_title);
		        if (titleView != null) {
		        	try {
		        		// A color the parser rejects leaves the title at its layout color.
		        		titleView.setTextColor(ColorParser.parse("#bebebe"));
		        	} catch (IllegalArgumentException e) {
		        		// don't change text color
		        	}
		        }
        	} else {
        		viewStub.setVisibility(View.GONE);
        	}
        }
        // Play and pause are kept in fields because updatePlayButtons swaps their visibility
        // later; prev and next only need their listener.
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
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		View box = findViewById(R.id.indicator_shuffle_box);
		if (box != null) {
			box.setOnClickListener(this);
		}
		box = findViewById(R.id.indicator_repeat_box);
		if (box != null) {
			box.setOnClickListener(this);
		}
		// themeId is read only once, so a value restored from an earlier run is kept.
		if (themeId == -1) {
			themeId = ActionBarHelper.getThemeStyle(this);
		}
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ActionBarHelper.setupActionBar(ab, false, homeUpChecker.shouldUseHomeAsUp(this, "classic"));
			ActionBarHelper.applyTheme(this, ab, themeId);
        }
    	ListView listView = getListView();
    	// Long presses on the list rows lead to onCreateContextMenu.
    	registerForContextMenu(listView);
		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
	        ImageLoader.load(backgroundImage, getResources(), R.drawable.audio65215_background_image);
		}
		View view = findViewById(R.id.background_frosting);
        if (view != null) {
			view.setBackgroundColor(0x7F333333);
        }
		// settingRetained records that a track info fetch was in progress before the restart.
		boolean settingRetained = false;
		// These keys must match the ones onSaveInstanceState writes; a restored status text is put
		// straight back into the title view.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfo != null) {
				settingRetained = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		needsSync = false;
	    // When the playlist manager is not already loading, an expandable playlist is requested
	    // from it and a plain one is built right here from the resource arrays.
	    if (!Audio65215_PlaylistManager.isLoading(this)) {
			playlistExpandable =  Playlist.isExpandable(this, R.array.Audio65215_track_types,
				R.array.Audio65215_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The maximum age is 0 while track info is shown or being fetched, and
				// DAY_IN_MILLIS (86,400,000 ms) otherwise.
				loadPlaylist(showingTrackInfo || settingRetained ? 0 :
					DateUtils.DAY_IN_MILLIS);
			} else {
				// The plain playlist takes its shuffle and repeat modes from the stored
				// preferences and gets this class's name as owner.
				playlist = new PlaylistBuilder(this).setId("Audio65215/playlist_470092_499528_65215")
					.setTrackResources(this, R.array.Audio65215_track_files, R.array.Audio65215_track_titles,
					R.array.Audio65215_track_descriptions, R.array.Audio65215_track_types)
					.setExpandMode(ExpandMode.AUTOMATIC)
					.setPlaylistMode(getShuffleMode()).setRepeatMode(getRepeatMode())
					.setOwner(getClass().getName()).build();
				updateListView(listView);
			}
	    } else {
			// While the manager is still loading, a restored bundle already holds
			// playlistExpandable, so it is only computed on a fresh start; a running expansion
			// shows the spinner again.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio65215_track_types,
					R.array.Audio65215_track_files);
				needRefreshAction = playlistExpandable;
			}
	    	if (Audio65215_PlaylistManager.isExpanding(this)) {
	    		showProgress();
	    	}
	    }
    	// Volume keys adjust music volume while this screen is in front.
    	setVolumeControlStream(AudioManager.STREAM_MUSIC);
		ActivityTracker.onCreate(this);
		LifecycleTracker.track(this);
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
    }
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	    super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // The header, track-info entry and cache entries depend on a valid item at this offset
        // position, but each menu entry stores the raw adapter position as its id for
        // onContextItemSelected.
        int position = info.position + listOffset;
		if (playlist != null && playlist.isValidIndex(position)) {
	    	AudioItem audio = playlist.getItem(position);
	    	if (audio != null) {
	    		menu.setHeaderTitle(audio.getTitle());
	    		menu.add(6, info.position, Menu.NONE,
	    				R.string.audio_context_menu_track_info);
	    	} else {
	    		menu.setHeaderTitle(R.string.audio_context_menu_title);
	    	}
    		// The ringtone entry is offered only on devices with telephony.
    		if (canSetRingtone && hasPhone()) {
	    		menu.add(1, info.position, Menu.NONE,
	    				R.string.audio_context_menu_ringtone);
    		}
    		if (canSetNotification) {
	    		menu.add(2, info.position, Menu.NONE,
	    				R.string.audio_context_menu_notification_sound);
    		}
    		if (canSetAlarm) {
	    		menu.add(3, info.position, Menu.NONE,
	    				R.string.audio_context_menu_alarm_sound);
    		}
    		if (canShare) {
	    		menu.add(4, info.position, Menu.NONE,
	    				R.string.audio_context_menu_share);
    		}
    		if (audio != null) {
    			// A remote file is offered for download until it is cached, then for removal from
    			// the cache (groups 12 and 19); any track can be rewound (group 18).
    			if (audio.isDownloadable()) {
    				if (isCached(audio.getUri())) {
    					menu.add(19, info.position, Menu.NONE, R.string.audio_context_menu_delete_cached);
    				} else {
    					menu.add(12, info.position, Menu.NONE, R.string.audio_context_menu_download);
    				}
    			}
    			menu.add(18, info.position, Menu.NONE, R.string.audio_context_menu_rewind);
    		}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
	    Dialog dialog;
	    switch (id) {
	    // With managed dialogs each id is created here only once and then reused; onPrepareDialog
	    // refreshes its content before every showing.
	    case ABOUT_DIALOG:
	        dialog = AboutDialogFactory.createAboutDialog(this);
	    	break;
        case TRACK_INFO_DIALOG:
        	LayoutInflater factory = LayoutInflater.from(this);
	        // The view is kept in a field so onPrepareDialog can fill it and onSaveInstanceState
	        // can read its scroll position.
	        trackInfoView = factory.inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
            		.setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                            new PositiveButtonListener65215(this))
                    .setOnCancelListener(new ResetAltPlayingOnCancel(this)).create();
        	break;
        case GETTING_TRACK_INFO_DIALOG:
            // An indeterminate spinner stands for the whole fetch started in onPrepareDialog.
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new ProgressCancelListener65215(this));
        	break;
        default:
        	dialog = super.onCreateDialog(id);
        	break;
	    }
	    return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share provider gets an intent built from the playback state at menu creation time.
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
	    		ShareActionProvider provider = (ShareActionProvider) shareItem.getActionProvider();
	    		if (provider != null) {
		    		provider.setShareHistoryFileName("share_history.xml");
		    		provider.setShareIntent(createShareIntent());
	    		}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The default menu is inflated after the share handling, so the removal of share only
		// affects the audio list menu.
		inflater.inflate(R.menu.default_options_menu, menu);
		// The refresh item survives only for an expandable playlist, and a spinner that
		// showProgress requested before the menu existed is shown now.
		if (needRefreshAction) {
    		refreshItem = menu.findItem(R.id.refresh);
    		if (refreshing) {
    			showProgress();
    		}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		// The tracker is told first; afterwards the fetch task is cancelled and the service
		// reference dropped.
		ActivityTracker.onDestroy(this);
		super.onDestroy();
		AudioService audio = audioService;
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfo = null;
		audioService = null;
		// Clearing both drawables stops the view from holding the background image; the field is
		// then dropped.
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
        // Rows that map to a negative playlist index are not played.
        int positionInPlaylist = listOffset + position;
        if (positionInPlaylist >= 0) {
    		playTrack(positionInPlaylist);
        }
        super.onListItemClick(l, v, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
	    switch (item.getItemId()) {
        case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(intent);
			}
			handled = true;
	        break;
	    case R.id.refresh:
	    	// List position and playback state are stored before the playlist is rebuilt, so the
	    	// rebuilt list can scroll back.
	    	savePlayerState();
	    	expandPlaylist();
			handled = true;
	    	break;
		case R.id.share:
			startActivity(createShareIntent());
			handled = true;
			break;
		// The shuffle entries report false so the click still passes to the helper and the
		// superclass; the repeat entries count as handled only when a playlist exists.
		case R.id.shuffle_mode_on:
			setPlaylistMode(PlaylistMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
		case R.id.goto_current_track:
			if (playlist != null) {
				AudioService audio = audioService;
			}
	    	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		default:
			handled = false;
			break;
		}
		// An item counts as handled when this switch, the action bar helper or the superclass
		// handles it.
		if (handled || ActionBarHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item)) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	protected void onPause() {
		ActivityTracker.onPause(this);
		super.onPause();
		// Each pause stores list position and playback state in the activity's preferences, which
		// updateListView reads back.
		savePlayerState();
		retainingConfig = false;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == TRACK_INFO_DIALOG) {
	        // Title is always shown, with a placeholder when empty; the artist, album, year,
	        // shoutcast and description groups each show their heading, divider and text only when
	        // that field is non-empty and are hidden otherwise.
	        if (showingTrackInfo && trackInfoView != null) {
	        	TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
	        	if (textView != null) {
	        		if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
	        			textView.setText(trackInfoTitle);
	        		} else {
	        			textView.setText(getString(R.string.track_has_no_title));
	        		}
	        	}
	        	View headingView = trackInfoView.findViewById(R.id.artist_heading);
	        	View lineView = trackInfoView.findViewById(R.id.artist_line);
	        	textView = (TextView) trackInfoView.findViewById(R.id.artist_text);	        	
	        	if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
	        		if (headingView != null) {
	        			headingView.setVisibility(View.VISIBLE);
	        		}
	        		if (lineView != null) {
	        			lineView.setVisibility(View.VISIBLE);
	        		}
	        		if (textView != null) {
	        			textView.setText(trackInfoArtist);
	        			textView.setVisibility(View.VISIBLE);
	        		}
	        	} else {
	        		if (headingView != null) {
	        			headingView.setVisibility(View.GONE);
	        		}
	        		if (lineView != null) {
	        			lineView.setVisibility(View.GONE);
	        		}
	        		if (textView != null) {
	        			textView.setVisibility(View.GONE);
	        		}
	        	}
	        	headingView = trackInfoView.findViewById(R.id.album_heading);
	        	lineView = trackInfoView.findViewById(R.id.album_line);
	        	textView = (TextView) trackInfoView.findViewById(R.id.album_text);	        	
	        	if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
	        		if (headingView != null) {
	        			headingView.setVisibility(View.VISIBLE);
	        		}
	        		if (lineView != null) {
	        			lineView.setVisibility(View.VISIBLE);
	        		}
	        		if (textView != null) {
	        			textView.setText(trackInfoAlbum);
	        			textView.setVisibility(View.VISIBLE);
	        		}
	        	} else {
	        		if (headingView != null) {
	        			headingView.setVisibility(View.GONE);
	        		}
	        		if (lineView != null) {
	        			lineView.setVisibility(View.GONE);
	        		}
	        		if (textView != null) {
	        			textView.setVisibility(View.GONE);
	        		}
	        	}
	        	headingView = trackInfoView.findViewById(R.id.year_heading);
	        	lineView = trackInfoView.findViewById(R.id.year_line);
	        	textView = (TextView) trackInfoView.findViewById(R.id.year_text);	        	
	        	if (trackInfoYear != null && trackInfoYear.length() > 0) {
	        		if (headingView != null) {
	        			headingView.setVisibility(View.VISIBLE);
	        		}
	        		if (lineView != null) {
	        			lineView.setVisibility(View.VISIBLE);
	        		}
	        		if (textView != null) {
	        			textView.setText(trackInfoYear);
	        			textView.setVisibility(View.VISIBLE);
	        		}
	        	} else {
	        		if (headingView != null) {
	        			headingView.setVisibility(View.GONE);
	        		}
	        		if (lineView != null) {
	        			lineView.setVisibility(View.GONE);
	        		}
	        		if (textView != null) {
	        			textView.setVisibility(View.GONE);
	        		}
	        	}
	        	headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
	        	lineView = trackInfoView.findViewById(R.id.shoutcast_line);
	        	textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);	        	
	        	if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
	        		if (headingView != null) {
	        			headingView.setVisibility(View.VISIBLE);
	        		}
	        		if (lineView != null) {
	        			lineView.setVisibility(View.VISIBLE);
	        		}
	        		if (textView != null) {
	        			textView.setText(trackInfoShoutcast);
	        			textView.setVisibility(View.VISIBLE);
	        		}
	        	} else {
	        		if (headingView != null) {
	        			headingView.setVisibility(View.GONE);
	        		}
	        		if (lineView != null) {
	        			lineView.setVisibility(View.GONE);
	        		}
	        		if (textView != null) {
	        			textView.setVisibility(View.GONE);
	        		}
	        	}
	        	headingView = trackInfoView.findViewById(R.id.description_heading);
	        	lineView = trackInfoView.findViewById(R.id.description_line);
	        	textView = (TextView) trackInfoView.findViewById(R.id.description_text);	        	
	        	if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
	        		if (headingView != null) {
	        			headingView.setVisibility(View.VISIBLE);
	        		}
	        		if (lineView != null) {
	        			lineView.setVisibility(View.VISIBLE);
	        		}
	        		if (textView != null) {
	        			textView.setText(trackInfoDescription);
	        			textView.setVisibility(View.VISIBLE);
						// The scroll view gets a runnable posted, so it runs after the dialog has
						// laid out the new text.
						ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
			        	if (scroll != null) {
			        		scroll.post(new ScrollRunnable65215(this, scroll));
			        	}
	        		}
	        	} else {
	        		if (headingView != null) {
	        			headingView.setVisibility(View.GONE);
	        		}
	        		if (lineView != null) {
	        			lineView.setVisibility(View.GONE);
	        		}
	        		if (textView != null) {
	        			textView.setVisibility(View.GONE);
	        		}
	        	}
	        }
		} else if (id == GETTING_TRACK_INFO_DIALOG) {
    		// Live streams are read remotely from their URI; other items are read from the app's
    		// assets or from a file path.
    		AudioItem audio = gettingTrackInfo;
    		if (audio != null) {
		    	if (audio.getType().isLiveStream()) {
	    			gettingTrackInfo = audio;
	    			MetadataCallback2 callback2 = new MetadataCallback2(this, audio);
	    			RemoteTrackInfoTask remoteTrackInfoTask = new RemoteTrackInfoTask(callback2);
	    			trackInfoTask = remoteTrackInfoTask;
	    			remoteTrackInfoTask.execute(new String[] {audio.getUri()});
	    		} else {
	    			gettingTrackInfo = audio;
	    			AltTrackInfoCallback callback = new AltTrackInfoCallback(this, audio);
	    			if (audio.isAsset()) {
	    				AssetLoadTask assetTrackInfoTask = new AssetLoadTask(callback);
	    				trackInfoTask = assetTrackInfoTask;
	    				try {
	    					// Asset paths are joined with the playlist folder when one is set, for
	    					// example folder "music" and file "a.mp3" give "music/a.mp3"; without
	    					// a folder the file name is used alone.
	    					String fileName = audio.getUri();
	    					String folder = playlist != null ? playlist.getFolder() : null;
	    					String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
	    					assetTrackInfoTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
	    				} catch (IOException e) {
	    					// If the asset cannot be opened, the task and pending item are cleared
	    					// and a runnable is posted to handle the item anyway.
	    					e.printStackTrace();
	    					trackInfoTask = null;
	    					gettingTrackInfo = null;
	    					if (handler != null) {
	    						handler.post(new ApplyAltItemRunnable(this, audio));
	    					}
	    				}
	    			} else {
	    				FileLoadTask urlTrackInfoTask = new FileLoadTask(callback);
	    				trackInfoTask = urlTrackInfoTask;
	    				urlTrackInfoTask.execute(new String[] {audio.getUri()});
	    			}
	    		}
    		} else {
		    	// With no pending item a runnable that reports the failure is posted instead.
		    	if (handler != null) {
		    		handler.post(new UnableAltInfoToast(this));
				}
    		}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The checked entries follow the stored preferences, not the service; an unmatched repeat
		// mode checks OFF.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				PlaylistMode mode = getShuffleMode();
				MenuItem modeItem = subMenu.findItem(mode == PlaylistMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				RepeatMode mode = getRepeatMode();
				int id;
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
				default:
					id = R.id.repeat_mode_off;
					break;
				}
				MenuItem modeItem = subMenu.findItem(id);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// Only an expandable playlist is refreshed: an EXPANDED status triggers a new expansion,
		// SAVED reloads from the file with a one-day age limit, and any other status leaves it
		// alone.
		if (playlistExpandable) {
			ActivityTracker.onRestart();
			PlaylistStatus playlistStatus = Audio65215_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Kept in a field because onResume applies it to the list view after the adapter has been
		// set.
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
		// Marks that the system is keeping this instance across a configuration change; onPause
		// clears the mark.
		retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
    	// The list position is saved both here and in the field, and onRestoreInstanceState reads
    	// it back into that field.
    	listState = getListView().onSaveInstanceState();
    	outState.putParcelable("listState", listState);
    	if (gettingTrackInfo != null) {
    		outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
    	}
    	outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll offset is read only while the info dialog is showing; otherwise the
		// last stored value is not written.
		if (showingTrackInfo && trackInfoView != null) {
	        View scroll = trackInfoView.findViewById(R.id.scrollview);
	        if (scroll != null) {
	        	trackInfoScrollY = scroll.getScrollY();
	    	    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
	        }
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		// The pending-spinner flag is saved so onCreateOptionsMenu can show the spinner again
		// after a restart.
		outState.putBoolean("StartProgressWhenActionReady", refreshing);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		ActivityTracker.onStart(this);
		ActionBarHelper.applyActionBarTheme(getSupportActionBar(), themeId);
		// The player type is read again on every start, so preference changes apply on return.
		playerType = PodcastPreferences.getPlayerType(this);
        // The player service is bound at most once per start; the connection object is expected to
        // set connected when the bind succeeds.
        if (!connected && !bindRequested) {
        	bindRequested = true;
        	Intent intent = new Intent("com.MelreTor.AghaniKhalijya.audio.action.START", null,
        			this, AudioService.class);
        	intent.putExtra("com.MelreTor.AghaniKhalijya.extra.PLAYER_TYPE", 0);
    		bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
		if (!active)
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		// Each receiver is created and registered only when its field is null, and onStop
		// unregisters it and resets the field, so repeated starts never register one twice.
		if (audioServiceReceiver == null) {
	      	IntentFilter filter = new IntentFilter("com.MelreTor.AghaniKhalijya.broadcast.STATE_CHANGED");
	      	filter.addAction("com.MelreTor.AghaniKhalijya.broadcast.NOW_PLAYING_TEXT_CHANGED");
	      	filter.addAction("com.MelreTor.AghaniKhalijya.broadcast.POSITION_CHANGED");
	      	filter.addAction("com.MelreTor.AghaniKhalijya.broadcast.TRACK_CHANGED");
	      	filter.addAction("com.MelreTor.AghaniKhalijya.broadcast.ERROR");
	      	filter.addCategory(Intent.CATEGORY_DEFAULT);
	      	audioServiceReceiver = new AudioServiceReceiver();
	      	if (audioServiceReceiver != null) {
	      		registerReceiver(audioServiceReceiver, filter);
	      	}
		}
		if (ringtoneReceiver == null) {
	      	IntentFilter filter = new IntentFilter("com.MelreTor.AghaniKhalijya.SetRingtoneService.RINGTONE_SET");
	      	filter.addAction("com.MelreTor.AghaniKhalijya.SetRingtoneService.ERROR");
	      	filter.addCategory(Intent.CATEGORY_DEFAULT);
	      	ringtoneReceiver = new SetRingtoneReceiver();
	      	if (ringtoneReceiver != null) {
	      		registerReceiver(ringtoneReceiver, filter);
	      	}
		}
		if (playlistManagerReceiver == null) {
	      	IntentFilter filter = new IntentFilter("com.MelreTor.AghaniKhalijya.Audio65215.PlaylistManager.broadcast.PLAYLIST_LOADED");
	      	filter.addAction("com.MelreTor.AghaniKhalijya.Audio65215.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	      	filter.addAction("com.MelreTor.AghaniKhalijya.Audio65215.PlaylistManager.broadcast.PLAYLIST_SAVED");
	      	filter.addAction("com.MelreTor.AghaniKhalijya.Audio65215.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	      	filter.addAction("com.MelreTor.AghaniKhalijya.Audio65215.PlaylistManager.broadcast.ERROR");
	      	filter.addCategory(Intent.CATEGORY_DEFAULT);
	      	playlistManagerReceiver = new PlaylistManagerReceiver();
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
	      	cacheServiceReceiver = new AudioCacheServiceReceiver();
	      	registerReceiver(cacheServiceReceiver, filter);
		}
		// The seek bar is synced at the end, once a bound service may already be available.
		updateSeekBar();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// An expandable playlist is saved through the manager unless a save is already running.
		if (playlistExpandable && !Audio65215_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (playlistTask != null) {
			playlistTask.cancel(true);
			playlistTask = null;
		}
      	// Unbinding is paired with the flags, so the next onStart binds again.
      	if (connected) {
    		unbindService(playerConnection);
    		connected = false;
    		bindRequested = false;
      	}
      	if (active) {
      		unbindService(cacheConnection);
      		active = false;
      	}
      	if (audioServiceReceiver != null) {
      		unregisterReceiver(audioServiceReceiver);
      		audioServiceReceiver = null;
      	}
      	if (ringtoneReceiver != null) {
      		unregisterReceiver(ringtoneReceiver);
      		ringtoneReceiver = null;
      	}
      	if (playlistManagerReceiver != null) {
      		unregisterReceiver(playlistManagerReceiver);
      		playlistManagerReceiver = null;
      	}
      	if (cacheServiceReceiver != null) {
      		unregisterReceiver(cacheServiceReceiver);
      		cacheServiceReceiver = null;
      	}
      	// Cached views are dropped, so the next setTrackTitle and updateSeekBar look them up
      	// again.
      	trackTitleView = null;
      	seekBar = null;
    	hideProgress();
    	ActivityTracker.onStop(this);
	}

	@Override
	protected void onUserLeaveHint() {
		AudioService audio = audioService;
	}
	
	private String getNowPlayingText(AudioItem audio) {
		// Builds "title (album, artist, description)" using only the non-empty parts; for example,
		// title "Song", artist "X" and no album or description give "Song (X)". A remote item adds
		// its URI after a space, and an item without a title uses its URI alone. The result is
		// always wrapped in the listening_to string.
		String statusText = "";
		if (audio != null) {
			statusText = audio.getTitle();
			if (statusText != null && statusText.length() > 0) {
				String album = audio.getAlbum();
				String artist = audio.getArtist();
				String description = audio.getDescription();
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasDescription = description != null && description.length() > 0;
				if (hasAlbum || hasArtist || hasDescription) {
					statusText = statusText + " (";
					if (hasAlbum) {
						statusText = statusText + album;
						if (hasArtist) {
							statusText = statusText + ", " + artist;
						}
						if (hasDescription) {
							statusText = statusText + ", " + description;
						}
					} else if (hasArtist) {
						statusText = statusText + artist;
						if (hasDescription) {
							statusText = statusText + ", " + description;
						}
					} else if (hasDescription) {
						statusText = statusText + description;
					}
					statusText = statusText + ")";
				}
				if (audio.isRemote()) {
					if (statusText.length() > 0) {
						statusText = statusText + " ";
					}
					statusText = statusText + audio.getUri();
				}
			} else {
				String title = audio.getUri();
				if (title != null && title.length() > 0) {
					statusText = audio.getUri();
				} else {
					statusText = "";
				}
			}
		}
		return getString(R.string.listening_to, statusText);
	}
	
	private void setAsSound(int index, int type) {
		// Sounds need mounted external storage; otherwise the error names the sound type through
		// getRingtoneLabel, which only knows the three RingtoneManager types passed from the
		// context menu.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem audio = null;
				if (playlist.isValidIndex(index)) {
					audio = playlist.getItem(index);
				}
				if (audio != null) {
					// Live streams cannot become sounds, and a ringtone needs telephony; anything
					// else is handed to SetRingtoneService with the item, the playlist folder and
					// the type, and the service reports back through the ringtone broadcasts.
					if (audio.getType().isLiveStream()) {
				    	Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
				    			getRingtoneLabel(type)), Toast.LENGTH_LONG).show();
					} else if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
				    	Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
				    			Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.MelreTor.AghaniKhalijya.SetRingtoneService.AUDIO_ITEM", audio);
						intent.putExtra("com.MelreTor.AghaniKhalijya.SetRingtoneService.AUDIO_FOLDER",
								playlist.getFolder());
						intent.putExtra("com.MelreTor.AghaniKhalijya.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else
						Toast.makeText(this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
				} else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else {
	    	Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
	    			getRingtoneLabel(type)), Toast.LENGTH_LONG).show();
		}
	}
	
	private void loadPlaylist(long maxAgeMillis) {
		// Asks the playlist manager to load the saved JSON playlist when it is no older than
		// maxAgeMillis; the reply arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the
		// latter makes the receiver expand the playlist instead.
		Intent intent = new Intent(
				"com.MelreTor.AghaniKhalijya.Audio65215.PlaylistManager.action.LOAD", null,
				this, Audio65215_PlaylistManager.class);
		intent.putExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.FILENAME",
				"Audio65215_playlist.json");
		intent.putExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(intent);
	}

	private void updateListView(ListView listView) {
		if (listView != null) {
			// The first call creates the adapter for the current playlist, and later calls hand
			// the existing adapter the replacement playlist.
			if (getListAdapter() == null) {
				PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, playlist,
						R.layout.audio_list_row_audio65215);
				setListAdapter(playlistAdapter);
			} else {
				PlaylistAdapter playlistAdapter = (PlaylistAdapter) getListAdapter();
				if (playlistAdapter != null) {
					playlistAdapter.setPlaylist(playlist);
				}
			}
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				// Scrolls back to the row and pixel offset stored by savePlayerState, or to the
				// top when nothing is stored.
				int listIndex = settings.getInt("listIndex", 0);
				int listTop = settings.getInt("listTop", 0);
				getListView().setSelectionFromTop(listIndex, listTop);
			}
			// A pending sync starts track 0 when the service is idle, or when it is stopped on a
			// playlist with different content (&& binds before ||); after any such check the sync
			// is cleared.
			if (needsSync && playlist != null && audioService != null) {
				boolean sameContent = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isIdle() || audioService.isStopped() && !sameContent) {
					playTrack(0);
				}
				needsSync = false;
			}
		}
	}

	// Hands the given playlist to the service, carrying over its current track and state
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist playlistAtService = audioService.getPlaylist();
			if (playlistAtService != null) {
				// A service that holds no playlist simply receives the new one, without any index
				// matching.
				Playlist.prepareSync();
				if (!playlistAtService.isSameInstance(playlist)) {
					// A playlist with different content is not handed over at all, so the service
					// keeps playing its own.
					if (!playlistAtService.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = playlistAtService.getCurrentIndex();
					// The service's own index is kept only while the new playlist's item at it is
					// the item the service is playing. Otherwise the playing item is looked up in
					// the new playlist, first as an item and then by URI. It ends as -1 when
					// nothing matches or nothing is playing.
					if (!newPlaylist.isValidIndex(index) || !AudioItem.isSameItem(newPlaylist.getItem(index),
							audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.getUri());
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist takes over the service's playback state before it is set on the
				// service.
				newPlaylist.setPlaybackState(audioService.getState());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.refresh();
		}
	}

	private void setPlaylistMode(PlaylistMode mode, String msg) {
		if (playlist != null) {
			// The local playlist is shuffled whenever shuffle is chosen.
			playlist.setPlaylistMode(mode);
			if (mode == PlaylistMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist playlistAtService = audioService != null ? audioService.getPlaylist() : null;
		if (playlistAtService != null) {
			playlistAtService.setPlaylistMode(mode);
			// The service's playlist is shuffled only when its order differs from the local one,
			// or when there is no local playlist, so a playlist whose order already matches is not
			// shuffled a second time.
			if (mode == PlaylistMode.SHUFFLE &&
					(playlist != null ? !playlistAtService.hasSameOrder(playlist) : true)) {
				playlistAtService.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		// The mode is stored under PLAYLIST_MODE, where getShuffleMode reads it back as the source
		// of truth; a null or empty message, as sent from the options menu, shows no toast.
		SharedPreferences prefs = getSharedPreferences("com.MelreTor.AghaniKhalijya.AudioActivity",
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showStatus(msg);
		}
	}

	private void updateShuffleIndicator(PlaylistMode mode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			switch (mode) {
			case SEQUENTIAL:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			case SHUFFLE:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
				break;
			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			}
		}
	}

	/**
	 * Same pattern as setPlaylistMode: service, local playlist, indicator and the REPEAT_MODE
	 * preference are all updated, and a toast appears only with a message.
	 */
	private void setRepeatMode(RepeatMode mode, String msg) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getSharedPreferences("com.MelreTor.AghaniKhalijya.AudioActivity",
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showStatus(msg);
		}
	}

	private void updateRepeatIndicator(RepeatMode mode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (mode) {
			case OFF:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			case ONE_TRACK:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
				break;
			case ALL_TRACKS:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
				break;
			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			}
		}
	}

	private void showStatus(String message) {
		// Empty messages are ignored; otherwise the shared toast gets the new text and is shown
		// again.
		if (message != null && message.length() > 0) {
			if (statusToast == null) {
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (statusToast != null) {
				statusToast.setText(message);
				statusToast.show();
			}
		}
	}

	private void updatePlayButtons(boolean isPlaying) {
		// Pause is shown and play hidden only when the service is playing this screen's playlist;
		// in every other case it is the reverse.
		boolean isCurrent = isPlaying && hasPlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isCurrent) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isCurrent) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	boolean isCached(String uri) {
		// A URI counts as cached only when the cache service is bound and a file exists at the
		// path it maps the URI to.
		return cacheService != null && uri != null && uri.length() > 0
				&& new File(cacheService.getPath(uri)).exists();
	}
	
	private void playTrack(int position) {
        if (playlist != null) {
			// The local index is moved first, so the playlist handed to the service already points
			// at the chosen track.
			playlist.setCurrentIndex(position);
        }
		// The item comes from the list adapter, so a row whose adapter returns null plays nothing.
		AudioItem item = (AudioItem) getListAdapter().getItem(position);
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.refresh();
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.MelreTor.AghaniKhalijya.extra.TRACK_INDEX", position);
			startService(intent);
			// Dropping the title view makes the next updateSeekBar write the new track's title.
			trackTitleView = null;
			// Without a connection the same play intent is also used to bind, so the screen
			// reconnects; with one the seek bar is refreshed right away.
			if (!connected) {
				bindRequested = true;
	        	bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}
	
	final boolean hasPlayingPlaylist() {
		// Compares content through isSamePlaylist, so a reloaded copy of the same playlist still
		// counts as playing.
		return audioService != null && playlist != null && 
				playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	private boolean hasPhone() {
		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing telephony manager counts as having a phone.
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE; 
	}
	
	private Intent createShareIntent() {
		String statusText = "";
		// A prepared service supplies the share text, ignoring its no_track placeholder; a remote
		// current item adds its URI. Without a prepared service the local current item is
		// described through getNowPlayingText, and an empty result falls back to the app title.
		if (audioService != null && audioService.isPrepared()) {
			String title = audioService.getNowPlayingText();
			if (title != null && title.length() > 0 &&
					!title.equals(getString(R.string.no_track))) {
    			statusText = getString(R.string.listening_to, title);
			}
    		AudioItem audio = audioService.getCurrentItem();
    		if (audio != null && audio.isRemote()) {
    			if (statusText.length() > 0) {
    				statusText = statusText + " ";
    			}
    			statusText = statusText + audio.getUri();
    		}
    	} else if (playlist != null && playlist.getCurrentIndex() != -1) {
    		statusText = getNowPlayingText(playlist.getCurrentItem());
    	}
		if (statusText.length() == 0) {
			statusText = getString(R.string.listening_to, ActionBarHelper.getAppTitle(this, themeId));
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, statusText);
		return intent;
	}
	
    private void showProgress() {
    	// Before the menu exists the request is only remembered in refreshing, and
    	// onCreateOptionsMenu shows it later.
    	if (refreshItem != null) {
    		refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
    		refreshing = false;
    	} else {
    		refreshing = true;
    	}
    }

    final void hideProgress() {
    	if (refreshItem != null) {
    		refreshItem.setActionView(null);
    	}
    	refreshing = false;
    }
	
	final void updateSeekBar() {
		// The seek bar is looked up again on every call because onStop drops it.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// The bar is enabled only while the service plays this playlist; without a prepared
			// track it sits at 0.
			if (audioService != null && hasPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					// A position or duration of -1 is shown as 0:00.
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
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
					// While playing, progressRunnable is posted to run again one second later.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A new change listener is attached on every call, and the play and pause buttons
				// follow the service state.
				seekBar.setOnSeekBarChangeListener(new SeekBarListener65215(this));
				updatePlayButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}
	
	final void setTrackTitle(String text) {
		// The text is kept in statusText even when the view is missing, so it survives a restart
		// through the saved bundle.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}
	
	private void setCurrentTime(String text) {
        if (currentTimeView == null) {
        	currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
	        currentTimeView.setText(text);
		}
	}

	private void setTotalTime(String text) {
        if (totalTimeView == null) {
        	totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
	        totalTimeView.setText(text);
		}
	}

	private String getRingtoneLabel(int type) {
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		default:
			// Only the three RingtoneManager types have labels; any other value throws.
			throw new IllegalArgumentException("Invalid type: " + type);
		}
	}
	
	final void expandPlaylist() {
		// Builds an empty playlist with the same id and modes, registers it with the manager as
		// the current one, and asks the manager to fill it from the resource arrays and save it to
		// the JSON file. The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
		// arrives.
		Intent intent = new Intent("com.MelreTor.AghaniKhalijya.Audio65215.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio65215_PlaylistManager.class);
		Playlist newPlaylist = new PlaylistBuilder(this)
				.setId("Audio65215/playlist_470092_499528_65215")
				.setExpandMode(ExpandMode.AUTOMATIC)
				.setPlaylistMode(getShuffleMode()).setRepeatMode(getRepeatMode())
				.setOwner(getClass().getName()).build();
		if (newPlaylist != null) {
			Audio65215_PlaylistManager.setCurrentPlaylist(newPlaylist);
			intent.putExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.FILES_RES_ID",
					R.array.Audio65215_track_files);
			intent.putExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Audio65215_track_titles);
			intent.putExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Audio65215_track_descriptions);
			intent.putExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Audio65215_track_types);
			intent.putExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.FILENAME",
					"Audio65215_playlist.json");
			intent.putExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
					true);
			startService(intent);
			showProgress();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			updateListView(getListView());
		}
	}

	final RepeatMode getRepeatMode() {
		RepeatMode mode = null;
		SharedPreferences prefs = getSharedPreferences("com.MelreTor.AghaniKhalijya.AudioActivity",
				MODE_PRIVATE);
		if (prefs != null) {
			// Enum.valueOf never returns null and throws on an unknown name, so the playlist and
			// service fallbacks below run only when no preferences object is returned; with
			// nothing stored the default is OFF.
			mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.getRepeatMode();
			} else {
				if (audioService != null) {
					mode = audioService.getRepeatMode();
				} else {
					mode = RepeatMode.OFF;
				}
			}
		}
		return mode;
	}
	
	final PlaylistMode getShuffleMode() {
		PlaylistMode mode = null;
		SharedPreferences prefs = getSharedPreferences("com.MelreTor.AghaniKhalijya.AudioActivity",
				MODE_PRIVATE);
		if (prefs != null) {
			// Same lookup as getRepeatMode, under the PLAYLIST_MODE key, with SEQUENTIAL as the
			// default.
			mode = PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.getPlaylistMode();
			} else {
				if (audioService != null) {
					mode = audioService.getPlaylistMode();
				} else {
					mode = PlaylistMode.SEQUENTIAL;
				}
			}
		}
		return mode;
	}

	private void savePlayerState() {
		// Stores the first visible row and its pixel offset; for example, row 12 scrolled 30
		// pixels up is saved as index 12 and top -30, which setSelectionFromTop restores.
		int listIndex = getListView().getFirstVisiblePosition();
		View positionView = getListView().getChildAt(0);
		int listTop = positionView == null ? 0 : positionView.getTop();
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putInt("listIndex", listIndex);
				editor.putInt("listTop", listTop);
				if (playlist != null) {
					// The playback state and current index are stored only when a playlist exists.
					editor.putString("playerState", playlist.getPlaybackState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}
	
	final void savePlaylist() {
		Intent intent = new Intent("com.MelreTor.AghaniKhalijya.Audio65215.PlaylistManager.action.SAVE",
				null, this, Audio65215_PlaylistManager.class);
		intent.putExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.FILENAME",
				"Audio65215_playlist.json");
		// The manager saves whichever playlist is registered as current, so this screen's playlist
		// is registered just before the save request.
		Audio65215_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context intentContext, Intent intent) {
			String action = intent.getAction();
    		// Broadcasts are ignored unless the service is playing this screen's playlist.
    		if (hasPlayingPlaylist()) {
				if ("com.MelreTor.AghaniKhalijya.broadcast.STATE_CHANGED".equals(action)) {
					String strState = intent.getStringExtra("com.MelreTor.AghaniKhalijya.extra.STATE");
					intent.getIntExtra("com.MelreTor.AghaniKhalijya.extra.PLAYER_TYPE", 0);
					PlaybackState playerState = PlaybackState.valueOf(strState);
					// Preparing shows the new title and resets the time; Playing syncs the seek
					// bar; Paused starts the time blinking; Stopped resets the bar and time and
					// blanks the title unless it already shows the no_track placeholder. The rows
					// are redrawn after any state change.
					switch (playerState) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayButtons(true);
						if (progressTicker != null && currentTimeView != null) {
							progressTicker.stopBlinking();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Playing:
						updateSeekBar();
						updatePlayButtons(true);
						if (progressTicker != null && currentTimeView != null) {
							progressTicker.stopBlinking();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						updatePlayButtons(false);
						if (progressTicker != null) {
							progressTicker.startBlinking();
						}
						break;
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayButtons(false);
						if (progressTicker != null && currentTimeView != null) {
							progressTicker.stopBlinking();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
					}
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.MelreTor.AghaniKhalijya.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int progress = intent.getIntExtra("com.MelreTor.AghaniKhalijya.extra.SEEK_POSITION", 0);
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.format(progress));
					}
				} else if ("com.MelreTor.AghaniKhalijya.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String newText = intent.getStringExtra("com.MelreTor.AghaniKhalijya.extra.NOW_PLAYING_TEXT");
					// Empty text becomes the no_track placeholder; while the service is stopped,
					// any other new text is blanked unless the title already shows that
					// placeholder.
					if (newText == null || newText.length() == 0) {
						newText = getString(R.string.no_track);
					} else if (audioService != null &&
							audioService.getState() == PlaybackState.Stopped) {
						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track))) {
							newText = "";
						}
					}
					setTrackTitle(newText);
				} else if ("com.MelreTor.AghaniKhalijya.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.MelreTor.AghaniKhalijya.broadcast.ERROR".equals(action)) {
					// A player error replaces the title with its message when one is given.
					String msg = intent.getStringExtra("com.MelreTor.AghaniKhalijya.extra.ERROR_MESSAGE");
					if (msg != null) {
						setTrackTitle(msg);
					}
				}
    		}
		}
	}
	
	/**
	 * Draws the list again when the audio cache loads, gets or loses a track, since that changes
	 * the rows.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			BaseAdapter adapter = (BaseAdapter) getListAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Receives the result broadcasts of the SetRingtoneService started by setAsSound.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context intentContext, Intent intent) {
			String action = intent.getAction();
			if ("com.MelreTor.AghaniKhalijya.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.MelreTor.AghaniKhalijya.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.MelreTor.AghaniKhalijya.Audio65215.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// needPlay is computed before the field is replaced, because it compares the
				// service's playlist with the old local one; a service without a playlist also
				// needs the new one.
				boolean needPlay = audioService != null && (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));
				RepeatMode repeatMode = getRepeatMode();
				PlaylistMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio65215_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					// Modes from the preferences override those stored in the loaded playlist,
					// which is then synced to the service, shown, and saved back.
					playlist = loadedPlaylist;
					playlist.setRepeatMode(repeatMode);
					playlist.setPlaylistMode(shuffleMode);
					syncServicePlaylist(playlist);
					updateListView(getListView());
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();
					if (needPlay) {
						audioService.setPlaylist(playlist);
						audioService.refresh();
					}
					updateSeekBar();
					// If the service is paused on this playlist, the elapsed time starts blinking
					// again.
					if (audioService != null && hasPlayingPlaylist() &&
							audioService.getState() == PlaybackState.Paused) {
						if (progressTicker != null) {
							progressTicker.startBlinking();
						}
		        	}
				}
			} else if ("com.MelreTor.AghaniKhalijya.Audio65215.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// Nothing usable was saved, so the playlist is rebuilt from the resource arrays.
				expandPlaylist();
	        } else if ("com.MelreTor.AghaniKhalijya.Audio65215.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
	        		.equals(action)) {
				// Same steps as for a loaded playlist, but without saving here, since
				// expandPlaylist asks the manager to save after expanding; the spinner ends either
				// way.
				boolean needPlay = audioService != null && (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));
				RepeatMode repeatMode = getRepeatMode();
				PlaylistMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio65215_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.setRepeatMode(repeatMode);
					playlist.setPlaylistMode(shuffleMode);
					syncServicePlaylist(playlist);
					updateListView(getListView());
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (needPlay) {
						audioService.setPlaylist(playlist);
						audioService.refresh();
					}
				}
				hideProgress();
			} else if ("com.MelreTor.AghaniKhalijya.Audio65215.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			} else if ("com.MelreTor.AghaniKhalijya.Audio65215.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				String strStatus = intent.getStringExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.STATUS");
				if (strStatus != null) {
					// Enum.valueOf throws on an unknown status name; only ERROR_EXPANDING stops
					// the spinner.
					PlaylistStatus statusCode = PlaylistStatus.valueOf(strStatus);
					switch (statusCode) {
					case ERROR_EXPANDING:
						hideProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/* Package-private statics for the helpers of this screen */

	/**
	 * Read where the helpers refresh the playback controls; it only tells whether the screen is
	 * enabled.
	 */
	static boolean refreshPlaybackControls() {
		return enabled;
	}

	/**
	 * A paused service makes the elapsed time blink.
	 */
	static void updatePausedState(Audio65215 activity) {
		if (activity.progressTicker != null) {
			activity.progressTicker.startBlinking();
		}
	}

	/**
	 * A pending sync is applied through the list refresh, which starts track 0 when it should.
	 */
	static void scrollToCurrentTrack(Audio65215 activity) {
		activity.updateListView(activity.getListView());
	}

	/**
	 * Clears the pending sync once it has been applied.
	 */
	static void clearPendingScroll(Audio65215 activity) {
		activity.needsSync = false;
	}

	/**
	 * Shows the current shuffle and repeat modes.
	 */
	static void onServiceBound(Audio65215 activity) {
		activity.updateShuffleIndicator(activity.getShuffleMode());
		activity.updateRepeatIndicator(activity.getRepeatMode());
	}

	/**
	 * Forgets the cache service once it is gone.
	 */
	static void onCacheServiceDisconnected(Audio65215 activity) {
		activity.cacheService = null;
	}

	/**
	 * Lets other classes in the package set the elapsed-time text through the lazily found view.
	 */
	static void setCurrentTimeText(Audio65215 activity, String text) {
		activity.setCurrentTime(text);
	}

	/**
	 * The item whose info was fetched is done with.
	 */
	static void resetTrackInfoState(Audio65215 activity) {
		activity.gettingTrackInfo = null;
	}

	/**
	 * New track info is shown from its top.
	 */
	static void prepareTrackInfo(Audio65215 activity) {
		activity.trackInfoScrollY = 0;
	}

	/**
	 * The info fetch is over.
	 */
	static void updateTrackInfoView(Audio65215 activity) {
		activity.trackInfoTask = null;
	}
}
