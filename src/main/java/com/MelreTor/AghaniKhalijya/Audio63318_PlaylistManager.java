/*
 * Runs playlist requests one at a time on an IntentService worker thread: it loads a saved
 * playlist file, expands the current playlist with tracks from four string-array resources, and
 * saves the current playlist to a file. Each step records a PlaylistStatus both in a volatile
 * field and in a private SharedPreferences entry, so the static helpers can query progress from
 * any ContextWrapper. The result is kept in a static playlist that SAVE and EXPAND read, so those
 * requests need an earlier successful LOAD or EXPAND, or a setCurrentPlaylist call. Outcomes go
 * out as broadcasts carrying the filename, the playlist id or the status name. A CANCEL request is
 * intercepted in onStartCommand, before queuing, and flags the running PlaylistFile or
 * PlaylistBuilder.
 */
package com.MelreTor.AghaniKhalijya;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService for loading a Playlist from a file or creating a Playlist from XML string array resources.
 * 
 * Handled intents:
 *		- [LOAD] ACTION_LOAD: EXTRA_FILENAME of the Playlist File that should be loaded 
 *		- [EXPAND] ACTION_EXPAND EXTRA_XXX_RES_ID of the XXX String Arrays that are used as input for the expansion process
 *		- [SAVE] ACTION_SAVE: request to store the Playlist set by [LOAD] or [EXPAND] 
 *			EXTRA_FILENAME for the Playlist file
 *		- [CANCEL] ACTION_CANCEL: request to cancel Playlist loading/expanding
 */
public class Audio63318_PlaylistManager extends IntentService {		
	/**
	 * Intent actions accepted by onHandleIntent; the CANCEL action only has an effect in
	 * onStartCommand.
	 */
	static public final String ACTION_LOAD = "com.MelreTor.AghaniKhalijya.Audio63318.PlaylistManager.action.LOAD";
	static public final String ACTION_EXPAND = "com.MelreTor.AghaniKhalijya.Audio63318.PlaylistManager.action.EXPAND";
	static public final String ACTION_SAVE = "com.MelreTor.AghaniKhalijya.Audio63318.PlaylistManager.action.SAVE";
	static public final String ACTION_CANCEL = "com.MelreTor.AghaniKhalijya.Audio63318.PlaylistManager.action.CANCEL";	
	/**
	 * Key in the status preferences; its value is a PlaylistStatus name, written by setStatus and
	 * parsed back by readStatus.
	 */
	static public final String PREFS_KEY_STATUS = "STATUS";
	static public final String EXTRA_STATUS = "com.MelreTor.AghaniKhalijya.PlaylistManager.extra.STATUS";
	static public final String EXTRA_FILENAME = "com.MelreTor.AghaniKhalijya.PlaylistManager.extra.FILENAME";
	/**
	 * Long extra for LOAD; zero or a negative value turns off the age check in loadPlaylist.
	 */
	static public final String EXTRA_MAX_AGE_MILLISECS = "com.MelreTor.AghaniKhalijya.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static public final String EXTRA_FILES_RES_ID = "com.MelreTor.AghaniKhalijya.PlaylistManager.extra.FILES_RES_ID";
	static public final String EXTRA_TITLES_RES_ID = "com.MelreTor.AghaniKhalijya.PlaylistManager.extra.TITLES_RES_ID";
	static public final String EXTRA_DESCRIPTIONS_RES_ID = "com.MelreTor.AghaniKhalijya.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static public final String EXTRA_TRACK_TYPES_RES_ID = "com.MelreTor.AghaniKhalijya.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Boolean extra for EXPAND; when true and a filename is given, the expanded playlist is saved
	 * right after the EXPANDED broadcast.
	 */
	static public final String EXTRA_SAVE_AFTER_EXPANDING = "com.MelreTor.AghaniKhalijya.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static public final String EXTRA_PLAYLIST_ID = "com.MelreTor.AghaniKhalijya.PlaylistManager.extra.PLAYLIST_ID";	
	
	/**
	 * All broadcasts use CATEGORY_DEFAULT; LOADED and SAVED carry EXTRA_FILENAME, EXPANDED carries
	 * EXTRA_PLAYLIST_ID, and NOT_LOADED and ERROR also carry EXTRA_STATUS.
	 */
	static public final String BROADCAST_PLAYLIST_LOADED = 
	  "com.MelreTor.AghaniKhalijya.Audio63318.PlaylistManager.broadcast.PLAYLIST_LOADED"; 
	static public final String BROADCAST_PLAYLIST_NOT_LOADED = 
	  "com.MelreTor.AghaniKhalijya.Audio63318.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"; 
	static public final String BROADCAST_PLAYLIST_EXPANDED = 
		"com.MelreTor.AghaniKhalijya.Audio63318.PlaylistManager.broadcast.PLAYLIST_EXPANDED"; 		
	static public final String BROADCAST_PLAYLIST_SAVED = 
		"com.MelreTor.AghaniKhalijya.Audio63318.PlaylistManager.broadcast.PLAYLIST_SAVED"; 
	static public final String BROADCAST_PLAYLIST_ERROR = 
		"com.MelreTor.AghaniKhalijya.Audio63318.PlaylistManager.broadcast.ERROR";	
	
