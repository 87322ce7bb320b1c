package com.galrivo.musicplayer.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zigmabu.mp3musical.R;
import com.galrivo.musicplayer.model.AudioFile;
import com.galrivo.musicplayer.util.MediaHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * A page listing library entries (playlists, albums, artists, folders). The entries are fetched in
 * the background; a long press opens ItemMenuDialog, whose shuffle, play next and add to queue act
 * on the songs of the chosen entry, which the subclass puts into {@link #items}.
 */
public abstract class BaseListFragment extends Fragment implements ItemMenuDialog.ItemMenuListener {

    /**
     * Refilled by loadContent before each menu action, so it only ever holds the songs of the
     * entry chosen last.
     */
    protected List<AudioFile> items = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_base_list, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
        // The thread pool executor keeps this load from queueing behind other AsyncTasks on the
        // default serial executor.
        new LoadItemsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Find the views of fragment_base_list and set up the list.
     */
    protected abstract void initViews(View view);

    /**
     * Show the loading state; called before the entries are fetched.
     */
    protected abstract void showLoading();

    /**
     * Fetch the entries of the list; runs on a background thread.
     */
    protected abstract void fetchItems();

    /**
     * Show the fetched entries, or the empty text.
     */
    protected abstract void showItems();

    /**
     * Put the songs of the chosen entry into items.
     */
    protected abstract void loadContent();

    /**
     * Play items shuffled, as the list of the chosen entry.
     */
    protected abstract void playItemsShuffled();

    @Override
    public void onShuffle() {
        loadContent();
        // An entry with no songs does nothing, so playItemsShuffled never gets an empty list.
        if (!items.isEmpty()) {
            playItemsShuffled();
        }
    }

    @Override
    public void onPlayNext() {
        loadContent();
        if (!items.isEmpty()) {
            MediaHelper.playNextSongs(getActivity(), items);
        }
    }

    @Override
    public void onAddToQueue() {
        loadContent();
        if (!items.isEmpty()) {
            MediaHelper.enqueueSongs(getActivity(), items);
        }
    }

    /**
     * AsyncTask fetching the entries in the background.
     */
    private class LoadItemsTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            showLoading();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Runs off the main thread, so fetchItems must not touch views.
            fetchItems();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The task can finish after the fragment is detached; showItems touches views, so it
            // is skipped then.
            if (isAdded()) {
                showItems();
            }
        }
    }
}
