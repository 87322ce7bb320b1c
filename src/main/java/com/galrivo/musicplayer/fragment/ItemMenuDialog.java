/*
 * Shows an action menu for a list item whose buttons depend on a type passed in the arguments, and
 * forwards each tap to the target fragment through ItemMenuListener. newInstance stores the type,
 * onCreate reads it, and onCreateDialog hides or wires the type-specific buttons before any tap
 * can arrive. Every tap dismisses the dialog.
 */
package com.galrivo.musicplayer.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.zigmabu.mp3musical.R;

public class ItemMenuDialog extends DialogFragment implements View.OnClickListener {
    /**
     * Argument key under which newInstance stores one of the TYPE_ constants.
     */
    private static final String KEY_TYPE = "isPlaylist";
    public static final int TYPE_SONG = 0;
    public static final int TYPE_ALBUM = 1;
    public static final int TYPE_PLAYLIST = 2;
    /**
     * Stays TYPE_SONG for the no-argument factory, since onCreate overwrites it only when
     * arguments exist.
     */
    private int type = TYPE_SONG;

    public static ItemMenuDialog newInstance() {
        return new ItemMenuDialog();
    }

    public static ItemMenuDialog newInstance(int type) {
        Bundle arguments = new Bundle();
        arguments.putInt(KEY_TYPE, type);

        ItemMenuDialog fragment = new ItemMenuDialog();
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            type = getArguments().getInt(KEY_TYPE);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateDialog, so the dialog exists; the animation style is applied only
        // when it has a window.
        if (getDialog().getWindow() != null)
            getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View dialogLayout = getActivity().getLayoutInflater().inflate(R.layout.dialog_choose_action_2, null);

        dialogLayout.findViewById(R.id.btn_shuffle).setOnClickListener(this);
        dialogLayout.findViewById(R.id.btn_play_next).setOnClickListener(this);
        dialogLayout.findViewById(R.id.btn_add_to_queue).setOnClickListener(this);
        // Shuffle, play next and add to queue are wired for every type. Playlists also get rename
        // and delete, albums get the album-art change, and songs or any other value get only the
        // three shared buttons.
        if (type == TYPE_PLAYLIST) {
            dialogLayout.findViewById(R.id.btn_change_album_art).setVisibility(View.GONE);
            dialogLayout.findViewById(R.id.btn_rename).setOnClickListener(this);
            dialogLayout.findViewById(R.id.btn_delete).setOnClickListener(this);
        } else if (type == TYPE_ALBUM) {
            dialogLayout.findViewById(R.id.btn_change_album_art).setOnClickListener(this);
            dialogLayout.findViewById(R.id.btn_rename).setVisibility(View.GONE);
            dialogLayout.findViewById(R.id.btn_delete).setVisibility(View.GONE);
        } else {
            dialogLayout.findViewById(R.id.btn_change_album_art).setVisibility(View.GONE);
            dialogLayout.findViewById(R.id.btn_rename).setVisibility(View.GONE);
            dialogLayout.findViewById(R.id.btn_delete).setVisibility(View.GONE);
        }

        AlertDialog.Builder builder
                = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
        builder.setNegativeButton(R.string.dialog_btn_cancel, null);
        builder.setView(dialogLayout);

        return builder.create();
    }

    @Override
    public void onClick(View v) {
        // The caller must set a target fragment that implements ItemMenuListener, or this cast
        // throws.
        ItemMenuListener listener = (ItemMenuListener) getTargetFragment();

        switch (v.getId()) {
            case R.id.btn_play_next:
                listener.onPlayNext();
                break;
            case R.id.btn_add_to_queue:
                listener.onAddToQueue();
                break;
            case R.id.btn_rename:
                listener.onRename();
                break;
            case R.id.btn_delete:
                listener.onDelete();
                break;
            case R.id.btn_shuffle:
                listener.onShuffle();
                break;
            case R.id.btn_change_album_art:
                listener.onChangeAlbumArt();
                break;
        }

        // Dismissed after any tap, including an id that matches no case.
        dismiss();
    }

    /**
     * Implemented by the target fragment; each method matches one button id handled in onClick.
     */
    public interface ItemMenuListener {
        void onPlayNext();

        void onAddToQueue();

        void onRename();

        void onDelete();

        void onShuffle();

        void onChangeAlbumArt();
    }
}
