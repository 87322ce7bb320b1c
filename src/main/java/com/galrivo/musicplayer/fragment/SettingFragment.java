/*
 * Settings screen with rows for language, song-history size, lock screen, background, feedback and
 * about. Every value is read from and written to the default SharedPreferences, which are fetched
 * in onCreate. onViewCreated sets up the toolbar, makes this fragment the click listener for each
 * row, and then fills the summaries and the switch from the stored values. Toggling the
 * lock-screen row updates pref_enable_lock_screen and starts or stops LockService. A set
 * pref_cancel_enable_lock_screen flag forces the switch off and blocks turning it on. A language
 * choice is only stored here, and a toast asks for a restart.
 */
package com.galrivo.musicplayer.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.zigmabu.mp3musical.R;
import com.galrivo.musicplayer.service.LockService;
import com.galrivo.musicplayer.util.AppUtils;
import com.galrivo.musicplayer.util.DialogUtils;
import com.galrivo.musicplayer.util.ToastUtils;

import java.util.Locale;

public class SettingFragment extends Fragment implements View.OnClickListener {

    private TextView languageSummary;
    private TextView numOfSongText;
    /**
     * Backs the song-count dialog, so dialog indices map directly onto it; each entry is parsed as
     * an int when chosen.
     */
    private String[] numOfSongEntries;

    private SharedPreferences prefs;
    private SwitchCompat lockScreenSwitch;
    public static SettingFragment newInstance() {
        return new SettingFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both are loaded in onCreate, before onViewCreated and the click handlers use them.
        prefs = AppUtils.getDefaultPreferences(getActivity());
        numOfSongEntries = getResources().getStringArray(R.array.entries_num_of_songs);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_setting, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupToolbar(view);
        // Must run before showLanguage and showNumOfSongHistory, because they write into the
        // TextViews it looks up.
        bindViews(view);
        showLanguage();
        showNumOfSongHistory();
        setupLockScreen(view);
    }

