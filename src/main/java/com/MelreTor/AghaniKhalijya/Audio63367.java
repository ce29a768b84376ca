/*
 * Shows a fixed list of tracks with player controls, driving playback through a bound AudioService
 * and downloads through a bound AudioCacheService. onStart binds both services and registers four
 * broadcast receivers; onStop saves, unbinds and unregisters them again. The list is either built
 * at once from resource arrays or, when expandable, loaded and expanded by a playlist manager
 * service whose broadcasts hand the result back. The activity keeps its own Playlist and pushes it
 * into the service when a track is played; isPlayingPlaylist compares the two and gates most
 * control updates. Shuffle and repeat modes live in shared preferences, which the getters read
 * first.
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
import android.content.res.AssetManager;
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

public class Audio63367 extends SherlockListActivity implements View.OnClickListener
{
	/**
	 * Name of the file the playlist manager loads, saves and expands into; all three requests pass
	 * it.
	 */
	private static final String PLAYLIST_FILENAME		= "Audio63367_playlist.json";
	/**
	 * Together with PLAYLIST_NAME it forms the playlist id, and it is the asset folder used for
	 * track info when no playlist exists.
	 */
	private static final String AUDIO_FOLDER			= "Audio63367";
	
	private static final String AUDIO_BACKGROUND_COLOR	= "#dedede";

	/**
	 * Ids passed to showDialog; onCreateDialog builds each dialog once and onPrepareDialog fills
	 * it each time it is shown.
	 */
	private static final int ABOUT_DIALOG		= 0;
	private static final int TRACK_INFO_DIALOG	= 2;
	private static final int FETCHING_INFO_DIALOG = 3;
	
	/**
	 * Context-menu group ids: the group picks the action and the item id carries the row position.
	 */
	private static final int SET_AS_RINGTONE_MENU = 1;
	private static final int SET_AS_NOTIFICATION_MENU = 2;
	private static final int SET_AS_ALARM_MENU = 3;
	private static final int SHARE_TRACK		= 4;
	private static final int GET_TRACK_INFO_MENU = 6;
	private static final int PLAY_TRACK = 15;
	private static final int STOP_TRACK = 17;
	private static final int RESET_POSITION = 18;
	private static final int DOWNLOAD_AND_PLAY = 11;
	private static final int DOWNLOAD = 12;
	private static final int PLAY_CACHED = 14;
	private static final int REDOWNLOAD = 19;
	private static final int CLEAR_CACHE = 13;
	private static final int PAUSE_PLAYER = 16;
	
	/**
	 * List position keys go to the activity's own preferences through getPreferences, while the
	 * mode keys go to the shared AUDIO_PREFS file.
	 */
	public static final String LIST_INDEX_PREF			= "listIndex";
	public static final String LIST_TOP_PREF			= "listTop";
	public static final String PLAYER_STATE				= "playerState";
	public static final String CURRENT_TRACK_PREF		= "currentTrack";
	public static final String AUDIO_PREFS				= "com.MelreTor.AghaniKhalijya.AudioActivity";
	public static final String PLAYLIST_MODE_PREF		= "PLAYLIST_MODE";
	public static final String REPEAT_MODE_PREF			= "REPEAT_MODE";
	/**
	 * Keys for values kept in the instance-state bundle across recreation.
	 */
	private static final String GETTING_TRACK_INFO		= "GettingTrackInfo";
	private static final String SHOWING_TRACK_INFO		= "ShowingTrackInfo";
	private static final String TRACK_INFO_TITLE		= "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM		= "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST		= "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR			= "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST	= "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION	= "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y		= "TrackInfoScrollY";
	/**
	 * Holds progressPending, so a spinner asked for before the menu existed is still shown after
	 * recreation.
	 */
	private static final String START_REFRESH_ANIMATION	= "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION		= "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE	= "PlaylistIsExpandable";
	private static final String LIST_STATE				= "listState";
	private static final String STATUS_TEXT				= "StatusText";
	
	private static final boolean USE_DEFAULT		= true;
	private static final int AUDIO_BACKGROUND_RESOURCE = R.drawable.audio63367_background_image;
	private static final String DEFAULT_THEME		= "classic";

	private static final String PLAYLIST_NAME		= "playlist_470092_499528_63367";
	private static boolean defaultFlag = USE_DEFAULT;
	private static HomeUpChecker themeHelper = new HomeUpChecker();
	
	private PlayerType playerType = PlayerType.STREAM;
	AudioService audioService;
	/**
	 * onStop unbinds only when this is true and then clears both binding flags.
	 */
	boolean serviceBound = false;
	/**
	 * Set when a bind is issued so onStart does not bind a second time while the first is still
	 * pending.
	 */
	private boolean bindRequested = false;
	private boolean retainingConfiguration;
	
	/**
	 * Each flag gates one context-menu entry and its handler; all start enabled.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareMenuEnabled = true;
	
	boolean handlerRunning = false;
	private final Handler handler = new Handler();
	
	/**
	 * When true and the service is known, updateListAdapter starts track 0 if the service is idle
	 * or busy with another list, then clears it.
	 */
	boolean needsPlaylistSync;
	private Audio63367$PlaylistManagerReceiver playlistManagerReceiver;
	private Audio63367$SetRingtoneReceiver ringtoneReceiver;
	private Audio63367$AudioServiceReceiver audioServiceReceiver;
	private Audio63367$AudioCacheServiceReceiver cacheServiceReceiver;
	/**
	 * Decides whether onRestart and onStop talk to the playlist manager at all.
	 */
	private boolean playlistExpandable;
	/**
	 * Keeps the refresh item in the options menu; without it onCreateOptionsMenu removes the item.
	 */
	private boolean needRefreshAction;
	/**
	 * -1 means no theme has been picked yet; onCreate then asks ActionBarHelper.
	 */
	int themeId = -1;
	private ImageView backgroundImage;
	private Parcelable listState;
	private MenuItem refreshMenuItem;
	/**
	 * True when a spinner was asked for while refreshMenuItem was still null.
	 */
	private boolean progressPending;
	private int rotation = -1;

	/**
	 * Added to each row position to get the playlist index.
	 */
	private int listOffset;
	/**
	 * One toast is reused so each message replaces the text of the previous one.
	 */
	private Toast toast = null;
	Playlist playlist;
	MetadataTask playlistLoader;
	AudioItem trackBeingFetched;
	MetadataTask fetchTask;
	
	/**
	 * True while the cache service is bound; onStart binds when it is false and onStop unbinds
	 * when it is true.
	 */
	boolean serviceReady;
	
	TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView trackTitleView;
	
	SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Whether the track info dialog is open; saved and restored along with the text fields below,
	 * which onPrepareDialog shows.
	 */
	boolean showingTrackInfo;
	String statusText;
	
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	
	private View trackInfoView;
	private CacheRefreshTask7 trackInfoTask;

	/**
	 * Each connection is handed this activity.
	 */
	private ServiceConnection audioServiceConnection = new AudioServiceConnection63367(this);
	private ServiceConnection cacheServiceConnection = new CacheServiceConnection63367(this);
	AudioCacheService audioCacheService;
	
	/**
	 * Builds the share and status text for one track. A title is followed by the non-empty album,
	 * artist and year in brackets, comma separated, and a remote track adds its URI after a space.
	 * For title Song, no album, artist A and year 1999 the label is Song (A, 1999). A null track
	 * gives an empty label, and the result is always passed through the listening_to format.
	 */
	private String buildTrackLabel(AudioItem track)
	{
		String playlistLabel;
		if (track != null)
		{
			String name = track.getTitle();
			if ((name != null) && (name.length() > 0))
			{
				playlistLabel = name;
				String album = track.getAlbum();
				String artist = track.getArtist();
				String year = track.getYear();
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				if (hasAlbum || hasArtist || hasYear)
				{
					playlistLabel = name + " (";
					if (hasAlbum)
					{
						playlistLabel += album;
						if (hasArtist)
							playlistLabel += ", " + artist;
						if (hasYear)
							playlistLabel += ", " + year;
					}
					else if (hasArtist)
					{
						playlistLabel += artist;
						if (hasYear)
							playlistLabel += ", " + year;
					}
					else if (hasYear)
					{
						playlistLabel += year;
					}
					playlistLabel += ")";
				}
				if (track.isRemote())
				{
					if (playlistLabel.length() > 0)
						playlistLabel += " ";
					playlistLabel += track.getUri();
				}
			}
			else
			{
				// A track with no title falls back to its URI, and a null URI becomes the empty
				// string.
				playlistLabel = track.getUri();
				if ((playlistLabel == null) || (playlistLabel.length() == 0))
					playlistLabel = "";
				else
					playlistLabel = track.getUri();
			}
		}
		else
		{
			playlistLabel = "";
		}
		String prefix = getString(R.string.listening_to, playlistLabel);
		return prefix;
	}

	/*
	 * Uses the service's now-playing text while a track is prepared,
	 * otherwise the current playlist item.
	 */
	private String buildStreamLabel()
	{
		// Stays empty when the service has no prepared track and the playlist has no current
		// index; buildShareIntent then uses the app title.
		String audioLabel = "";
		if ((audioService != null) && audioService.isPrepared())
		{
			String nowPlaying = audioService.getNowPlayingText();
			
			// The no-track message is left out of the label, while a remote track's URI is still
			// added below.
			if ((nowPlaying != null) && (nowPlaying.length() > 0)
					&& !nowPlaying.equals(getString(R.string.no_track)))
			{
				audioLabel = getString(R.string.listening_to, nowPlaying);
			}

			AudioItem currentTrack = audioService.getCurrentItem();
			if ((currentTrack != null) && currentTrack.isRemote())
			{
				if (audioLabel.length() > 0)
					audioLabel += " ";
				audioLabel += currentTrack.getUri();
			}
		}
		else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
		{
			audioLabel = buildTrackLabel(playlist.getCurrentItem());
		}
		return audioLabel;
	}
	
	/**
	 * Hands a track to SetRingtoneService as a ringtone, notification or alarm sound. The checks
	 * run in order: external storage mounted, a playlist present, a valid index, not a live stream
	 * and, for ringtones only, a phone radio. Each failure shows a toast naming the reason. The
	 * receiver registered in onStart listens for the service's set and error broadcasts.
	 */
	private void setAsRingtone(int position, int type)
	{
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			if (playlist != null)
			{
				AudioItem selectedItem = null;
				if (playlist.isValidIndex(position))
					selectedItem = playlist.getItem(position);
				if (selectedItem != null)
				{
					if (selectedItem.getType().isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE))
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.MelreTor.AghaniKhalijya.SetRingtoneService.AUDIO_ITEM", selectedItem);
						intent.putExtra("com.MelreTor.AghaniKhalijya.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						intent.putExtra("com.MelreTor.AghaniKhalijya.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * Asks the playlist manager to load the saved list, with ageLimit in milliseconds as its
	 * maximum age; onCreate passes one day, or 0 when track info is pending. The answer is handled
	 * by the playlist manager receiver.
	 */
	private void startPlaylistLoad(long ageLimit)
	{
		Intent intent = new Intent("com.MelreTor.AghaniKhalijya.Audio63367.PlaylistManager.action.LOAD", null, this, Audio63367_PlaylistManager.class);
		intent.putExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.MAX_AGE_MILLISECS", ageLimit);
		startService(intent);
	}
	/**
	 * Binds the playlist to the list view, restores the saved scroll position and, when asked,
	 * starts the first track. The adapter is created once and after that only given the new
	 * playlist. The sync step needs a known service: without one needsPlaylistSync stays set and
	 * the next call tries again.
	 */
	private void updateListAdapter(ListView list)
	{
		if (list != null)
		{
			if (getListAdapter() == null)
			{
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio63367));
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
				if (adapter != null)
					adapter.setPlaylist(playlist);
			}
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null)
			{
				int index = settings.getInt(LIST_INDEX_PREF, 0);
				int top = settings.getInt(LIST_TOP_PREF, 0);
				// The index and pixel offset come from savePreferences; with none saved the list
				// starts at the top.
				getListView().setSelectionFromTop(index, top);
			}
			
			if (needsPlaylistSync)
			{
				if (playlist != null)
				{
					if (audioService != null)
					{
						boolean serviceListIsCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
						// An idle service, or a prepared one playing a different list, is switched
						// to track 0 of this list; a prepared service already on this list is left
						// alone.
						if (audioService.isIdle() || (audioService.isPrepared() && !serviceListIsCurrentList))
						{
							playTrack(0);
						}
						needsPlaylistSync = false;
					}
				}
			}
		}
	}
	private void updateShuffleIndicator(PlaylistMode mode)
	{
		ImageView indicator = (ImageView)findViewById(R.id.indicator_shuffle);
		if (indicator != null)
		{
			switch (mode)
			{
			case SEQUENTIAL:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			case SHUFFLE:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
				break;
			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			}
		}
	}
	/**
	 * Sets the shuffle mode on the screen's list and on the service's list, redraws the indicator,
	 * stores the mode and shows the toast if one is given. Turning shuffle on reshuffles the
	 * screen's list; the service's list is shuffled as well only when hasSameOrder does not report
	 * the same order as the screen's list. commit writes the preference before returning.
	 */
	private void setShuffleMode(PlaylistMode mode, String toast)
	{
		if (playlist != null)
		{
			playlist.setPlaylistMode(mode);
			if (mode == PlaylistMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist currentPlaylist = null;
		if (audioService != null)
			currentPlaylist = audioService.getPlaylist();
		if (currentPlaylist != null)
		{
			currentPlaylist.setPlaylistMode(mode);
			if (mode == PlaylistMode.SHUFFLE)
				if (playlist != null ? !currentPlaylist.hasSameOrder(playlist) : true)
					currentPlaylist.shuffle();
		}
		updateShuffleIndicator(mode);
		
		SharedPreferences settings = getSharedPreferences(AUDIO_PREFS, MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString(PLAYLIST_MODE_PREF, mode.name());
				editor.commit();
			}
		}
		if (toast != null && toast.length()>0)
			showToast(toast);
	}
	private void updateRepeatIndicator(RepeatMode mode)
	{
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicator != null)
		{
			switch (mode)
			{
			case OFF:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			case ONE_TRACK:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
				break;
			case ALL_TRACKS:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
				break;
			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			}
		}
	}
	/**
	 * Applies the repeat mode to the service and the screen's list, redraws the indicator and
	 * stores the mode, so getRepeatMode returns it from then on. The menu handlers pass a null
	 * toast and the indicator button passes a message.
	 */
	private void setRepeatMode(RepeatMode mode, String toast)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.setRepeatMode(mode);
		updateRepeatIndicator(mode);

		SharedPreferences settings = getSharedPreferences(AUDIO_PREFS, MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString(REPEAT_MODE_PREF, mode.name());
				editor.commit();
			}
		}
		if (toast != null && toast.length()>0)
			showToast(toast);
	}

	/**
	 * Ignores null or empty text; the toast is made on first use.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length()>0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}
	/**
	 * The pause button shows only while playing and while the service plays this screen's list; in
	 * every other case the play button shows. Both buttons are looked up on first use.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		boolean playlistIsPlaying = isPlaying && isPlayingPlaylist();
		
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			if (playlistIsPlaying)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (playlistIsPlaying)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}
	/**
	 * Makes the row at index the current track and asks the service to play it. The list adapter
	 * must already be set, since the track is taken from it. The service gets this list and is
	 * refreshed, auto-play is turned off, and the play intent then carries the index. With no
	 * service reference nothing is sent.
	 */
	private void playTrack(int index)
	{
		// Setting the playlist index selects the track
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		// Trigger player to play the currently selected playlist item
		AudioItem track = (AudioItem)getListAdapter().getItem(index);
		if (track != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.refresh();
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.MelreTor.AghaniKhalijya.extra.TRACK_INDEX", index);
				startService(intent);
				
				// Clearing the cached title view makes the next refreshSeekBar with a prepared
				// track write the service's now-playing text, and setTrackTitle looks the view up
				// again.
				trackTitleView = null;
				
				// While the binding is not marked done, a bind with the same intent is requested;
				// otherwise the seek bar is refreshed at once.
				if (!serviceBound)
				{
					bindRequested = true;
					bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
				}
				else
				{
					refreshSeekBar();
				}
			}
		}
	}
	
	/**
	 * Hands newPlaylist to the service while keeping the service's place in it. If the service has
	 * no list, the new one is set directly. If its list is a separate object from the activity's
	 * playlist field and is not the same playlist as newPlaylist, the method returns and the
	 * service keeps its other list. Otherwise the current index is carried over, the service's
	 * playback state is copied, and the list is set and refreshed. The receivers set the
	 * activity's playlist to newPlaylist before calling.
	 */
	private void applyPlaylist(Playlist newPlaylist)
	{
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null)
			{
				Playlist.prepareSync();
				if (!currentPlaylist.isSameInstance(playlist))
				{
					// Copy the current track
					if (currentPlaylist.isSamePlaylist(newPlaylist))
					{
						// The service list's own index is kept only when the new list's item at it
						// is the service's current item. Otherwise the item is looked up in the new
						// list, first as an object, then by URI. When nothing is found the new list
						// keeps its own index.
						int index = currentPlaylist.getCurrentIndex();
						// For example, with the service at index 3 and its current item also at
						// index 3 of the new list, index 3 is set on the new list.
						if ((!newPlaylist.isValidIndex(index)) || !AudioItem.isSameItem(newPlaylist.getItem(index), audioService.getCurrentItem()))
						{
							index = -1;
							AudioItem item = audioService.getCurrentItem();
							if (item != null)
							{
								index = newPlaylist.indexOf(item);
								if (index == -1)
									index = newPlaylist.indexOfUri(item.getUri());
							}
						}
						if (newPlaylist.isValidIndex(index))
							newPlaylist.setCurrentIndex(index);
					}
					else
					{
						return;
					}
				}
				newPlaylist.setPlaybackState(audioService.getState());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.refresh();
		}
	}

	/**
	 * The view is looked up on first use and then kept.
	 */
	private void setTotalTime(String time)
	{
		if (timeTotalView == null)
			timeTotalView = (TextView)findViewById(R.id.time_total);
		if (timeTotalView != null)
			timeTotalView.setText(time);
	}

	/**
	 * Maps the three RingtoneManager types to display names; any other value throws
	 * IllegalArgumentException. Callers here pass only those three constants.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		String type;
		switch (ringtoneType)
		{
		case RingtoneManager.TYPE_RINGTONE:
			type = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			type = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			type = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return type;
	}

	private void setCurrentTime(String time)
	{
		if (timeCurrentView == null)
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(time);
	}
	
	/**
	 * statusText is updated even when the view is missing, so onSaveInstanceState keeps the title
	 * across recreation.
	 */
	final void setTrackTitle(String title)
	{
		statusText = title;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView!=null)
			trackTitleView.setText(title);
	}

	/**
	 * Rebuilds the playlist through the playlist manager. A new list holding only id, modes and
	 * owner is stored with the manager, and the EXPAND intent names the resource arrays for files,
	 * titles, descriptions and types and asks for a save afterwards. The spinner runs until the
	 * receiver sees PLAYLIST_EXPANDED or an ERROR_EXPANDING status. If no list can be built, a
	 * toast is shown and the current list is redrawn.
	 */
	final void expandPlaylist()
	{
		Intent expandIntent = new Intent("com.MelreTor.AghaniKhalijya.Audio63367.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio63367_PlaylistManager.class);
		
		Playlist newList = new PlaylistBuilder(this).setId(AUDIO_FOLDER + "/" + PLAYLIST_NAME)
				.setExpandMode(ExpandMode.AUTOMATIC).setPlaylistMode(getPlaylistMode())
				.setRepeatMode(getRepeatMode()).setOwner(getClass().getName()).build();
			
		if (newList != null)
		{
			Audio63367_PlaylistManager.setPlaylist(newList);
			expandIntent.putExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.FILES_RES_ID", R.array.Audio63367_track_files);
			expandIntent.putExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio63367_track_titles);
			expandIntent.putExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio63367_track_descriptions);
			expandIntent.putExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio63367_track_types);
			expandIntent.putExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
			expandIntent.putExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(expandIntent);
			showRefreshProgress();
		}
		else
		{
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			updateListAdapter(getListView());
		}
	}
	
	/**
	 * Returns the stored repeat mode, OFF when none is stored. The stored name must match a
	 * RepeatMode constant or valueOf throws. The playlist, then the service, then OFF are used
	 * only when no preferences object is returned.
	 */
	final RepeatMode getRepeatMode()
	{
		RepeatMode mode = null; 
		SharedPreferences settings = getSharedPreferences(AUDIO_PREFS, MODE_PRIVATE);
		if (settings != null)
			mode = RepeatMode.valueOf(settings.getString(REPEAT_MODE_PREF, RepeatMode.OFF.name()));
		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.getRepeatMode();
			else 
			{
				if (audioService != null)
					mode = audioService.getRepeatMode();
				else
					mode = RepeatMode.OFF;
			}
		}
		return mode;
	}
	
	/**
	 * Same lookup for the shuffle mode, with SEQUENTIAL as the default and valueOf throwing on an
	 * unknown stored name.
	 */
	final PlaylistMode getPlaylistMode()
	{
		PlaylistMode mode = null; 
		SharedPreferences settings = getSharedPreferences(AUDIO_PREFS, MODE_PRIVATE);
		if (settings != null)
			mode = PlaylistMode.valueOf(settings.getString(PLAYLIST_MODE_PREF, PlaylistMode.SEQUENTIAL.name()));
		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.getPlaylistMode();
			else 
			{
				if (audioService != null)
					mode = audioService.getPlaylistMode();
				else
					mode = PlaylistMode.SEQUENTIAL;
			}
		}
		return mode;
	}
	
	/**
	 * Stores the list scroll position and the playlist's playback state and current index in the
	 * activity's preferences. For example, with row 12 first visible and its top 30 pixels above
	 * the list edge, index 12 and top -30 are saved, and updateListAdapter restores them through
	 * setSelectionFromTop. An empty list saves top 0. Runs on every pause and before a refresh.
	 */
	private void savePreferences()
	{
		// We need to remember the position of the list
		int index = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		int top = (v == null) ? 0 : v.getTop();
		
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putInt(LIST_INDEX_PREF, index);
				editor.putInt(LIST_TOP_PREF, top);
				if (playlist != null)
				{
					editor.putString(PLAYER_STATE, playlist.getPlaybackState().name());
					editor.putInt(CURRENT_TRACK_PREF, playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}
	
	/**
	 * True only when the service is known, the screen has a list and isSamePlaylist matches the
	 * two; most control updates are skipped otherwise.
	 */
	final boolean isPlayingPlaylist()
	{
		boolean playing = audioService != null && playlist != null && playlist
				.isSamePlaylist(audioService.getPlaylist());
		return playing;
	}

	/**
	 * A missing telephony manager counts as having a phone, so the ringtone entry is still
	 * offered.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		
		return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}
	
	/**
	 * Falls back to the app title when no track label can be built.
	 */
	private Intent buildShareIntent()
	{
		String text = buildStreamLabel();
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("text/plain");
		if (text.length() == 0)
			text = getString(R.string.listening_to, ActionBarHelper.getAppTitle(this, themeId));
		i.putExtra(Intent.EXTRA_TEXT, text);
		return i;
	}

	/**
	 * Without the refresh item the request is remembered in progressPending, and
	 * onCreateOptionsMenu calls this again once the item exists.
	 */
	private void showRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending  = false;
		}
		else
		{
			progressPending  = true;
		}
	}

	/**
	 * Clearing progressPending stops a later menu build from showing the spinner again.
	 */
	final void hideRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(null);
		}
		progressPending  = false;
	}
	
	/**
	 * Brings the seek bar, times and buttons in line with the service. The bar is looked up on
	 * every call because onStop drops it. It is enabled only while the service plays this screen's
	 * list; a prepared track sets the maximum to the duration and the progress to the position,
	 * with -1 from the service shown as 0:00. While playing, progressRunnable is posted to run one
	 * second later. The change listener is set again on each call.
	 */
	final void refreshSeekBar()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if ((audioService != null) && isPlayingPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.isPrepared())
				{
					seekBar.setMax(audioService.getDuration());
					
					if (trackTitleView == null)
						setTrackTitle(audioService.getNowPlayingText());
					
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1)
					{
						setTotalTime(TimeFormatter.format(duration));
					}
					else
					{
						setTotalTime("0:00");
					}
					
					if (audioService.isPlaying())
						seekBar.postDelayed(progressRunnable, 1000);
				}
				else
				{
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBarListener3(this));
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Asks the playlist manager to save the current list to PLAYLIST_FILENAME; the list is stored
	 * with the manager before the service is started.
	 */
	final void savePlaylist()
	{
		Intent intent = new Intent("com.MelreTor.AghaniKhalijya.Audio63367.PlaylistManager.action.SAVE", null, this, Audio63367_PlaylistManager.class);
		intent.putExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio63367_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}

	/* ===================== Helpers for receivers and callbacks ================== */

	static String formatTime(int position)
	{
		return TimeFormatter.format(position);
	}

	static void updateList(Audio63367 activity, ListView list)
	{
		activity.updateListAdapter(list);
	}

	/**
	 * False while the cache service is unbound or the URI is empty; otherwise true only when the
	 * file at the cache path exists. onCreateContextMenu uses it to choose between the download
	 * and delete entries.
	 */
	static boolean isCached(Audio63367 activity, String uri)
	{
		return activity.audioCacheService != null && uri != null && uri.length() > 0
				&& new File(activity.audioCacheService.getPath(uri)).exists();
	}

	static void syncServicePlaylist(Audio63367 activity, Playlist newPlaylist)
	{
		activity.applyPlaylist(newPlaylist);
	}

	static void updatePlayPause(Audio63367 activity, boolean isPlaying)
	{
		activity.updatePlayPauseButtons(isPlaying);
	}

	/**
	 * Each clear helper resets one field and returns the value it stored.
	 */
	static AudioItem clearTrackBeingFetched(Audio63367 activity)
	{
		activity.trackBeingFetched = null;
		return null;
	}

	static int clearTrackInfoScrollY(Audio63367 activity)
	{
		activity.trackInfoScrollY = 0;
		return 0;
	}

	static MetadataTask clearFetchTask(Audio63367 activity)
	{
		activity.fetchTask = null;
		return null;
	}

	static void showCurrentTime(Audio63367 activity, String time)
	{
		activity.setCurrentTime(time);
	}

	// Stops the blinking of the current time and leaves it shown
	static void stopTimeBlink(Audio63367 activity)
	{
		// Nothing happens until both the ticker and the time view exist.
		if ((activity.positionTicker != null) && (activity.timeCurrentView != null))
		{
			activity.positionTicker.stopBlinking();
			activity.timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	static void resetPosition(Audio63367 activity)
	{
		// onStop drops the seek bar, so it is looked up again here.
		if (activity.seekBar == null)
			activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
		if (activity.seekBar != null)
			activity.seekBar.setProgress(0);
		activity.setCurrentTime("0:00");
	}

	static void startTimeBlink(Audio63367 activity)
	{
		// A missing ticker is skipped.
		if (activity.positionTicker != null)
			activity.positionTicker.startBlinking();
	}

	static void updateModeIndicators(Audio63367 activity)
	{
		// Both indicators follow the stored preferences, not the current list.
		activity.updateShuffleIndicator(activity.getPlaylistMode());
		activity.updateRepeatIndicator(activity.getRepeatMode());
	}

	static void playFirstTrack(Audio63367 activity)
	{
		activity.playTrack(0);
	}

	static boolean clearPlaylistSync(Audio63367 activity)
	{
		activity.needsPlaylistSync = false;
		return false;
	}

	static MetadataTask clearPlaylistLoader(Audio63367 activity)
	{
		activity.playlistLoader = null;
		return null;
	}

	/**
	 * Read where the helpers refresh the progress; this screen keeps no state for it.
	 */
	static boolean resetProgressState()
	{
		return false;
	}

	/**
	 * Forgets the cache service once it is gone.
	 */
	void onCacheServiceDisconnected()
	{
		audioCacheService = null;
	}

	/* ===================== Default Override Methods ================== */
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		// The tracker is told before the default back handling runs.
		ActivityTracker.onBackPressed(this);
		super.onBackPressed();
	}
	
	/**
	 * Handles the player buttons and the two mode indicators. Play gives the service this screen's
	 * list and starts its current index, or 0 with no list; pause and stop only send their intents
	 * while a service reference exists.
	 */
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int id = v.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.refresh();
					Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int index = playlist != null ? playlist.getCurrentIndex() : 0;
					startIntent.putExtra("com.MelreTor.AghaniKhalijya.extra.TRACK_INDEX", index);
					startIntent.putExtra("com.MelreTor.AghaniKhalijya.extra.PLAYER_TYPE", 0);
					startService(startIntent);
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null )
				{
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			else if (id == R.id.stop)
			{
				if ( audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			}
			else if (id == R.id.prev)
			{
				// When the service plays this list it steps to the previous track itself;
				// otherwise only the screen's list moves its index and the rows redraw, with no
				// playback started.
				boolean sameAsServicePlaylist = isPlayingPlaylist();
				if (sameAsServicePlaylist)
				{
					Intent prevTrackIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevTrackIntent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();
						BaseAdapter adapter = (BaseAdapter)getListAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next)
			{
				// Same as previous, stepping forward with a manual advance.
				boolean sameAsServicePlaylist = isPlayingPlaylist();
				if (sameAsServicePlaylist)
				{
					Intent nextTrackIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextTrackIntent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.advance(AdvanceReason.MANUAL);
						BaseAdapter adapter = (BaseAdapter)getListAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle_box)
			{
				// Sequential becomes shuffle and any other mode becomes sequential, each with its
				// toast.
				if (getPlaylistMode() == PlaylistMode.SEQUENTIAL)
					setShuffleMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if (id == R.id.indicator_repeat_box)
			{
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
				switch (getRepeatMode())
				{
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}
	
	/**
	 * Runs a context-menu action. The group id picks the action and the item id is the row
	 * position set in onCreateContextMenu; listOffset turns it into a playlist index. Unknown
	 * groups and a -1 id go to the default handling, while known groups return true even when
	 * their checks stop them.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item)
	{
		int position = item.getItemId();
		if (position != -1)
		{
			boolean handled = true;
			int itemIndex = position+listOffset;
			switch (item.getGroupId())
			{
			case SET_AS_RINGTONE_MENU:
				if (ringtoneAllowed)
					setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case SET_AS_NOTIFICATION_MENU:
				if (notificationAllowed)
					setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case SET_AS_ALARM_MENU:
				if (alarmAllowed)
					setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
				break;
			case SHARE_TRACK:
			{
				if (shareAllowed)
				{
					// Shares the track label, or the app title when the label is empty.
					Intent i = null;
					if (playlist != null)
					{
						AudioItem track = playlist.getItem(itemIndex);
						if (track!=null)
						{
							String text = buildTrackLabel(track);
							if (text.length() == 0)
								text = getString(R.string.listening_to, ActionBarHelper.getAppTitle(this, themeId));
							i = new Intent(Intent.ACTION_SEND);
							i.setType("text/plain");
							i.putExtra(Intent.EXTRA_TEXT, text);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (i != null)
						startActivity(i);
				}
				break;
			}
			case GET_TRACK_INFO_MENU:
			{
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(itemIndex);
					if (track != null)
					{
						if (track.getType().isLiveStream())
						{
						}
						else
						{
						}
						// The fetch itself starts in onPrepareDialog, which reads
						// trackBeingFetched.
						trackBeingFetched = track;
						
						showDialog(FETCHING_INFO_DIALOG);
					}
				}
				break;
			}
			case DOWNLOAD_AND_PLAY:
			{
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(itemIndex);
					// Only downloadable files that are not live streams are fetched. A bound cache
					// service is called directly; otherwise it is started with a DOWNLOAD intent
					// carrying the URI and AUTOPLAY true.
					if (track != null && track.isDownloadable() && !track.getType().isLiveStream())
					{
						if (audioCacheService != null)
						{
							audioCacheService.download(track.getUri(), false, true);
						}
						else
						{
							Intent cacheServiceStartIntent = new Intent("com.MelreTor.AghaniKhalijya.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheServiceStartIntent.putExtra("com.MelreTor.AghaniKhalijya.extra.FROM_URI", track.getUri());
							cacheServiceStartIntent.putExtra("com.MelreTor.AghaniKhalijya.extra.AUTOPLAY", true);
							startService(cacheServiceStartIntent);
						}
					}
				}
				break;
			}
			case DOWNLOAD:
			{
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(itemIndex);
					// Same as download-and-play, with AUTOPLAY false.
					if (track != null && track.isDownloadable() && !track.getType().isLiveStream())
					{
						if (audioCacheService != null)
						{
							audioCacheService.download(track.getUri(), false, false);
						}
						else
						{
							Intent cacheServiceStartIntent = new Intent("com.MelreTor.AghaniKhalijya.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheServiceStartIntent.putExtra("com.MelreTor.AghaniKhalijya.extra.FROM_URI", track.getUri());
							cacheServiceStartIntent.putExtra("com.MelreTor.AghaniKhalijya.extra.AUTOPLAY", false);
							startService(cacheServiceStartIntent);
						}
					}
				}
				break;
			}
			case CLEAR_CACHE:
			{
				// Needs a bound cache service; cancelDownload is called with the row's URI.
				if (playlist != null && audioCacheService != null)
				{
					AudioItem track = playlist.getItem(itemIndex);
					if (track != null)
					{
						audioCacheService.cancelDownload(track.getUri());
					}
				}
				break;
			}
			case PLAY_TRACK:
			{
				playTrack(itemIndex);
				break;
			}
			case PLAY_CACHED:
			{
				playTrack(itemIndex);
				break;
			}
			case PAUSE_PLAYER:
				
				// Only the service's current track of this list can be paused; other rows are
				// ignored.
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex))
				{
					audioService.refresh();
					audioService.setAutoPlay(false);
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
				break;
			case STOP_TRACK:
			{
				// Stop follows the same rule as pause.
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex))
				{
					audioService.refresh();
					audioService.setAutoPlay(false);
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			}
			case RESET_POSITION:
			{
				// The service's current track of this list is sought to 0 and its stored cache
				// progress zeroed; any other row only has its stored progress zeroed, and only
				// while the cache service is bound. The rows redraw only when one of these
				// happened.
				boolean refresh = false;
				if (audioService != null && playlist != null)
				{
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex))
					{
						audioService.refresh();
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
							audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
						refresh = true;
					}
					else
					{
						if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
							refresh = true;
						}
					}
				}
				if (refresh)
				{
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter!=null)
						adapter.notifyDataSetChanged();
				}
				break;
			}
			case REDOWNLOAD:
			{
				if (playlist != null)
				{
					// A bound cache service removes the cached copy directly; otherwise the
					// service is started with a DELETE intent for the URI.
					AudioItem track = playlist.getItem(itemIndex);
					if (track != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.deleteItem(track.getUri());
						}
						else
						{
							Intent cacheServiceStartIntent = new Intent("com.MelreTor.AghaniKhalijya.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							cacheServiceStartIntent.putExtra("com.MelreTor.AghaniKhalijya.extra.FROM_URI", track.getUri());
							startService(cacheServiceStartIntent);
						}
					}
				}
				break;
			}
			default:
				handled = false;
				break;
			}
			if (handled)
				return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Builds the screen, restores saved state and starts getting the playlist. The control bar is
	 * inflated from a stub, the buttons are wired to onClick and the theme and background are
	 * applied. A playlist manager that is still busy is left to finish and report by broadcast;
	 * otherwise an expandable list is loaded through the manager and a fixed list is built
	 * straight from the resource arrays.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		boolean gettingTrackInfo = false;
		setContentView(R.layout.audio_list);
		
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null)
		{
			viewStub.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated controls keep their own id.
			viewStub.setInflatedId(-1);
			View controls = viewStub.inflate();
			if (controls == null)
			{
				viewStub.setVisibility(View.GONE);
			}
			else
			{
				TextView trackTitle = (TextView) controls.findViewById(R.id.track_title);
				if (trackTitle != null)
				{
					// A color string that does not parse leaves the title color as it was.
					try
					{
						trackTitle.setTextColor(ColorParser.parse(AUDIO_BACKGROUND_COLOR));
					}
					catch (IllegalArgumentException ex)
					{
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
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);
		View shuffleButton = (View) findViewById(R.id.indicator_shuffle_box);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);
		View repeatButton = (View) findViewById(R.id.indicator_repeat_box);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);
		
		// The theme is looked up only once per instance.
		if (themeId == -1)
		{
			themeId = ActionBarHelper.getThemeStyle(this);
		}
		ActionBar bar = getSupportActionBar();
		if (bar != null)
		{
			ActionBarHelper.setupActionBar(bar, false, themeHelper.shouldUseHomeAsUp(this, DEFAULT_THEME));
			ActionBarHelper.applyTheme(this, bar, themeId);
		}
	
		ListView list = getListView();
		registerForContextMenu(list);
	    
		backgroundImage = (ImageView)findViewById(R.id.background_image);
		if (backgroundImage != null)
		{
			ImageLoader.load(backgroundImage, getResources(), AUDIO_BACKGROUND_RESOURCE);
		}
		View frosting = (View)findViewById(R.id.background_frosting);
		if (frosting != null)
		{
			frosting.setBackgroundColor(0x7f333333);
		}

		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			trackBeingFetched = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			// Track info counts as in progress when a fetch was pending or the dialog was open;
			// either one makes the load below ignore the list's age.
			gettingTrackInfo = (trackBeingFetched != null) ? true : showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT);
			if (statusText != null)
				setTrackTitle(statusText);
			progressPending = savedInstanceState.getBoolean(START_REFRESH_ANIMATION);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}

		// Audio list
		needsPlaylistSync = false;
		// While the manager is loading or expanding, its broadcast delivers the list later, so no
		// new request is started here.
		if (!Audio63367_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio63367_track_types,
					R.array.Audio63367_track_files);
			if (playlistExpandable)
			{
				// Start loading the playlist through the playlist manager service
				needRefreshAction = true;
				
				// One day in milliseconds is the age limit passed to the manager.
				long ageLimit = DateUtils.DAY_IN_MILLIS;
				if (showingTrackInfo||gettingTrackInfo)
				{
					// Disregard the playlist's age
					ageLimit = 0;
				}
				startPlaylistLoad(ageLimit);
			}
			else
			{
				// A fixed list is built from the four resource arrays with the stored modes and
				// shown at once.
				playlist = new PlaylistBuilder(this).setId(AUDIO_FOLDER + "/" + PLAYLIST_NAME).setTrackResources(this, R.array.Audio63367_track_files, R.array.Audio63367_track_titles, R.array.Audio63367_track_descriptions, R.array.Audio63367_track_types).setExpandMode(ExpandMode.AUTOMATIC).setPlaylistMode(getPlaylistMode()).setRepeatMode(getRepeatMode()).setOwner(getClass().getName()).build();
				updateListAdapter(list);
			}
		}
		else
		{
			// After recreation the restored flags are kept; only a fresh start works them out
			// again.
			if (savedInstanceState == null)
			{
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio63367_track_types, R.array.Audio63367_track_files);
				this.needRefreshAction = playlistExpandable;
			}

			if (Audio63367_PlaylistManager.isExpanding(this))
			{
				// A running expansion shows the spinner again.
				showRefreshProgress();
			}
		}
		
		// Volume keys then change the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		ActivityTracker.onCreate(this);
		LifecycleTracker.track(this);
		
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display!=null)
			rotation = display.getRotation();
	}

	/**
	 * Builds the row menu for a valid playlist row; other rows get no entries. Each item takes the
	 * action as group id and the raw row position as item id, which onContextItemSelected turns
	 * back into an index. Track info, download or delete and rewind are offered only when the row
	 * holds a track, and the ringtone entry needs a phone radio.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		int position = info.position+listOffset;
				
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem track = playlist.getItem(position);
			if (track != null)
			{
				menu.setHeaderTitle(track.getTitle());
				menu.add(GET_TRACK_INFO_MENU, info.position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneAllowed)
			{
				if (hasTelephony())
					menu.add(SET_AS_RINGTONE_MENU, info.position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed)
				menu.add(SET_AS_NOTIFICATION_MENU, info.position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmAllowed)
				menu.add(SET_AS_ALARM_MENU, info.position, 0, R.string.audio_context_menu_alarm_sound);
			
			if (shareAllowed)
				menu.add(SHARE_TRACK, info.position, 0, R.string.audio_context_menu_share);

			if (track != null)
			{
				// A remote file is offered for download until it is cached, then for removal from
				// the cache; any track can be rewound.
				if (track.isDownloadable())
				{
					if (isCached(this, track.getUri()))
						menu.add(REDOWNLOAD, info.position, 0, R.string.audio_context_menu_delete_cached);
					else
						menu.add(DOWNLOAD, info.position, 0, R.string.audio_context_menu_download);
				}
				menu.add(RESET_POSITION, info.position, 0, R.string.audio_context_menu_rewind);
			}
		}
	}

	/**
	 * Builds each managed dialog once: the track info dialog around an inflated view, the about
	 * dialog, and an indeterminate progress dialog whose cancel listener gets this activity. Other
	 * ids go to the default.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
		case TRACK_INFO_DIALOG:
		{
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			// trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach its
			// fields and scroll view.
			Dialog dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogClickListener3(this)).setOnCancelListener(new DialogCancelListener3(this)).create();
			return dialog;
		}

		case ABOUT_DIALOG:
		{
			Dialog dialog = AboutDialogFactory.createAboutDialog(this);
			return dialog;
		}
		
		case FETCHING_INFO_DIALOG:
		{
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			dialog.setOnCancelListener(new TaskCancelListener3(this));
			return dialog;
		}

		default:
			return super.onCreateDialog(id);
		}
	}

	/**
	 * Inflates the list menu and the default menu. The share provider receives an intent built
	 * now, so its text reflects the track at menu creation. The refresh item is kept only when
	 * needRefreshAction is set, and a pending spinner is applied to it at once.
	 */
	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu)
	{
		MenuInflater inflater = getSupportMenuInflater();
		
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Show sharing option?
		if (shareMenuEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				ShareActionProvider actionProvider = 
						(ShareActionProvider)shareItem.getActionProvider();
				if (actionProvider != null)
				{
					actionProvider.setShareHistoryFileName("share_history.xml");
					actionProvider.setShareIntent(buildShareIntent());
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		inflater.inflate(R.menu.default_options_menu, menu);
		
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending )
			{
				showRefreshProgress();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Cancels a running fetch, drops the service and fetch references and clears both drawables of
	 * the background image, so the view holds no image after destruction.
	 */
	@Override
	protected void onDestroy()
	{
		ActivityTracker.onDestroy(this);

		super.onDestroy();
		AudioService s = audioService;
		if (fetchTask != null)
		{
			fetchTask.cancel(true);
			fetchTask = null;
		}
		trackBeingFetched = null;
		audioService = null;
		if (backgroundImage != null)
		{
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	@Override
	protected void onListItemClick(ListView list, View view, int position, long id)
	{
		// Positions that give a negative index start nothing; the click still goes to the default
		// handling.
		int trackIndex = position + listOffset;
		if (trackIndex>=0)
			playTrack(trackIndex);

		super.onListItemClick(list, view, position, id);
	}

	/**
	 * Handles options items; handled items return true and the rest go to ActionBarHelper and then
	 * the default. Refresh saves the scroll position before expanding, so updateListAdapter can
	 * restore it. The shuffle items leave handled false, so after setting the mode the item still
	 * reaches ActionBarHelper and the default. Repeat items count as handled only when a playlist
	 * exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
		case R.id.stop:
			if (audioService != null)
			{
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			handled = true;
			break;
		case R.id.refresh:
			savePreferences();
			expandPlaylist();
			handled = true;
			break;
		case R.id.share:
			Intent i = buildShareIntent();
			startActivity(i);
			handled = true;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(PlaylistMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(PlaylistMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.goto_current_track:
		{
			if (playlist != null)
			{
				AudioService s = audioService;
			}
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}
		default:
			break;
		}
		if (handled)
			return true;

		if (ActionBarHelper.handleOptionsItem(this, item))
			return true;
		
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Scroll position and playback state are saved each time the screen leaves the foreground.
	 */
	@Override
	protected void onPause()
	{
		ActivityTracker.onPause(this);
		super.onPause();

		savePreferences();
		retainingConfiguration = false;
	}

	/**
	 * Fills a dialog each time it is shown. For track info, each of artist, album, year, station
	 * and description shows its heading, divider and text only when the text is non-empty, and a
	 * missing title shows a placeholder. For the fetching dialog the info task is chosen by track
	 * kind and stored in fetchTask so onDestroy can cancel it.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == TRACK_INFO_DIALOG)
		{
			if (showingTrackInfo && (trackInfoView != null))
			{
				TextView tv = null; 
				View subhead = null;
				View line = null;

				tv = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (tv != null)
				{
					if ((trackInfoTitle!=null) && (trackInfoTitle.length() > 0))
					{
						tv.setText(trackInfoTitle);
					}
					else
					{
						tv.setText(getString(R.string.track_has_no_title));
					}
				}

				// Artist
				subhead = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
				{
					if (subhead != null)
						subhead.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (subhead != null)
						subhead.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}

				// Album
				subhead = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView)trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
				{
					if (subhead != null)
						subhead.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (subhead != null)
						subhead.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}

				// Year
				subhead = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView)trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
				{
					if (subhead != null)
						subhead.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (subhead != null)
						subhead.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}

				// Station
				subhead = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
				{
					if (subhead != null)
						subhead.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (subhead != null)
						subhead.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}

				// Description
				subhead = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView)trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
				{
					if (subhead != null)
						subhead.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the dialog lays out its text.
						ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scroll != null)
							scroll.post(new ScrollToPositionRunnable4(this, scroll));
					}
				}
				else
				{
					if (subhead != null)
						subhead.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}
			}
		}
		else if (id == FETCHING_INFO_DIALOG)
		{
			AudioItem selectedItem = trackBeingFetched;
			if (selectedItem != null)
			{
				// Live streams go to RemoteTrackInfoTask with the track URI.
				if (selectedItem.getType().isLiveStream())
				{
					trackBeingFetched = selectedItem;
					String trackUrl = selectedItem.getUri();
					RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(new StreamInfoUpdater63367(this, selectedItem));
					fetchTask = remoteTask;
					remoteTask.execute(new String[] { trackUrl });
				}
				else
				{
					trackBeingFetched = selectedItem;
					TrackInfoLoadedHandler callback = new TrackInfoLoadedHandler(this, selectedItem);
					// Assets are opened under the playlist's folder: for folder Audio63367 and URI
					// a.mp3 the path is Audio63367/a.mp3, and an empty folder uses the URI alone.
					// If opening fails, the fetch state is cleared and TrackInfoUpdater2 is posted
					// with the item.
					if (selectedItem.isAsset())
					{
						AssetLoadTask assetTask = new AssetLoadTask(callback);
						fetchTask = assetTask;
						AssetFileDescriptor afd = null;
						try
						{
							String relativeUrl = selectedItem.getUri();
							String relativeFolder = (playlist != null) ? playlist.getFolder() : AUDIO_FOLDER;
							String relativePath;
							if ((relativeFolder == null) || ("".equals(relativeFolder)))
								relativePath = relativeUrl;
							else
								relativePath = relativeFolder + "/" + relativeUrl;
							AssetManager mgr = getAssets();
							afd = mgr.openFd(relativePath);
							assetTask.execute(new AssetFileDescriptor[] { afd });
						}
						catch (IOException e1)
						{
							e1.printStackTrace();
							fetchTask = null;
							trackBeingFetched = null;
							if (handler != null)
								handler.post(new TrackInfoUpdater2(this, selectedItem));
						}
					}
					else
					{
						// Other files go to FileLoadTask with the URI.
						FileLoadTask streamTask = new FileLoadTask(callback);
						fetchTask = streamTask;
						String trackUrl = selectedItem.getUri();
						streamTask.execute(new String[] { trackUrl });
					}
				}
			}
			else
			{
				// Showing the dialog with no track queued posts an error toast instead.
				if (handler != null)
					handler.post(new TrackInfoErrorToast(this));
			}
		}
	}

	/**
	 * Marks the shuffle and repeat submenu entries that match the stored modes; a repeat mode
	 * outside the three listed falls to the default label and marks Off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
		if (shuffle != null)
		{
			SubMenu submenu = shuffle.getSubMenu();
			if (submenu != null)
			{
				MenuItem modeItem = submenu.findItem(getPlaylistMode() == PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (modeItem != null)
					modeItem.setChecked(true);
			}
		}
		
		MenuItem repeat = menu.findItem(R.id.repeat_mode);
		if (repeat != null)
		{
			SubMenu submenu = repeat.getSubMenu();
			if (submenu != null)
			{
				int resId;
				RepeatMode mode = getRepeatMode();
				switch (mode)
				{
				default:
				case OFF:
					resId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					resId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					resId = R.id.repeat_mode_all;
					break;
				}
				MenuItem repeatItem = submenu.findItem(resId);
				if (repeatItem != null)
					repeatItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Only expandable lists react: an EXPANDED status starts a new expansion and a SAVED status
	 * loads the saved list with a one-day age limit; other statuses change nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			ActivityTracker.onRestart();
			PlaylistStatus status = Audio63367_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				// Playlist was saved 
				startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state);
		// The list state is held until onResume applies it.
		listState = state.getParcelable(LIST_STATE);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		if (listState != null)
		{
			// Cleared after use so the saved position is applied once.
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		ActivityTracker.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance()
	{
		// Marks that a configuration change is retaining the instance; onPause resets it.
		retainingConfiguration = true;
		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * Saves list position, any pending track info request, dialog contents and flags, and the
	 * status text. The track info scroll offset is written only while the dialog is open, so
	 * onCreate reads 0 otherwise.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		listState = getListView().onSaveInstanceState();
		outState.putParcelable(LIST_STATE, listState);
		
		if (trackBeingFetched != null)
			outState.putParcelable(GETTING_TRACK_INFO, trackBeingFetched);
		outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null))
		{
			// Get scroll-y
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(START_REFRESH_ANIMATION, progressPending );
		outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(STATUS_TEXT, statusText);
	}

	/**
	 * Binds the services and registers the four receivers, then refreshes the seek bar. Each
	 * receiver is created and registered only while its field is null; onStop unregisters it and
	 * clears the field, so each start registers it once.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		
		ActivityTracker.onStart(this);
		ActionBarHelper.applyActionBarTheme(getSupportActionBar(), themeId);
		
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound)
		{
			if (!bindRequested)
			{
				bindRequested = true;
				// The audio service is bound with a START intent and player type 0.
				Intent intent = new Intent("com.MelreTor.AghaniKhalijya.audio.action.START", null, this, AudioService.class);
				intent.putExtra("com.MelreTor.AghaniKhalijya.extra.PLAYER_TYPE", 0);
				bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
			}
		}
		// The cache service is bound on every start while serviceReady is false.
		if (!serviceReady)
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
		
		if (audioServiceReceiver == null)
		{
			/* Define broadcast receiver filters */
			IntentFilter filter = new IntentFilter("com.MelreTor.AghaniKhalijya.broadcast.STATE_CHANGED");
			filter.addAction("com.MelreTor.AghaniKhalijya.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.MelreTor.AghaniKhalijya.broadcast.POSITION_CHANGED");
			filter.addAction("com.MelreTor.AghaniKhalijya.broadcast.TRACK_CHANGED");
			filter.addAction("com.MelreTor.AghaniKhalijya.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioServiceReceiver = new Audio63367$AudioServiceReceiver(this);
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, filter);
		}

		if (ringtoneReceiver == null)
		{
			/* Define broadcast receiver filters */
			IntentFilter filter = new IntentFilter("com.MelreTor.AghaniKhalijya.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.MelreTor.AghaniKhalijya.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			ringtoneReceiver = new Audio63367$SetRingtoneReceiver(this);
			if (ringtoneReceiver != null)
				registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistManagerReceiver == null)
		{
			/* Define broadcast receiver filters */
			IntentFilter filter = new IntentFilter("com.MelreTor.AghaniKhalijya.Audio63367.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.MelreTor.AghaniKhalijya.Audio63367.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.MelreTor.AghaniKhalijya.Audio63367.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.MelreTor.AghaniKhalijya.Audio63367.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.MelreTor.AghaniKhalijya.Audio63367.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistManagerReceiver = new Audio63367$PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null)
				registerReceiver(playlistManagerReceiver, filter);
		}

		if (cacheServiceReceiver == null)
		{
			// Rows are drawn again when the cache loads, gets or loses a track.
			IntentFilter filter = new IntentFilter("com.MelreTor.AghaniKhalijya.AudioCache.broadcast.LOADED");
			filter.addAction("com.MelreTor.AghaniKhalijya.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.MelreTor.AghaniKhalijya.AudioCache.broadcast.DELETED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			// This receiver gets its activity through the field rather than a constructor.
			cacheServiceReceiver = new Audio63367$AudioCacheServiceReceiver();
			cacheServiceReceiver.activity = this;
			registerReceiver(cacheServiceReceiver, filter);
		}
		
		// Runs last so the controls match any service that is already connected.
		refreshSeekBar();
	}

	/**
	 * Undoes onStart: saves an expandable list unless the manager is already saving or expanding,
	 * cancels the track info task, unbinds both services, unregisters every receiver and drops the
	 * cached title and seek bar views. The spinner is hidden, so the next menu build starts
	 * without it.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		
		if (playlistExpandable && !Audio63367_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();
		
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		
		if (serviceBound)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (serviceReady)
		{
			unbindService(cacheServiceConnection);
			serviceReady = false;
		}
		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		if (cacheServiceReceiver != null)
		{
			unregisterReceiver(cacheServiceReceiver);
			cacheServiceReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
		
		ActivityTracker.onStop(this);
	}

	/**
	 * Blinks the current time while playback is paused; startTimeBlink and stopTimeBlink drive it.
	 */
	ProgressTicker positionTicker = new ProgressTicker(new VisibilityBlinker(this));

	/**
	 * Posted by refreshSeekBar one second after a playing track is shown.
	 */
	Runnable progressRunnable = new ProgressUpdater(this);

	@Override
	protected void onUserLeaveHint() {
		
		AudioService s = audioService;
	}
}
