/*
 * Builds the home screen: a toolbar, a strip of recently added songs and recent playlists, and a
 * ViewPager of seven library pages. The pages are child fragments made by createPage and found
 * again by getPage through the tag FragmentPagerAdapter gives them. The toolbar menu and the
 * public refresh methods reach the current page that way. showPage rebuilds the toolbar menu and
 * shows or hides the recent strip on each page change. LoadRecentTask fills the two recent lists
 * off the main thread, and tapping a recent song loads it into the shared PlaybackState before
 * asking the service to play.
 */
package com.galrivo.musicplayer.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.graphics.drawable.DrawerArrowDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.zigmabu.mp3musical.R;
import com.galrivo.musicplayer.activity.MainActivity;
import com.galrivo.musicplayer.adapter.HorizontalPlaylistAdapter;
import com.galrivo.musicplayer.adapter.HorizontalSongAdapter;
import com.galrivo.musicplayer.listener.SelectionListener;
import com.galrivo.musicplayer.model.AudioFile;
import com.galrivo.musicplayer.model.Genre;
import com.galrivo.musicplayer.player.PlaybackController;
import com.galrivo.musicplayer.util.AppConstants;
import com.galrivo.musicplayer.util.MediaHelper;
import com.galrivo.musicplayer.util.PlaybackState;

import java.util.ArrayList;
import java.util.List;

/**
 * The home screen: the recently added songs and recent playlists above a pager of the library's
 * lists (songs, playlists, albums, artists, folders, favourites, history).
 */
public class MainFragment extends Fragment {
    /**
     * PAGE_TITLES fixes both the page count and the page order. Its indexes must match the cases
     * in createPage, so adding or moving a page means changing both.
     */
    private static final int PAGE_SONGS = 0;
    private static final int PAGE_HISTORY = 6;
    private static final int[] PAGE_TITLES = new int[]{R.string.title_songs, R.string.title_playlists,
            R.string.title_albums, R.string.title_artists, R.string.title_folders,
            R.string.title_favorites, R.string.title_history};

    private Toolbar toolbar;
    private ViewPager viewPager;
    private View recentLayout;
    private View recentSongsLayout;
    private View recentPlaylistsLayout;

    private List<AudioFile> recentSongs;
    private List<Genre> recentPlaylists;
    private HorizontalSongAdapter recentSongAdapter;
    private HorizontalPlaylistAdapter recentPlaylistAdapter;

    public static MainFragment newInstance() {
        return new MainFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_main, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // setupToolbar and setupRecent must run before showPage, which uses toolbar and
        // recentLayout.
        setupToolbar(view);
        setupRecent(view);

        viewPager = (ViewPager) view.findViewById(R.id.main_view_pager);
        viewPager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return createPage(position);
            }

