/*
 * Shows the current playback list from PlaybackState.playlist and lets the user play, rename,
 * delete, share, trim or file a song into a playlist. The adapter works over the very list object
 * held in PlaybackState.playlist, so changes made there appear once the adapter is notified.
 * Tapping a row plays it by setting the shared PlaybackState fields before calling
 * PlaybackController.play. The more button records selectedPosition and opens SongActionDialog,
 * whose callbacks on this fragment all act on the song at that position. A Google Mobile Ads
 * banner is shown only after an ad loads.
 */
package com.galrivo.musicplayer.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.zigmabu.mp3musical.R;
import com.galrivo.musicplayer.activity.MainActivity;
import com.galrivo.musicplayer.adapter.SongAdapter;
import com.galrivo.musicplayer.listener.SelectionListener;
import com.galrivo.musicplayer.model.AudioFile;
import com.galrivo.musicplayer.player.PlaybackController;
import com.galrivo.musicplayer.util.AppUtils;
import com.galrivo.musicplayer.util.DialogUtils;
import com.galrivo.musicplayer.util.Logger;
import com.galrivo.musicplayer.util.MediaHelper;
import com.galrivo.musicplayer.util.PlaybackState;
import com.galrivo.musicplayer.util.ToastUtils;
import com.galrivo.ringdroid.RingdroidEditActivity;

import java.io.File;
import java.util.List;

