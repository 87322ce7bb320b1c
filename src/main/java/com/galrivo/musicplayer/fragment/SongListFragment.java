/*
 * Shows one list of songs (all songs, favorites, history, a playlist, an artist, an album or a
 * folder) in a RecyclerView and connects it to the shared static PlaybackState queue. Arguments
 * from the factory methods are read in onCreate, views are built in onViewCreated and initViews,
 * and LoadSongsTask fills the songs list that the SongAdapter shares by reference. A tap plays a
 * song through PlaySongTask or resumes it. The per-row more button records selectedPosition and
 * opens SongActionDialog, and each of its callbacks here reads that position; the queue edits they
 * make change PlaybackState.playlist, shuffleOrder and currentIndex together before MainActivity
 * refreshes the player.
 */
package com.galrivo.musicplayer.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.zigmabu.mp3musical.R;
import com.galrivo.musicplayer.activity.MainActivity;
import com.galrivo.musicplayer.adapter.SongAdapter;
import com.galrivo.musicplayer.listener.SelectionListener;
import com.galrivo.musicplayer.model.AudioFile;
import com.galrivo.musicplayer.player.PlaybackController;
import com.galrivo.musicplayer.util.AppUtils;
import com.galrivo.musicplayer.util.DialogUtils;
import com.galrivo.musicplayer.util.MediaHelper;
import com.galrivo.musicplayer.util.PlaybackState;
import com.galrivo.musicplayer.util.ToastUtils;
import com.galrivo.musicplayer.view.ProgressHelper;
import com.galrivo.ringdroid.RingdroidEditActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implements the toolbar menu handler and the listener interfaces of the two dialogs it opens, so
 * those dialogs reach it through setTargetFragment.
 */
public class SongListFragment extends Fragment implements Toolbar.OnMenuItemClickListener, PlaylistChooserDialog.PlaylistChooserListener, SongActionDialog.SongActionListener {
    /**
     * Bundle key for the list kind; its value becomes listType and picks the query in
     * LoadSongsTask.
     */
    public static final String MUSIC_LIST_KEY = "music_list";
    /**
     * Selection prefixes that get the artist or album id appended: an id of 12 gives "artist_id =
     * 12", which is passed to MediaHelper.querySongs.
     */
    public static final String ARTIST_SELECTION = "artist_id = ";
    public static final String ALBUM_SELECTION = "album_id = ";

    /**
     * Kind of list to load, taken from the arguments; LoadSongsTask gives 1, 2, 3, 4, 5 and 8
     * their own queries and sends any other value to all songs.
     */
    public int listType = 0;
    /**
     * Set by LoadSongsTask to match the kind loaded (7 for the default case) and copied into
     * PlaybackState.songListType when this list becomes the queue.
     */
    private int songType = 0;

    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private SongAdapter adapter;

    private View loadingView;
    private View emptyView;

    /**
     * Shared by reference with the SongAdapter; after initViews creates it, it is only cleared and
     * refilled, never reassigned.
     */
    private List<AudioFile> songs;

    /**
     * Playlist, artist or album id depending on listType; also copied into
     * PlaybackState.songListId.
     */
    private long songListId;

    /**
     * Row whose more button was pressed last; every SongActionDialog callback reads the song at
     * this index.
     */
    private int selectedPosition = 0;
    /**
     * Only set for folder lists (type 8); passed on to PlaybackState.folderPath.
     */
    private String folderPath = null;
    private SharedPreferences preferences;
    /**
     * Mirrors the boolean stored under "pref_is_grid"; true selects the LinearLayoutManager.
     */
    private boolean isListView = false;

    /**
     * Column count for grid mode, read from resources in onCreate.
     */
    private int gridSpanCount;

    private String title;

