/*
 * Hosts the music player's main screen: a navigation drawer, a content area holding the home, song
 * list or settings fragment, and a sliding-up panel holding the PlaySongFragment player. While
 * started it binds to PlaybackService and keeps the reference in playbackService. Playback events
 * arrive through the static MainHandler, which routes pause/play, refresh and progress messages to
 * the player and to whichever song list is on screen. Stored preferences set the locale, the
 * wallpaper or background color, and the shuffle and repeat flags copied into PlaybackState. The
 * drawer also lists up to four other apps, first from a cached file in internal storage and then
 * from a network fetch that rewrites that cache.
 */
package com.galrivo.musicplayer.activity;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import b.a.a.d;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.b.a.e;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NativeExpressAdView;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.zigmabu.mp3musical.R;
import com.galrivo.musicplayer.fragment.MainFragment;
import com.galrivo.musicplayer.fragment.PlaySongFragment;
import com.galrivo.musicplayer.fragment.SettingFragment;
import com.galrivo.musicplayer.fragment.SongListFragment;
import com.galrivo.musicplayer.model.AudioFile;
import com.galrivo.musicplayer.model.SongInfo;
import com.galrivo.musicplayer.util.AppUtils;
import com.galrivo.musicplayer.util.DialogUtils;
import com.galrivo.musicplayer.util.Logger;
import com.galrivo.musicplayer.util.PlaybackState;
import com.galrivo.musicplayer.service.PlaybackService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Handles clicks on all drawer items itself through onClick, which closes the drawer after each
 * action.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener{
    private DrawerLayout drawerLayout;

    /**
     * Created in initSlidingPanel and placed in the panel's dragView; the handler callbacks,
     * refreshPlayer and updateSong use it without a null check, so they need onCreate to have run.
     */
    private PlaySongFragment playerFragment;
    private SlidingUpPanelLayout slidingLayout;
    private SharedPreferences preferences;

    private ImageView appBackground, navBackground;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop, and gates unbindService
     * so onStop unbinds only a registered connection.
     */
    private boolean serviceBound = false;

    /**
     * Intent action that opens the activity with the player panel already expanded, provided
     * PlaybackState has a non-empty playlist and a current index.
     */
    public static final String ACTION_EXPANDED_PANEL = "action_expanded_panel";

    /**
     * Set only when the service connects, so it is still null for a short time after onStart;
     * getPlaybackService callers can see that null.
     */
    private PlaybackService playbackService;
    /**
     * Name of the internal-storage file that caches the other-apps list as one JSON object per
     * line.
     */
    private String moreAppFile = "moreApp.txt";

    /**
     * Callbacks for the bindService call in onStart; the cast needs the service to hand back its
     * PlaybackService.LocalBinder, which only works within this process.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            PlaybackService.LocalBinder binder = (PlaybackService.LocalBinder) service;
            playbackService = binder.getService();
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here; playbackService keeps its last value.
            serviceBound = false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The saved language is applied before setContentView so the inflated layout uses strings
        // for that locale; with no saved value the system locale stays.
        String language = AppUtils.getDefaultPreferences(this).getString("pref_language", null);
        if (language != null) {
            Configuration configuration = getResources().getConfiguration();
            configuration.setLocale(new Locale(language));
            getResources().updateConfiguration(configuration, getResources().getDisplayMetrics());
        }
        setContentView(R.layout.activity_main);

        com.aes.aesadsnetwork.b.a_2.a(this.getApplicationContext());

        // From KitKat on, the status bar is made translucent so the content is drawn behind it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        e.a(getApplicationContext());
        preferences = AppUtils.getDefaultPreferences(this);

        // checkPermissions either shows the home fragment now or leaves it to the permission
        // result; initViews then builds the drawer, panel and background from the preferences
        // loaded just above.
        checkPermissions();
        initViews();

        // Kept in a static field so code outside the activity can post playback messages;
        // onDestroy sets it back to null.
        handler = new MainHandler(this);

        // interstitial on about half of the launches
        if(System.currentTimeMillis()%2==0) {
            com.b.a.b_2.a(MainActivity.this).a(getResources().getString(R.string.full_ad_id)).b(true).a();
        }
    }

    public void refreshPlayer() {
        playerFragment.refreshCurrentSong();
    }

    /**
     * After a song is edited or deleted, refreshes the player and then looks for the visible list:
     * if the content area holds MainFragment its songs page is used, and the removal or in-place
     * update is applied only when that page is a SongListFragment.
     */
    public void updateSong(AudioFile song, boolean delete) {
        playerFragment.refreshCurrentSong();
        Fragment page = getSupportFragmentManager().findFragmentById(R.id.content_layout);
        if (page instanceof MainFragment) {
            page = ((MainFragment) page).getSongsPage();
        }
        if (page instanceof SongListFragment) {
            if (delete) {
                ((SongListFragment) page).removeSong(song);
            } else {
                ((SongListFragment) page).updateSong(song);
            }
        }
    }

    /**
     * Chooses the background for the main view, the drawer and the player. With pref_use_wallpaper
     * set, images are cleared and a solid color is used. Otherwise pref_wallpaper picks a drawable
     * resource id when positive, a saved custom image when 0, and changes nothing at the default
     * of -1.
     */
    public void applyWallpaper() {
        if (preferences.getBoolean("pref_use_wallpaper", false)) {
            appBackground.setImageBitmap(null);
            navBackground.setImageBitmap(null);

            String colorCode = preferences.getString("pref_color_code", "");
            // Example: a stored code of #FF0000 is parsed by Color.parseColor; with no stored
            // code, a stored position of 2 picks the third entry of listColors.
            if ("".equals(colorCode)) {
                int[] colors = getResources().getIntArray(R.array.listColors);
                int colorPos = preferences.getInt("pref_color_position", 0);
                appBackground.setBackgroundColor(colors[colorPos]);
                navBackground.setBackgroundColor(colors[colorPos]);
            } else {
                appBackground.setBackgroundColor(Color.parseColor(colorCode));
                navBackground.setBackgroundColor(Color.parseColor(colorCode));
            }

            // The player gets null here, since no bitmap is used in color mode.
            if (playerFragment != null) playerFragment.updateBackground(null);
        } else {
            int selectedId = preferences.getInt("pref_wallpaper", -1);
            if (selectedId > 0) {
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), selectedId);
                // Both views are cleared and then given the same bitmap, and the player receives
                // it too, so all three backgrounds match.
                appBackground.setImageBitmap(null);
                navBackground.setImageBitmap(null);
                appBackground.setImageBitmap(bitmap);
                navBackground.setImageBitmap(bitmap);
                if (playerFragment != null) playerFragment.updateBackground(bitmap);
            } else if (selectedId == 0) {
                // A null result leaves the current backgrounds unchanged.
                Bitmap bitmap = AppUtils.loadWallpaper(this);
                if (bitmap != null) {
                    appBackground.setImageBitmap(null);
                    navBackground.setImageBitmap(null);
                    appBackground.setImageBitmap(bitmap);
                    navBackground.setImageBitmap(bitmap);
                    if (playerFragment != null) playerFragment.updateBackground(bitmap);
                }
            }
        }
    }

    /**
     * applyWallpaper comes last because it hands the background to playerFragment, which
     * initSlidingPanel creates; called earlier, the null check would skip the player.
     */
    private void initViews() {
        appBackground = (ImageView) findViewById(R.id.app_background);
        navBackground = (ImageView) findViewById(R.id.nav_background);

        initDrawer();
        loadPlaybackSettings();
        initSlidingPanel();
        applyWallpaper();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Binding gives the activity a handle for direct calls, while startService keeps the
        // service alive after onStop unbinds, so playback can continue in the background.
        Intent playIntent = new Intent(this, PlaybackService.class);
        bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        startService(playIntent);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unbinding a connection that is not registered throws IllegalArgumentException, so the
        // flag is checked first.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    public PlaybackService getPlaybackService() {
        return playbackService;
    }

    /**
     * Copies the shuffle and repeat preferences into the static PlaybackState flags, each false
     * when unset.
     */
    private void loadPlaybackSettings() {
        PlaybackState.shuffleEnabled = preferences.getBoolean("pref_shuffle", false);
        PlaybackState.repeatOne = preferences.getBoolean("pref_repeat_one", false);

        PlaybackState.repeatAll = preferences.getBoolean("pref_repeat_all", false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When a song is loaded but paused and the service is running, message 9 is sent to the
        // service's static handler each time the activity returns to the foreground.
        if (PlaybackState.playingSongId != -1 && PlaybackState.isPaused && PlaybackService.isRunning) {
            PlaybackService.serviceHandler.sendEmptyMessage(9);
        }
    }

    private void initDrawer() {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        final ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(
                this, drawerLayout, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
        };
        drawerLayout.addDrawerListener(drawerToggle);

        // Every drawer entry routes to this activity's onClick.
        findViewById(R.id.nav_setting).setOnClickListener(this);
        findViewById(R.id.nav_rate).setOnClickListener(this);
        findViewById(R.id.nav_feedback).setOnClickListener(this);
        findViewById(R.id.nav_info).setOnClickListener(this);
        findViewById(R.id.nav_more_app).setOnClickListener(this);
        findViewById(R.id.nav_our_apps).setOnClickListener(this);

        loadCrossApps();
        loadNativeAd();
    }

    /**
     * The ad view keeps its layout visibility until an ad loads and is then shown; a failed load
     * leaves it as it was.
     */
    private void loadNativeAd() {
        final NativeExpressAdView adView = (NativeExpressAdView) findViewById(R.id.nav_ad_view);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                adView.setVisibility(View.VISIBLE);
            }
        });
        adView.loadAd(new AdRequest.Builder().build());
    }

    /**
     * On Android M and above, the home fragment appears only when neither RECORD_AUDIO nor
     * WRITE_EXTERNAL_STORAGE is denied; otherwise both are requested with code 1111 and
     * onRequestPermissionsResult takes over. Older versions grant at install, so the home fragment
     * is shown at once.
     */
    private void checkPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_DENIED
                    && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_DENIED) {
                showHomeFragment();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1111);
            }
        } else {
            showHomeFragment();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 1111:
                // Two results with either one denied show the explanation dialog; any other
                // result, including an empty array from a cancelled request, goes on to the home
                // fragment.
                if (grantResults.length == 2
                        && (grantResults[0] == PackageManager.PERMISSION_DENIED || grantResults[1] == PackageManager.PERMISSION_DENIED)) {
                    showPermissionDialog(getString(R.string.msg_allow_permission));
                } else {
                    showHomeFragment();
                }
                break;
        }
    }

    /**
     * commitAllowingStateLoss lets this run from the permission callback even after the activity's
     * state was saved, at the cost of losing the transaction on restore.
     */
    private void showHomeFragment() {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_layout, MainFragment.newInstance())
                .commitAllowingStateLoss();
    }

    /**
     * OK runs checkPermissions again, which asks once more or shows the home fragment; Cancel
     * finishes the activity, so the app cannot be used while either permission is denied.
     */
    private void showPermissionDialog(String message) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(getString(R.string.dialog_btn_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        checkPermissions();
                    }
                }).setNegativeButton(getString(R.string.dialog_btn_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        }).show();
    }

    @Override
    protected void onDestroy() {
        // Clearing the static handler stops other code from posting to a destroyed activity.
        handler = null;
        super.onDestroy();
    }

    public void setDrawerLockMode(int lockModeOpen) {
        drawerLayout.setDrawerLockMode(lockModeOpen);
    }

    public void openDrawer() {
        drawerLayout.openDrawer(Gravity.START);
    }

    /**
     * Back closes, in order, an open drawer, an expanded player panel and the top back-stack
     * entry, and only then offers the exit dialog, whose callback runs the framework back handling
     * that finishes the activity.
     */
    @Override
    public void onBackPressed() {
        if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawers();
        } else if (slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
            slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        } else if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            AppUtils.showExitDialog(this, new d() {
                @Override
                public void a(int i) {
                    MainActivity.super.onBackPressed();
                }
            });

            // When this check returns false and a network is available, the other-apps dialog is
            // shown as well.
            if (!b.a.a.a_2.a(this)) {
                if (AppUtils.isNetworkAvailable(this)) {
                    showCrossAppsDialog();
                }
            }

        }
    }

    /**
     * The dialog cannot be dismissed by back or by an outside touch; the listener passed to it
     * finishes the activity.
     */
    private void showCrossAppsDialog() {
        e dialog = new e()
                .a(new e.d() {
                    @Override
                    public void a() {
                        finish();
                    }
                });
        dialog.setCancelable(false);
        dialog.show(getSupportFragmentManager(), "CrsDialogFragment");
    }

    public void setPanelState(SlidingUpPanelLayout.PanelState state) {
        slidingLayout.setPanelState(state);
    }

    public void collapsePanel() {
        slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
    }

    private void initSlidingPanel() {
        slidingLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);

        // The panel starts expanded, with the player created in its expanded mode, only for
        // ACTION_EXPANDED_PANEL intents while PlaybackState has a playlist and a current index;
        // otherwise the default player is used.
        if (getIntent() != null && ACTION_EXPANDED_PANEL.equals(getIntent().getAction())
                && !PlaybackState.playlist.isEmpty() && PlaybackState.currentIndex != -1) {
            slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
            playerFragment = PlaySongFragment.newInstance(true);
        } else {
            playerFragment = PlaySongFragment.newInstance();
        }
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.dragView, playerFragment).commit();

        slidingLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
                playerFragment.onPanelSlide(slideOffset);
            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
                // While the player is expanded the drawer is locked shut so a swipe cannot open it
                // over the player; every other state unlocks it.
                if(newState == SlidingUpPanelLayout.PanelState.EXPANDED)
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                else
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                playerFragment.onPanelStateChanged(newState);
            }
        });
    }

    /**
     * Needs the service to be connected; before onServiceConnected playbackService is null and
     * this throws NullPointerException.
     */
    public int getAudioSessionId() {
        return playbackService.getAudioSessionId();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.nav_setting:
                com.b.a.b_2.a(MainActivity.this).a(getResources().getString(R.string.full_ad_id)).b(true).a();
                // Settings is pushed onto the back stack, so onBackPressed pops back to the
                // previous page.
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.content_layout, SettingFragment.newInstance())
                        .addToBackStack(null).commit();
                break;

            case R.id.nav_our_apps:
                new e().show(getSupportFragmentManager(), "CrsDialogFragment");
                break;

            case R.id.nav_rate:
                AppUtils.openInMarket(this, getPackageName());
                break;

            case R.id.nav_feedback:
                AppUtils.sendFeedbackEmail(this, getString(R.string.app_name), "feedback@mail.example");
                break;

            case R.id.nav_info:
                try {
                    // Shows the versionName from the package manager; the NameNotFoundException
                    // for the app's own package is only logged.
                    PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    String version = pInfo.versionName;
                    String message = getString(R.string.msg_about) + ": " + version;
                    DialogUtils.showMessageDialog(this, getString(R.string.menu_about), message, null);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                break;

            case R.id.nav_more_app:
                AppUtils.openMarketSearch(this);
                break;
        }

        // Runs after every case, including ids not listed.
        drawerLayout.closeDrawers();
    }

    /**
     * Shows the cached list first so the drawer fills without waiting, then always starts a
     * background fetch that may fill more slots and rewrites the cache. The cache is read only
     * when the file exists and a network is available.
     */
    private void loadCrossApps() {
        File file = new File(getFilesDir(), moreAppFile);
        if (file.exists() && AppUtils.isNetworkAvailable(this)) {
            try {
                List<SongInfo> crossApps = new ArrayList<>();
                FileInputStream inputStream = openFileInput(moreAppFile);
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                String l = null;
                while ((l = bufferedReader.readLine()) != null) {
                    // Each line must be one JSON object with prio, title, id and icon_url; a
                    // missing key or bad line throws, stops reading, and shows nothing from the
                    // cache.
                    JSONObject jObj = new JSONObject(l);
                    SongInfo info = new SongInfo();
                    info.priority = jObj.getInt("prio");
                    info.title = jObj.getString("title");
                    info.packageName = jObj.getString("id");
                    info.iconUrl = jObj.getString("icon_url");
                    crossApps.add(info);
                }
                inputStream.close();
                showAppList(crossApps);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        new LoadCrossAppsTask(MainActivity.this).execute();
    }

    /**
     * Static and holding only a WeakReference, so the running task does not keep a finished
     * activity alive; each step checks that the activity still exists.
     */
    private static class LoadCrossAppsTask extends AsyncTask<Void, Void, List<SongInfo>> {

        private WeakReference<MainActivity> activityRef;

        LoadCrossAppsTask(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected List<SongInfo> doInBackground(Void... params) {
            MainActivity activity = activityRef.get();
            List<SongInfo> cApps = new ArrayList<>();
            if (activity != null && AppUtils.isNetworkAvailable(activity)) {
                try {
                    URL url = new URL("https://apps.example/bs/cross_apps.txt");
                    URLConnection con = url.openConnection();
                    InputStream in = con.getInputStream();
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(in));
                    List<SongInfo> temp = new ArrayList<>();
                    String l = null;
                    while ((l = bufferedReader.readLine()) != null) {
                        try {
                            JSONObject jObj = new JSONObject(l);
                            SongInfo info = new SongInfo();
                            // The raw line is kept so showCrossApps can write the list back to the
                            // cache exactly as received.
                            info.json = l;
                            info.priority = jObj.getInt("prio");
                            info.title = jObj.getString("title");
                            info.packageName = jObj.getString("id");
                            info.iconUrl = jObj.getString("icon_url");
                            // skip this app and apps that are already installed
                            if (!info.packageName.equalsIgnoreCase(activity.getPackageName())
                                    && !AppUtils.isPackageInstalled(info.packageName, activity.getPackageManager())) {
                                temp.add(info);
                            }
                        } catch (Exception ex) {
                            // A bad line is skipped and reading continues with the next one.
                            ex.printStackTrace();
                        }
                    }
                    bufferedReader.close();
                    if (!temp.isEmpty()) {
                        // highest priority first, at most four entries
                        Collections.sort(temp, new Comparator() {
                            @Override
                            public int compare(Object obj1, Object obj2) {
                                SongInfo songInfo1 = (SongInfo) obj1;
                                SongInfo songInfo2 = (SongInfo) obj2;
                                // Descending by priority: for priorities 3 and 7, compare(3, 7)
                                // returns 7 - 3 = 4, which is positive, so 7 sorts ahead of 3.
                                return songInfo2.priority - songInfo1.priority;
                            }
                        });
                        for (int i = 0; i < temp.size(); i++) {
                            if (i < 4) cApps.add(temp.get(i));
                            else break;
                        }
                    }
                } catch (Exception e) {
                    Logger.error(e.toString());
                }
            }
            return cApps;
        }

        @Override
        protected void onPostExecute(List<SongInfo> crossApps) {
            showResult(crossApps);
        }

        protected void showResult(List<SongInfo> crossApps) {
            // Passes last as true so the fetched list is also written to the cache.
            if (activityRef.get() != null) activityRef.get().showCrossApps(crossApps, true);
        }
    }

    /**
     * Fills the four drawer slots by index; a slot that is already visible, because the cache
     * filled it, is left alone. When last is true and the list is non-empty, the entries' raw JSON
     * lines replace the cache file.
     */
    private void showCrossApps(final List<SongInfo> crossApps, boolean last) {
        View[] apps = new View[4];
        ImageView[] icApps = new ImageView[4];
        TextView[] tvApps = new TextView[4];

        apps[0] = findViewById(R.id.app_1);
        apps[1] = findViewById(R.id.app_2);
        apps[2] = findViewById(R.id.app_3);
        apps[3] = findViewById(R.id.app_4);

        icApps[0] = (ImageView) findViewById(R.id.ic_app_1);
        icApps[1] = (ImageView) findViewById(R.id.ic_app_2);
        icApps[2] = (ImageView) findViewById(R.id.ic_app_3);
        icApps[3] = (ImageView) findViewById(R.id.ic_app_4);

        tvApps[0] = (TextView) findViewById(R.id.title_app_1);
        tvApps[1] = (TextView) findViewById(R.id.title_app_2);
        tvApps[2] = (TextView) findViewById(R.id.title_app_3);
        tvApps[3] = (TextView) findViewById(R.id.title_app_4);

        // Entry i goes to slot i: a cached list of two fills slots 0 and 1, and a fetched list of
        // four then fills only slots 2 and 3, with its third and fourth entries.
        for (int i = 0; i < crossApps.size(); i++) {
            if (apps[i].getVisibility() == View.VISIBLE) continue;
            final SongInfo info = crossApps.get(i);
            ImageLoader.getInstance().displayImage(info.iconUrl, icApps[i]);
            tvApps[i].setText(info.title);

            apps[i].setVisibility(View.VISIBLE);
            // The final local info gives each click listener its own app's store page.
            apps[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppUtils.openInMarket(MainActivity.this, info.packageName);
                }
            });
        }

        // cache the fetched list as raw JSON lines for the next start
        if(last && !crossApps.isEmpty()) {
            try {
                FileOutputStream fos = openFileOutput(moreAppFile, MODE_PRIVATE);
                OutputStreamWriter aw = new OutputStreamWriter(fos);
                // Lines are joined with newline separators and no trailing newline, the
                // one-object-per-line format loadCrossApps reads back.
                String l = "";
                for(int i=0; i<crossApps.size(); i++) {
                    if (i == crossApps.size() - 1)
                        l += crossApps.get(i).json;
                    else
                        l += crossApps.get(i).json + "\n";
                }
                aw.write(l);
                aw.close();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void showAppList(final List<SongInfo> crossApps){

        // Passing false shows the cached entries without writing the cache back.
        showCrossApps(crossApps,false);

    }

    /**
     * Set in onCreate and cleared in onDestroy; it is null while no activity exists, so senders
     * must check it.
     */
    public static MainActivity.MainHandler handler = null;

    /**
     * Bound to the main looper, since it is created in onCreate on the UI thread; messages are
     * dropped once the activity has been collected.
     */
    public static class MainHandler extends Handler {
        WeakReference<MainActivity> activityRef;

        MainHandler(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case PlaybackService.MSG_PAUSED:
                case PlaybackService.MSG_PLAYING:
                    if (activityRef.get() != null) activityRef.get().refreshPlaybackState();
                    break;

                case PlaybackService.MSG_REFRESH:
                    if (activityRef.get() != null) activityRef.get().handlePlaybackMessage(msg);
                    break;

                case PlaybackService.MSG_PROGRESS:
                    // MSG_PROGRESS carries a long array in msg.obj, which goes unchanged to the
                    // player.
                    if (activityRef.get() != null) activityRef.get().updateProgress((long[]) msg.obj);
                    break;
            }
        }
    }

    private void updateProgress(long[] progress) {
        playerFragment.updateProgress(progress);
    }

    /**
     * Updates the player controls, then marks the playing song in the list on screen: MainFragment
     * refreshes its current page, a SongListFragment in the content area is used directly, and any
     * other page is searched for a child list in layout_list_song.
     */
    private void refreshPlaybackState() {
        playerFragment.refreshAllControls();

        Fragment page = getSupportFragmentManager().findFragmentById(R.id.content_layout);

        if (page instanceof MainFragment) {
            ((MainFragment) page).refreshCurrentPage();
        } else {
            // A null page passes through the conditional as null and fails the instanceof test, so
            // no list is touched.
            Fragment fragment = page instanceof SongListFragment || page == null ? page
                    : page.getChildFragmentManager().findFragmentById(R.id.layout_list_song);
            if (fragment instanceof SongListFragment) {
                ((SongListFragment) fragment).highlightPlayingSong();
            }
        }
    }

    /**
     * For MSG_REFRESH, a non-null msg.obj is an AudioFile to remove or to hand to the home page,
     * while a null obj reloads the home page or scrolls the list to the playing song.
     */
    private void handlePlaybackMessage(Message msg) {
        playerFragment.refreshSongFromService();

        Fragment page = getSupportFragmentManager().findFragmentById(R.id.content_layout);
        if (page instanceof MainFragment) {
            if (msg.obj != null) {
                ((MainFragment) page).sendToCurrentPage((AudioFile) msg.obj);
            } else {
                ((MainFragment) page).reloadCurrentPage();
            }
        } else {
            Fragment fragment = page instanceof SongListFragment || page == null ? page
                    : page.getChildFragmentManager().findFragmentById(R.id.layout_list_song);
            if (fragment instanceof SongListFragment) {
                if (msg.obj != null) {
                    ((SongListFragment) fragment).removeSong((AudioFile) msg.obj);
                } else {
                    ((SongListFragment) fragment).scrollToPlayingSong();
                }
            }
        }
    }


}
