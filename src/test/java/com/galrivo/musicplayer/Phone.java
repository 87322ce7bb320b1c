package com.galrivo.musicplayer;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.audiofx.Visualizer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.galrivo.musicplayer.activity.MainActivity;
import com.galrivo.musicplayer.activity.SplashActivity;
import com.galrivo.musicplayer.service.LockService;
import com.galrivo.musicplayer.service.PlaybackService;
import com.galrivo.musicplayer.util.AppConstants;
import com.galrivo.musicplayer.util.PlaybackState;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import media.standin.MediaStoreProvider;

import static org.robolectric.Shadows.shadowOf;

/**
 * The phone's part, under Robolectric: a media database filled from a folder, a launcher that starts
 * SplashActivity, a decoder that knows each file's length, and a system that creates the app's services,
 * binds them and hands them the intents the app starts them with. Background tasks run at once, in order.
 */
public class Phone {
    public final Application app = RuntimeEnvironment.getApplication();
    public final ShadowApplication shadowApp = shadowOf(app);
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    public ActivityController<MainActivity> main;
    private int startId = 0;

    public Phone() {
        freshProcess();
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        shadowApp.grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        // Tasks then run on the calling thread before execute returns, so their results are in
        // place when the next line runs.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // as on a phone with no StrictMode policy: leaked cursors are not reported
        dalvik.system.CloseGuard.setEnabled(false);
        // The screen draws its frames when the clock reaches them: an endless animation (the turning album art)
        // may not move the clock on by itself.
        ShadowChoreographer.setPaused(true);
        // The player learns each source's length from the file itself, with no preparation delay;
        // a missing or unreadable file reports 0 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(durationOf(ReflectionHelpers.getField(source, "dataSource")), 0));
    }

    /** A new process of the app: its static state as the classes declare it. */
    private static void freshProcess() {
        PlaybackState.playlist.clear();
        PlaybackState.shuffleOrder.clear();
        // -1 stands for no list and no song.
        PlaybackState.songListId = PlaybackState.playingSongId = -1;
        PlaybackState.currentIndex = -1;
        PlaybackState.songListType = AppConstants.REPEAT_MODE_OFF;
        PlaybackState.folderPath = null;
        PlaybackState.isPaused = true;
        PlaybackState.isLoading = PlaybackState.isPrepared = PlaybackState.shuffleEnabled = false;
        PlaybackState.repeatOne = PlaybackState.repeatAll = false;
        PlaybackState.isNotificationShown = PlaybackState.playbackActive = false;
        PlaybackService.playbackFailed = PlaybackService.isRunning = false;
        PlaybackService.serviceHandler = null;
        LockService.handler = null;
        LockService.isShowing = false;
        MainActivity.handler = null;
    }

    /** The media scanner: every .mp3 and .wav of the folder, as the phone lists them. */
    public List<File> scan(File folder) {
        List<File> found = new ArrayList<>();
        File[] files = folder.listFiles();
        if (files != null) {
            // listFiles gives no fixed order, so names are sorted to keep the list the same from
            // run to run.
            java.util.Arrays.sort(files);
            for (File file : files) {
                String name = file.getName().toLowerCase();
                if (name.endsWith(".mp3") || name.endsWith(".wav")) {
                    MediaStoreProvider.addAudioFile(app.getContentResolver(), file);
                    found.add(file);
                }
            }
        }
        return found;
    }

    /** The launcher: SplashActivity, then the activity it opens, bound to its service. */
    public MainActivity start() {
        return start(new Intent(Intent.ACTION_MAIN));
    }

