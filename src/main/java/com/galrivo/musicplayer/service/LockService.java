/*
 * Shows a full-screen overlay window over the keyguard with the current song, a clock, playback,
 * shuffle and repeat controls, an ad and a slide-to-dismiss foreground panel. An
 * ACTION_OPEN_LOCK_SCREEN start runs attachLockScreen, which creates the window parameters,
 * inflates the layout, adds it to the WindowManager and then wires the views in initViews. The
 * static handler lets other components push refresh, play/pause and lock messages into the running
 * service. The overlay is removed when the panel is dragged past a third of the screen width, when
 * MSG_LOCK arrives, or in onDestroy. Removal nulls windowManager and rootView so a later open can
 * attach again. Shuffle and repeat changes go to PlaybackState and preferences, and then a widget
 * update is broadcast.
 */
package com.galrivo.musicplayer.service;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.google.android.gms.ads.NativeExpressAdView;
import com.google.android.gms.ads.AdRequest;
import com.zigmabu.mp3musical.R;
import com.galrivo.musicplayer.model.AudioFile;
import com.galrivo.musicplayer.player.PlaybackController;
import com.galrivo.musicplayer.receiver.MusicWidgetProvider;
import com.galrivo.musicplayer.util.MediaHelper;
import com.galrivo.musicplayer.util.Logger;
import com.galrivo.musicplayer.util.PlaceholderFactory;
import com.galrivo.musicplayer.util.PlaybackState;
import com.galrivo.musicplayer.util.PreferenceHelper;
import com.galrivo.musicplayer.visualizer.VisualizerManager;
import com.galrivo.musicplayer.visualizer.VisualizerMiniView;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class LockService extends Service implements View.OnClickListener {

    /**
     * Created in onCreate and cleared in onDestroy. Callers must expect null while the service is
     * not running.
     */
    public static Handler handler;

    private LayoutInflater inflater = null;

    private View rootView = null;

    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;

    /**
     * Set to true only after the view is added and the clock receiver is registered. It returns to
     * false in detachLockScreenView.
     */
    public static boolean isShowing = false;

    /**
     * Registered in addLockScreenView and unregistered in detachLockScreenView, so it lives only
     * as long as the overlay.
     */
    private BroadcastReceiver timeTickReceiver;

    private PlaceholderFactory helper;

    private TextView titleText;
    private TextView artistText;
    private ImageView thumbnail;
    private ImageView headphoneIcon;
    private ImageView playPauseButton;
    private ImageView shuffleButton;
    private ImageView repeatButton;

    private TextView dateText;
    private TextView timeText;
    private SimpleDateFormat dateFormat;
    private SimpleDateFormat timeFormat;

    private SharedPreferences preferences;

    public static final String ACTION_OPEN_LOCK_SCREEN = "open_lock_screen";
    public static final String ACTION_STOP_FOREGROUND = "stop_foreground";

    private static final int NOTIFY_ID = 2222;

    private RelativeLayout foregroundLayout = null;
    private ImageView slideImage;
    private AnimationDrawable slideAnimation;
    /**
     * Filled in initViews. animateSlide uses it both as the dismissal threshold and as the
     * slide-off target.
     */
    private int screenWidth = 0;

    /**
     * Lets the foreground panel be dragged only to the right of its resting position. On release,
     * the last position is handed to animateSlide, which either snaps the panel back or slides it
     * off and removes the overlay.
     */
    private View.OnTouchListener slideTouchListener = new View.OnTouchListener() {


        private float touchStartX = 0;
        private float viewStartX = 0;
        private float lastX = 0;
        private int offsetX = 0;

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    // Start positions are recorded so that MOVE events can be applied as an offset
                    // from where the panel began.
                    viewStartX = foregroundLayout.getX();
                    touchStartX = event.getX();
                    break;
                case MotionEvent.ACTION_MOVE:

                    // The offset is the raw screen X minus the down-event X. Dragging 200 px right
                    // from a panel at 0 gives roughly 200.
                    offsetX = (int) (event.getRawX() - touchStartX);

                    // A panel that has already been clamped to 0 stays there. Leftward motion
                    // never takes it negative.
                    if (foregroundLayout.getX() >= 0) {
                        foregroundLayout.setX((int) (viewStartX + offsetX));

                        if (foregroundLayout.getX() < 0) {
                            foregroundLayout.setX(0);
                        }

                        // Only positions reached while moving are kept, so a tap with no MOVE
                        // leaves lastX at 0 and the panel snaps back.
                        lastX = foregroundLayout.getX();
                    }

                    break;
                case MotionEvent.ACTION_UP:
                    // The panel is placed at the last dragged spot before animating, and Y is
                    // reset so it cannot drift vertically.
                    foregroundLayout.setX(lastX);
                    foregroundLayout.setY(0);
                    animateSlide(lastX);

                    // Resetting the fields stops the next gesture from reusing stale positions,
                    // since one listener instance handles every touch.
                    touchStartX = 0;
                    viewStartX = 0;
                    offsetX = 0;
                    lastX = 0;
                    break;
            }

            return true;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.debug("Lock Service onCreate()");
        preferences = PreferenceHelper.getDefaultPreferences(getApplicationContext());

        // Messages are handled on the main thread. The two update handlers return early when the
        // overlay is not attached, so refresh messages are harmless while the overlay is hidden.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {


                switch (msg.what) {
                    case PlaybackService.MSG_REFRESH: {
                        updateSongInfo();
                        break;
                    }
                    // MSG_PAUSED falls through to MSG_PLAYING, since both only need the icon
                    // redrawn from PlaybackState.isPaused.
                    case PlaybackService.MSG_PAUSED:

                    case PlaybackService.MSG_PLAYING: {
                        updatePlayPauseIcon();
                        break;
                    }
                    // A lock message removes the overlay but leaves the service running, ready for
                    // the next open.
                    case PlaybackService.MSG_LOCK: {
                        detachLockScreenView();
                        break;
                    }
                }
            }
        };
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Intents without an action, or with an unknown action, are ignored.
        if (intent.getAction() != null) {
            switch (intent.getAction()) {
                case ACTION_OPEN_LOCK_SCREEN: {
                    attachLockScreen();
                    break;
                }
                case ACTION_STOP_FOREGROUND: {
                    stopSelf();
                    break;
                }
            }
        }

        // START_NOT_STICKY means the system does not restart the service after killing it unless
        // new start intents are pending.
        return START_NOT_STICKY;
    }

    private void attachLockScreen() {
        // Both must be null, so a second open while the overlay is showing does not add the view
        // twice.
        if (windowManager == null && rootView == null) {
            createLayoutParams();
            inflateLockScreenView();
            addLockScreenView();
        }
    }

    private void createLayoutParams() {
        // The window is full-screen and not focusable, so key input goes to other windows. It is
        // shown over the keyguard and asks the system to dismiss a non-secure keyguard.
        layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,
                PixelFormat.TRANSLUCENT);

        layoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

        // A translucent status bar is requested only on KitKat and later, where that flag exists.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            layoutParams.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        }

        // The WindowManager is fetched here and set back to null on detach, so each attach obtains
        // it again.
        if (windowManager == null) {
            windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        }
    }

    private void inflateLockScreenView() {

        if (inflater == null) {
            inflater = (LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        if (rootView == null) {
            // Inflated with no parent because the WindowManager, not a view hierarchy, gives the
            // window its layout parameters.
            rootView = inflater.inflate(R.layout.view_lockscreen, null);
        }
    }

    private void addLockScreenView() {
        try {
            if (windowManager != null && rootView != null && layoutParams != null) {
                // Returning false passes touches on to child views. Only the foreground layout
                // consumes drags.
                rootView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return false;
                    }
                });

                windowManager.addView(rootView, layoutParams);

                // Views are wired only after addView succeeds, so a failed add never registers the
                // clock receiver or loads an ad.
                initViews();

                timeTickReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        updateClock();
                    }
                };

                // ACTION_TIME_TICK arrives once a minute, which keeps the minute-resolution clock
                // current.
                registerReceiver(timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));

                isShowing = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Clearing windowManager lets a later attach retry. The preference records that the
            // overlay failed, and the service then stops itself.
            windowManager = null;
            // disable lock screen
            PreferenceHelper.getDefaultPreferences(getApplicationContext()).edit().putBoolean("pref_cancel_enable_lock_screen", true).apply();
            stopSelf();
        }
    }

    private void updateClock() {
        // Posting to rootView runs the text update on its UI thread, since the time-tick receiver
        // may run elsewhere.
        rootView.post(new Runnable() {
            @Override
            public void run() {
                long currentTime = System.currentTimeMillis();
                dateText.setText(dateFormat.format(currentTime));
                timeText.setText(timeFormat.format(currentTime));
            }
        });
    }

    private boolean detachLockScreenView() {


        if (windowManager != null && rootView != null) {
            Logger.debug("Lock Service detachLockScreenView()");
            // The receiver is unregistered before the view goes so that no ticks try to update
            // removed views.
            if (timeTickReceiver != null) {
                unregisterReceiver(timeTickReceiver);
            }

            if (slideAnimation != null && slideAnimation.isRunning()) {
                slideAnimation.stop();
            }

            windowManager.removeView(rootView);


            // Nulling both fields re-arms attachLockScreen and makes the update methods return
            // early.
            rootView = null;
            windowManager = null;
            isShowing = false;

            return true;
        }

        return false;
    }


    private void initViews() {
        // The mini visualizer on the lock screen is driven by the shared VisualizerManager
        // instance.
        VisualizerMiniView miniView = (VisualizerMiniView) rootView.findViewById(R.id.visualizer_mini_view);
        VisualizerManager.getInstance().attachView(miniView);

        foregroundLayout = (RelativeLayout) rootView.findViewById(R.id.lockscreen_forground_layout);
        foregroundLayout.setOnTouchListener(slideTouchListener);

        screenWidth = this.getResources().getDisplayMetrics().widthPixels;

        slideImage = (ImageView) rootView.findViewById(R.id.slide_raw);

        startSlideAnimation();

        titleText = (TextView) rootView.findViewById(R.id.song_title);
        artistText = (TextView) rootView.findViewById(R.id.song_artist);
        thumbnail = (ImageView) rootView.findViewById(R.id.song_thumbnail);
        playPauseButton = (ImageView) rootView.findViewById(R.id.btn_play_pause);
        headphoneIcon = (ImageView) rootView.findViewById(R.id.ic_headphone);
        dateText = (TextView) rootView.findViewById(R.id.text_date);
        timeText = (TextView) rootView.findViewById(R.id.text_time);

        shuffleButton = (ImageView) rootView.findViewById(R.id.btn_shuffle);
        repeatButton = (ImageView) rootView.findViewById(R.id.btn_repeat);

        // The formats must exist before updateClock, which uses them right away so the clock is
        // filled without waiting up to a minute for the first tick. Time uses a 24-hour format.
        dateFormat = new SimpleDateFormat("EEE, MMM dd", Locale.getDefault());
        timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        updateClock();

        shuffleButton.setOnClickListener(this);
        repeatButton.setOnClickListener(this);

        rootView.findViewById(R.id.btn_play_pause).setOnClickListener(this);
        rootView.findViewById(R.id.btn_next_song).setOnClickListener(this);
        rootView.findViewById(R.id.btn_pre_song).setOnClickListener(this);

        helper = new PlaceholderFactory(getApplicationContext());
        loadAd();

        // The views now show the current song, play state and PlaybackState's shuffle and repeat
        // flags.
        updateSongInfo();
        updateShuffleIcon();
        updateRepeatIcon();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_shuffle: {
                toggleShuffle();
                break;
            }
            case R.id.btn_pre_song: {
                PlaybackController.playPrevious(this);
                break;
            }
            case R.id.btn_play_pause: {
                // Only a playback command is sent here. The icon changes when MSG_PAUSED or
                // MSG_PLAYING reaches the handler.
                if (PlaybackState.isPaused) {
                    PlaybackController.play(this);
                } else {
                    PlaybackController.pause(this);
                }
                break;
            }
            case R.id.btn_next_song: {
                PlaybackController.playNext(this);
                break;
            }
            case R.id.btn_repeat: {
                toggleRepeat();
                break;
            }
            default: {

                break;
            }
        }
    }

    private void toggleShuffle() {
        // The flag is flipped in memory, and then persisted under the key that the widget reads.
        PlaybackState.shuffleEnabled = !PlaybackState.shuffleEnabled;
        preferences.edit().putBoolean("pref_shuffle", PlaybackState.shuffleEnabled).apply();

        // The shuffle order is rebuilt right after the flip so the next track follows the new
        // setting.
        PlaybackState.rebuildShuffleOrder();

        updateShuffleIcon();
        // The widget is rebuilt from preferences, so the save above must come first.
        updateWidgets();
    }


    /**
     * Called from initViews and after a toggle. shuffleButton exists only once views are wired.
     */
    public void updateShuffleIcon() {
        if (PlaybackState.shuffleEnabled) {
            shuffleButton.setImageResource(R.drawable.ic_shuffle);
        } else {
            shuffleButton.setImageResource(R.drawable.ic_no_shuffle_white);
        }
    }

    private void updateRepeatIcon() {
        // Same mapping as the widget: both flags mean repeat-one, repeatAll alone means
        // repeat-all, and anything else means off.
        if (PlaybackState.repeatOne && PlaybackState.repeatAll) {
            repeatButton.setImageResource(R.drawable.ic_repeat_one);
        } else if (PlaybackState.repeatAll) {
            repeatButton.setImageResource(R.drawable.ic_repeat_all);
        } else {
            repeatButton.setImageResource(R.drawable.ic_non_repeat_white);
        }
    }

    private void toggleRepeat() {
        // Cycles off → all → one → off, where "one" means both flags are true. Only the steps into
        // and out of "one" send message 10 to the playback handler, with the new repeat-one value
        // as its object.
        if (PlaybackState.repeatAll) {
            if (PlaybackState.repeatOne) {
                PlaybackState.repeatAll = false;
                PlaybackState.repeatOne = false;

                repeatButton.setImageResource(R.drawable.ic_non_repeat_white);
                PlaybackService.serviceHandler.sendMessage(PlaybackService.serviceHandler.obtainMessage(10, false));
            } else {
                PlaybackState.repeatAll = true;
                PlaybackState.repeatOne = true;
                repeatButton.setImageResource(R.drawable.ic_repeat_one);
                PlaybackService.serviceHandler.sendMessage(PlaybackService.serviceHandler.obtainMessage(10, true));
            }
        } else {
            // From off, only repeatAll is set, which leaves repeatOne unchanged.
            PlaybackState.repeatAll = true;
            repeatButton.setImageResource(R.drawable.ic_repeat_all);
        }

        // Both flags are saved together so the widget and the next session see a consistent pair.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("pref_repeat_one", PlaybackState.repeatOne);
        editor.putBoolean("pref_repeat_all", PlaybackState.repeatAll);
        editor.apply();

        updateWidgets();
    }

    private void updateWidgets() {
        // All ids of this app's widget are collected so that a single broadcast refreshes every
        // instance.
        ComponentName thisWidget = new ComponentName(getApplicationContext(), MusicWidgetProvider.class);

        AppWidgetManager manager = AppWidgetManager.getInstance(getApplicationContext());
        int[] appWidgetIds = manager.getAppWidgetIds(thisWidget);

        Intent update = new Intent(getApplicationContext(), MusicWidgetProvider.class);
        // Sending ACTION_APPWIDGET_UPDATE straight to the provider makes AppWidgetProvider call
        // onUpdate, which rebuilds each widget with buildRemoteViews.
        update.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);

        getApplicationContext().sendBroadcast(update);
    }

    private void loadAd() {
        // The ad view comes from the inflated layout, so this can only run after inflation.
        NativeExpressAdView adView = (NativeExpressAdView) rootView.findViewById(R.id.adView);
        AdRequest request = new AdRequest.Builder().build();
        adView.loadAd(request);
    }

    private void updateSongInfo() {
        // The overlay is not attached, so there are no views to update.
        if (windowManager == null || rootView == null) {
            return;
        }

        // An empty playlist shows placeholder text and leaves the thumbnail and play icon as they
        // were.
        if (PlaybackState.playlist.isEmpty()) {
            titleText.setText(R.string.no_song_selected);
            artistText.setText(R.string.no_artist);
        } else {
            AudioFile song = PlaybackState.playlist.get(PlaybackState.currentIndex);
            titleText.setText(song.getTitle());
            artistText.setText(song.getArtist());

            // The previous song's art is cleared first so it cannot linger while the new image
            // loads.
            thumbnail.setImageBitmap(null);

            long albumId = song.getAlbumId();
            // loadImageSync blocks the calling thread until the album-art URI is decoded, or
            // returns null when nothing can be loaded.
            Bitmap bitmap = ImageLoader.getInstance().loadImageSync(MediaHelper.getAlbumArtUri(albumId).toString());

            // Without art, a headphone icon replaces the hidden thumbnail. With art, the two swap
            // back.
            if (bitmap == null) {
                headphoneIcon.setVisibility(View.VISIBLE);
                thumbnail.setVisibility(View.GONE);
            } else {
                thumbnail.setImageBitmap(bitmap);
                headphoneIcon.setVisibility(View.GONE);
                thumbnail.setVisibility(View.VISIBLE);
            }

            updatePlayPauseIcon();
        }
    }

    private void updatePlayPauseIcon() {
        // Returns early for the same reason as updateSongInfo: there are no views while the
        // overlay is detached.
        if (windowManager == null || rootView == null) {
            return;
        }

        if (PlaybackState.isPaused) {
            playPauseButton.setImageResource(R.drawable.btn_control_play);
        } else {
            playPauseButton.setImageResource(R.drawable.btn_control_pause);
        }
    }

    private void startSlideAnimation() {
        slideImage.setBackgroundResource(R.drawable.slide_raw);
        // The background is an AnimationDrawable set from the slide_raw resource. It is kept so
        // detach can stop it.
        slideAnimation = (AnimationDrawable) slideImage.getBackground();
        slideAnimation.start();
    }

    private void animateSlide(float toX) {
        // Integer division sets the threshold. On a 1080 px screen it is 360, so a release at 200
        // returns to 0, and a release at 400 slides to 1080 over 300 ms and then detaches the
        // overlay.
        if (toX < screenWidth / 3) {
            ObjectAnimator animator = ObjectAnimator.ofFloat(foregroundLayout, "translationX", toX, 0);
            animator.setDuration(300);
            animator.start();
        } else {
            ObjectAnimator animator = ObjectAnimator.ofFloat(foregroundLayout, "translationX", toX, screenWidth);
            animator.setDuration(300);
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // The overlay is removed only after the slide-off finishes, so the panel is
                    // seen leaving the screen.
                    detachLockScreenView();
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            animator.start();
        }
    }

    @Override
    public void onDestroy() {
        Logger.debug("Lock Service onDestroy()");
        // Clearing the static handler first stops new messages from reaching this instance while
        // the overlay is being removed.
        handler = null;
        detachLockScreenView();
        super.onDestroy();
    }
}
