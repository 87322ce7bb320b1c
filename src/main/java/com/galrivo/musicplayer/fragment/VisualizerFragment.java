/*
 * Shows a full-screen visualizer and a banner ad. Once the view is inflated, the visualizer view
 * is attached to the shared VisualizerManager instance and started, and then the AdView loads a
 * default ad request.
 */
package com.galrivo.musicplayer.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.zigmabu.mp3musical.R;
import com.galrivo.musicplayer.visualizer.VisualizerManager;
import com.galrivo.musicplayer.visualizer.VisualizerView;

public class VisualizerFragment extends Fragment {
    private VisualizerView visualizerView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_visuslizer, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        visualizerView = view.findViewById(R.id.visualizer_full_view);

        startVisualizer();
        loadAd(view);
    }

    /**
     * Public, so it can be called again from outside; attach gets the view even if the lookup
     * returned null, but start runs only on a non-null view.
     */
    public void startVisualizer() {
        VisualizerManager.getInstance().attach(visualizerView);
        if (visualizerView != null) {
            visualizerView.start();
        }
    }

    private void loadAd(View view) {
        AdView mAdView = view.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }
}
