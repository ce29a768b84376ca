/*
 * Handles load, expand and save requests one after another on the IntentService worker thread,
 * choosing the work by Intent action in onHandleIntent and announcing each result with a broadcast
 * that carries the file name, playlist ID or status. A static field holds the playlist in use: a
 * successful load or expansion replaces it, a save writes it out, and other classes use the static
 * getter and setter. Every step stores a PlaylistStatus in a field and in this class's own private
 * SharedPreferences, so the static is... helpers can report progress from any context. CANCEL is
 * caught in onStartCommand on the main thread, which flags the running PlaylistFile or
 * PlaylistBuilder before the worker next checks for cancellation.
 */
package com.MelreTor.AghaniKhalijya;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/*
 * A small Service to manage reading and expansions of playlists in a separate thread.
 */
public class Audio63313_PlaylistManager extends IntentService
{
	/**
	 * Reader or writer of the most recent load or save; held in a field so the main thread, in
	 * onStartCommand and onDestroy, can flag it while the worker is using it, with volatile making
	 * that write visible.
	 */
	private volatile PlaylistFile playlistStore;
	/**
	 * Builder of the most recent expansion, shared with the main thread so it can be cancelled.
	 */
	private volatile PlaylistBuilder expander;
	/**
	 * Set by a CANCEL intent and cleared nowhere in this class, so afterwards a LOAD in this
	 * instance ends as CANCELLED_LOADING and an EXPAND stops before building.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist outlives the service instance; it changes only on a successful load
	 * or expansion or through the setter, and EXPAND and SAVE both read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * In-memory copy of the last status set; sendErrorBroadcast and the NOT_LOADED broadcast read
	 * it, and onDestroy checks it to leave a save running.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	
	
	/*
	 * Loads a playlist from a stored file.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis)
	{
		// Yields a playlist only when the file reads without cancellation or failure and is young
		// enough; otherwise null, with STALE, NOT_FOUND or ERROR_LOADING in status, or LOADING
		// left in place when readFile signals cancellation or failure without an exception.
		Playlist p=null;
		
		// Assigned to the field before the read so a CANCEL arriving meanwhile flags this
		// instance.
		playlistStore=new PlaylistFile();
		if(playlistStore!=null)
		{
			try
			{
				// Taken before the read so the read's own duration is not counted in the age.
				long now=System.currentTimeMillis();
				
				playlistStore.readFile(this, fileName);

				if(!(playlistStore.isCancelled() || playlistStore.hasFailed()))
				{
					long age=now-playlistStore.timestamp;
										
					// Zero or a negative maxAgeMillis disables the check, and a future timestamp
					// (negative age) is treated as stale. Example: now 8000, timestamp 2000, age
					// 6000; maxAgeMillis 5000 gives STALE and null, 10000 gives FRESH and a
					// playlist.
					if(maxAgeMillis>0 && (age<0||age>maxAgeMillis))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						p=playlistStore.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				// Listed before IOException, its superclass, so a missing file is reported as
				// NOT_FOUND and not ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return p;
	}
	
	
	/*
	 * Gets the status of the playlist manager from the shared preferences.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		// Uses the preferences file and key that setStatus writes, letting any component with a
		// context poll progress; returns UNKNOWN before the first setStatus, and since only enum
		// names are stored, valueOf gets a known name.
		PlaylistStatus status=PlaylistStatus.UNKNOWN;
		SharedPreferences prefs=context.getSharedPreferences("com.MelreTor.AghaniKhalijya.Audio63313.PlaylistManager", Context.MODE_PRIVATE);

		if(prefs!=null)
		{
			if(prefs.contains("STATUS"))
			{
				status=PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	
	/*
	 * Sets the currentPlaylist static reference.
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist)
	{
		// Changes the playlist a later EXPAND or SAVE intent will use.
		Audio63313_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	
	/*
	 * Saves the playlist to a stored file.
	 */
	private void savePlaylist(Playlist p, String fileName)
	{
		// With no playlist or no usable name the save fails immediately with ERROR_SAVING and an
		// error broadcast, which is how a SAVE before any load ends.
		if(p==null || fileName==null || "".equals(fileName))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(fileName,null);
		}
		else
		{
			// While SAVING is set, onDestroy leaves this PlaylistFile unflagged.
			setStatus(PlaylistStatus.SAVING);
			playlistStore=new PlaylistFile(p);
			
			if(playlistStore!=null)
			{
				try
				{
					// Only a writeFile that returns normally leads to SAVED and the PLAYLIST_SAVED
					// broadcast.
					playlistStore.writeFile(this, fileName);
					
					setStatus(PlaylistStatus.SAVED);

					// Sending broadcast to the activities that the playlist has been saved
					Intent broadcast=new Intent();
					broadcast.setAction("com.MelreTor.AghaniKhalijya.Audio63313.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.FILENAME", fileName);
					sendBroadcast(broadcast);

				}
				catch (IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					sendErrorBroadcast(fileName,null);
				}
			}
			
		}
	}
	
	
	
	/*
	 * Sets the new status of the playlist reading/expansion service and saves it into the shared
	 * preferences.
	 */
	private void setStatus(PlaylistStatus status)
	{
		// Field first, because sendErrorBroadcast reads it next; commit() is synchronous, so
		// getStatus called by a receiver of the following broadcast returns the new value.
		this.status=status;
		SharedPreferences prefs=getSharedPreferences("com.MelreTor.AghaniKhalijya.Audio63313.PlaylistManager", Context.MODE_PRIVATE);
		
		if(prefs!=null)
		{
			SharedPreferences.Editor editor=prefs.edit();
			if(editor!=null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
			
	}
	
	
	
	/*
	 * In case of error, sends a standard Error broadcast to the Activity(ies) to let them know 
	 * that some work has not been done.
	 */
	private void sendErrorBroadcast(String fileName, String playlistId)
	{
		// The STATUS extra is the only indication of which step failed, so callers set status
		// before calling; FILENAME and PLAYLIST_ID go in only when non-null.
		Intent errorBroadcast=new Intent();
		errorBroadcast.setAction("com.MelreTor.AghaniKhalijya.Audio63313.PlaylistManager.broadcast.ERROR");
		errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		errorBroadcast.putExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.STATUS", status.name());
		if(fileName!=null)
		{
			errorBroadcast.putExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.FILENAME", fileName);
		}
		if(playlistId!=null)
		{
			errorBroadcast.putExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(errorBroadcast);
	}
	
	
	
	/*
	 * Returns true if the PlaylistManager is expanding.
	 */
	static boolean isExpanding(ContextWrapper ctx)
	{
		// Uses the persisted status, not the field, so it also answers from outside the service.
		return (getStatus(ctx)==PlaylistStatus.EXPANDING);
	}
	
	
	
	/*
	 * Returns true if the PlaylistManager is loading or is expanding.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx)
	{
		PlaylistStatus status=getStatus(ctx);
		return (status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING);
	}

	
	
	/*
	 * Returns true if the PlaylistManager is saving or expanding.
	 */
	static boolean isSavingOrExpanding(ContextWrapper ctx)
	{
		// When an EXPAND saves afterwards, savePlaylist replaces EXPANDED with SAVING, so that
		// phase is reported here.
		PlaylistStatus status=getStatus(ctx);
		return (status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING);
	}

	
	
	public Audio63313_PlaylistManager()
	{
		// Names the IntentService worker thread.
		super("Audio63313_PlaylistManager");
	}
	
	

	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	

	
	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish; a pending or running load is flagged cancelled.
		if(status!=PlaylistStatus.SAVING && playlistStore!=null && (playlistStore.isPending() || playlistStore.isRunning()))
		{
			playlistStore.state=TaskState.CANCELLED;
		}
			
		if(expander!=null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	



	/*
	 * Handles the possible actions from the Intents.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{	
		// Runs on the worker thread one queued intent at a time, so load, expand and save never
		// run together; CANCEL alone is handled concurrently, in onStartCommand.
		if(intent!=null)
		{
			final String action=intent.getAction();
			
			
			// Loading if requested
			if("com.MelreTor.AghaniKhalijya.Audio63313.PlaylistManager.action.LOAD".equals(action))
			{			
				setStatus(PlaylistStatus.LOADING);
				String filename=intent.getStringExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.FILENAME");
				// Without the MAX_AGE_MILLISECS extra the limit is 86400000; zero or less disables
				// the age check.
				long maxAge=intent.getLongExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);

				if(filename!=null && !"".equals(filename))
				{
					Playlist p=loadPlaylist(filename,maxAge);

					// CANCELLED_LOADING follows from any of three signals: the service flag, a
					// PlaylistFile flagged during readFile, or an expander still cancelled from an
					// earlier EXPAND.
					if(!cancelled && (playlistStore==null || !playlistStore.isCancelled()) && (expander==null || !expander.isCancelled()))
					{
						if(p==null)
						{
							Intent broadcast=new Intent();
							broadcast.setAction("com.MelreTor.AghaniKhalijya.Audio63313.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the reason: STALE, NOT_FOUND, ERROR_LOADING, or LOADING when
							// readFile signalled failure without throwing.
							broadcast.putExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.STATUS", status.name());
							broadcast.putExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcast);
						}
						else if(p!=null)
						{
							Intent broadcast=new Intent();
							broadcast.setAction("com.MelreTor.AghaniKhalijya.Audio63313.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast so getCurrentPlaylist returns the new
							// playlist to its receivers.
							Audio63313_PlaylistManager.currentPlaylist=p;
							broadcast.putExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcast);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename,null);
					}
				}
				else
				{
					// With no usable FILENAME the load fails without touching any file.
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename,null);
				}
				
			}
			
			
			// Expanding if requested
			else if("com.MelreTor.AghaniKhalijya.Audio63313.PlaylistManager.action.EXPAND".equals(action))
			{				
				setStatus(PlaylistStatus.EXPANDING);
				Playlist p=Audio63313_PlaylistManager.currentPlaylist;
				
				if(p!=null)
				{
					Playlist newP;

					String playlistID=p.getId();
					// Each resource ID defaults to 0, and getStringArray throws
					// Resources.NotFoundException for an ID with no array behind it, so all four
					// must be provided.
					int fileListResID=intent.getIntExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.FILES_RES_ID", 0);
					int titleListResID=intent.getIntExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionListResID=intent.getIntExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypeListResID=intent.getIntExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String fileName=intent.getStringExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.FILENAME");
					// An empty name forces saveAfter to false; a missing name still reads the
					// flag, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfter=(!"".equals(fileName)?intent.getBooleanExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false):false);

					// Do not do expansion if already cancelled
					if(cancelled)
					{
						// Checked before any resources are read; the return bypasses all the
						// result branches below.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null,p.getId());
						newP=null;
						return;
					}
					
					
					// Begin expansion
					else if(p!=null)
					{
						Resources res=getResources();
						if(res!=null)
						{	
							// One new builder per expansion, started from the current ID and
							// title, then filled with the other metadata and the tracks from the
							// four arrays.
							expander=new PlaylistBuilder(p.getId(), p.getTitle());
							if(expander!=null)
							{
								String fileList[]=res.getStringArray(fileListResID);
								String titleList[]=res.getStringArray(titleListResID);
								String descriptionList[]=res.getStringArray(descriptionListResID);
								String trackTypeList[]=res.getStringArray(trackTypeListResID);							
								
								newP=expander
									.setDescription(p.getDescription())
									.setCategory(p.getCategory())
									.setLanguage(p.getLanguage())
									.setImage(p.getImage())
									.addTracks(fileList,titleList,descriptionList,trackTypeList)
									.build()
								;
							}
							else
							{
								newP=null;
							}
						}
						else
						{
							newP=null;
						}
					}
					else
					{
						newP=null;
					}
					
					
					// If expansion was cancelled while running, do not do anything
					if(expander!=null && expander.isCancelled())
					{
						// Tested before newP, so a builder cancelled mid-run reports
						// CANCELLED_EXPANDING even when build returned a playlist.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null,playlistID);
					}
					
					// Expansion successful : update the playlist item (and send broadcast)
					else if(newP!=null)
					{
						// EXPANDED comes before the optional save, which then changes the status
						// to SAVING and on to SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);

						if(newP!=null)
						{
							Intent broadcast=new Intent();
							broadcast.setAction("com.MelreTor.AghaniKhalijya.Audio63313.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast so receivers see the expanded
							// playlist.
							Audio63313_PlaylistManager.currentPlaylist=newP;
							broadcast.putExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.PLAYLIST_ID", newP.getId());
							sendBroadcast(broadcast);
						}

						if(saveAfter)
						{
							savePlaylist(newP, fileName);
						}
						
					}
					
					
					// If expansion had a problem, then do not update the playlist and send error broadcast
					else
					{
						// Reached when getResources or the builder produced nothing, or build
						// returned null.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null,playlistID);
					}
				}
				else
				{
					// No playlist is loaded or set, so nothing can be expanded and no ID is
					// reported.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null,null);
				}
			}
			
			
			// Saving if requested
			else if("com.MelreTor.AghaniKhalijya.Audio63313.PlaylistManager.action.SAVE".equals(action))
			{				
				setStatus(PlaylistStatus.SAVING);
				String fileName=intent.getStringExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.FILENAME");
				// Writes whatever the static reference holds, loaded, expanded or set from
				// outside.
				Playlist currentPlaylist=Audio63313_PlaylistManager.currentPlaylist;
				savePlaylist(currentPlaylist,fileName);
			}
			
			// Cancelling is handled in onStartCommand()
			else if("com.MelreTor.AghaniKhalijya.Audio63313.PlaylistManager.action.CANCEL".equals(action))
			{
			}
			
		}
		
	}

	
	
	/*
	 * CANCEL intents are handled here, as soon as they arrive, while onHandleIntent()
	 * may still be busy with earlier work.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Executes on the main thread as each intent arrives, before queueing, so CANCEL takes
		// effect while onHandleIntent is still working.
		if(intent!=null)
		{
			final String action=intent.getAction();
			
			if("com.MelreTor.AghaniKhalijya.Audio63313.PlaylistManager.action.CANCEL".equals(action))
			{
				// Flags every running task; the worker notices these volatile writes at its next
				// cancellation check.
				cancelled=true;
				if(playlistStore!=null)
					playlistStore.state=TaskState.CANCELLED;
				if(expander!=null)
					expander.cancel();
				// Requests that the system stop the service, which leads to onDestroy.
				stopSelf();
			}
			
		}
		
		// super queues every intent, CANCEL too, for onHandleIntent, where the CANCEL branch is
		// empty.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