	/**
	 * PlaylistFile of the latest load or save; volatile because onStartCommand and onDestroy run
	 * on the main thread and mark it cancelled while the worker thread uses it.
	 */
	private volatile PlaylistFile playlistStore;
	private volatile PlaylistBuilder expander;
	/**
	 * Set only by a CANCEL request and not cleared anywhere in this class, so any later LOAD or
	 * EXPAND handled by the same instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Last value passed to setStatus; broadcastError and the NOT_LOADED broadcast report it, and
	 * onDestroy checks it for SAVING.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Playlist shared by every request in the process: it is replaced on a successful LOAD or
	 * EXPAND or through setCurrentPlaylist, and it is the source for EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns a Playlist only when the read was neither cancelled nor failed and the file is
	 * recent enough. Otherwise it returns null with the status set to STALE, NOT_FOUND or
	 * ERROR_LOADING, or left at LOADING when the read was cancelled or failed without throwing.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist loadedPlaylist = null;
		// Stored in the field before reading, so a CANCEL that arrives during readFile flags this
		// same object.
		playlistStore = new PlaylistFile();
		if (playlistStore!=null) {
			try {
				// The time is taken before the read, so the time spent reading is not counted in
				// the file's age.
				long curTime = System.currentTimeMillis();
				playlistStore.readFile(this, filename);
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					long fileAgeMilliseconds = curTime - playlistStore.timestamp;
					// With the default limit of 86,400,000 ms, a file stamped two days earlier has
					// an age of 172,800,000 ms and is STALE. A timestamp later than curTime gives
					// a negative age and is also STALE, and a limit of 0 accepts any age.
					if (maxAgeMilliseconds > 0 && (fileAgeMilliseconds < 0 || fileAgeMilliseconds > maxAgeMilliseconds)) {
						setStatus(PlaylistStatus.STALE);
					} else {					        	
						loadedPlaylist = playlistStore.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}		        	
				}	        	
			} catch (FileNotFoundException fnf_ex) {
				// A missing file is not treated as an I/O error: it becomes NOT_FOUND, and
				// onHandleIntent reports it through the NOT_LOADED broadcast rather than the error
				// broadcast.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException io_ex) {
				io_ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			} 
		}		
		return loadedPlaylist;
	}		
	
	/**
	 * Reads the status that setStatus persisted to the same preference file (mode 0, private to
	 * the app), and returns UNKNOWN when none has been written yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper c) {
		PlaylistStatus rv = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = c.getSharedPreferences("com.MelreTor.AghaniKhalijya.Audio63318.PlaylistManager", 0);
		if (prefs!=null && prefs.contains(PREFS_KEY_STATUS)) {
			return PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}		
		return rv;
	}
	
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
	/**
	 * On success this sets SAVED and broadcasts PLAYLIST_SAVED. A null playlist, a null or empty
	 * filename, or an IOException from writeFile each ends in ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlistToSave, String filename) {
		if (playlistToSave!=null && filename!=null && ! "".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces any PlaylistFile kept from loading, so a later cancel or onDestroy acts on
			// this writer instead.
			playlistStore = new PlaylistFile(playlistToSave);
			if (playlistStore==null) {
				return;
			}
			try {
				playlistStore.writeFile(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcast);
				return;
			} catch(IOException io_ex) {
				io_ex.printStackTrace();
			}				
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit() writes synchronously, so once this returns, readStatus on any thread sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		SharedPreferences prefs = getSharedPreferences("com.MelreTor.AghaniKhalijya.Audio63318.PlaylistManager", 0);
		if (prefs!=null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor!=null) {
				editor.putString(PREFS_KEY_STATUS, s.name());
         		editor.commit();
			}
		}		
	}
	
	/**
	 * EXTRA_STATUS comes from the status field, so callers must set the failing status before
	 * calling this; a null filename or id leaves that extra out.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);		
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename!=null) broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId!=null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(broadcast);
	}
	
	/**
	 * These helpers read the persisted status rather than the field, so any component can use them
	 * without a reference to the running service.
	 */
	static boolean isExpanding(ContextWrapper context) { 
		return (readStatus(context)==PlaylistStatus.EXPANDING); 		
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) { 
		PlaylistStatus status = readStatus(context);
		return (status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING); 		
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) { 
		PlaylistStatus status = readStatus(context);
		return (status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING); 		
	}
	
