/*
 * Builds the home-screen widget's RemoteViews and hands them to AppWidgetManager for each widget
 * id. buildRemoteViews creates a PendingIntent for the thumbnail and for each button, each with
 * its own request code, and fills title, artist, art and play/pause state. The live PlaybackState
 * playlist is used when its index is valid; otherwise the song stored under "song_id" is shown.
 * The shuffle and repeat icons come from the same preference keys that LockService writes. A
 * counter kept under "pref_req_code" advances on every build and is saved back at the end.
 */
package com.galrivo.musicplayer.receiver;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.zigmabu.mp3musical.R;
import com.galrivo.musicplayer.activity.SplashActivity;
import com.galrivo.musicplayer.model.AudioFile;
import com.galrivo.musicplayer.service.PlaybackService;
import com.galrivo.musicplayer.util.MediaHelper;
import com.galrivo.musicplayer.util.PlaybackState;
import com.galrivo.musicplayer.util.PreferenceHelper;

public class MusicWidgetProvider extends AppWidgetProvider {

    /**
     * Loaded from "pref_req_code" (default 10) at the start of each build, incremented once per
     * PendingIntent, and written back when the build ends, so the next build continues from where
     * this one stopped.
     */
    static int requestCode = 0;


    /**
     * Every widget id gets a freshly built RemoteViews, so the request-code counter advances once
     * per id in this loop.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            appWidgetManager.updateAppWidget(appWidgetId, buildRemoteViews(context));
        }
    }

    /**
     * Passing the intent to AppWidgetProvider lets ACTION_APPWIDGET_UPDATE broadcasts, such as the
     * one LockService.updateWidgets sends, reach onUpdate.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
    }

    /**
     * Static so other components can rebuild the widget views without a provider instance. The
     * result depends on PlaybackState, on shared preferences and on whether
     * PlaybackService.serviceHandler exists.
     */
    public static RemoteViews buildRemoteViews(Context context) {

        // Fallback artwork used when a song has no album art. A bucket computed from the title
        // picks one of these four entries.
        final int[] images = new int[]{R.drawable.default_art_0, R.drawable.default_art_1,
                R.drawable.default_art_2, R.drawable.default_art_3};

        SharedPreferences preferences = PreferenceHelper.getDefaultPreferences(context);
        // Worked example: with 10 stored, the activity intent gets code 28 and the play intent 30
        // (11 + 19), and 17 is saved after all seven intents are built.
        requestCode = preferences.getInt("pref_req_code", 10);

        // Tapping the thumbnail opens SplashActivity with the "action_expanded_panel" action.
        Intent intent = new Intent(context, SplashActivity.class);
        intent.setAction("action_expanded_panel");
        PendingIntent openActivity = PendingIntent.getActivity(context, requestCode++ + 18, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The service intents all target PlaybackService, so only their action strings tell them
        // apart. FLAG_UPDATE_CURRENT replaces the extras of any matching PendingIntent that
        // already exists.
        intent = new Intent(context, PlaybackService.class);
        intent.setAction("action_play");
        PendingIntent pendingIntentPlay = PendingIntent.getService(context, requestCode++ + 19, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        intent = new Intent(context, PlaybackService.class);
        intent.setAction("action_pause");
        PendingIntent pendingIntentPause = PendingIntent.getService(context, requestCode++ + 20, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        intent = new Intent(context, PlaybackService.class);
        intent.setAction("action_previous");
        PendingIntent pendingIntentPrevious = PendingIntent.getService(context, requestCode++ + 22, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        intent = new Intent(context, PlaybackService.class);
        intent.setAction("action_next");
        PendingIntent pendingIntentNext = PendingIntent.getService(context, requestCode++ + 21, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        intent = new Intent(context, PlaybackService.class);
        intent.setAction("action_play_shuffle_widget");
        PendingIntent pendingIntentShuffle = PendingIntent.getService(context, requestCode++ + 24, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        intent = new Intent(context, PlaybackService.class);
        intent.setAction("action_play_repeat_widget");
        PendingIntent pendingIntentRepeat = PendingIntent.getService(context, requestCode++ + 25, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.music_widget_provider_layout);
        remoteViews.setOnClickPendingIntent(R.id.song_thumbnail, openActivity);
        remoteViews.setOnClickPendingIntent(R.id.btn_pre_song, pendingIntentPrevious);
        remoteViews.setOnClickPendingIntent(R.id.btn_next_song, pendingIntentNext);
        remoteViews.setOnClickPendingIntent(R.id.btn_pause, pendingIntentPause);
        remoteViews.setOnClickPendingIntent(R.id.btn_play, pendingIntentPlay);
        remoteViews.setOnClickPendingIntent(R.id.btn_shuffle, pendingIntentShuffle);
        remoteViews.setOnClickPendingIntent(R.id.btn_repeat, pendingIntentRepeat);


        // Nothing valid is loaded when the playlist is empty or currentIndex is out of range. In
        // that case the last song saved in preferences is shown instead of reading the list.
        if (PlaybackState.currentIndex >= PlaybackState.playlist.size()
                || PlaybackState.currentIndex < 0
                || PlaybackState.playlist.isEmpty()) {


            // The default id of 0 applies when nothing was ever saved. A null result sends control
            // to the placeholder branch below.
            AudioFile song = MediaHelper.getSong(context, preferences.getLong("song_id", 0));

            if (song != null) {
                remoteViews.setTextViewText(R.id.song_title, song.getTitle());
                remoteViews.setTextViewText(R.id.song_artist, song.getArtist());

                Bitmap bitmap = MediaHelper.getAlbumArt(context, song.getAlbumId());
                if (bitmap != null) {
                    remoteViews.setImageViewBitmap(R.id.song_thumbnail, bitmap);
                } else {
                    // No album bitmap, so the title's bucket among the four defaults picks the
                    // artwork.
                    remoteViews.setImageViewResource(R.id.song_thumbnail,
                            images[PreferenceHelper.hashBucket(song.getTitle(), images.length)]);
                }
            } else {
                // Neither a live playlist nor a saved song was found, so placeholder strings and a
                // fixed default image are shown.
                remoteViews.setTextViewText(R.id.song_title, context.getString(R.string.no_song_selected));
                remoteViews.setTextViewText(R.id.song_artist, context.getString(R.string.no_artist));
                remoteViews.setImageViewResource(R.id.song_thumbnail, R.drawable.default_art_2);
            }


            // Outside the live playlist nothing counts as playing, so the play button always shows
            // here.
            remoteViews.setViewVisibility(R.id.btn_pause, View.GONE);
            remoteViews.setViewVisibility(R.id.btn_play, View.VISIBLE);

        }else {


            // Only one of play and pause is visible at a time, so the visible button always
            // matches the action a tap will start.
            if (PlaybackState.isPaused) {
                remoteViews.setViewVisibility(R.id.btn_pause, View.GONE);
                remoteViews.setViewVisibility(R.id.btn_play, View.VISIBLE);
            } else {
                remoteViews.setViewVisibility(R.id.btn_pause, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.btn_play, View.GONE);
            }


            AudioFile song = PlaybackState.playlist.get(PlaybackState.currentIndex);
            String songName = song.getTitle();
            String songArtist = song.getArtist();

            // An empty or null title or artist is replaced only in this live branch. The
            // saved-song branch above shows the values as they are.
            if (TextUtils.isEmpty(songName)) {
                songName = "Song Unknown";
            }

            if (TextUtils.isEmpty(songArtist)) {
                songArtist = "Unknown";
            }

            remoteViews.setTextViewText(R.id.song_title, songName);
            remoteViews.setTextViewText(R.id.song_artist, songArtist);

            Bitmap bitmap = MediaHelper.getAlbumArt(context, song.getAlbumId());
            if (bitmap != null) {
                remoteViews.setImageViewBitmap(R.id.song_thumbnail, bitmap);
            } else {
                // The bucket uses songName after the fallback, so an untitled song still gets a
                // stable index.
                remoteViews.setImageViewResource(R.id.song_thumbnail,
                        images[PreferenceHelper.hashBucket(songName, images.length)]);
            }
        }

        // "pref_shuffle" is the key that LockService.toggleShuffle writes.
        if (preferences.getBoolean("pref_shuffle", false)) {
            remoteViews.setImageViewResource(R.id.btn_shuffle, R.drawable.ic_shuffle);
        } else {
            remoteViews.setImageViewResource(R.id.btn_shuffle, R.drawable.ic_no_shuffle_white);
        }

        boolean repeatOne = preferences.getBoolean("pref_repeat_one", false);
        boolean repeatAll = preferences.getBoolean("pref_repeat_all", false);

        // Both flags set means repeat-one. repeatAll alone means repeat-all. Any other
        // combination, including repeatOne alone, shows the no-repeat icon.
        if (repeatOne && repeatAll) {
            remoteViews.setImageViewResource(R.id.btn_repeat, R.drawable.ic_repeat_one);
        } else if (repeatAll) {
            remoteViews.setImageViewResource(R.id.btn_repeat, R.drawable.ic_repeat_all);
        } else {
            remoteViews.setImageViewResource(R.id.btn_repeat, R.drawable.ic_non_repeat_white);
        }

        // When the playback service's handler exists, it gets message 10 with repeatOne as its
        // object. When it is null, the widget is still drawn and no message is sent.
        if (PlaybackService.serviceHandler != null) {
            PlaybackService.serviceHandler.sendMessage(PlaybackService.serviceHandler.obtainMessage(10, repeatOne));
        }

        // Saving the advanced counter lets the next build start past the codes just used. apply()
        // writes it asynchronously.
        preferences.edit().putInt("pref_req_code", requestCode).apply();

        return remoteViews;
    }
}