    public MainActivity start(Intent launch) {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, launch).setup();
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        // The service must exist and have its binder registered before MainActivity binds, or the
        // bind finds no service.
        service(PlaybackService.class);
        // MainActivity gets the intent SplashActivity started it with, extras included.
        main = Robolectric.buildActivity(MainActivity.class, next).setup();
        run();
        return main.get();
    }

    /** Creates a service once, as the system does when it is first started or bound. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> type) {
        ServiceController<T> controller = (ServiceController<T>) services.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            services.put(type, controller);
            // Registering the binder makes every bindService for this component receive it; onBind
            // runs once, with a plain intent.
            shadowApp.setComponentNameAndServiceForBindService(new ComponentName(app, type), controller.get().onBind(new Intent(app, type)));
        }
        return controller.get();
    }

    /** The system ends a service. */
    public void stop(Class<? extends Service> type) {
        // Only for a service created by service(); any other type has no controller to end.
        services.remove(type).destroy();
    }

    /** Hands each started service its intents and lets the main thread run what is due. */
    public void run() {
        // One started intent per round, after 50 ms of the main thread. Rounds end at the first
        // one with none; the cap of 20 stops services that keep starting each other, and anything
        // past it stays queued.
        for (int round = 0; round < 20; round++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Intent intent = shadowApp.getNextStartedService();
            if (intent == null) break;
            // An intent with no component names no class and is skipped.
            String name = intent.getComponent() == null ? "" : intent.getComponent().getClassName();
            if (name.equals(PlaybackService.class.getName())) start(PlaybackService.class, intent);
            else if (name.equals(LockService.class.getName())) start(LockService.class, intent);
        }
        // and the next frame, which lays out what the last round changed and lets the messages behind it run
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private void start(Class<? extends Service> type, Intent intent) {
        service(type);
        // Start ids count up from 1 across all services, as the system's do.
        services.get(type).withIntent(intent).startCommand(0, ++startId);
    }

    /** Every text shown under a view, depth first. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // A hidden or gone view hides its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return out;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return out;
    }

    /** The decoder's length of a file in milliseconds: wav from its header, mp3 at 128 kbit/s. */
    static int durationOf(String path) {
        File file = new File(path);
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            if (path.toLowerCase().endsWith(".wav")) {
                // In a 44-byte RIFF header the byte rate sits at offset 28, little-endian; readInt
                // reads big-endian, hence the reversal.
                in.seek(28);
                int byteRate = Integer.reverseBytes(in.readInt());
                // Audio data is taken to start at byte 44. For example, 44100 Hz 16-bit stereo is
                // 176400 bytes/s, so 31,752,044 bytes give 180,000 ms. A byte rate of 0 throws and
                // ends in 0.
                return (int) ((file.length() - 44) * 1000 / byteRate);
            }
            // 128 kbit/s is 16 bytes per millisecond: a 1,600,000-byte file lasts 100,000 ms.
            return (int) (file.length() * 8 / 128);
        } catch (Exception e) {
            return 0;
        }
    }

    /** The phone's audio effects: the capture sizes and rate a real Visualizer reports. */
    @Implements(Visualizer.class)
    public static class PhoneVisualizer extends ShadowVisualizer {
        @Implementation
        protected static int[] getCaptureSizeRange() {
            // Minimum and maximum capture size, in bytes.
            return new int[]{128, 1024};
        }

        @Implementation
        protected static int getMaxCaptureRate() {
            // Visualizer rates are in milliHertz: 20000 is 20 captures a second.
            return 20000;
        }
    }

    /** The phone's text toasts: for an app of targetSdk 25 a toast from makeText has its view, as the app styles it. */
    @Implements(Toast.class)
    public static class PhoneToast extends ShadowToast {
        @Implementation
        protected static Toast makeText(Context context, int resId, int duration) {
            return makeText(context, context.getResources().getString(resId), duration);
        }

        @Implementation
        protected static Toast makeText(Context context, CharSequence text, int duration) {
            // The shadow's makeText keeps the toast on record; the TextView then gives texts()
            // something to read.
            Toast toast = ShadowToast.makeText(context, text, duration);
            TextView view = new TextView(context);
            view.setText(text);
            toast.setView(view);
            return toast;
        }
    }
}