	// Required by IntentService; the name is used for the worker thread.
	public Audio63318_PlaylistManager() {
		super("Audio63318_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish. Otherwise a pending or running read is marked
		// CANCELLED, and a pending or running expansion is cancelled, before the service is torn
		// down.
		if (status!=PlaylistStatus.SAVING && playlistStore!=null) {
			if (playlistStore.isPending() || playlistStore.isRunning()) playlistStore.state = TaskState.CANCELLED;
         }
		if (expander!=null) {
			if (expander.isPending() || expander.isRunning()) expander.cancel();
		}
		super.onDestroy();
	}	
	
	/**
	 * Invoked on the worker thread for each queued request.
	 */ 
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Computed in int arithmetic: 1000*60*60*24 = 86,400,000, which fits in an int and
				// is widened to long.
				long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24);	// 1 day default
				// A missing or empty filename skips loading and reports ERROR_LOADING through the
				// error broadcast.
				if (filename!=null && ! "".equals(filename)) {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliseconds);
					// Cancellation is checked first, so a playlist that was read is still
					// discarded if any cancel flag is set. An expander left from an earlier,
					// cancelled EXPAND also counts.
					if (cancelled || (playlistStore!=null && playlistStore.isCancelled()) || (expander!=null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (loadedPlaylist == null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);		
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcast);
					} else {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Only a successful load replaces the shared playlist; a failure keeps the
						// previous one.
						currentPlaylist = loadedPlaylist;
						broadcast.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcast);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				// Snapshot of the shared playlist; EXPAND builds a new playlist from it and
				// replaces the shared one only on success.
				Playlist playlistToExpand = currentPlaylist;
				String playlistToExpandId = null;
				if (playlistToExpand!=null) {
					playlistToExpandId = playlistToExpand.getId();
					// Each id defaults to 0 when absent. getStringArray throws
					// Resources.NotFoundException for an id that names no string array, and
					// nothing here catches it.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An absent filename is null, which passes this empty-string test; if saving
					// is requested, savePlaylist then rejects it with ERROR_SAVING.
					boolean saveAfterExpanding = (! "".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.getId());
						return;
					} else if (playlistToExpand!=null) {
						Resources resources = getResources();
						if (resources != null) {
							// Stored in the field before building, so a CANCEL can reach it. The
							// new playlist keeps the source's id and title and takes its
							// description, image, category and existing tracks, and then the
							// resource tracks are added to it.
							expander = new PlaylistBuilder(playlistToExpand.getId(), playlistToExpand.getTitle());							
							if (expander!=null) {
								String[] filesArray = resources.getStringArray(filesResId);
								String[] titlesArray = resources.getStringArray(titlesResId);
								String[] descriptionsArray = resources.getStringArray(descriptionsResId);
								String[] trackTypesArray= resources.getStringArray(trackTypesResId);
								expandedPlaylist = expander
										.setDescription(playlistToExpand.getDescription())
										.setImage(playlistToExpand.getImage())
										.setCategory(playlistToExpand.getCategory())
										.setTracks(playlistToExpand.getTracks())
										.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray)
										.build();	
							}
						}
					}
					// A cancel during the build takes precedence over its result; otherwise a
					// non-null playlist counts as success.
					if (expander!=null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpandId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.getId());
						sendBroadcast(broadcast);
						// The save runs after the EXPANDED broadcast, so listeners hear of the
						// expansion before they hear the save result.
						if (saveAfterExpanding) savePlaylist(expandedPlaylist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistToExpandId);
					}
				} else {
					// With no shared playlist the id is still null, so this error broadcast
					// carries no EXTRA_PLAYLIST_ID.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistToExpandId);
				}	
			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is set here and again inside savePlaylist; a null shared playlist leads
				// to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));				
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread, so a cancel request takes effect before the queued intents are handled.
		if (intent!=null && ACTION_CANCEL.equals(intent.getAction())) {			
			// The worker thread sees these flags through the volatile fields. stopSelf() then asks
			// for the service to stop, which leads to onDestroy.
			cancelled = true;
			if (playlistStore!=null) playlistStore.state = TaskState.CANCELLED;
			if (expander!=null) expander.cancel();
			stopSelf();
		}
		// The cancel intent is still passed on to be queued, and onHandleIntent ignores it when it
		// comes up.
		return super.onStartCommand(intent, flags, startId);
	}		

}