            @Override
            public int getCount() {
                return PAGE_TITLES.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(PAGE_TITLES[position]);
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showPage(position);
            }
        });
        // onPageSelected does not fire for the page shown first, so the first menu and strip state
        // are set here directly.
        showPage(viewPager.getCurrentItem());

        // Uses the application context, so the background task does not hold the activity.
        new LoadRecentTask(getActivity().getApplicationContext()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void setupToolbar(View view) {
        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.app_name);
        DrawerArrowDrawable drawerIcon = new DrawerArrowDrawable(getActivity());
        drawerIcon.setColor(ContextCompat.getColor(getActivity(), R.color.white));
        toolbar.setNavigationIcon(drawerIcon);
        // The host must be MainActivity; any other activity makes this cast throw
        // ClassCastException.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).openDrawer();
            }
        });
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // When the current page is a SongListFragment, it gets every item, search
                // included, and its answer is returned as is. Only other pages fall through to the
                // search handled here.
                Fragment page = getCurrentPage();
                if (page instanceof SongListFragment) {
                    return ((SongListFragment) page).onMenuItemClick(item);
                }
                if (item.getItemId() == R.id.action_search) {
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .replace(R.id.content_layout, SearchFragment.newInstance())
                            .addToBackStack(null)
                            .commit();
                    return true;
                }
                return false;
            }
        });
    }

    private void setupRecent(View view) {
        recentLayout = view.findViewById(R.id.recent_layout);
        recentSongsLayout = view.findViewById(R.id.recent_songs_layout);
        recentPlaylistsLayout = view.findViewById(R.id.recent_playlists_layout);

        recentSongs = new ArrayList<>();
        recentSongAdapter = new HorizontalSongAdapter(getActivity(), recentSongs, new SelectionListener() {
            @Override
            public void onSelected(int position) {
                playRecentSong(position);
            }
        });
        RecyclerView songsView = (RecyclerView) view.findViewById(R.id.rv_recent_songs);
        songsView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        songsView.setAdapter(recentSongAdapter);

        recentPlaylists = new ArrayList<>();
        recentPlaylistAdapter = new HorizontalPlaylistAdapter(getActivity(), recentPlaylists, new SelectionListener() {
            @Override
            public void onSelected(int position) {
                // Positions outside recentPlaylists are dropped rather than indexed.
                if (position < 0 || position >= recentPlaylists.size()) return;
                Genre playlist = recentPlaylists.get(position);
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.content_layout, PlaylistDetailFragment.newInstance(playlist.getId(), playlist.getName()))
                        .addToBackStack(null)
                        .commit();
            }
        });
        RecyclerView playlistsView = (RecyclerView) view.findViewById(R.id.rv_recent_playlists);
        playlistsView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        playlistsView.setAdapter(recentPlaylistAdapter);
    }

    private Fragment createPage(int position) {
        // Positions 0 to 6 follow PAGE_TITLES. Position 6, and anything beyond it, falls to
        // default and gets the history list.
        switch (position) {
            case PAGE_SONGS:
                return SongListFragment.newInstance(7, getString(PAGE_TITLES[position]), 7);
            case 1:
                return PlaylistFragment.newInstance();
            case 2:
                return LibraryListFragment.newInstance(LibraryListFragment.KIND_ALBUMS);
            case 3:
                return LibraryListFragment.newInstance(LibraryListFragment.KIND_ARTISTS);
            case 4:
                return LibraryListFragment.newInstance(LibraryListFragment.KIND_FOLDERS);
            case 5:
                return SongListFragment.newInstance(1, getString(PAGE_TITLES[position]), 1);
            default:
                return SongListFragment.newInstance(2, getString(PAGE_TITLES[position]), 2);
        }
    }

    /**
     * Show the recent lists on the songs page only, and the menu of the page.
     */
    private void showPage(int position) {
        // The recent strip is shown above the songs page only.
        recentLayout.setVisibility(position == PAGE_SONGS ? View.VISIBLE : View.GONE);

        Menu menu = toolbar.getMenu();
        // Cleared first because showPage runs on every page change; without it, items would pile
        // up. Search is added for every page, the songs page adds the view and sort items, and the
        // history page adds delete.
        menu.clear();
        menu.add(Menu.NONE, R.id.action_search, Menu.NONE, R.string.menu_search)
                .setIcon(android.R.drawable.ic_menu_search)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        if (position == PAGE_SONGS) {
            menu.add(Menu.NONE, R.id.menu_view_grid, Menu.NONE, R.string.menu_grid);
            menu.add(Menu.NONE, R.id.menu_view_list, Menu.NONE, R.string.menu_list);
            menu.add(Menu.NONE, R.id.menu_sort_by_az, Menu.NONE, R.string.menu_sort_az);
            menu.add(Menu.NONE, R.id.menu_sort_by_za, Menu.NONE, R.string.menu_sort_za);
            menu.add(Menu.NONE, R.id.menu_sort_order_time_asc, Menu.NONE, R.string.menu_sort_oldest);
            menu.add(Menu.NONE, R.id.menu_sort_order_time_desc, Menu.NONE, R.string.menu_sort_newest);
        } else if (position == PAGE_HISTORY) {
            menu.add(Menu.NONE, R.id.action_delete, Menu.NONE, R.string.delete_history);
        }
    }

    private void playRecentSong(int position) {
        // Ignores taps whose position is outside recentSongs.
        if (position < 0 || position >= recentSongs.size()) return;

        // PlaybackState is the queue the service reads, so it is filled in full before
        // PlaybackController.play sends the play intent. The recent songs become the whole queue,
        // starting at the tapped one. Type 7 is the same type the songs page is created with;
        // songListId is -1 and folderPath is null. Example: tapping the third song gives
        // currentIndex 2 and the id of recentSongs.get(2).
        PlaybackState.isPaused = false;
        PlaybackState.playlist.clear();
        PlaybackState.playlist.addAll(recentSongs);
        PlaybackState.currentIndex = position;
        PlaybackState.songListType = 7;
        PlaybackState.songListId = -1;
        PlaybackState.folderPath = null;
        PlaybackState.playingSongId = recentSongs.get(position).getId();

        PlaybackController.play(getActivity());
        ((MainActivity) getActivity()).setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
    }

    /**
     * The page shown, once the pager has made it.
     */
    private Fragment getCurrentPage() {
        return viewPager == null ? null : getPage(viewPager.getCurrentItem());
    }

    /**
     * The songs page, once the pager has made it.
     */
    public Fragment getSongsPage() {
        return getPage(PAGE_SONGS);
    }

    private Fragment getPage(int position) {
        // getChildFragmentManager is read only while the fragment is added and the pager exists;
        // otherwise the result is null.
        if (viewPager == null || !isAdded()) return null;
        // FragmentPagerAdapter tags each page "android:switcher:" + pager id + ":" + position, so
        // position 6 finds the history page without keeping references. A page whose view does not
        // exist counts as absent, so callers never touch a page without views.
        Fragment page = getChildFragmentManager().findFragmentByTag(
                "android:switcher:" + R.id.main_view_pager + ":" + position);
        return page != null && page.getView() != null ? page : null;
    }

    /**
     * Mark the playing song on the current page.
     */
    public void refreshCurrentPage() {
        // Like the two methods below, this does nothing unless the current page exists and is a
        // SongListFragment.
        Fragment page = getCurrentPage();
        if (page instanceof SongListFragment) {
            ((SongListFragment) page).highlightPlayingSong();
        }
    }

    /**
     * Take a song that is gone off the current page.
     */
    public void sendToCurrentPage(AudioFile audioFile) {
        Fragment page = getCurrentPage();
        if (page instanceof SongListFragment) {
            ((SongListFragment) page).removeSong(audioFile);
        }
    }

    /**
     * Show the song now playing on the current page.
     */
    public void reloadCurrentPage() {
        Fragment page = getCurrentPage();
        if (page instanceof SongListFragment) {
            ((SongListFragment) page).scrollToPlayingSong();
        }
    }

    /**
     * AsyncTask loading the recently added songs and the recent playlists.
     */
    private class LoadRecentTask extends AsyncTask<Void, Void, Void> {
        /**
         * songs and playlists are written in doInBackground and read only in onPostExecute, on the
         * main thread.
         */
        private Context context;
        private List<AudioFile> songs;
        private List<Genre> playlists;

        LoadRecentTask(Context context) {
            this.context = context;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // A selection (not null) keeps MediaHelper from recounting the folders' songs from these few.
            songs = MediaHelper.querySongsLimited(context, AppConstants.MAX_RECENT_ITEMS,
                    MediaStore.Audio.Media.DATA + " IS NOT NULL");
            playlists = MediaHelper.queryPlaylists(context, AppConstants.MAX_RECENT_ITEMS);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The fragment may have been detached, or its view destroyed, while loading. In that
            // case the results are dropped instead of touching stale views.
            if (!isAdded() || getView() == null) return;
            recentSongs.clear();
            recentSongs.addAll(songs);
            recentSongAdapter.notifyDataSetChanged();
            // Each strip hides when its list is empty; for example, a library with no playlists
            // shows only the songs strip.
            recentSongsLayout.setVisibility(recentSongs.isEmpty() ? View.GONE : View.VISIBLE);

            recentPlaylists.clear();
            recentPlaylists.addAll(playlists);
            recentPlaylistAdapter.notifyDataSetChanged();
            recentPlaylistsLayout.setVisibility(recentPlaylists.isEmpty() ? View.GONE : View.VISIBLE);
        }
    }
}
