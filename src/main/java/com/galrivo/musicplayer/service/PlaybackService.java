/*
 * Runs an Android service that owns one MediaPlayer and plays the shared PlaybackState playlist.
 * Commands arrive as start intents through handleIntent, as media-session callbacks and headset
 * buttons, as phone call-state changes, and as messages to the static serviceHandler, and they all
 * end in play, pause, stop, playNext, playPrevious or playRandom. Those methods change
 * PlaybackState flags and the current index, then notify MainActivity.handler and
 * LockService.handler, redraw the widget and update the foreground notification. While audio
 * plays, progressRunnable reports position and duration every 500 ms. onCreate registers receivers
 * and listeners that onDestroy unregisters before releasing the player.
 */
package com.galrivo.musicplayer.service;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Visualizer;
import android.os.Binder;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.media.session.MediaSessionCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.widget.Toast;

import com.zigmabu.mp3musical.R;
import com.galrivo.musicplayer.activity.MainActivity;
import com.galrivo.musicplayer.model.AudioFile;
import com.galrivo.musicplayer.receiver.MediaButtonIntentReceiver;
import com.galrivo.musicplayer.receiver.MusicWidgetProvider;
import com.galrivo.musicplayer.receiver.NoisyAudioStreamReceiver;
import com.galrivo.musicplayer.receiver.ScreenReceiver;
import com.galrivo.musicplayer.util.Logger;
import com.galrivo.musicplayer.util.MediaHelper;
import com.galrivo.musicplayer.util.NotificationHelper;
import com.galrivo.musicplayer.util.PlaybackState;
import com.galrivo.musicplayer.util.PreferenceHelper;
import com.galrivo.musicplayer.util.ToastUtils;
import com.galrivo.musicplayer.visualizer.VisualizerManager;

import java.util.Collections;

/**
 * In-process clients bind through LocalBinder and call the public play, pause, stop, getEqualizer
 * and getAudioSessionId methods directly on this instance.
 */
public class PlaybackService extends Service implements AudioManager.OnAudioFocusChangeListener {

