/*
 * Lets the user pick a background, either from a two-column grid of twelve bundled drawables or
 * from an image chosen through the system content picker. A grid tap writes the drawable id and
 * its position to the default preferences, calls MainActivity.applyWallpaper and pops the back
 * stack. A picked image first goes through a dialog that chooses a plain or blurred effect.
 * WallpaperTask then loads and saves the image off the main thread while a non-cancelable progress
 * dialog is shown. The visible and wallpaperChanged flags cover a task that finishes while the
 * fragment is stopped: onResume later finishes the apply and the pop.
 */
package com.galrivo.musicplayer.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.zigmabu.mp3musical.R;
import com.galrivo.musicplayer.activity.MainActivity;
import com.galrivo.musicplayer.adapter.WallpaperAdapter;
import com.galrivo.musicplayer.listener.SelectionListener;
import com.galrivo.musicplayer.util.AppUtils;
import com.galrivo.musicplayer.util.ToastUtils;
import com.galrivo.musicplayer.util.UriUtils;

import java.util.ArrayList;
import java.util.List;

public class SelectPictureFragment extends Fragment {

    /**
     * True between onResume and onStop; finishApply checks it before it touches MainActivity or
     * the back stack.
     */
    private boolean visible = false;
    /**
     * Set when a background load starts and cleared on failure or once the fragment has popped
     * itself; if it is still true after the task has finished, onResume finishes the job.
     */
    private boolean wallpaperChanged = false;

    private List<Integer> wallpaperIds;
    private WallpaperTask wallpaperTask = null;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_select_picture, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // List order is the grid order, and the index is what gets stored as pref_wallpaper_pos;
        // for example, tapping the third cell stores bg2's id with position 2.
        wallpaperIds = new ArrayList<>();
        wallpaperIds.add(R.drawable.bg0);
        wallpaperIds.add(R.drawable.bg1);
        wallpaperIds.add(R.drawable.bg2);
        wallpaperIds.add(R.drawable.bg3);
        wallpaperIds.add(R.drawable.bg4);
        wallpaperIds.add(R.drawable.bg5);
        wallpaperIds.add(R.drawable.bg6);
        wallpaperIds.add(R.drawable.bg7);
        wallpaperIds.add(R.drawable.bg8);
        wallpaperIds.add(R.drawable.bg9);
        wallpaperIds.add(R.drawable.bg10);
        wallpaperIds.add(R.drawable.bg11);

        RecyclerView listWallpaper = (RecyclerView) view.findViewById(R.id.rv_wallpaper);
        // Two columns, so the twelve drawables fill six rows.
        listWallpaper.setLayoutManager(new GridLayoutManager(getActivity(), 2));

        WallpaperAdapter wallpaperAdapter = new WallpaperAdapter(getActivity(), wallpaperIds, new SelectionListener() {
            @Override
            public void onSelected(int position) {
                SharedPreferences.Editor editor = AppUtils.getDefaultPreferences(getActivity()).edit();
                // The preferences are written before applyWallpaper runs, and the fragment closes
                // itself right after the choice.
                editor.putBoolean("pref_use_wallpaper", false)
                        .putInt("pref_wallpaper", wallpaperIds.get(position))
                        .putInt("pref_wallpaper_pos", position)
                        .apply();

                ((MainActivity) getActivity()).applyWallpaper();
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        listWallpaper.setAdapter(wallpaperAdapter);

        view.findViewById(R.id.btn_create_new).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                // 258 is the request code for the picture chooser
                startActivityForResult(Intent.createChooser(intent, getString(R.string.select_picture)), 258);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        visible = true;
        // Covers a task that finished while the fragment was stopped; finishApply then skipped the
        // apply and the pop because visible was false, which left wallpaperChanged true.
        if (wallpaperTask != null && wallpaperTask.getStatus() == AsyncTask.Status.FINISHED && wallpaperChanged) {
            ((MainActivity) getActivity()).applyWallpaper();
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }


    @Override
    public void onStop() {
        visible = false;
        super.onStop();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only the picker's request code is handled, and any result other than RESULT_OK, such as
        // a cancelled picker, does nothing.
        if (requestCode == 258) {
            if (resultCode == Activity.RESULT_OK) {
                final Uri uri = intent.getData();

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
                builder.setTitle(R.string.choose_effect)
                        .setItems(R.array.choose_action_blur, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Item 0 of choose_action_blur loads the image plainly and item 1 blurs
                        // it; the task then runs on the thread pool with the picked Uri.
                        if (which == 0) {
                            wallpaperTask = new WallpaperTask(getActivity(), false);
                        } else if (which == 1) {
                            wallpaperTask = new WallpaperTask(getActivity(), true);
                        }
                        wallpaperTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, uri);
                    }
                });
                builder.show();
            }
        }

    }

    /**
     * Resolves the Uri to a file path, loads the bitmap (blurred if asked) and saves it as the
     * wallpaper in the background; any exception during load or save yields false.
     */
    private class WallpaperTask extends AsyncTask<Uri, Void, Boolean> {
        private Context context;
        private ProgressDialog progressDialog;
        private boolean useBlur = false;

        /**
         * The progress dialog is shown in the constructor, so the task must be built on the UI
         * thread; it cannot be cancelled and is dismissed only in finishApply.
         */
        WallpaperTask(Context context, boolean useBlur) {
            this.context = context;

            this.useBlur = useBlur;

            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(getString(R.string.dialog_waiting));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Uri... params) {
            String path = UriUtils.getPath(context, params[0]);
            try {

                // Set before any work so that onResume knows a change was attempted; finishApply
                // resets it if the load fails.
                wallpaperChanged = true;
                Bitmap bitmap = AppUtils.loadPicture(context, path, useBlur);

                AppUtils.saveWallpaper(context, bitmap);
            } catch (Exception e) {
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            finishApply(result);
        }

        protected void finishApply(Boolean result) {
            progressDialog.dismiss();
            if (result) {
                // On success, the stored drawable id and grid position are both reset to 0, since
                // a picked image replaces any grid choice.
                SharedPreferences.Editor editor = AppUtils.getDefaultPreferences(context).edit();
                editor.putBoolean("pref_use_wallpaper", false);
                editor.putInt("pref_wallpaper", 0).apply();
                editor.putInt("pref_wallpaper_pos", 0).apply();

                // Applies only while the fragment is on screen; otherwise onResume applies it
                // later.
                if (visible) {
                    ((MainActivity) getActivity()).applyWallpaper();
                }
            } else {
                ToastUtils.showToastById(getActivity(), R.string.msg_set_background_fail, Toast.LENGTH_SHORT);
                wallpaperChanged = false;
            }

            // The fragment pops itself and clears the flag only while visible; when it is stopped,
            // the pop is left to onResume.
            if (visible) {
                getActivity().getSupportFragmentManager().popBackStack();
                wallpaperChanged = false;
            }
        }
    }
}