    /**
     * Builds a fragment whose arguments carry the list kind, title and list id, read back in
     * onCreate; folder_path is absent, so folderPath stays null.
     */
    public static SongListFragment newInstance(int type, String title, long id) {
        SongListFragment fragment = new SongListFragment();

        Bundle bundle = new Bundle();
        bundle.putInt(MUSIC_LIST_KEY, type);
        bundle.putString("title", title);
        bundle.putLong("song_list_id", id);

        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Same as newInstance plus the folder path that LoadSongsTask searches when the type is 8.
     */
    public static SongListFragment newFolderInstance(int type, String title, long id, String folder) {
        SongListFragment fragment = new SongListFragment();

        Bundle bundle = new Bundle();
        bundle.putInt(MUSIC_LIST_KEY, type);
        bundle.putString("title", title);
        bundle.putLong("song_list_id", id);

        bundle.putString("folder_path", folder);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the fields keep their defaults, so listType 0 falls to the default
        // case and loads all songs.
        if (getArguments() != null) {
            title = getArguments().getString("title");
            songListId = getArguments().getLong("song_list_id");
            listType = getArguments().getInt(MUSIC_LIST_KEY);
            folderPath = getArguments().getString("folder_path");
        }

        // Preferences must be ready here because onViewCreated reads them before initViews picks
        // the layout.
        preferences = AppUtils.getDefaultPreferences(getActivity());

        // Copies the stored shuffle setting into the global PlaybackState each time this fragment
        // is created.
        PlaybackState.shuffleEnabled = preferences.getBoolean("pref_shuffle", false);

        gridSpanCount = getResources().getInteger(R.integer.num_of_cols);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list_musics, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Read the list or grid setting from preferences.
        isListView = preferences.getBoolean("pref_is_grid", false);

        // Initialize views.
        initViews(view);
    }

    /**
     * Syncs isListView with the stored value after setListMode writes it.
     */
    private void readListPreference() {
        isListView = preferences.getBoolean("pref_is_grid", false);
    }

    public String getTitle() {
        return title;
    }

    /**
     * Load songs to the list.
     */
    public void loadSongs() {
        // Runs on the thread pool; onPreExecute shows the loading view on the calling thread
        // before the query starts.
        new LoadSongsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Update information of a song.
     */
    public void updateSong(AudioFile audioFile) {
        // Replaces only the first song with the same id and redraws that row; a song not in the
        // list is ignored.
        for (int i = 0; i < songs.size(); i++) {
            if (audioFile.getId() == songs.get(i).getId()) {
                songs.set(i, audioFile);
                adapter.notifyItemChanged(i);
                break;
            }
        }
    }

    /**
     * Remove a song from list.
     */
    public void removeSong(AudioFile audioFile) {
        // List.remove(Object) drops the first element equal to audioFile by its equals method,
        // then every row is rebound.
        songs.remove(audioFile);
        adapter.notifyDataSetChanged();
    }

    /**
     * Mark the currently playing song in the adapter, or refresh the whole list if it isn't in it.
     */
    public void scrollToPlayingSong() {
        // Looks up the song whose id matches PlaybackState.playingSongId; when found only its row
        // is marked and the method returns, otherwise every row is rebound.
        for (int i = 0; i < songs.size(); i++) {
            if (songs.get(i).getId() == PlaybackState.playingSongId) {
                adapter.notifyPlayingChanged(i);
                return;
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Mark the currently playing song in the adapter.
     */
    public void highlightPlayingSong() {
        // Same search as scrollToPlayingSong, but nothing happens when the playing song is not in
        // this list.
        for (int i = 0; i < songs.size(); i++) {
            if (songs.get(i).getId() == PlaybackState.playingSongId) {
                adapter.notifyPlayingChanged(i);
                break;
            }
        }
    }

    /**
     * Sort the music list.
     */
    public void sortSongs() {
        // The static AudioFile sort settings are set from preferences before Collections.sort
        // orders the list by AudioFile's natural order.
        SharedPreferences preferences = AppUtils.getDefaultPreferences(getActivity());
        AudioFile.sortField = preferences.getInt("pref_sort_by", 0);
        AudioFile.sortDirection = preferences.getInt("pref_sort_order", 0);
        Collections.sort(songs);
        adapter.notifyDataSetChanged();
    }

    /**
     * Order matters: songs must exist before the adapter is built on it, and loadingView must be
     * found before loadSongs, because LoadSongsTask.onPreExecute uses it at once.
     */
    protected void initViews(View view) {
        emptyView = view.findViewById(R.id.text_no_item);
        recyclerView = (RecyclerView) view.findViewById(R.id.rv_list_songs);
        songs = new ArrayList<>();

        // Uses isListView, so onViewCreated must already have read the preference and onCreate set
        // gridSpanCount.
        setLayoutManager(isListView);

        // A tap on a row plays or resumes that song.
        adapter = new SongAdapter(getContext(), songs, new SelectionListener() {
            @Override
            public void onSelected(int position) {
                playSong(position);
            }
        });
        // The more button stores the position for the dialog callbacks and opens SongActionDialog
        // with this fragment as target, so its choices come back to the SongActionListener methods
        // here.
        adapter.setMoreListener(new SongAdapter.MoreClickListener() {
            @Override
            public void onMoreClick(int position) {
                selectedPosition = position;
                SongActionDialog dialog = SongActionDialog.newInstance(songs.get(position).getName(), false);
                dialog.setTargetFragment(SongListFragment.this, 256);
                dialog.show(getActivity().getSupportFragmentManager(), null);
            }
        });

        recyclerView.setAdapter(adapter);

        loadingView = view.findViewById(R.id.loading_layout);

        loadSongs();
    }

    /**
     * True gives a single-column LinearLayoutManager, false a grid of gridSpanCount columns; the
     * new manager is attached at once.
     */
    private void setLayoutManager(boolean isList) {
        if (isList) {
            layoutManager = new LinearLayoutManager(getActivity());
        } else {
            layoutManager = new GridLayoutManager(getActivity(), gridSpanCount);
        }
        recyclerView.setLayoutManager(layoutManager);
    }

    /**
     * Saves the mode, swaps the layout manager and attaches a fresh adapter over the same songs
     * list, so loaded songs stay without a reload.
     */
    public void setListMode(boolean isList) {
        preferences.edit().putBoolean("pref_is_grid", isList).apply();

        setLayoutManager(isList);

        if (layoutManager instanceof GridLayoutManager) {
            ((GridLayoutManager) layoutManager).setSpanCount(gridSpanCount);
        }

        adapter = new SongAdapter(getContext(), songs, new SelectionListener() {
            @Override
            public void onSelected(int position) {
                playSong(position);
            }
        });

        adapter.setMoreListener(new SongAdapter.MoreClickListener() {
            @Override
            public void onMoreClick(int position) {
                selectedPosition = position;
                SongActionDialog dialog = SongActionDialog.newInstance(songs.get(position).getName(), false);
                dialog.setTargetFragment(SongListFragment.this, 256);
                dialog.show(getActivity().getSupportFragmentManager(), null);
            }
        });
        recyclerView.setAdapter(adapter);

        readListPreference();
    }

    /**
     * Refuses to delete the song PlaybackState marks as playing; any other song is deleted only
     * after the user confirms.
     */
    private void confirmDelete(final AudioFile audioFile) {
        if (PlaybackState.playingSongId == audioFile.getId()) {
            ToastUtils.showToastById(getActivity(), R.string.msg_delete_playing_song, Toast.LENGTH_SHORT);
            return;
        }
        DialogUtils
                .showConfirmDialog(getActivity(), getString(R.string.delete), getString(R.string.msg_confirm_delete_song), new DialogUtils.ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        deleteSong(audioFile);
                    }
                });
    }

    /**
     * When the file exists but File.delete fails, nothing changes and no message appears; when the
     * file is already missing, only AppUtils.deleteTrack runs and the failure message is shown.
     */
    private void deleteSong(AudioFile audioFile) {
        File file = new File(audioFile.getFilePath());
        if (file.exists()) {
            if (file.delete()) {

                // AppUtils.deleteTrack gets the song id only after the file is gone.
                AppUtils.deleteTrack(getActivity(), audioFile.getId());

                // Also drops the song from the shared queue, at most one match.
                for (int i = 0; i < PlaybackState.playlist.size(); i++) {
                    if (audioFile.getId() == PlaybackState.playlist.get(i).getId()) {

                        // Removes the value equal to the last queue index before the queue shrinks
                        // by one, so shuffleOrder holds no index past the new end.
                        PlaybackState.shuffleOrder.remove((Integer) (PlaybackState.playlist.size() - 1));
                        PlaybackState.playlist.remove(i);
                        // Keeps currentIndex on the same song: with current 3 and the deleted song
                        // at 1, current becomes 2.
                        if (i < PlaybackState.currentIndex) {
                            PlaybackState.currentIndex--;
                        }

                        break;
                    }
                }

                ((MainActivity) getActivity()).refreshPlayer();

                // The fragment's own list drops the song after the player has been refreshed.
                songs.remove(audioFile);
                adapter.notifyDataSetChanged();

                ToastUtils.showToastById(getActivity(), R.string.msg_delete_song_success, Toast.LENGTH_LONG);
            }
        } else {
            AppUtils.deleteTrack(getActivity(), audioFile.getId());
            ToastUtils.showToastById(getActivity(), R.string.msg_delete_song_failed, Toast.LENGTH_LONG);
        }
    }

    /**
     * Renames the file within its folder and keeps the extension; the path must contain a '/' and
     * a '.'. For "/music/a.mp3" and the input "b" the new path is "/music/b.mp3".
     */
    private void renameSong(final AudioFile audioFile) {
        DialogUtils.showInputDialog(getActivity(), getString(R.string.rename), getString(R.string.msg_song_title_empty), new DialogUtils.InputCallback() {
            @Override
            public void onInput(String newName) {
                String path = audioFile.getFilePath();

                String extension = path.substring(path.lastIndexOf("."));
                String newPath = path.substring(0, path.lastIndexOf("/")) + "/" + newName + extension;

                File oldFile = new File(path);
                File newFile = new File(newPath);
                // The song object changes only after File.renameTo succeeds, so a failed rename
                // leaves the model matching the file.
                if (oldFile.renameTo(newFile)) {
                    audioFile.setName(newName);
                    audioFile.setFilePath(newPath);

                    // Redraws the row the more dialog was opened from, held in selectedPosition.
                    adapter.notifyItemChanged(selectedPosition);

                    // AppUtils.updateTrack gets the renamed song, and a queued entry with the same
                    // id is swapped for this object before the player is refreshed.
                    AppUtils.updateTrack(getActivity(), audioFile);
                    for (int i = 0; i < PlaybackState.playlist.size(); i++) {
                        if (audioFile.getId() == PlaybackState.playlist.get(i).getId()) {
                            PlaybackState.playlist.set(i, audioFile);
                            ((MainActivity) getActivity()).refreshPlayer();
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

    /**
     * Turn shuffle on and play this list.
     */
    public void shuffleAll() {
        // Shuffle is turned on globally and saved, the queue becomes a copy of this list with an
        // empty shuffle order, PlaybackController.playShuffle starts it with this list id, and the
        // sliding panel is expanded.
        PlaybackState.shuffleEnabled = true;

        preferences.edit().putBoolean("pref_shuffle", true).apply();

        PlaybackState.playlist.clear();
        PlaybackState.playlist.addAll(songs);
        PlaybackState.shuffleOrder.clear();

        PlaybackController.playShuffle(getActivity(), songListId);
        ((MainActivity) getActivity()).setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
    }

    /**
     * Out-of-range positions are ignored. A different song starts through PlaySongTask; the song
     * already current is resumed only if paused, and a tap on it while it plays does nothing.
     */
    private void playSong(int position) {
        if (position >= songs.size() || position < 0) return;

        if (songs.get(position).getId() != PlaybackState.playingSongId) {
            new PlaySongTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, position);
        } else {
            if (PlaybackState.isPaused) {
                // The queue came from another list: replace it with this one and save it.
                if (PlaybackState.songListType != songType || songListId != PlaybackState.songListId) {
                    // Rebuilds the queue from this list with currentIndex at the tapped row.
                    PlaybackState.playlist.clear();
                    PlaybackState.playlist.addAll(songs);
                    PlaybackState.songListId = songListId;
                    PlaybackState.currentIndex = position;
                    PlaybackState.playingSongId = songs.get(position).getId();
                    PlaybackState.songListType = songType;

                    // After PlaybackState.rebuildShuffleOrder, the current position is removed, so
                    // for position 4 the value 4 is no longer among the shuffle entries.
                    PlaybackState.shuffleOrder.clear();
                    PlaybackState.rebuildShuffleOrder();
                    PlaybackState.shuffleOrder.remove((Integer) position);

                    ((MainActivity) getActivity()).refreshPlayer();

                    PlaybackState.songListId = songListId;
                    PlaybackState.folderPath = folderPath;
                    PlaybackState.songListType = songType;

                    // The queue's origin and index reach preferences only when the queue was
                    // replaced; resuming from the same list writes nothing.
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putLong("song_list_id", PlaybackState.songListId);
                    editor.putString("path_folder", PlaybackState.folderPath);
                    editor.putInt("song_pos", PlaybackState.currentIndex);
                    editor.putInt("song_type", PlaybackState.songListType);

                    editor.apply();
                }
                // Resumes playback in both cases, after any queue swap.
                PlaybackController.play(getActivity());
            }
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Returns true for the handled items and false for any other id, so the menu system can
        // pass it on.
        int id = item.getItemId();
        boolean isDone = true;

        switch (id) {
            // Adds SearchFragment over the content layout on the back stack, so Back returns here.
            case R.id.action_search: {
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.add(R.id.content_layout, SearchFragment.newInstance()).addToBackStack(null).commit();
                break;
            }
            case R.id.menu_view_grid: {
                setListMode(false);
                break;
            }
            case R.id.menu_view_list: {
                setListMode(true);
                break;
            }
            case R.id.menu_sort_by_az: {
                // Each sort item stores a field and direction pair: A to Z is (0, 0), Z to A (0,
                // 1), time ascending (1, 0), time descending (1, 1).
                saveSortOrder(0, 0);
                break;
            }
            case R.id.menu_sort_by_za: {
                saveSortOrder(0, 1);
                break;
            }
            case R.id.menu_sort_order_time_asc: {
                saveSortOrder(1, 0);
                break;
            }
            case R.id.menu_sort_order_time_desc: {
                saveSortOrder(1, 1);
                break;
            }
            // Clear all songs in history.
            case R.id.action_delete: {
                // An empty stored history string means there is nothing to clear, so only a toast
                // is shown.
                String history = preferences.getString("pref_list_history", "");
                if (history.equals("")) {
                    ToastUtils.showToastById(getActivity(), R.string.msg_no_history, Toast.LENGTH_SHORT);
                } else {
                    confirmClearHistory();
                }
                break;
            }
            default: isDone = false;
        }
        return isDone;
    }

    /**
     * Save sort order to shared preferences and sort the list.
     */
    private void saveSortOrder(int field, int direction) {
        // apply updates the in-memory preferences at once, so sortSongs reads both new values back
        // straight away.
        preferences.edit().putInt("pref_sort_by", field).apply();
        preferences.edit().putInt("pref_sort_order", direction).apply();
        sortSongs();
    }

    /**
     * Show the confirm dialog for clearing all history songs.
     */
    private void confirmClearHistory() {
        DialogUtils
                .showConfirmDialog(getActivity(), getString(R.string.delete_history), getString(R.string.msg_confirm_delete_history), new DialogUtils.ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        // Empties the stored history and reloads, so a history list then shows as
                        // empty.
                        preferences.edit().putString("pref_list_history", "").apply();
                        loadSongs();
                        ToastUtils.showToastById(getActivity(), R.string.msg_delete_history_success, Toast.LENGTH_SHORT);
                    }
                });
    }

    /**
     * Callback methods for Song Action Dialog.
     */

    @Override
    public void onPlayNext() {
        // Moves the selected song to the slot right after currentIndex, removing any queued copy
        // first. Example: queue of 5, current 2, song at 0; current becomes 1, shuffle value 4 is
        // dropped, the song is inserted at 2, shuffle values above 1 rise by one, and 2 goes to
        // the front of shuffleOrder.
        AudioFile nextSong = songs.get(selectedPosition);

        // The playing song can't be placed after itself.
        if (nextSong.getId() == PlaybackState.playingSongId) {
            ToastUtils.showToastById(getActivity(), R.string.msg_not_add_play_next, Toast.LENGTH_SHORT);
            return;
        }

        for (int i = 0; i < PlaybackState.playlist.size(); i++) {
            if (PlaybackState.playlist.get(i).getId() == nextSong.getId()) {
                if (i < PlaybackState.currentIndex) {
                    PlaybackState.currentIndex--;
                }
                PlaybackState.shuffleOrder.remove((Integer) (PlaybackState.playlist.size() - 1));
                PlaybackState.playlist.remove(i);
            }
        }

        PlaybackState.playlist.add(PlaybackState.currentIndex + 1, nextSong);

        // Entries at or past the inserted slot shift up by one so they still refer to the same
        // songs.
        for (int i = 0; i < PlaybackState.shuffleOrder.size(); i++) {
            int p = PlaybackState.shuffleOrder.get(i);
            if (p > PlaybackState.currentIndex) {
                PlaybackState.shuffleOrder.set(i, p + 1);
            }
        }

        PlaybackState.shuffleOrder.add(0, PlaybackState.currentIndex + 1);

        ((MainActivity) getActivity()).refreshPlayer();

        ToastUtils.showToastById(getActivity(), R.string.msg_play_next, Toast.LENGTH_SHORT);
    }

    @Override
    public void onAddToQueue() {
        // Appends the selected song unless it is playing or already queued by id; the new last
        // index goes to the end of shuffleOrder, e.g. 6 when the queue grows from 6 to 7 songs.
        AudioFile addedSong = songs.get(selectedPosition);

        if (addedSong.getId() == PlaybackState.playingSongId) {
            ToastUtils.showToastById(getActivity(), R.string.msg_not_add_play_next, Toast.LENGTH_SHORT);
            return;
        }

        for (int i = 0; i < PlaybackState.playlist.size(); i++) {
            if (PlaybackState.playlist.get(i).getId() == addedSong.getId()) {
                ToastUtils.showToastById(getActivity(), R.string.msg_song_in_queue, Toast.LENGTH_SHORT);
                return;
            }
        }

        PlaybackState.playlist.add(addedSong);
        PlaybackState.shuffleOrder.add(PlaybackState.playlist.size() - 1);

        ((MainActivity) getActivity()).refreshPlayer();

        ToastUtils.showToastById(getActivity(), R.string.msg_add_to_queue, Toast.LENGTH_SHORT);
    }

    @Override
    public void onAddToPlaylist() {
        // Passes the song id to the chooser; its answer arrives in onPlaylistChosen or
        // onNewPlaylist.
        PlaylistChooserDialog dialog = PlaylistChooserDialog.newInstance(songs.get(selectedPosition).getId());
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

        // Details are the artist, album and path lines, shown under the song name as the dialog
        // title.
        String message = String.format("Artist: %s\nAlbum: %s\nPath: %s", song.getArtist(), song.getAlbum(), song.getFilePath());
        DialogUtils.showMessageDialog(getActivity(), song.getName(), message, null);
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
        // Playback is paused first, then the editor opens on the file path; a failure to start it
        // is logged, not rethrown.
        if (!PlaybackState.isPaused) {
            PlaybackController.pause(getActivity());
        }
        String path = songs.get(selectedPosition).getFilePath();
        try {
            Intent intent = new Intent(getActivity(), RingdroidEditActivity.class);
            intent.setAction(Intent.ACTION_EDIT);
            intent.putExtra("was_get_content_intent", false);
            intent.putExtra("file_name", path);

            startActivityForResult(intent, 32);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("Ringdroid", "Couldn't start editor");
        }
    }

    // Callback methods for PlaylistChooserDialog.
    @Override
    public void onPlaylistChosen(final long playlistId, final String playlistName, final long songId) {
        // Choosing an existing playlist replaces its contents after confirmation: the playlist is
        // cleared by id, then the song is added by playlist name.
        DialogUtils.showConfirmDialog(getActivity(), getString(R.string.playlist_exist), getString(R.string.msg_overwrite), new DialogUtils.ConfirmListener() {
            @Override
            public void onConfirm() {
                MediaHelper.clearPlaylist(getActivity(), playlistId);
                MediaHelper.addSongToPlaylist(getActivity(), playlistName, songId);
            }
        });
    }

    @Override
    public void onNewPlaylist(String playlistName, long songId) {
        // A new playlist name goes straight to MediaHelper.addSongToPlaylist with the song id.
        MediaHelper.addSongToPlaylist(getActivity(), playlistName, songId);
    }

    /**
     * AsyncTask for loading songs in background thread.
     */
    private class LoadSongsTask extends AsyncTask<Void, Void, List<AudioFile>> {

        @Override
        protected void onPreExecute() {
            // Runs on the calling thread before the query, leaving only the loading view visible.
            loadingView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
        }

        @Override
        protected List<AudioFile> doInBackground(Void... params) {
            // Runs on a pool thread and also sets songType; e.g. listType 6 falls to the default,
            // sets songType 7 and queries all songs with no selection.
            switch (listType) {
                case 1: {
                    songType = 1;
                    return MediaHelper.getFavoriteSongs(getContext());
                }
                case 2: {
                    songType = 2;
                    return MediaHelper.getHistorySongs(getContext());
                }
                case 3: {
                    songType = 3;
                    return MediaHelper.getPlaylistSongs(getContext(), songListId);
                }
                case 4: {
                    songType = 4;
                    return MediaHelper.querySongs(getContext(), ARTIST_SELECTION + songListId);
                }
                case 5: {
                    songType = 5;
                    return MediaHelper.querySongs(getContext(), ALBUM_SELECTION + songListId);
                }
                case 8: {
                    songType = 8;
                    return MediaHelper.searchSongsByPath(getContext(), folderPath);
                }
                default: {
                    songType = 7;
                    return MediaHelper.querySongs(getContext(), null);
                }
            }
        }

        @Override
        protected void onPostExecute(List<AudioFile> result) {
            loadingView.setVisibility(View.GONE);
            // On a null or empty result only the empty view shows, songs keeps what it held before
            // and the list stays hidden; otherwise the shared list is refilled in place so the
            // adapter sees it.
            if (result == null || result.isEmpty()) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                recyclerView.setVisibility(View.VISIBLE);
                songs.clear();
                songs.addAll(result);
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * AsyncTask that fills the queue with this list in the background, then plays the chosen song.
     */
    private class PlaySongTask extends AsyncTask<Integer, Void, Void> {

        /**
         * Saved in doInBackground so onPostExecute can mark the same row.
         */
        int position = 0;
        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            // Shows a progress dialog on the calling thread while the queue is filled.
            progressDialog = ProgressHelper.showProgress(getActivity(), "Prepare song...");
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Integer... params) {
            // Replaces the shared queue with this list off the main thread and points currentIndex
            // and playingSongId at the tapped song; shuffleOrder is left unchanged here.
            position = params[0];

            PlaybackState.playlist.clear();
            PlaybackState.playlist.addAll(songs);

            PlaybackState.songListId = songListId;
            PlaybackState.folderPath = folderPath;

            PlaybackState.isPaused = false;
            PlaybackState.currentIndex = position;
            PlaybackState.playingSongId = songs.get(position).getId();
            PlaybackState.songListType = songType;

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // The dialog closes, the tapped row is marked as playing, and PlaybackController.play
            // starts the song now set in PlaybackState.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            adapter.notifyPlayingChanged(position);
            PlaybackController.play(getActivity());
        }
    }
}
