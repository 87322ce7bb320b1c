/*
 * Searches songs by name and acts on the results. When the view is created a background task loads
 * songs through MediaHelper.querySongs into allSongs, and each query change rebuilds
 * filteredSongs, the list the adapter shows. Tapping a result replaces the shared PlaybackState
 * queue with that one song, starts playback, expands the player panel and closes the search. The
 * More button records the row in selectedPosition and opens SongActionDialog, whose callbacks here
 * act on that row. Queue edits keep PlaybackState.playlist, currentIndex and shuffleOrder
 * consistent with each other.
 */
package com.galrivo.musicplayer.fragment;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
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
import com.galrivo.ringdroid.RingdroidEditActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class SearchFragment extends Fragment implements PlaylistChooserDialog.PlaylistChooserListener,
        SongActionDialog.SongActionListener {

    private SearchView searchView;
    private RecyclerView recyclerView;
    /**
     * allSongs holds the full loaded set. filteredSongs is the subset on screen and is the list
     * handed to the adapter, so after setup it is only cleared and refilled, never reassigned.
     */
    private List<AudioFile> allSongs, filteredSongs;
    private SongAdapter songAdapter;
    /**
     * Index into filteredSongs recorded when More is tapped; each action callback reads it, so it
     * refers to the filtered list as it was at that tap.
     */
    private int selectedPosition;
    private View loadingLayout;
    private View emptyView;

    public static SearchFragment newInstance() {
        return new SearchFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_search, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupToolbar(view);
        setupSearch(view);

        // Runs on the thread pool so this load does not wait behind other AsyncTasks on the
        // default serial executor.
        new SongLoaderTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void setupToolbar(View view) {
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeSearch();
            }
        });
    }

    private void setupSearch(View view) {
        searchView = (SearchView) view.findViewById(R.id.search);
        // Expands the SearchView at once so the field is ready for typing.
        searchView.onActionViewExpanded();

        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submit adds nothing because filtering already ran on every text change;
                // returning true marks the event handled.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                filterSongs(query);
                return true;
            }
        });

        loadingLayout = view.findViewById(R.id.loading_layout);
        emptyView = view.findViewById(R.id.text_no_item);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        allSongs = new ArrayList<>();
        filteredSongs = new ArrayList<>();

        songAdapter = new SongAdapter(getContext(), filteredSongs, new SelectionListener() {
            @Override
            public void onSelected(int position) {
                playSong(position);
            }
        });

        songAdapter.setMoreListener(new SongAdapter.MoreClickListener() {
            @Override
            public void onMoreClick(int position) {
                selectedPosition = position;
                // The dialog gets the song name and two flags and reports back to this fragment as
                // its target, with request code 256.
                SongActionDialog dialog = SongActionDialog.newInstance(filteredSongs.get(position).getName(),
                        false, true);
                dialog.setTargetFragment(SearchFragment.this, 256);
                dialog.show(getActivity().getSupportFragmentManager(), null);
            }
        });

        recyclerView.setAdapter(songAdapter);
    }

    private void filterSongs(String keyword) {
        filteredSongs.clear();
        // A blank or whitespace-only query restores the full list.
        if (keyword.trim().equals("")) {
            filteredSongs.addAll(allSongs);
        } else {
            for (AudioFile song : allSongs) {
                // Case-insensitive substring match, so "LOVE" matches "Lovely Day"; the keyword is
                // not trimmed here, so a leading space stays part of the match.
                if (song.getName().toLowerCase().contains(keyword.toLowerCase())) {
                    filteredSongs.add(song);
                }
            }
        }

        // No results swaps the list for the empty view.
        if (filteredSongs.isEmpty()) {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }

        songAdapter.notifyDataSetChanged();
    }

    /**
     * The whole queue is replaced by this single song, so currentIndex is 0; songListType 7 and
     * songListId -1 are set alongside it.
     */
    private void playSong(int index) {
        PlaybackState.isPaused = false;

        PlaybackState.playlist.clear();
        PlaybackState.playlist.add(filteredSongs.get(index));
        PlaybackState.currentIndex = 0;
        PlaybackState.songListType = 7;
        PlaybackState.songListId = -1;
        PlaybackState.playingSongId = filteredSongs.get(index).getId();

        songAdapter.notifyDataSetChanged();

        PlaybackController.play(getActivity());
        ((MainActivity) getActivity()).setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);

        closeSearch();
    }

    private void closeSearch() {
        // Collapsing clears the search field, then popping returns to the screen underneath.
        searchView.onActionViewCollapsed();
        getActivity().getSupportFragmentManager().popBackStack();
    }

    @Override
    public void onPlayNext() {
        AudioFile audioFile = filteredSongs.get(selectedPosition);
        // The playing song is never queued right after itself.
        if (audioFile.getId() == PlaybackState.playingSongId) {
            ToastUtils.showToastById(getActivity(), R.string.msg_not_add_play_next, Toast.LENGTH_SHORT);
        } else {
            // If song exists in old position, we need to adjust
            // both the song index and the shuffle index
            for (int i = 0; i < PlaybackState.playlist.size(); i++) {
                // An existing copy is taken out so the song appears once; a copy before the
                // playing song moves currentIndex down by one so it still points at that song.
                if (PlaybackState.playlist.get(i).getId() == audioFile.getId()) {
                    if (i < PlaybackState.currentIndex) {
                        PlaybackState.currentIndex--;
                    }
                    // The playlist is about to shrink by one, so its highest index no longer
                    // exists and is dropped from the shuffle order.
                    PlaybackState.shuffleOrder.remove(Integer.valueOf(PlaybackState.playlist.size() - 1)); // pick max value
                    PlaybackState.playlist.remove(i);
                }
            }

            // Re-add to play next.
            PlaybackState.playlist.add(PlaybackState.currentIndex + 1, audioFile);

            // Since we inserted a song after the current index, shift
            // the shuffle indices that point past it
            for (int i = 0; i < PlaybackState.shuffleOrder.size(); i++) {
                Integer index = PlaybackState.shuffleOrder.get(i);
                if (index > PlaybackState.currentIndex) {
                    PlaybackState.shuffleOrder.set(i, index + 1);
                }
            }
            // With playlist [A,B,C], currentIndex 1 and shuffleOrder [2,0,1], inserting D gives
            // [A,B,D,C]. The shift makes [3,0,1], and this line makes [2,3,0,1], so D's index
            // comes first.
            PlaybackState.shuffleOrder.add(0, PlaybackState.currentIndex + 1);

            ((MainActivity) getActivity()).refreshPlayer();
            ToastUtils.showToastById(getActivity(), R.string.msg_play_next, Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onAddToQueue() {
        AudioFile audioFile = filteredSongs.get(selectedPosition);
        // A song that is playing or already queued is refused with a toast instead of being added
        // twice.
        if (audioFile.getId() != PlaybackState.playingSongId) {
            for (int i = 0; i < PlaybackState.playlist.size(); i++) {
                if (PlaybackState.playlist.get(i).getId() == audioFile.getId()) {
                    ToastUtils.showToastById(getActivity(), R.string.msg_song_in_queue, Toast.LENGTH_SHORT);
                    return;
                }
            }
            PlaybackState.playlist.add(audioFile);
            // The new last index joins the shuffle order too: a 4-song queue grows to 5 and index
            // 4 is appended.
            PlaybackState.shuffleOrder.add(PlaybackState.playlist.size() - 1);

            ((MainActivity) getActivity()).refreshPlayer();
            ToastUtils.showToastById(getActivity(), R.string.msg_add_to_queue, Toast.LENGTH_SHORT);
        } else {
            ToastUtils.showToastById(getActivity(), R.string.msg_not_add_play_next, Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onAddToPlaylist() {
        // The song's id goes into the dialog; onPlaylistChosen and onNewPlaylist below receive a
        // songId back. 257 is the request code.
        PlaylistChooserDialog dialog =
                PlaylistChooserDialog.newInstance(filteredSongs.get(selectedPosition).getId());
        dialog.setTargetFragment(this, 257);
        dialog.show(getActivity().getSupportFragmentManager(), null);
    }

    @Override
    public void onSetAsRingtone() {
        AudioFile audioFile = filteredSongs.get(selectedPosition);
        AppUtils.setAsRingtone(getActivity(), audioFile);
    }

    @Override
    public void onShare() {
        AudioFile audioFile = filteredSongs.get(selectedPosition);
        AppUtils.shareAudioFile(getActivity(), audioFile.getFilePath());
    }

    @Override
    public void onShowDetails() {
        AudioFile audioFile = filteredSongs.get(selectedPosition);
        // Title is the song name; the body puts artist, album and path on separate lines.
        DialogUtils.showMessageDialog(getActivity(), audioFile.getName(),
                String.format("Artist: %s\nAlbum: %s\nPath: %s",
                        audioFile.getArtist(), audioFile.getAlbum(), audioFile.getFilePath()),
                null);
    }

    @Override
    public void onRename() {

    }

    @Override
    public void onDelete() {

    }

    @Override
    public void onCut() {
        // Playback is paused, if it was playing, before the editor opens.
        if (!PlaybackState.isPaused) {
            PlaybackController.pause(getActivity());
        }

        String path = filteredSongs.get(selectedPosition).getFilePath();

        try {
            Intent intent = new Intent(getActivity(), RingdroidEditActivity.class);
            intent.setAction(Intent.ACTION_EDIT);
            // The editor receives the file path and was_get_content_intent set to false; 32 is the
            // request code for its result.
            intent.putExtra("was_get_content_intent", false);
            intent.putExtra("file_name", path);
            startActivityForResult(intent, 32);
        } catch (Exception e) {
            e.printStackTrace();

            Log.e("Ringdroid", "Couldn't start editor");
        }
    }

    @Override
    public void onPlaylistChosen(final long playlistId, final String playlistName, final long songId) {
        // We need to show the dialog to confirm if user
        // wants to override the playlist
        DialogUtils.showConfirmDialog(getActivity(), getString(R.string.playlist_exist),
                getString(R.string.msg_overwrite), new DialogUtils.ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        // Only after confirmation are clearPlaylist, by id, and then
                        // addSongToPlaylist, by name, called; without it nothing changes.
                        MediaHelper.clearPlaylist(getActivity(), playlistId);
                        MediaHelper.addSongToPlaylist(getActivity(), playlistName, songId);
                    }
                });
    }

    @Override
    public void onNewPlaylist(String playlistName, long songId) {
        // The new playlist is addressed by name only, together with the song id.
        MediaHelper.addSongToPlaylist(getActivity(), playlistName, songId);
    }

    private void showSongs(List<AudioFile> songList) {
        loadingLayout.setVisibility(View.GONE);
        // A null result means the fragment was gone during the query; with null or no songs only
        // the empty view shows, since showLoading already hid the list.
        if (songList == null || songList.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);

            // Both lists start as the full result, so an empty query shows everything.
            allSongs.clear();
            allSongs.addAll(songList);

            filteredSongs.clear();
            filteredSongs.addAll(songList);
            songAdapter.notifyDataSetChanged();
        }
    }

    private void showLoading() {
        loadingLayout.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
    }

    /**
     * Static class holding a WeakReference, so a running load does not keep a closed fragment in
     * memory; each step checks the reference and does nothing once it is cleared.
     */
    private static class SongLoaderTask extends AsyncTask<Void, Void, List<AudioFile>> {

        WeakReference<SearchFragment> fragmentRef;

        public SongLoaderTask(SearchFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected void onPreExecute() {
            SearchFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.showLoading();
            }
        }

        @Override
        protected List<AudioFile> doInBackground(Void... voids) {
            SearchFragment fragment = fragmentRef.get();
            // Runs on a background thread and returns null when the fragment is already gone.
            return fragment != null ?
                    MediaHelper.querySongs(fragment.getContext(), null) : null;
        }

        @Override
        protected void onPostExecute(List<AudioFile> audioFiles) {
            deliverSongs(audioFiles);
        }

        protected void deliverSongs(List<AudioFile> songs) {
            SearchFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.showSongs(songs);
            }
        }
    }
}
