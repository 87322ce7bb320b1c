/*
 * Shows the background settings page and opens one of two pages from it. onViewCreated gives the
 * toolbar a back arrow that pops the activity's back stack. It also sends both choice clicks to
 * onClick, which puts the picture page or the colour page into the activity's content_layout.
 */
package com.galrivo.musicplayer.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zigmabu.mp3musical.R;

/**
 * Settings > change background: a wallpaper (or the user's own picture), or a colour.
 */
public class BackgroundPickerFragment extends Fragment implements View.OnClickListener {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view itself.
        return inflater.inflate(R.layout.fragment_background_picker, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.title_change_background);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        view.findViewById(R.id.choose_wallpaper).setOnClickListener(this);
        view.findViewById(R.id.choose_color).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        Fragment page;
        if (view.getId() == R.id.choose_wallpaper) {
            page = new SelectPictureFragment();
        } else {
            // Any click other than choose_wallpaper opens the colour page; here that can only be
            // choose_color, the one other view given this listener.
            page = new ColorPickerFragment();
        }
        // The page goes on the back stack, so popping it brings this page back.
        getActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_layout, page)
                .addToBackStack(null)
                .commit();
    }
}
