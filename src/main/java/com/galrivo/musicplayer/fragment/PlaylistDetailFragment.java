/*
 * Shows one playlist: a toolbar titled with its name, a song list hosted as a child fragment, and
 * a banner ad. The playlist id and name travel in the fragment arguments set by newInstance, and
 * onViewCreated reads them back to build the child SongListFragment. The toolbar's search action
 * opens SearchFragment in the activity's content area. Its shuffle action asks the child list to
 * shuffle all its songs.
 */
package com.galrivo.musicplayer.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.zigmabu.mp3musical.R;

public class PlaylistDetailFragment extends Fragment{

    /**
     * Argument keys shared by newInstance and onViewCreated; both sides must use the same strings.
     */
    private static final String KEY_PLAYLIST_ID = "playlistId";
    private static final String KEY_PLAYLIST_NAME = "playlistName";

    /**
     * Values go into the arguments Bundle rather than fields so the framework can restore them
     * when it recreates the fragment.
     */
    public static PlaylistDetailFragment newInstance(long playlistId, String playlistName) {
        PlaylistDetailFragment fragment = new PlaylistDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putLong(KEY_PLAYLIST_ID, playlistId);
        bundle.putString(KEY_PLAYLIST_NAME, playlistName);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_detail, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final String playlistName = getArguments().getString(KEY_PLAYLIST_NAME);
        final long playlistId = getArguments().getLong(KEY_PLAYLIST_ID);

        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.setTitle(playlistName);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back navigation pops the activity's back stack, not the child fragment
                // manager's.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        toolbar.inflateMenu(R.menu.menu_detail);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                boolean isSearch = false;

                // Search replaces the activity's whole content area and is added to the back stack
                // so Back returns to this playlist.
                if (menuItem.getItemId() == R.id.action_search) {
                    FragmentTransaction transaction =
                            getActivity().getSupportFragmentManager()
                                    .beginTransaction();
                    transaction.replace(R.id.content_layout, SearchFragment.newInstance());
                    transaction.addToBackStack(null);
                    transaction.commit();
                    isSearch = true;
                } else if (menuItem.getItemId() == R.id.action_shuffle) {
                    // The list is looked up in the child fragment manager because it is added
                    // there below; the null and instanceof checks skip an empty container or a
                    // different fragment.
                    Fragment fragment =
                            getChildFragmentManager()
                                    .findFragmentById(R.id.layout_list_song);
                    if (fragment != null) {
                        if (fragment instanceof SongListFragment) {
                            ((SongListFragment) fragment).shuffleAll();
                        }
                    }
                }

                // Only the search action reports the click as handled; shuffle and any other item
                // return false.
                return isSearch;
            }
        });

        FragmentTransaction ft =
                getChildFragmentManager()
                        .beginTransaction();
        // replace rather than add keeps a single list in the container if the view is created
        // again; the list is built with type 3 plus this playlist's name and id.
        ft.replace(R.id.layout_list_song,
                SongListFragment.newInstance(3, playlistName, playlistId));
        ft.commit();

        initAdView(view);
    }

    private void initAdView(View view) {
        // The ad view is hidden when loading fails and shown once an ad arrives, so a failed load
        // leaves no blank slot.
        final AdView adView = (AdView) view.findViewById(R.id.adView);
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

        // A default request with no extra options.
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }
}