public class SongListFragment2 extends Fragment implements
        PlaylistChooserDialog.PlaylistChooserListener, SongActionDialog.SongActionListener {

  private SongAdapter songAdapter;
  private List<AudioFile> songs;
  /**
   * Index of the row whose more button was last pressed; every SongActionDialog callback reads its
   * song from here.
   */
  private int selectedPosition = 0;
  /**
   * Row of the song that was playing before the last tap, or -1; notifyPlayingChanged uses it once
   * to redraw just the old and new rows, then resets it.
   */
  private int pendingNotifyPosition = -1;
  /**
   * Row last started by playSong, redrawn together with pendingNotifyPosition.
   */
  private int playingPosition = -1;

  public static SongListFragment2 newInstance() {
    return new SongListFragment2();
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_list_musics_trans, container, false);
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    setupList(view);
    setupAd(view);
  }

  private void setupList(View view) {
    // Shares the list object instead of copying it, so removals from PlaybackState.playlist in
    // deleteSong also shrink songs.
    songs = PlaybackState.playlist;
    songAdapter = new SongAdapter(getContext(), songs, new SelectionListener() {
      @Override
      public void onSelected(int position) {
        playSong(position);
      }
    });
    songAdapter.setMoreListener(new SongAdapter.MoreClickListener() {
      @Override
      public void onMoreClick(int position) {
        selectedPosition = position;
        SongActionDialog dialog = SongActionDialog.newInstance(songs.get(position).getName(), true);
        // Targets this fragment so the dialog can reach it; 256 is the request code passed with
        // it.
        dialog.setTargetFragment(SongListFragment2.this, 256);
        dialog.show(getActivity().getSupportFragmentManager(), null);
      }
    });
    RecyclerView musicListView = view.findViewById(R.id.rv_list_songs);
    musicListView.setLayoutManager(new LinearLayoutManager(getActivity()));
    musicListView.setAdapter(songAdapter);
  }

  private void setupAd(View view) {
    final AdView adView = view.findViewById(R.id.adView);
    // Visibility follows the load result, GONE on failure and VISIBLE once loaded, so a failed
    // request leaves no empty banner.
    adView.setAdListener(new AdListener() {
      @Override
      public void onAdFailedToLoad(int errorCode) {
        super.onAdFailedToLoad(errorCode);
        adView.setVisibility(View.GONE);
      }

      @Override
      public void onAdLoaded() {
        super.onAdLoaded();
        adView.setVisibility(View.VISIBLE);
      }
    });
    AdRequest ad = new AdRequest.Builder().build();
    adView.loadAd(ad);
  }

  private void confirmDelete(final AudioFile song) {
    // A song whose id matches the playing song is refused with a toast; any other song needs a
    // confirmation before deleteSong runs.
    if (PlaybackState.playingSongId == song.getId()) {
      ToastUtils.showToastById(getActivity(), R.string.msg_delete_playing_song, Toast.LENGTH_SHORT);
    } else {
      DialogUtils.showConfirmDialog(getActivity(),
              getString(R.string.delete),
              getString(R.string.msg_confirm_delete_song),
              new DialogUtils.ConfirmListener() {
                @Override
                public void onConfirm() {
                  deleteSong(song);
                }
              });
    }
  }

  private void deleteSong(AudioFile song) {
    // Three outcomes: file present and deleted removes it from the store, the shared list and the
    // screen with a success toast; file present but not deleted changes nothing and shows no
    // toast; file missing removes only the store record and shows the failure message.
    File trackFile = new File(song.getFilePath());
    if (trackFile.exists()) {
      if (trackFile.delete()) {
        AppUtils.deleteTrack(getActivity(), song.getId());
        // The index is found by id so currentIndex can be adjusted before the loop stops at the
        // first match.
        for (int i = 0; i < PlaybackState.playlist.size(); i++) {
          if (song.getId() == PlaybackState.playlist.get(i).getId()) {
            // The playlist shrinks by one, so its last shuffle slot goes too
            PlaybackState.shuffleOrder.remove(Integer.valueOf(PlaybackState.playlist.size() - 1));
            PlaybackState.playlist.remove(song);
            // Removing an entry before the current one shifts the current song down a slot; e.g.
            // removing index 2 while currentIndex is 5 moves that song to index 4, so currentIndex
            // becomes 4.
            if (i < PlaybackState.currentIndex) {
              PlaybackState.currentIndex--;
            }
            break;
          }
        }
        ((MainActivity) getActivity()).updateSong(song, true);
        // A full refresh is used because removing a row shifts every later position.
        songAdapter.notifyDataSetChanged();
        ToastUtils.showToastById(getActivity(), R.string.msg_delete_song_success, Toast.LENGTH_LONG);
      }
    } else {
      AppUtils.deleteTrack(getActivity(), song.getId());
      ToastUtils.showToastById(getActivity(), R.string.msg_delete_song_failed, Toast.LENGTH_LONG);
    }
  }

  private void renameSong(final AudioFile song) {
    DialogUtils.showInputDialog(getActivity(),
            getString(R.string.rename),
            getString(R.string.msg_song_title_empty),
            new DialogUtils.InputCallback() {
              @Override
              public void onInput(String input) {
                String oldSongPath = song.getFilePath();
                // The directory and extension are kept and only the base name changes:
                // "/music/a.mp3" renamed to "b" gives ".mp3" from the last dot and "/music" up to
                // the last slash, so the new path is "/music/b.mp3".
                String ext = oldSongPath.substring(oldSongPath.lastIndexOf("."));
                String newSongPath = oldSongPath.substring(0, oldSongPath.lastIndexOf("/"))
                        + "/" + input + ext;
                File from = new File(oldSongPath);
                File to = new File(newSongPath);
                // The model, the store through AppUtils.updateTrack and the shared playlist are
                // updated only after the file rename succeeds; on failure only the toast appears.
                if (from.renameTo(to)) {
                  song.setName(input);
                  song.setFilePath(newSongPath);
                  // Only the row that opened the menu is redrawn.
                  songAdapter.notifyItemChanged(selectedPosition);
                  AppUtils.updateTrack(getActivity(), song);
                  for (int i = 0; i < PlaybackState.playlist.size(); i++) {
                    if (song.getId() == PlaybackState.playlist.get(i).getId()) {
                      // Writes the renamed song back at the index whose id matches; MainActivity
                      // gets false here, where deleteSong passes true.
                      PlaybackState.playlist.set(i, song);
                      ((MainActivity) getActivity()).updateSong(song, false);
                      break;
                    }
                  }
                  ToastUtils.showToastById(getActivity(), R.string.msg_rename_success, Toast.LENGTH_LONG);
                } else {
                  ToastUtils.showToastById(getActivity(), R.string.msg_rename_failed, Toast.LENGTH_LONG);
                }
              }
            });
  }

  public void notifySongChanged() {
    // songAdapter stays null until setupList runs in onViewCreated, so calls made before then do
    // nothing.
    if (songAdapter != null) {
      Logger.log("xxxx  notifySongChanged");
      songAdapter.notifyDataSetChanged();
    }
  }

  public void notifyPlayingChanged() {
    if (songAdapter != null) {
      // After a tap in playSong only the previous and new playing rows are redrawn and the pending
      // value is cleared, so any later call without a fresh tap falls back to a full refresh.
      if (pendingNotifyPosition >= 0) {
        Logger.log("xxxx  notifySongChanged2 aaaaaaa");
        songAdapter.notifyItemChanged(pendingNotifyPosition);
        songAdapter.notifyItemChanged(playingPosition);
        pendingNotifyPosition = -1;
      } else {
        Logger.log("xxxx  notifySongChanged2");
        songAdapter.notifyDataSetChanged();
      }
    }
  }

  public void scrollToPlaying() {
    // Hands the index of the first row matching playingSongId to the adapter; if no row matches,
    // nothing happens.
    for (int i = 0; i < songs.size(); i++) {
      if (songs.get(i).getId() == PlaybackState.playingSongId) {
        songAdapter.notifyPlayingChanged(i);
        break;
      }
    }
  }

  private void playSong(int position) {
    if (!PlaybackState.playlist.isEmpty()
            && (position < 0
            || position > PlaybackState.playlist.size())) {
      return;
    }

    // A different song becomes the new current song; tapping the song already playing only resumes
    // it when paused and does nothing while it plays.
    if (songs.get(position).getId() != PlaybackState.playingSongId) {
      int i = 0;
      // The outgoing song's row is recorded before playingSongId is overwritten; if that song is
      // not in the list, pendingNotifyPosition keeps its previous value.
      for (AudioFile song : songs) {
        if (PlaybackState.playingSongId == song.getId()) {
          pendingNotifyPosition = i;
          break;
        }
        i++;
      }
      playingPosition = position;
      // The song choice is set up in PlaybackState before play, which is given only the activity.
      PlaybackState.isPaused = false;
      PlaybackState.currentIndex = position;
      PlaybackState.playingSongId = songs.get(position).getId();
      PlaybackController.play(getActivity());
    } else if (PlaybackState.isPaused) {
      PlaybackController.play(getActivity());
    }
  }


  @Override
  public void onPlayNext() {
  }

  @Override
  public void onAddToQueue() {
  }

  @Override
  public void onAddToPlaylist() {
    PlaylistChooserDialog dialog = PlaylistChooserDialog.newInstance(songs.get(selectedPosition).getId());
    // Request code 257 sets this chooser apart from the 256 used for SongActionDialog; its choice
    // comes back through onPlaylistChosen or onNewPlaylist.
    dialog.setTargetFragment(this, 257);
    dialog.show(getActivity().getSupportFragmentManager(), null);
  }

  @Override
  public void onSetAsRingtone() {
    AppUtils.setAsRingtone(getActivity(), songs.get(selectedPosition));
  }

  @Override
  public void onShare() {
    AppUtils.shareAudioFile(getActivity(), songs.get(selectedPosition).getFilePath());
  }

  @Override
  public void onShowDetails() {
    AudioFile song = songs.get(selectedPosition);
    DialogUtils.showMessageDialog(getActivity(), song.getName(),
            String.format("Artist: %s\nAlbum: %s\nPath: %s", song.getArtist(), song.getAlbum(), song.getFilePath()),
            null);
  }

  @Override
  public void onRename() {
    renameSong(songs.get(selectedPosition));
  }

  @Override
  public void onDelete() {
    confirmDelete(songs.get(selectedPosition));
  }

  @Override
  public void onCut() {
    if (!PlaybackState.isPaused) {
      PlaybackController.pause(getActivity());
    }
    String songPath = songs.get(selectedPosition).getFilePath();
    // Any exception while starting the editor is logged and swallowed, leaving playback paused.
    try {
      Intent intent = new Intent(getActivity(), RingdroidEditActivity.class);
      intent.setAction(Intent.ACTION_EDIT);
      // The extras tell the editor which file to open and set was_get_content_intent to false; 32
      // is the request code for its result.
      intent.putExtra("was_get_content_intent", false);
      intent.putExtra("file_name", songPath);
      startActivityForResult(intent, 32);
    } catch (Exception e) {
      e.printStackTrace();
      Log.e("Ringdroid", "Couldn't start editor");
    }
  }

  @Override
  public void onPlaylistChosen(final long playlistId, final String name, final long songId) {
    // Picking an existing playlist asks before overwriting: on confirm the playlist is cleared by
    // id, then the song is added under its name.
    DialogUtils.showConfirmDialog(getActivity(), getString(R.string.playlist_exist),
            getString(R.string.msg_overwrite), new DialogUtils.ConfirmListener() {
              @Override
              public void onConfirm() {
                MediaHelper.clearPlaylist(getActivity(), playlistId);
                MediaHelper.addSongToPlaylist(getActivity(), name, songId);
              }
            });
  }

  @Override
  public void onNewPlaylist(String name, long songId) {
    // A new playlist goes straight to addSongToPlaylist with no confirmation step.
    MediaHelper.addSongToPlaylist(getActivity(), name, songId);
  }
}