    /**
     * Each startForeground call passes this same id, so every rebuilt notification replaces the
     * previous one instead of stacking.
     */
    private static final int NOTIFICATION_ID = 111;
    /**
     * Message codes sent to MainActivity and LockService handlers; MSG_PROGRESS carries a long[]
     * of {position, duration} in milliseconds as its obj.
     */
    public static final int MSG_REFRESH = 11;
    public static final int MSG_PAUSED = 12;
    public static final int MSG_PLAYING = 13;
    public static final int MSG_PROGRESS = 14;
    public static final int MSG_LOCK = 15;
    /**
     * Assigned in onCreate and set back to null in onDestroy, so other components must null-check
     * it before sending.
     */
    public static Handler serviceHandler = null;
    public static boolean isRunning = false;
    /**
     * Set when loading the current track throws; while set, a paused resume is refused with a
     * toast, onSongCompleted returns early, and case 9 reports zero progress. A later successful
     * load clears it.
     */
    public static boolean playbackFailed = false;
    public AudioManager audioManager;
    /**
     * Static counters for headset-hook presses; the delayed task in onMediaButtonEvent reads
     * pendingClickCount and resets both to zero.
     */
    private static int clickCount = 0;
    private static int pendingClickCount = 0;
    private MediaPlayer mediaPlayer;
    private IBinder binder = new LocalBinder();
    private SharedPreferences preferences;
    /**
     * Created while the service is constructed, so progressRunnable and the progress loop run on
     * that thread's looper.
     */
    private Handler mainHandler = new Handler();
    /**
     * Created together with visualizer in initEqualizer, on the session of the player loaded at
     * that moment; both stay null until a track loads.
     */
    private Equalizer equalizer;
    private NoisyAudioStreamReceiver noisyReceiver;
    private MediaButtonIntentReceiver mediaButtonReceiver;
    private ScreenReceiver screenReceiver;
    /**
     * Holds at most one live countdown; startSleepTimer cancels the previous one before replacing
     * it.
     */
    private CountDownTimer sleepTimer;
    private Visualizer visualizer;

    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // The loop ends itself: after a pause or stop, the next run sends nothing and does not
            // reschedule.
            if (mediaPlayer.isPlaying()) {
                long[] data = new long[]{
                        mediaPlayer.getCurrentPosition(),
                        mediaPlayer.getDuration()
                };
                if (MainActivity.handler != null)
                    MainActivity.handler.sendMessage(MainActivity.handler.obtainMessage(MSG_PROGRESS, data));

                mainHandler.postDelayed(this, 500);
            }
        }
    };

    /**
     * True only when the call handler paused audio that was playing, so a call never resumes audio
     * the user had paused.
     */
    private boolean resumeAfterCall = false;
    /**
     * Remember that the lock screen was up when the phone rang, so it can be reopened once the
     * call ends.
     */
    private boolean ringing = false;
    private boolean lockScreenPending = false;

    private MediaSessionCompat mediaSession;

    private PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    // Reopens the lock screen only when the preference is on and the call started
                    // by ringing while the lock screen was showing.
                    if (PreferenceHelper.getDefaultPreferences(getApplicationContext()).getBoolean("pref_enable_lock_screen", false)) {
                        if (ringing && lockScreenPending) {
                            Intent openLock = new Intent(getApplicationContext(), LockService.class);
                            openLock.setAction("open_lock_screen");
                            startService(openLock);
                            lockScreenPending = false;
                        }
                    }

                    // Resumes through play(); isPaused is already true and isLoading normally
                    // false, so the player resumes at the paused position.
                    if (resumeAfterCall) {
                        play();
                        resumeAfterCall = false;
                    }
                    ringing = false;
                    break;
                // No break here: RINGING falls through to OFFHOOK, so a ringing phone pauses
                // playback as well; an outgoing call reaches OFFHOOK directly.
                case TelephonyManager.CALL_STATE_RINGING:
                    ringing = true;
                    // Reads LockService.isShowing before MSG_LOCK is sent, so the saved value
                    // reflects the state from before the call.
                    lockScreenPending = LockService.isShowing;
                    if (LockService.handler != null)
                        LockService.handler.sendEmptyMessage(MSG_LOCK);
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    // On ringing then offhook, the second pass finds isPaused already true and
                    // leaves resumeAfterCall set from the first pass.
                    if (!PlaybackState.isPaused) {
                        pause();
                        resumeAfterCall = true;
                    }
                    break;
            }
            super.onCallStateChanged(state, incomingNumber);
        }
    };

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Before Lollipop, media buttons reach the app through this AudioManager registration and
        // the receiver registered below; later versions rely on the media-session flags.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            audioManager.registerMediaButtonEventReceiver(new ComponentName(getPackageName(), MediaButtonIntentReceiver.class.getName()));

        // Each new service instance clears the sleep-timer preferences, because any CountDownTimer
        // from an earlier instance no longer exists.
        SharedPreferences.Editor editor = PreferenceHelper.getDefaultPreferences(this).edit();
        editor.putBoolean("pref_enable_timer", false);
        editor.putLong("pref_start_time", 0);
        editor.putInt("pref_time_countdown", 0);
        editor.apply();
        preferences = PreferenceHelper.getDefaultPreferences(this);
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // Call-state events drive phoneStateListener until onDestroy switches it to LISTEN_NONE.
        if (manager != null)
            manager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

        // The session and the player are both created here, before any start intent or callback
        // can call play or pause on mediaPlayer.
        setupMediaSession();

        initPlayer();

        // Handles commands from other components, keyed by msg.what; results go back to
        // MainActivity as MSG_PROGRESS.
        serviceHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 7:
                        // arg1 is turned into a seek target in milliseconds by percentOfDuration,
                        // using the current track duration.
                        int progress = msg.arg1;
                        int seekTo = PreferenceHelper.percentOfDuration(progress, mediaPlayer.getDuration());
                        mediaPlayer.seekTo(seekTo);
                        PlaybackState.isLoading = false;
                        if (!PlaybackState.isPaused)
                            postProgressUpdate();

                        // Sends progress right after the seek so the UI moves to the new position
                        // even while paused, when the loop is not running.
                        long[] time = new long[]{
                                mediaPlayer.getCurrentPosition(),
                                mediaPlayer.getDuration()
                        };

                        if (MainActivity.handler != null)
                            MainActivity.handler.sendMessage(MainActivity.handler.obtainMessage(MSG_PROGRESS, time));
                        break;
                    // Stops progress reports only; playback continues.
                    case 8:
                        mainHandler.removeCallbacks(progressRunnable);
                        break;
                    case 9:
                        if (mediaPlayer != null) {
                            long[] time1 = new long[2];
                            // After a failed load the player's position and duration are not read;
                            // zeros are reported instead.
                            if (playbackFailed) {
                                time1[0] = 0;
                                time1[1] = 0;
                            } else {
                                time1[0] = mediaPlayer.getCurrentPosition();
                                time1[1] = mediaPlayer.getDuration();
                            }

                            if (MainActivity.handler != null)
                                MainActivity.handler.sendMessage(MainActivity.handler.obtainMessage(MSG_PROGRESS, time1));
                        }
                        break;
                    case 10:
                        // obj must be a Boolean; any other type makes this cast throw.
                        mediaPlayer.setLooping((Boolean) msg.obj);
                        break;
                }
            }
        };
        // Set only after serviceHandler exists, so isRunning being true means the handler can
        // receive messages.
        isRunning = true;

        noisyReceiver = new NoisyAudioStreamReceiver();
        // Receives the system broadcast sent when audio output is about to switch to the device
        // speaker, such as when headphones are unplugged.
        IntentFilter filter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        registerReceiver(noisyReceiver, filter);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if (mediaButtonReceiver == null) {
                IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MEDIA_BUTTON);
                mediaButtonReceiver = new MediaButtonIntentReceiver();
                // Priority 1000 places this receiver ahead of lower-priority receivers of the
                // ordered media-button broadcast.
                intentFilter.setPriority(1000);
                registerReceiver(mediaButtonReceiver, intentFilter);
            }
        }

        IntentFilter screenFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenReceiver = new ScreenReceiver();
        registerReceiver(screenReceiver, screenFilter);
    }

    @Override
    public void onDestroy() {

        // Receivers are unregistered under the same conditions used to register them in onCreate.
        if (noisyReceiver != null)
            unregisterReceiver(noisyReceiver);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if (mediaButtonReceiver != null)
                unregisterReceiver(mediaButtonReceiver);
        }

        if (screenReceiver != null)
            unregisterReceiver(screenReceiver);

        if (LockService.handler != null)
            LockService.handler.sendEmptyMessage(MSG_PAUSED);

        // Reads the audio session id from mediaPlayer, so this broadcast must run before the
        // player is released below.
        Intent closeEffect = new Intent(AudioEffect.ACTION_CLOSE_AUDIO_EFFECT_CONTROL_SESSION);
        closeEffect.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, getAudioSessionId());
        closeEffect.putExtra(AudioEffect.EXTRA_PACKAGE_NAME, getPackageName());
        sendBroadcast(closeEffect);

        // Removing the loop before release keeps progressRunnable from running against a released
        // or null player.
        mainHandler.removeCallbacks(progressRunnable);
        if (sleepTimer != null)
            sleepTimer.cancel();

        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }

        VisualizerManager.getInstance().release();

        if (equalizer != null) {
            equalizer.release();
            visualizer.release();
        }

        // Cleared so other components stop sending messages to this destroyed instance.
        serviceHandler = null;
        isRunning = false;

        Logger.log("service onDestroy");
        updateWidget();

        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (manager != null)
            manager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);

        mediaSession.release();

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.log("service onStartCommand");
        handleIntent(intent);
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // until a new start intent arrives.
        return START_NOT_STICKY;
    }

    private void handleIntent(Intent intent) {
        // Null intents and intents with no action are ignored.
        if (intent == null || intent.getAction() == null)
            return;
        switch (intent.getAction()) {
            case "action_play":
                // Rebuilds the shuffle order before playing, so later shuffled picks come from a
                // fresh order.
                PlaybackState.rebuildShuffleOrder();
                play();
                break;
            case "action_pause":
                pause();
                break;
            case "action_previous":
                playPrevious();
                break;
            case "action_next":
                playNext();
                break;
            case "action_stop":
                stop();
                break;
            case "action_play_shuffle":
                // Stores the source list id and folder path; saveSongHistory later persists them
                // next to the song position.
                PlaybackState.songListId = intent.getLongExtra("song_list_id", 0);
                PlaybackState.folderPath = intent.getStringExtra("path_folder");
                playRandom();
                break;
            case "action_play_shuffle_widget":
                // Flips the stored preference rather than the in-memory flag, then writes the new
                // value back so both agree.
                PlaybackState.shuffleEnabled = !preferences.getBoolean("pref_shuffle", false);
                preferences.edit().putBoolean("pref_shuffle", PlaybackState.shuffleEnabled).apply();
                PlaybackState.rebuildShuffleOrder();
                updateWidget();
                break;
            case "action_play_repeat_widget":
                // Cycles off, all, all-plus-one, off: (all=false, one=false) becomes (true,
                // false), (true, false) becomes (true, true), and (true, true) becomes (false,
                // false).
                if (PlaybackState.repeatAll) {
                    if (PlaybackState.repeatOne) {
                        PlaybackState.repeatAll = false;
                        PlaybackState.repeatOne = false;
                    } else {
                        PlaybackState.repeatAll = true;
                        PlaybackState.repeatOne = true;
                    }
                } else {
                    PlaybackState.repeatAll = true;
                }
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("pref_repeat_one", PlaybackState.repeatOne);
                editor.putBoolean("pref_repeat_all", PlaybackState.repeatAll);
                editor.apply();
                updateWidget();
                break;
            case "action_time_countdown":
                // The preference holds minutes; times 60 gives seconds, so 15 becomes 900. A
                // stored 0 cancels any running timer.
                int time = PreferenceHelper.getDefaultPreferences(this).getInt("pref_time_countdown", 0);
                startSleepTimer(time * 60);
                break;
            case "action_init_player":
                // Prepares the current entry without starting it, so a later play() with isPaused
                // set and isLoading clear can start it directly; the index is bounds-checked first
                // and failures are only logged.
                if (mediaPlayer == null)
                    mediaPlayer = new MediaPlayer();

                if (!PlaybackState.playlist.isEmpty()) {
                    if (PlaybackState.currentIndex >= 0 && PlaybackState.currentIndex < PlaybackState.playlist.size()) {
                        try {
                            mediaPlayer.setDataSource(PlaybackState.playlist.get(PlaybackState.currentIndex).getFilePath());
                            mediaPlayer.prepare();
                            initEqualizer();
                        } catch (Exception e) {
                            Logger.log(e.toString());
                        }
                    }
                }
                break;
        }
    }

    private void setupMediaSession() {
        mediaSession = new MediaSessionCompat(this, "MediaNotification");
        mediaSession.setActive(true);

        mediaSession.setCallback(new MediaSessionCompat.Callback() {

            @Override
            public void onPlay() {
                play();
            }

            @Override
            public void onPause() {
                pause();
            }

            @Override
            public void onSkipToNext() {
                playNext();
            }

            @Override
            public void onSkipToPrevious() {
                playPrevious();
            }

            @Override
            public void onStop() {
                stop();
            }


            @Override
            public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
                // Reads the KeyEvent from the intent extras; only headset-hook events are handled
                // below.
                KeyEvent event = (KeyEvent) mediaButtonEvent.getExtras().get(Intent.EXTRA_KEY_EVENT);
                if (event != null) {
                    int action = event.getAction();
                    final Handler handler = new Handler();
                    switch (event.getKeyCode()) {
                        case KeyEvent.KEYCODE_HEADSETHOOK:
                            // Only ACTION_DOWN is counted, so one physical press adds exactly one.
                            if (action == KeyEvent.ACTION_DOWN) {
                                clickCount++;
                                pendingClickCount++;

                                // One press toggles play/pause, two or more presses within the delay skip to next
                                Runnable task = new Runnable() {
                                    @Override
                                    public void run() {
                                        if (pendingClickCount == 1) {
                                            if (PlaybackState.isPaused) {
                                                play();
                                            } else {
                                                pause();
                                            }
                                        }
                                        if (pendingClickCount >= 2) {
                                            playNext();
                                        }
                                        clickCount = 0;
                                        pendingClickCount = 0;
                                    }
                                };

                                // Only the first press of a burst schedules the task; presses
                                // within the next 500 ms only raise pendingClickCount. One press
                                // toggles play and pause; two presses 200 ms apart reach
                                // pendingClickCount 2 and skip to the next track.
                                if (clickCount == 1) {
                                    Logger.logWithTag("MediaSessionCompat", "getKeyCode: " + event.getKeyCode());
                                    handler.postDelayed(task, 500);
                                }
                            }
                            // Headset-hook events, both down and up, are reported as handled;
                            // other key codes fall through to return false.
                            return true;
                    }
                }
                return false;
            }

        });

        // Without these flags the session would not receive media buttons or transport controls.
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
    }

    private void initPlayer() {
        mediaPlayer = new MediaPlayer();
        // Plays on the music stream, so the device media volume controls it.
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                onSongCompleted();
            }
        });

    }

    @Override
    public void onAudioFocusChange(int focusChange) {
    }

    /**
     * Lazily creates the equalizer; this needs mediaPlayer to exist, because the effect attaches
     * to its audio session.
     */
    public Equalizer getEqualizer() {
        if (equalizer == null)
            initEqualizer();
        return equalizer;
    }

    private void onSongCompleted() {
        Logger.log("playCompletedSong");
        // Setting isLoading makes the next play() take the reload path instead of resuming; on
        // failure it returns with the flag still set.
        PlaybackState.isLoading = true;
        if (playbackFailed)
            return;
        // In sequential mode without repeat-all, finishing the last entry stops: with 5 entries,
        // finishing index 4 calls stop().
        if (!PlaybackState.repeatAll && !PlaybackState.shuffleEnabled && PlaybackState.currentIndex == PlaybackState.playlist.size() - 1) {
            stop();
        } else if (!PlaybackState.isPaused) {
            // With repeat-one the player is set to loop, so completion normally does not fire; if
            // it does, play() reloads the same index.
            if (PlaybackState.repeatOne) {
                play();
            } else {
                if (PlaybackState.shuffleEnabled) {
                    // Shuffle without repeat-all consumes shuffleOrder until it is empty, then
                    // stops; with repeat-all, playRandom refills the order.
                    if (!PlaybackState.repeatAll) {
                        if (PlaybackState.shuffleOrder.isEmpty()) {
                            stop();
                        } else {
                            PlaybackState.currentIndex = PlaybackState.shuffleOrder.remove(0);
                            play();
                        }
                    } else {
                        playRandom();
                    }
                } else {
                    playNext();
                }
            }
        }
    }

    /**
     * MSG_REFRESH asks listeners to redraw for a new track, unlike MSG_PLAYING and MSG_PAUSED,
     * which only change state.
     */
    private void notifyStateChanged() {
        if (MainActivity.handler != null)
            MainActivity.handler.sendEmptyMessage(MSG_REFRESH);
        if (LockService.handler != null)
            LockService.handler.sendEmptyMessage(MSG_REFRESH);
        updateWidget();
    }

    /**
     * Rebuilds the remote views and pushes them to all instances of the widget provider at once.
     */
    private void updateWidget() {
        ComponentName thisWidget = new ComponentName(this, MusicWidgetProvider.class);
        AppWidgetManager mgr = AppWidgetManager.getInstance(this);
        int[] appWidgetIds = mgr.getAppWidgetIds(thisWidget);
        Intent updateWidget = new Intent(this, MusicWidgetProvider.class);
        updateWidget.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        updateWidget.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        mgr.updateAppWidget(thisWidget, MusicWidgetProvider.buildRemoteViews(this));
    }

    /**
     * shuffleOrder is a queue of playlist indices, refilled with a new random permutation when
     * empty. With 3 entries and order [2, 0, 1], index 2 plays and [0, 1] remains.
     */
    private void playRandom() {
        int size = PlaybackState.playlist.size();
        if (size > 0) {
            if (size > 1) {
                if (PlaybackState.shuffleOrder.isEmpty()) {
                    for (int i = 0; i < size; i++)
                        PlaybackState.shuffleOrder.add(i);
                    Collections.shuffle(PlaybackState.shuffleOrder);
                }
                PlaybackState.currentIndex = PlaybackState.shuffleOrder.remove(0);
            } else {
                PlaybackState.currentIndex = 0;
            }
            // Clearing isPaused makes play() load the chosen index instead of resuming the old
            // track.
            PlaybackState.isPaused = false;
            play();
        }
    }

    private void playNext() {
        int size = PlaybackState.playlist.size();
        if (size > 0) {
            if (PlaybackState.shuffleEnabled) {
                playRandom();
            } else {
                // --size turns the size into the last index: with 4 entries, index 2 moves to 3,
                // while index 3 wraps to 0 with repeat-all, or returns without change otherwise.
                if (PlaybackState.currentIndex < --size) {
                    PlaybackState.currentIndex += 1;
                } else if (PlaybackState.repeatAll) {
                    PlaybackState.currentIndex = 0;
                } else {
                    return;
                }
                PlaybackState.isPaused = false;
                play();
            }
        } else {
            // With an empty playlist, tries to restore the saved one and retries; if nothing can
            // be restored, only the widget is redrawn.
            if (MediaHelper.restorePlayback(this)) {
                playNext();
            } else {
                updateWidget();
            }
        }
    }

    private void playPrevious() {
        int size = PlaybackState.playlist.size();
        if (size > 0) {
            if (PlaybackState.shuffleEnabled) {
                playRandom();
            } else {
                // At index 0, repeat-all wraps to the last entry; without it, the call returns and
                // nothing changes.
                if (PlaybackState.currentIndex > 0) {
                    PlaybackState.currentIndex -= 1;
                } else if (PlaybackState.repeatAll) {
                    PlaybackState.currentIndex = --size;
                } else {
                    return;
                }
                PlaybackState.isPaused = false;
                play();
            }
        } else {
            if (MediaHelper.restorePlayback(this)) {
                playPrevious();
            } else {
                updateWidget();
            }
        }
    }

    /**
     * Two paths: resume when paused and not loading, otherwise load and start the entry at
     * currentIndex from the beginning.
     */
    public void play() {
        if (!PlaybackState.playlist.isEmpty()) {
            if (PlaybackState.isPaused && !PlaybackState.isLoading) {
                if (playbackFailed) {
                    ToastUtils.showToastById(this, R.string.cannot_play_song, Toast.LENGTH_LONG);
                    return;
                }
                // Resumes from the paused position without reloading the source.
                mediaPlayer.start();
                VisualizerManager.getInstance().setAudioSessionId(mediaPlayer.getAudioSessionId());
                PlaybackState.isPaused = false;
                notifyPlaying();
                postProgressUpdate();
            } else {
                AudioFile audioFile = PlaybackState.playlist.get(PlaybackState.currentIndex);
                try {
                    String path = audioFile.getFilePath();
                    // A playing track is stopped and its progress loop removed before the new
                    // source loads.
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.stop();
                        PlaybackState.isPaused = true;
                        mainHandler.removeCallbacks(progressRunnable);
                    }
                    // reset returns the player to its idle state, which setDataSource requires
                    // whatever state the player was in before.
                    mediaPlayer.reset();
                    mediaPlayer.setDataSource(path);
                    // prepare is synchronous, so this call blocks until the file is ready or
                    // throws into the catch below.
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                    // The failure flag is cleared only after start succeeds.
                    playbackFailed = false;
                    initEqualizer();
                    VisualizerManager.getInstance().setup((AudioManager) getSystemService(AUDIO_SERVICE), mediaPlayer.getAudioSessionId());
                    VisualizerManager.getInstance().setAudioSessionId(mediaPlayer.getAudioSessionId());
                    if (PlaybackState.repeatOne)
                        mediaPlayer.setLooping(true);
                    PlaybackState.isPaused = false;
                    PlaybackState.isLoading = false;
                    PlaybackState.playingSongId = audioFile.getId();
                    notifyStateChanged();
                    // Runs after playingSongId is set, because saveSongHistory persists it.
                    saveSongHistory();
                    postProgressUpdate();
                } catch (Exception e) {
                    if (mediaPlayer.isPlaying())
                        notifyStateChanged();
                    ToastUtils.showToastById(this, R.string.cannot_play_song, Toast.LENGTH_SHORT);
                    mainHandler.removeCallbacks(progressRunnable);
                    PlaybackState.isPaused = true;
                    notifyStateChanged();
                    // Even on failure, a notification is posted in the paused state and
                    // MainActivity gets zero progress to reset its display.
                    startForeground(NOTIFICATION_ID, NotificationHelper.buildNotification(this, mediaSession));
                    long[] data = new long[]{
                            0, 0
                    };
                    if (MainActivity.handler != null)
                        MainActivity.handler.sendMessage(MainActivity.handler.obtainMessage(MSG_PROGRESS, data));
                    playbackFailed = true;
                    PlaybackState.playbackActive = false;
                    return;
                }
            }
            // Reached by both the resume and load paths; a failed load has already returned.
            startForeground(NOTIFICATION_ID, NotificationHelper.buildNotification(this, mediaSession));
            PlaybackState.playbackActive = true;
        } else {
            if (MediaHelper.restorePlayback(this)) {
                play();
            } else {
                updateWidget();
            }
        }
    }

    /**
     * Runs only while equalizer is null, so the equalizer and visualizer are created once, on the
     * session of the first loaded player.
     */
    private void initEqualizer() {
        if (equalizer == null) {
            equalizer = new Equalizer(0, mediaPlayer.getAudioSessionId());
            equalizer.setEnabled(preferences.getBoolean("pref_enable_equalizer", false));
            // The default of -1 means no stored preset; only indices within the device's preset
            // count are applied.
            int preset = preferences.getInt("pref_style_position", -1);
            if (preset >= 0 && preset < equalizer.getNumberOfPresets()) {
                equalizer.usePreset((short) preset);
            }
            visualizer = new Visualizer(mediaPlayer.getAudioSessionId());
            // Uses the largest allowed capture size and half the maximum capture rate; waveform
            // capture is on and FFT capture is off.
            visualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
            visualizer.setDataCaptureListener(new WaveformCaptureListener(this), Visualizer.getMaxCaptureRate() / 2, true, false);
            visualizer.setEnabled(true);
        }
    }


    private void notifyPlaying() {
        if (MainActivity.handler != null)
            MainActivity.handler.sendEmptyMessage(MSG_PLAYING);

        if (LockService.handler != null)
            LockService.handler.sendEmptyMessage(MSG_PLAYING);

        updateWidget();
    }

    /**
     * Keeps a most-recent-first, comma-separated id list with a trailing comma. With saved
     * "5,3,9," and current id 3, ",5,3,9," becomes ",5,9,", then "5,9,", and the result is
     * "3,5,9,".
     */
    private void saveSongHistory() {
        String history = PlaybackState.playlist.get(PlaybackState.currentIndex).getId() + ",";
        String savedHistory = preferences.getString("pref_list_history", "");
        if (!"".equals(savedHistory)) {
            if (("," + savedHistory).contains("," + history))
                history += ("," + savedHistory).replace("," + history, ",").substring(1);
            else
                history += savedHistory;
        }

        // split drops the trailing empty element, so the array holds only ids; it is cut to the
        // configured limit, 50 by default.
        String[] splits = history.split(",");
        int numOfSavedListSong = preferences.getInt("pref_num_of_song_history", 50);
        if (splits.length > numOfSavedListSong) {
            history = "";
            for (int i = 0; i < numOfSavedListSong; i++)
                history += splits[i] + ",";
        }
        // Also saves list id, folder, song id, index and list type so the playback position can be
        // restored later.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("pref_list_history", history);
        editor.putLong("song_list_id", PlaybackState.songListId);
        editor.putString("path_folder", PlaybackState.folderPath);
        editor.putLong("song_id", PlaybackState.playingSongId);
        editor.putInt("song_pos", PlaybackState.currentIndex);
        editor.putInt("song_type", PlaybackState.songListType);
        editor.apply();
    }

    public void pause() {
        if (!PlaybackState.playlist.isEmpty()) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                PlaybackState.isPaused = true;
                mainHandler.removeCallbacks(progressRunnable);
            }
            PlaybackState.isPaused = true;
            notifyPaused();
            // Rebuilds the notification in its paused state; on Lollipop and later,
            // stopForeground(false) keeps it shown but takes the service out of the foreground.
            startForeground(NOTIFICATION_ID, NotificationHelper.buildNotification(this, mediaSession));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                stopForeground(false);
            PlaybackState.playbackActive = false;
        } else {
            updateWidget();
        }
    }

    private void notifyPaused() {
        if (MainActivity.handler != null)
            MainActivity.handler.sendEmptyMessage(MSG_PAUSED);

        if (LockService.handler != null)
            LockService.handler.sendEmptyMessage(MSG_PAUSED);

        updateWidget();
    }

    /**
     * Pauses rather than stopping the player, so it stays prepared; a later play() resumes only if
     * isLoading is clear, otherwise it reloads.
     */
    public void stop() {
        if (!PlaybackState.playlist.isEmpty()) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
            VisualizerManager.getInstance().stop();
            PlaybackState.isPaused = true;
            mainHandler.removeCallbacks(progressRunnable);
            notifyPaused();
            // Removes the notification along with foreground status.
            stopForeground(true);
            PlaybackState.playbackActive = false;
        }

        // Sent even when the playlist is empty; with a non-empty playlist LockService receives
        // MSG_PAUSED twice, once through notifyPaused.
        if (LockService.handler != null)
            LockService.handler.sendEmptyMessage(MSG_PAUSED);
    }

    /**
     * time is in seconds; 0 cancels and clears the timer.
     */
    private void startSleepTimer(int time) {
        if (time == 0) {
            if (sleepTimer != null) sleepTimer.cancel();
            sleepTimer = null;
        } else {
            if (sleepTimer != null) {
                sleepTimer.cancel();
            }
            // Seconds become milliseconds, so 900 runs for 900000 ms with 1 s ticks; onTick does
            // nothing and only onFinish matters.
            sleepTimer = new CountDownTimer(time * 1000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {

                }

                @Override
                public void onFinish() {
                    // On expiry the timer preferences are cleared before playback stops.
                    SharedPreferences.Editor editor = PreferenceHelper.getDefaultPreferences(getApplicationContext()).edit();
                    editor.putInt("pref_time_countdown", 0);
                    editor.putInt("pref_start_time", 0);
                    editor.putBoolean("pref_enable_timer", false);
                    editor.apply();
                    stop();
                }
            }.start();
        }
    }

    /**
     * Starts the progress loop at once; it then repeats every 500 ms while playing.
     */
    private void postProgressUpdate() {
        mainHandler.post(progressRunnable);
    }

    /**
     * Reads from mediaPlayer, so it needs a live player and must not be called after onDestroy.
     */
    public int getAudioSessionId() {
        return mediaPlayer.getAudioSessionId();
    }

    /**
     * Lets in-process clients bind and get this same service instance to call its public methods.
     */
    public class LocalBinder extends Binder {
        public PlaybackService getService() {
            return PlaybackService.this;
        }
    }
}
