/*
 * Lets the user pick a playlist, or name a new one, for a song whose id arrives in the arguments,
 * and reports the choice to the target fragment through PlaylistChooserListener. onCreateDialog
 * loads the playlists into a list, where tapping a row reports it, and wires a create-new button
 * that opens a text input. The typed name goes to addToNamedPlaylist, which matches it against the
 * loaded playlists. listener, playlists and songId are fields because these callbacks read them
 * after onCreateDialog returns.
 */
package com.galrivo.musicplayer.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.zigmabu.mp3musical.R;
import com.galrivo.musicplayer.adapter.PlaylistAdapter;
import com.galrivo.musicplayer.listener.SelectionListener;
import com.galrivo.musicplayer.model.Genre;
import com.galrivo.musicplayer.util.AppUtils;
import com.galrivo.musicplayer.util.DialogUtils;
import com.galrivo.musicplayer.util.MediaHelper;

import java.util.List;

public class PlaylistChooserDialog extends DialogFragment {
    private PlaylistChooserListener listener;
    private List<Genre> playlists;
    private long songId;

    public static PlaylistChooserDialog newInstance(long songId) {
        PlaylistChooserDialog playlistChooser = new PlaylistChooserDialog();

        Bundle args = new Bundle();
        args.putLong("song_id", songId);
        playlistChooser.setArguments(args);

        return playlistChooser;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Requires the arguments set by newInstance; without them getArguments() returns null.
        songId = getArguments().getLong("song_id");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getDialog().getWindow() != null)
            getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
    }

    @NonNull
    @Override
    @SuppressWarnings("ConstantConditions")
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The target fragment must implement PlaylistChooserListener or this cast throws.
        listener = (PlaylistChooserListener) getTargetFragment();

        // Setup dialogView from inflating the XML layout file
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_choose_playlist, null);

        RecyclerView recyclerView = (RecyclerView) dialogView.findViewById(R.id.rv_playlist);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Kept in a field so the row callback and addToNamedPlaylist see the same list the adapter
        // shows.
        playlists = MediaHelper.getPlaylists(getActivity());
        recyclerView.setAdapter(new PlaylistAdapter(getActivity(), playlists, PlaylistAdapter.VIEW_TYPE_TITLE_ONLY, new SelectionListener() {
            @Override
            public void onSelected(int position) {
                // Re-read at tap time; the tapped playlist's name is passed to onNewPlaylist with
                // the song id, then the chooser closes.
                listener = (PlaylistChooserListener) getTargetFragment();
                if (listener != null) {
                    listener.onNewPlaylist(playlists.get(position).getName(), songId);
                }

                dismiss();
            }
        }));

        // Ask for a playlist name when "create new" is clicked
        dialogView.findViewById(R.id.create_new).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.hideCurrentFocusKeyboard(getActivity());
                // The third argument is the message text handed to the input dialog. The chooser
                // is dismissed at once, so onInput later runs on this dismissed fragment using the
                // fields it still holds.
                DialogUtils.showInputDialog(getActivity(),
                        getString(R.string.create_new),
                        "Playlist name cannot empty",
                        new DialogUtils.InputCallback() {
                            @Override
                            public void onInput(String text) {
                                addToNamedPlaylist(text);
                            }
                        });
                dismiss();
            }
        });

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder
                = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
        builder.setNegativeButton(R.string.dialog_btn_cancel, null);
        builder.setView(dialogView);

        return builder.create();
    }

    /**
     * Compares the typed name with each loaded playlist ignoring case, so "rock" matches an
     * existing "Rock" and reports its id through onPlaylistChosen; with no match the name goes to
     * onNewPlaylist.
     */
    private void addToNamedPlaylist(String name) {
        for (Genre g : playlists) {
            if (name.equalsIgnoreCase(g.getName())) {
                if (listener != null) {
                    listener.onPlaylistChosen(g.getId(), name, songId);
                }
                // Stops at the first match, so among duplicate names the earliest in the list
                // wins.
                return;
            }
        }

        listener.onNewPlaylist(name, songId);
    }

    public interface PlaylistChooserListener {
        void onPlaylistChosen(long playlistId, String playlistName, long songId);

        void onNewPlaylist(String name, long songId);
    }
}
