/*
 * On process start, this seeds a few default preferences the first time the app runs, configures
 * the shared image loader, and starts a background service if it is not already running. The
 * first-launch flag is cleared in the same block that writes the defaults, so the defaults are
 * written once and later user changes are not overwritten.
 */
package com.galrivo.musicplayer;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;

import com.aes.aesadsnetwork.services.CrashReportService;
import com.aes.aesadsnetwork.utils.ServiceUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.galrivo.musicplayer.util.AppUtils;

public class MyApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Set default setting
        SharedPreferences preferences = AppUtils.getDefaultPreferences(this);
        // A missing key reads as true, so a fresh install, or one whose preferences were wiped,
        // takes this branch.
        if (preferences.getBoolean("pref_first_launch", true)) {
            preferences.edit().putBoolean("pref_enable_lock_screen", false).apply();
            preferences.edit().putBoolean("pref_is_grid", true).apply();
            // The flag is cleared last, after both defaults have been queued.
            preferences.edit().putBoolean("pref_first_launch", false).apply();
        }
        // The image loader must be initialised here, before any adapter calls
        // ImageLoader.getInstance().displayImage.
        initialize();
        if (!ServiceUtils.isServiceRunning(this)) {
            // Any exception from startService is caught and printed, so a failure here does not
            // stop the application from starting.
            try {
                startService(new Intent(this, CrashReportService.class));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void initialize() {
        initImageLoader();
    }

    public void initImageLoader() {
        // Images are not cached in memory or on disk, so each bind decodes the art again; each
        // shown image fades in over 200 ms.
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .displayer(new FadeInBitmapDisplayer(200))
                .cacheInMemory(false)
                .cacheOnDisk(false)
                .build();
        ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(this);
        builder.threadPriority(3);
        builder.denyCacheImageMultipleSizesInMemory();
        // LIFO loads the most recently requested images first, so rows just scrolled into view are
        // served before ones already scrolled past.
        builder.tasksProcessingOrder(QueueProcessingType.LIFO);
        builder.defaultDisplayImageOptions(defaultOptions);
        // This initialises the process-wide singleton; displayImage calls made before this point
        // would fail.
        ImageLoader.getInstance().init(builder.build());
    }
}
