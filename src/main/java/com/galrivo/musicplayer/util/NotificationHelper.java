/*
 * Builds the media-style playback notification for the song at PlaybackState.currentIndex and
 * pushes that song's metadata and a playing-or-paused state onto the given MediaSessionCompat.
 * Album art is loaded synchronously through the universal image loader, and when that fails, one
 * of four bundled default arts is chosen by hashing the title. Each PendingIntent takes a distinct
 * request code from the static requestCode counter. buildNotification seeds that counter from
 * default preferences and writes it back afterwards, so numbering continues between builds and
 * process restarts. Button taps send AppConstants action strings to PlaybackService, and tapping
 * the body opens MainActivity.
 */
package com.galrivo.musicplayer.util;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.app.NotificationCompat;
import android.text.TextUtils;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zigmabu.mp3musical.R;
import com.galrivo.musicplayer.activity.MainActivity;
import com.galrivo.musicplayer.model.AudioFile;
import com.galrivo.musicplayer.service.PlaybackService;

public class NotificationHelper {

    /**
     * Next PendingIntent request code. Every getActivity and getService call here uses it and then
     * increments it, so the intents from one build never share a code.
     */
    private static int requestCode = 10;

    public static Notification buildNotification(Context context, MediaSessionCompat mediaSession) {

        // Init all values are required to build a notification
        requestCode = PreferenceHelper.getDefaultPreferences(context)
                .getInt("pref_req_code", 10);

        // Four fallback arts. The array length is passed to hashBucket as the bucket count.
        int[] defaultAlbumArtsId = new int[]{
                R.drawable.default_art_0,
                R.drawable.default_art_1,
                R.drawable.default_art_2,
                R.drawable.default_art_3
        };

        // Only paused versus playing is reported, so whenever isPaused is false the session shows
        // playing, whatever the loading state.
        int state = PlaybackState.isPaused ? PlaybackStateCompat.STATE_PAUSED : PlaybackStateCompat.STATE_PLAYING;
        // Precondition: currentIndex must be a valid index into playlist. With the initial -1 or
        // an empty list, get throws.
        AudioFile song = PlaybackState.playlist.get(PlaybackState.currentIndex);

        String songTitle = song.getTitle();
        String title = "Song Unknown";
        if (!TextUtils.isEmpty(songTitle)) title = songTitle;

        Uri uri = MediaHelper.getAlbumArtUri(song.getAlbumId());
        // loadImageSync blocks the calling thread until the image loads or fails, and yields null
        // on failure.
        Bitmap albumArt = ImageLoader.getInstance().loadImageSync(uri.toString());

        if (albumArt == null) {
            // Pick a default album art based on the song's title.
            int bucket = PreferenceHelper.hashBucket(title, defaultAlbumArtsId.length);
            int defaultArtId = defaultAlbumArtsId[bucket];
            albumArt = BitmapFactory.decodeResource(context.getResources(), defaultArtId);
            // Second fallback in case the chosen resource fails to decode.
            if (albumArt == null)
                albumArt = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_art_0);
        }

        String artist = song.getArtist();
        String artistName = "Unknown";
        if (!TextUtils.isEmpty(artist)) artistName = artist;

        // Get the MediaMetadata
        MediaMetadataCompat metadata = new MediaMetadataCompat.Builder()
                .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, albumArt)
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artistName)
                .build();

        // update metadata for the MediaSession
        mediaSession.setMetadata(metadata);

        // build the PlaybackState and set it to the MediaSession
        PlaybackStateCompat playbackState = new PlaybackStateCompat.Builder()
                .setState(state, -1, 1)
                .setActions(PlaybackStateCompat.ACTION_PLAY |
                        PlaybackStateCompat.ACTION_PAUSE |
                        PlaybackStateCompat.ACTION_PLAY_PAUSE |
                        PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                        PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS)
                .build();

        // update playback state
        mediaSession.setPlaybackState(playbackState);


        // Intent to the MainActivity (Launch the MainActivity and open the Expanded Panel)
        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction("action_expanded_panel");
        // FLAG_UPDATE_CURRENT with a fresh request code creates a new PendingIntent on each build
        // instead of matching an earlier one.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context, requestCode++, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Building the notification
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context);
        // The title and text use the raw song fields, not the "Song Unknown" and "Unknown"
        // fallbacks given to the session, so empty fields show blank here. Swiping the
        // notification away sends ACTION_STOP.
        builder.setContentTitle(song.getTitle())
                .setContentText(song.getArtist())
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentIntent(pendingIntent)
                .setDeleteIntent(createActionIntent(context, AppConstants.ACTION_STOP))
                .addAction(R.drawable.ic_skip_previous_white_24px, "",
                        createActionIntent(context, AppConstants.ACTION_PREVIOUS));

        builder.setLargeIcon(albumArt);

        // The middle button toggles between play and pause, so the notification has to be rebuilt
        // after each state change to show the right one.
        if (PlaybackState.isPaused) {
            builder.addAction(R.drawable.ic_play_arrow,
                    "",
                    createActionIntent(context,
                            AppConstants.ACTION_PLAY));
        } else {
            builder.addAction(R.drawable.ic_pause_white_24px, "",
                    createActionIntent(context, AppConstants.ACTION_PAUSE));
        }

        // Actions are added in the order previous (0), play/pause (1), next (2), and
        // setShowActionsInCompactView(1, 2) below depends on that order.
        builder.addAction(R.drawable.ic_skip_next_white_24px, "",
                createActionIntent(context, AppConstants.ACTION_NEXT))
                .setShowWhen(false);

        // The compact view shows play/pause and next. The cancel button sends the same ACTION_STOP
        // as the delete intent.
        builder.setStyle(new NotificationCompat.MediaStyle()
                .setMediaSession(mediaSession.getSessionToken())
                .setShowActionsInCompactView(1, 2)
                .setShowCancelButton(true)
                .setCancelButtonIntent(createActionIntent(context, AppConstants.ACTION_STOP)));

        // LOLLIPOP and later get a dedicated small icon, and older versions use the launcher icon.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setSmallIcon(R.drawable.ic_song_default);
        } else {
            builder.setSmallIcon(R.mipmap.ic_launcher);
        }

        // Saving the advanced counter lets the next build continue numbering. apply writes
        // asynchronously.
        PreferenceHelper.getDefaultPreferences(context).edit()
                .putInt("pref_req_code", requestCode)
                .apply();

        return builder.build();
    }

    /**
     * Returns a PendingIntent that sends the given action to PlaybackService, using the shared
     * counter so each action gets its own request code.
     */
    private static PendingIntent createActionIntent(Context context, String action) {
        // Intent that sends the given action to the playback service
        Intent intent = new Intent(context, PlaybackService.class);
        intent.setAction(action);
        return PendingIntent.getService(context, requestCode++,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