    private void setupToolbar(View view) {
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.menu_setting);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
    }

    private void bindViews(View view) {
        languageSummary = view.findViewById(R.id.language_summary);
        numOfSongText = view.findViewById(R.id.num_of_song);
        view.findViewById(R.id.language).setOnClickListener(this);
        view.findViewById(R.id.change_background).setOnClickListener(this);
        view.findViewById(R.id.num_of_song_history).setOnClickListener(this);
        view.findViewById(R.id.feedback).setOnClickListener(this);
        view.findViewById(R.id.about).setOnClickListener(this);
        view.findViewById(R.id.enable_lock_screen).setOnClickListener(this);
    }

    private void showLanguage() {
        try {
            // With no stored choice, the device's language code is used, and its name is shown in
            // the current default locale; for example, "fr" shows "French" on an English device.
            // Any exception is only logged, and the summary stays as inflated.
            String language = prefs.getString("pref_language", null);
            if (language == null) {
                language = Locale.getDefault().getLanguage();
            }
            Locale currentLocale = new Locale(language);
            languageSummary.setText(currentLocale.getDisplayLanguage());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showNumOfSongHistory() {
        // Falls back to 50 when no count has been stored.
        int numOfHistory = prefs.getInt("pref_num_of_song_history", 50);
        numOfSongText.setText(String.valueOf(numOfHistory));
    }

    private void setupLockScreen(View rootView) {
        // When the cancel flag is set, the enable preference is forced to false before the switch
        // reads it, so the switch shows off.
        boolean cancelEnableLockscreen = prefs.getBoolean("pref_cancel_enable_lock_screen", false);
        if (cancelEnableLockscreen) {
            prefs.edit().putBoolean("pref_enable_lock_screen", false).apply();
        }
        lockScreenSwitch = rootView.findViewById(R.id.switch_enable_lock_screen);
        lockScreenSwitch.setChecked(prefs.getBoolean("pref_enable_lock_screen", false));
    }

    /**
     * One handler serves every row bound in bindViews and dispatches on the clicked view's id.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.enable_lock_screen:
                boolean cancelEnableLockscreen = prefs.getBoolean("pref_cancel_enable_lock_screen", false);
                if (cancelEnableLockscreen) {
                    ToastUtils.showToast(getContext(), getString(R.string.msg_cannot_enable_lock_screen), Toast.LENGTH_SHORT);
                    break;
                }

                // The row click flips the switch by hand; for example, a checked switch becomes
                // unchecked, stores false and stops LockService.
                boolean lockScreenEnable = !lockScreenSwitch.isChecked();
                lockScreenSwitch.setChecked(lockScreenEnable);
                prefs.edit().putBoolean("pref_enable_lock_screen", lockScreenEnable).apply();
                if (lockScreenEnable) {
                    getActivity().startService(new Intent(getActivity(), LockService.class));
                } else {
                    getActivity().stopService(new Intent(getActivity(), LockService.class));
                }
                break;
            case R.id.change_background:
                // replace plus addToBackStack, so popping the back stack returns to this screen.
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.content_layout, new BackgroundPickerFragment())
                        .addToBackStack(null)
                        .commit();
                break;
            case R.id.num_of_song_history:
                showNumOfSongDialog();
                break;
            case R.id.language:
                showLanguageDialog();
                break;
            case R.id.feedback:
                AppUtils.sendFeedbackEmail(getActivity(), getString(R.string.app_name), "feedback@app.example");
                break;
            case R.id.about:
                try {
                    // Message is the about label, then ": ", then the installed versionName; if
                    // the package lookup fails, it is only logged and no dialog appears.
                    String version = getString(R.string.msg_about) + ": "
                            + getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;

                    DialogUtils.showMessageDialog(getActivity(), getString(R.string.menu_about), version, null);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    private void showNumOfSongDialog() {
        // Preselects the entry whose text matches the shown count, ignoring case; if none matches,
        // for example a stored value not in the array, index 0 is preselected.
        String currentNumOfSong = numOfSongText.getText().toString();

        int position = 0;

        for (int i = 0; i < numOfSongEntries.length; i++) {
            if (numOfSongEntries[i].equalsIgnoreCase(currentNumOfSong)) {
                position = i;
                break;
            }
        }

        AlertDialog dialog = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle)
                .setSingleChoiceItems(R.array.entries_num_of_songs, position, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int index) {
                        numOfSongText.setText(numOfSongEntries[index]);
                        // The chosen entry text is parsed with Integer.parseInt, so each entry of
                        // entries_num_of_songs must be numeric.
                        prefs.edit().putInt("pref_num_of_song_history", Integer.parseInt(numOfSongEntries[index])).apply();
                        dialogInterface.dismiss();
                    }
                })
                .setNegativeButton(R.string.dialog_btn_cancel, null)
                .create();

        // The animation style is set only when the dialog has a window.
        if (dialog.getWindow() != null)
            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;

        dialog.show();
    }

    private void showLanguageDialog() {
        try {
            String language = prefs.getString("pref_language", null);
            if (language == null) {
                language = Locale.getDefault().getLanguage();
            }

            // Each code from entries_list_language becomes a display name; selectedLanguage ends
            // at the last matching code, or 0 if nothing matches.
            String[] languages = getResources().getStringArray(R.array.entries_list_language);

            final String[] displayLanguages = new String[languages.length];
            int selectedLanguage = 0;
            for (int i = 0; i < languages.length; i++) {
                Locale locale = new Locale(languages[i]);
                displayLanguages[i] = locale.getDisplayLanguage();

                if (language.equalsIgnoreCase(languages[i])) {
                    selectedLanguage = i;
                }
            }

            final String[] entries = languages;

            AlertDialog dialog =
                    new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle)
                            .setSingleChoiceItems(displayLanguages, selectedLanguage, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int index) {
                                    // The language code is stored, not the display name, and the
                                    // summary updates at once; the toast says a restart is needed
                                    // for the change to take effect.
                                    prefs.edit().putString("pref_language", entries[index]).apply();
                                    languageSummary.setText(displayLanguages[index]);
                                    ToastUtils.showToastById(getActivity(), R.string.restart_to_apply_change, Toast.LENGTH_SHORT);
                                    dialogInterface.dismiss();
                                }
                            })
                            .setNegativeButton(R.string.dialog_btn_cancel, null)
                            .create();

            if (dialog.getWindow() != null)
                dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;

            dialog.show();

        } catch (Exception e) {
            // Any failure is only logged, and no dialog is shown.
            e.printStackTrace();
        }
    }
}
