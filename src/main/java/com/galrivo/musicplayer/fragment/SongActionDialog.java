/*
 * Shows the action menu for one song and forwards each tap to the target fragment through
 * SongActionListener. The factories pack a title and two visibility flags into the arguments;
 * onCreate unpacks them, and onCreateDialog hides buttons according to the flags before wiring
 * them all to onClick. Any tap closes the dialog, whether or not a listener is present.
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

public class SongActionDialog extends DialogFragment implements View.OnClickListener {
    private static final String KEY_SONG_IN_QUEUE = "song_in_queue";
    private static final String KEY_SONG_IN_ACTIVITY = "song_in_activity";
    private String title;
    private boolean inQueue;
    private boolean inActivity;

    /**
     * Leaves KEY_SONG_IN_ACTIVITY unset, which onCreate reads as false, so rename and delete stay
     * visible.
     */
    public static SongActionDialog newInstance(String title, boolean inQueue) {
        Bundle arguments = new Bundle();
        arguments.putString("title", title);
        arguments.putBoolean(KEY_SONG_IN_QUEUE, inQueue);

        SongActionDialog dialog = new SongActionDialog();
        dialog.setArguments(arguments);

        return dialog;
    }

    public static SongActionDialog newInstance(String title, boolean inQueue, boolean inActivity) {
        Bundle arguments = new Bundle();
        arguments.putString("title", title);
        arguments.putBoolean(KEY_SONG_IN_QUEUE, inQueue);
        arguments.putBoolean(KEY_SONG_IN_ACTIVITY, inActivity);

        SongActionDialog dialog = new SongActionDialog();
        dialog.setArguments(arguments);

        return dialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires the arguments set by newInstance; a missing boolean key reads as false.
        title = getArguments().getString("title");
        inQueue = getArguments().getBoolean(KEY_SONG_IN_QUEUE);
        inActivity = getArguments().getBoolean(KEY_SONG_IN_ACTIVITY);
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
        // Setup dialogView from inflating the XML layout file
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_choose_action, null);

        // For a song already in the queue, the two queue-adding actions are hidden.
        if (inQueue) {
            dialogView.findViewById(R.id.btn_play_next).setVisibility(View.GONE);
            dialogView.findViewById(R.id.btn_add_to_queue).setVisibility(View.GONE);
        }
        // The flags are independent: with both true, of the buttons wired below only add to
        // playlist, ringtone, send, details and cut stay visible.
        if (inActivity) {
            dialogView.findViewById(R.id.btn_rename).setVisibility(View.GONE);
            dialogView.findViewById(R.id.btn_delete).setVisibility(View.GONE);
        }
        // Listeners are attached to hidden buttons too; a GONE view receives no taps, so hiding
        // alone removes the action.
        dialogView.findViewById(R.id.btn_play_next).setOnClickListener(this);
        dialogView.findViewById(R.id.btn_add_to_queue).setOnClickListener(this);
        dialogView.findViewById(R.id.btn_add_to_playlist).setOnClickListener(this);
        dialogView.findViewById(R.id.btn_set_as_ringtone).setOnClickListener(this);
        dialogView.findViewById(R.id.btn_send).setOnClickListener(this);
        dialogView.findViewById(R.id.btn_details).setOnClickListener(this);
        dialogView.findViewById(R.id.btn_rename).setOnClickListener(this);
        dialogView.findViewById(R.id.btn_delete).setOnClickListener(this);
        dialogView.findViewById(R.id.btn_cut).setOnClickListener(this);
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder
                = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
        builder.setNegativeButton(R.string.dialog_btn_cancel, null);
        builder.setView(dialogView);

        return builder.create();
    }

    @Override
    public void onClick(View v) {
        // Null when no target fragment was set, in which case no action runs but the dialog still
        // closes; a target that does not implement SongActionListener makes this cast throw.
        SongActionListener listener = (SongActionListener) getTargetFragment();
        if (listener != null) {
            switch (v.getId()) {
                case R.id.btn_play_next:
                    listener.onPlayNext();
                    break;
                case R.id.btn_add_to_queue:
                    listener.onAddToQueue();
                    break;
                case R.id.btn_add_to_playlist:
                    listener.onAddToPlaylist();
                    break;
                case R.id.btn_set_as_ringtone:
                    listener.onSetAsRingtone();
                    break;
                case R.id.btn_send:
                    listener.onShare();
                    break;
                case R.id.btn_details:
                    listener.onShowDetails();
                    break;
                case R.id.btn_rename:
                    listener.onRename();
                    break;
                case R.id.btn_cut:
                    listener.onCut();
                    break;
                case R.id.btn_delete:
                    listener.onDelete();
                    break;
            }
        }
        // Dismisses after every tap, matched or not.
        dismiss();
    }

    /**
     * Implemented by the target fragment; each method matches one button id handled in onClick.
     */
    public interface SongActionListener {
        void onPlayNext();

        void onAddToQueue();

        void onAddToPlaylist();

        void onSetAsRingtone();

        void onShare();

        void onShowDetails();

        void onRename();

        void onDelete();

        void onCut();
    }
}
