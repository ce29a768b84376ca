package com.MelreTor.AghaniKhalijya;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * 
 * An {@link IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread.
 */
public class Audio63374_PlaylistManager extends IntentService {

	/**
	 * Action names carry the class-specific segment so each service answers only its own requests.
	 * The EXTRA keys below lack that segment and are the same strings in both services.
	 */
	private static final String ACTION_CANCEL = "com.MelreTor.AghaniKhalijya.Audio63374.PlaylistManager.action.CANCEL";
	private static final String ACTION_EXPAND = "com.MelreTor.AghaniKhalijya.Audio63374.PlaylistManager.action.EXPAND";
	private static final String ACTION_LOAD = "com.MelreTor.AghaniKhalijya.Audio63374.PlaylistManager.action.LOAD";
	private static final String ACTION_PLAYLIST_LOADED = "com.MelreTor.AghaniKhalijya.Audio63374.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.MelreTor.AghaniKhalijya.Audio63374.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "com.MelreTor.AghaniKhalijya.Audio63374.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.MelreTor.AghaniKhalijya.Audio63374.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_SAVE = "com.MelreTor.AghaniKhalijya.Audio63374.PlaylistManager.action.SAVE";
	private static final String ACTION_ERROR = "com.MelreTor.AghaniKhalijya.Audio63374.PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.MelreTor.AghaniKhalijya.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_FILENAME = "com.MelreTor.AghaniKhalijya.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.MelreTor.AghaniKhalijya.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.MelreTor.AghaniKhalijya.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.MelreTor.AghaniKhalijya.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.MelreTor.AghaniKhalijya.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.MelreTor.AghaniKhalijya.PlaylistManager.extra.STATUS";
	private static final String EXTRA_TITLES_RES_ID = "com.MelreTor.AghaniKhalijya.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.MelreTor.AghaniKhalijya.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Status lives in a per-class preferences file, so readStatus can report it without a running
	 * service, and it outlasts the service instance.
	 */
	private final static String PREFS_FILENAME = "com.MelreTor.AghaniKhalijya.Audio63374.PlaylistManager";
	private final static String PREF_STATUS = "STATUS";

	/**
	 * Static, so one current playlist is shared by every instance of this class in the process.
	 * LOAD and EXPAND replace it, and SAVE reads it.
	 */
	private static Playlist currentPlaylist = null;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * reads these fields on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistBuilder expander;
	private volatile PlaylistFile playlistFile;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio63374_PlaylistManager() {
		super("Audio63374_PlaylistManager");
	}

	/**
	 * 
	 * Reads a playlist file from disk and builds a playlist from it, unless
	 * the file is older than maxAge.
	 * <p>
	 * 
	 * @param pFilename
	 *            A String representing the filename of a playlist file.
	 * @param maxAge
	 *            The maximum age of the file in milliseconds; 0 or less
	 *            accepts any age.
	 * @return A Playlist object built from a playlist file, or null.
	 * 
	 * @see PlaylistFile
	 * @see IOException
	 * @see FileNotFoundException
	 */

	private Playlist loadPlaylist(String pFilename, long maxAge) {
		Playlist playlist = null;
		// Stored in the field before reading, so a cancel arriving on the main thread can mark
		// this file CANCELLED mid-read.
		playlistFile = new PlaylistFile();
		if (playlistFile != null) {
			try {
				// Taken before the read, so time spent reading does not count toward the file's
				// age.
				long now = System.currentTimeMillis();
				playlistFile.readFile(this, pFilename);
				// When the file is cancelled or failed, status is left as the caller set it and
				// null is returned.
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					// Example: maxAge 86400000 with a timestamp 90000000 ms ago gives dt > maxAge,
					// so the result is STALE and null. A future timestamp gives dt < 0 and is also
					// stale unless maxAge is 0 or less.
					long dt = now - playlistFile.timestamp;
					if (maxAge <= 0 || (dt >= 0 && dt <= maxAge)) {
						playlist = playlistFile.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// Must stay before the IOException catch. FileNotFoundException is a subclass and
				// would otherwise be reported as ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * 
	 * Returns the PlaylistStatus value stored in the app's private preferences.
	 * <p>
	 * 
	 * @param context
	 *            The ContextWrapper with a reference to the app's context.
	 * @return A PlaylistStatus representing the current status of a playlist.
	 * 
	 * @see ContextWrapper
	 * @see SharedPreferences
	 */

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFS_FILENAME,
				MODE_PRIVATE);
		// A missing key yields UNKNOWN. A stored name that no longer matches a PlaylistStatus
		// constant makes valueOf throw IllegalArgumentException.
		if (settings != null && settings.contains(PREF_STATUS)) {
			ret = PlaylistStatus.valueOf(settings.getString(PREF_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return ret;
	}

	static void setCurrentPlaylist(Playlist aPlaylist) {
		currentPlaylist = aPlaylist;
	}

	/**
	 * 
	 * Saves the passed Playlist to the file indicated by pFilename.
	 * <p>
	 * 
	 * @param pFilename
	 *            A String representing the filename of a file on disk.
	 * 
	 * @param playlist
	 *            A Playlist to save to disk.
	 * 
	 * @see Playlist
	 * @see PlaylistFile
	 * @see IOException
	 */

	private void savePlaylist(Playlist playlist, String pFilename) {
		// A null playlist or a null or empty filename skips writing and ends in ERROR_SAVING with
		// an error broadcast.
		if (playlist != null && pFilename != null && !"".equals(pFilename)) {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the field so onStartCommand can mark it CANCELLED during the write.
			playlistFile = new PlaylistFile(playlist);
			if (playlistFile != null) {
				try {
					playlistFile.writeFile(this, pFilename);
					setStatus(PlaylistStatus.SAVED);
					Intent successIntent = new Intent();
					successIntent.setAction(ACTION_PLAYLIST_SAVED);
					successIntent
							.addCategory(Intent.CATEGORY_DEFAULT);
					successIntent.putExtra(EXTRA_FILENAME,
							pFilename);
					sendBroadcast(successIntent);
					// Returns so a successful save does not fall through to the error handling
					// below; an IOException does fall through.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				return;
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(pFilename, null);
	}

	/**
	 * 
	 * Writes the passed PlaylistStatus to the instance variable and to the
	 * app's private preferences.
	 * <p>
	 * 
	 * @param pStatus
	 *            A PlaylistStatus representing the current status of a playlist.
	 * 
	 * @see SharedPreferences
	 * @see PlaylistStatus
	 */

	private void setStatus(PlaylistStatus pStatus) {
		// Save the passed PlaylistStatus to instance variable
		status = pStatus;
		// commit writes synchronously, so readStatus called elsewhere sees the new value as soon
		// as this returns.
		SharedPreferences settings = getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor prefs = settings.edit();
			if (prefs != null) {
				prefs.putString(PREF_STATUS, pStatus.name());
				prefs.commit();
			}
		}
	}

	/**
	 * 
	 * Broadcasts an Intent with the action ACTION_ERROR, then adds as extras:
	 * key name EXTRA_STATUS value status.name(); key name
	 * EXTRA_FILENAME value pFilename if a filename is provided to the method;
	 * and finally, key name EXTRA_PLAYLIST_ID value pPlaylistId if a Playlist
	 * ID is provided.
	 * <p>
	 * 
	 * @param pFilename
	 *            A String representing the filename of a playlist file.
	 * 
	 * @param pPlaylistId
	 *            A String value representing a Playlist ID.
	 * 
	 * @see Intent
	 */

	private void broadcastError(String pFilename, String pPlaylistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(ACTION_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the status field, so callers set the failure status before calling this.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (pFilename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, pFilename);
		}
		if (pPlaylistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, pPlaylistId);
		}
		sendBroadcast(errorIntent);
	}

	/**
	 * These helpers read the persisted value. A run that stops before a final status leaves
	 * LOADING, SAVING or EXPANDING stored until the next setStatus.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus curStatus = readStatus(context);
		return (curStatus == PlaylistStatus.LOADING
				|| curStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus curStatus = readStatus(context);
		return (curStatus == PlaylistStatus.SAVING
				|| curStatus == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// The file is not marked CANCELLED here while status is SAVING.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
				playlistFile.state = TaskState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Called on the worker thread with a request to process. Only one Intent
	 * is processed at a time, so a long-running request holds up other
	 * requests to this service.
	 */

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set before validating the filename, so isLoadingOrExpanding is true for the
				// whole request.
				setStatus(PlaylistStatus.LOADING);
				// The default max age 86400000 is 24 × 60 × 60 × 1000 ms; 0 or less accepts any
				// age.
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// Handle playlist loading action
					Playlist newPlaylist = loadPlaylist(filename, maxAge);
					// Checked before the null test, so a cancelled load reports CANCELLED_LOADING
					// on the error action rather than NOT_LOADED. cancelled is never cleared here,
					// so after a cancel every later load by this instance takes this branch. A
					// cancelled expander left from an earlier expand does too.
					if (cancelled
							|| (playlistFile != null && playlistFile.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (newPlaylist == null) {
						Intent failureIntent = new Intent();
						failureIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						failureIntent.addCategory(Intent.CATEGORY_DEFAULT);
						failureIntent.putExtra(EXTRA_STATUS, status.name());
						failureIntent.putExtra(EXTRA_FILENAME,
								filename);
						sendBroadcast(failureIntent);
					} else {
						if (newPlaylist != null) {
							Intent successIntent = new Intent();
							successIntent.setAction(ACTION_PLAYLIST_LOADED);
							successIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before broadcasting, so receivers calling getCurrentPlaylist get
							// the new playlist. Status stays FRESH.
							setCurrentPlaylist(newPlaylist);
							successIntent.putExtra(EXTRA_FILENAME,
									filename);
							sendBroadcast(successIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Handle playlist expanding action
				Playlist oldPlaylist = getCurrentPlaylist();
				if (oldPlaylist != null) {
					Playlist newPlaylist = null;
					// Kept for the error broadcasts below.
					String playlistId = oldPlaylist.getId();
					// A missing extra gives 0, which names no resource, so getStringArray below
					// throws Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean savePlaylist = false;
					// A null filename passes this test; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					if (!"".equals(filename)) {
						savePlaylist = intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					// Only catches a cancel that arrives before building. One arriving during the
					// build is seen through expander.isCancelled below.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.getId());
						return;
					} else {
						Resources res = getResources();
						if (res != null) {
							expander = new PlaylistBuilder(oldPlaylist.getId(),
									oldPlaylist.getTitle());
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res
										.getStringArray(descriptionsResId);
								String[] trackTypes = res
										.getStringArray(trackTypesResId);
								newPlaylist = expander
										.setTracks(oldPlaylist.getTracks())
										.setTitle(oldPlaylist.getTitle())
										.setDescription(oldPlaylist.getDescription())
										.setCategory(oldPlaylist.getCategory())
										.addTracks(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (newPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							if (newPlaylist != null) {
								Intent successIntent = new Intent();
								successIntent.setAction(ACTION_PLAYLIST_EXPANDED);
								successIntent
										.addCategory(Intent.CATEGORY_DEFAULT);
								setCurrentPlaylist(newPlaylist);
								successIntent.putExtra(EXTRA_PLAYLIST_ID,
										newPlaylist.getId());
								sendBroadcast(successIntent);
							}
							// Saving runs after the EXPANDED broadcast, so the stored status ends
							// as SAVED or ERROR_SAVING, not EXPANDED.
							if (savePlaylist) {
								savePlaylist(newPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again only after its arguments pass. On bad arguments
				// this value is replaced by ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				// Handle playlist saving action
				final Playlist playlistToSave = getCurrentPlaylist();
				final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlistToSave, saveFilename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Sets the cancelled flag, then cancels the playlist file and the
	 * expander if they exist, before calling stopSelf
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// Handled here on the main thread because IntentService queues intents, so
			// onHandleIntent would see the cancel only after the current request ends.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = TaskState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

}
