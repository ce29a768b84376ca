/*
 * Handles the playlist manager's broadcasts for the activity it was constructed with. When a
 * playlist is loaded or expanded, it takes the manager's current playlist and reapplies the
 * activity's stored repeat and shuffle modes. It then syncs that playlist with the audio service,
 * redraws the list and indicators and, when the service had no playlist or the same one, makes the
 * service use it and refresh. A failed load starts an expansion instead, and an ERROR_EXPANDING
 * status only hides the refresh spinner.
 */
package com.MelreTor.AghaniKhalijya;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The broadcast receiver for the Audio63350 playlist manager.
 *
 */
public class Audio63350$PlaylistManagerReceiver extends BroadcastReceiver 
{
  // The parent activity for this receiver.
  final Audio63350 activity;

  /**
   * Constructs a new object that is controlled by the parameter controller.
   *
   * @param audioController the controller.
   */
  public Audio63350$PlaylistManagerReceiver(Audio63350 audioController)
  {
    activity = audioController;
  }

  @Override
  public void onReceive(Context context, Intent intent)
  {
    String intentAction = intent.getAction();

    if ("com.MelreTor.AghaniKhalijya.Audio63350.PlaylistManager.broadcast.PLAYLIST_LOADED"
        .equals(intentAction))
    {
      // Computed before activity.playlist is replaced, so the comparison is against the old
      // playlist; a service holding no playlist at all also counts as playing it.
      boolean wasPlayingPlaylist =
        ((activity.audioService != null) &&
        ((activity.audioService.getPlaylist() == null) ||
        (activity.audioService.getPlaylist().isSamePlaylist(activity.playlist))));
      // The modes come from the activity's preferences, not from the loaded playlist, and are
      // forced onto it so a stored playlist cannot bring back older modes.
      RepeatMode repeatMode = activity.getRepeatMode();
      PlaylistMode playlistMode = activity.getPlaylistMode();

      Playlist playlist = Audio63350_PlaylistManager.getCurrentPlaylist();
      if (playlist != null)
      {
        activity.playlist = playlist;
        activity.playlist.setRepeatMode(repeatMode);
        activity.playlist.setPlaylistMode(playlistMode);

        activity.syncServicePlaylist(activity.playlist);

        activity.refreshList(activity.getListView());
        activity.updateIndicators();

        // Only the load branch saves again, through the manager's current playlist, which now
        // carries the reapplied modes.
        activity.savePlaylist();

        // syncServicePlaylist hands nothing over when the service holds a different playlist; this
        // hands the new one over whenever the service had none or the same one before.
        if (wasPlayingPlaylist)
        {
          activity.audioService.setPlaylist(activity.playlist);
          activity.audioService.refresh();
        }

        // Rereads duration and position from the service now that the list and playlist have
        // changed.
        activity.updateSeekBar();

        // Blink the current time if playback is paused.
        if ((activity.audioService != null) &&
            (activity.isPlayingPlaylist()) &&
            (activity.audioService.getState() == PlaybackState.Paused))
        {
          activity.startBlinking();
        }
      }
    } 
    else if ("com.MelreTor.AghaniKhalijya.Audio63350.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
        .equals(intentAction))
    {
      // The saved playlist could not be loaded, so expand a fresh one.
      activity.expandPlaylist();
    } 
    else if ("com.MelreTor.AghaniKhalijya.Audio63350.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
        .equals(intentAction))
    {
      boolean wasPlayingPlaylist =
          (activity.audioService != null) &&
          ((activity.audioService.getPlaylist() == null) ||
          (activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)));

      RepeatMode repeatMode = activity.getRepeatMode();
      PlaylistMode playlistMode = activity.getPlaylistMode();

      Playlist playlist = Audio63350_PlaylistManager.getCurrentPlaylist();
      if (playlist != null)
      {
        activity.playlist = playlist;
        activity.playlist.setRepeatMode(repeatMode);
        activity.playlist.setPlaylistMode(playlistMode);

        activity.syncServicePlaylist(activity.playlist);

        activity.refreshList(activity.getListView());
        activity.updateIndicators();

        if (wasPlayingPlaylist)
        {
          activity.audioService.setPlaylist(activity.playlist);
          activity.audioService.refresh();
        }
      }
      // Hidden whether or not the manager had a playlist to give back.
      activity.hideRefreshSpinner();
    } 
    else if ("com.MelreTor.AghaniKhalijya.Audio63350.PlaylistManager.broadcast.PLAYLIST_SAVED"
        .equals(intentAction))
    {

    } 
    else if ("com.MelreTor.AghaniKhalijya.Audio63350.PlaylistManager.broadcast.ERROR"
        .equals(intentAction))
    {
      PlaylistStatus playlistStatus;
      String playlistStatusValue =
          intent.getStringExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.STATUS");
      if (playlistStatusValue != null)
      {
        // valueOf throws IllegalArgumentException if the extra names no PlaylistStatus constant.
        playlistStatus = PlaylistStatus.valueOf(playlistStatusValue);
        switch (playlistStatus)
        {
          case ERROR_EXPANDING:
            activity.hideRefreshSpinner();
            break;

          default:
            break;
        }
      }
    }
  }
}
