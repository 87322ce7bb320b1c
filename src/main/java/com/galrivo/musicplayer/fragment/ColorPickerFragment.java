/*
 * Lets the user pick a background color, either from a four-column grid of preset colors or from a
 * custom color dialog. The choice goes into the default SharedPreferences, then MainActivity is
 * asked to reapply the wallpaper and the fragment pops itself off the back stack. Both paths write
 * the same three keys. A preset stores its grid index with an empty color code, while a custom
 * color stores position -1 with a "#"-prefixed hex code, so the two cases can be told apart.
 */
package com.galrivo.musicplayer.fragment;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.flask.colorpicker.ColorPickerView;
import com.zigmabu.mp3musical.R;
import com.galrivo.musicplayer.activity.MainActivity;
import com.galrivo.musicplayer.adapter.ColorAdapter;
import com.galrivo.musicplayer.listener.SelectionListener;
import com.galrivo.musicplayer.util.AppUtils;
import com.galrivo.musicplayer.util.Logger;

public class ColorPickerFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_select_color, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.rv_color);
        // Four items per row; the adapter reports the tapped item's index, and that index is what
        // gets stored as pref_color_position.
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 4));
        recyclerView.setAdapter(new ColorAdapter(getActivity(), new SelectionListener() {
            @Override
            public void onSelected(int index) {
                // apply() updates the in-memory preferences at once and writes to disk later, so
                // any read of these keys after this point already sees the new values.
                SharedPreferences.Editor editor =
                        AppUtils.getDefaultPreferences(getActivity()).edit();
                editor.putBoolean("pref_use_wallpaper", true);
                editor.putInt("pref_color_position", index);
                // The empty code marks the stored choice as a preset index rather than a custom
                // color.
                editor.putString("pref_color_code", "");
                editor.apply();
                ((MainActivity) getActivity()).applyWallpaper();

                getActivity().getSupportFragmentManager().popBackStack();
            }
        }));

        view.findViewById(R.id.btn_create_new).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The custom dialog gets the chooser title, a fixed starting color and the FLOWER
                // option; only the callback passed with the OK label writes preferences.
                com.flask.colorpicker.a.b_2.a(getActivity())
                        .a(getString(R.string.title_choose_color))
                        .b(Color.parseColor("#E96E7B"))
                        .a(ColorPickerView.a_2.FLOWER)
                        .c()
                        .c(12)
                        .a(new com.flask.colorpicker.e() {
                            @Override
                            public void a(int selectedColor) {
                                // This callback only logs the color in hex; nothing is stored
                                // until OK is pressed.
                                Logger.log("onColorSelected: 0x" + Integer.toHexString(selectedColor));
                            }
                        })
                        .a(getString(R.string.dialog_btn_ok), new com.flask.colorpicker.a.a_2() {
                            @Override
                            public void a(DialogInterface dialog, int selectedColor, Integer[] allColors) {
                                SharedPreferences.Editor editor =
                                        AppUtils.getDefaultPreferences(getActivity()).edit();
                                editor.putBoolean("pref_use_wallpaper", true);
                                // -1 records that no preset grid entry was chosen; the color is
                                // kept in pref_color_code instead.
                                editor.putInt("pref_color_position", -1);
                                // Integer.toHexString keeps the alpha byte and drops leading
                                // zeros: 0xFF112233 becomes "#ff112233", while 0x00ABCDEF would
                                // become "#abcdef".
                                editor.putString("pref_color_code",
                                        "#" + Integer.toHexString(selectedColor));
                                editor.apply();

                                ((MainActivity) getActivity()).applyWallpaper();

                                getActivity().getSupportFragmentManager().popBackStack();
                            }
                        })
                        .a((CharSequence) getString(R.string.dialog_btn_cancel),
                                (DialogInterface.OnClickListener) null)
                        .d()
                        .show();
            }
        });
    }
}
