/*
 * Shows a toolbar titled with the passed title above a song list for one folder, plus a banner ad.
 * The id, title and source from newInstance travel in the arguments, are read back in onCreate,
 * and in onViewCreated are handed to a SongListFragment placed through this fragment's child
 * fragment manager. Toolbar actions go back, open search in the activity's content area, or ask
 * that child list to shuffle.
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

public class SongDetailFragment extends Fragment {
    private String source;
    private String title;
    private long id;

    public static SongDetailFragment newInstance(long id, String title, String source) {
        SongDetailFragment fragment = new SongDetailFragment();
        Bundle args = new Bundle();
        args.putLong("id", id);
        args.putString("source", source);
        args.putString("title", title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires the arguments set by newInstance.
        id = getArguments().getLong("id");
        source = getArguments().getString("source");
        title = getArguments().getString("title");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_detail, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Toolbar toolbarDetail = (Toolbar) view.findViewById(R.id.toolbar);
        toolbarDetail.setTitle(title);
        toolbarDetail.setNavigationIcon(R.drawable.ic_back);
        toolbarDetail.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pops the most recent entry from the activity's back stack.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        toolbarDetail.inflateMenu(R.menu.menu_detail);
        toolbarDetail.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.action_search) {
                    FragmentTransaction ft
                            = getActivity().getSupportFragmentManager().beginTransaction();
                    // Replaces the activity-level container rather than this fragment's child
                    // list, and records the change so back returns here.
                    ft.replace(R.id.content_layout, SearchFragment.newInstance());
                    ft.addToBackStack(null);
                    ft.commit();
                    return true;
                }
                if (item.getItemId() == R.id.action_shuffle) {
                    // Looked up in the child manager, where onViewCreated placed the list; until
                    // that commit has run nothing is found and the tap does nothing.
                    Fragment fragment = getChildFragmentManager().findFragmentById(R.id.layout_list_song);
                    if (fragment != null && fragment instanceof SongListFragment) {
                        ((SongListFragment) fragment).shuffleAll();
                    }
                }
                // Only search reports the click as handled; shuffle and any other item return
                // false.
                return false;
            }
        });

        // A child transaction ties the list to this fragment's lifecycle, and replace keeps a
        // single list in the container when the view is recreated.
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        ft.replace(R.id.layout_list_song, SongListFragment.newFolderInstance(8, title, id, source));
        ft.commit();

        setupAd(view);
    }

    private void setupAd(View view) {
        // Hidden when loading fails and shown when it succeeds; the listener is set before loadAd
        // so neither callback is missed.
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
        adView.loadAd(new AdRequest.Builder().build());
    }
}
