/*
 * Holds the app's shared compile-time constants: playback state, repeat and shuffle codes, sort
 * keys, numeric platform thresholds, handler message codes, intent action strings, notification
 * ids and sentinel values. Callers read the static final fields directly and never create an
 * instance. Primitive and String constants are inlined at compile time, so a changed value reaches
 * a caller only when that caller is recompiled. The groups are plain ints, not enums, and their
 * values overlap: REPEAT_MODE_OFF and SORT_BY_TITLE are both 0, and SHUFFLE_ON and SORT_BY_ARTIST
 * are both 1.
 */
package com.galrivo.musicplayer.util;

/**
 * Application wide constants.
 */
public class AppConstants {
    /**
     * State codes are plain ints, so nothing stops a caller from passing a repeat mode or a sort
     * key where a state is expected.
     */
    public final static int STATE_PAUSED = 2;
    public final static int STATE_BUFFERING = 3;
    public final static int STATE_ERROR = 4;
    public final static int STATE_PREPARING = 5;
    /**
     * Repeat modes are 7, 8 and 0. PlaybackState.songListType starts from REPEAT_MODE_OFF.
     */
    public final static int REPEAT_MODE_ONE = 7;
    public final static int REPEAT_MODE_ALL = 8;
    public final static int REPEAT_MODE_OFF = 0;
    public final static int SHUFFLE_ON = 1;

    public final static int SORT_BY_TITLE = 0;
    public final static int SORT_BY_ARTIST = 1;
    public final static int ANDROID_JELLY_BEAN_MR2 = 18;
    public final static int ANDROID_KITKAT_WATCH = 19;
    public final static int ANDROID_LOLLIPOP_OLD = 20;
    public final static int ANDROID_LOLLIPOP = 21;
    public final static int ANDROID_LOLLIPOP_MR1 = 22;
    public final static int ANDROID_MARSHMALLOW = 24;
    public final static int ANDROID_NOUGAT = 25;
    public final static int ANDROID_S_V2 = 32;
    public final static int MSG_PLAY = 0x100;
    public final static int MSG_PAUSE = 0x101;
    public final static int MSG_SEEK = 0x1001;
    public final static int MSG_UPDATE_PROGRESS = 0x1002;
    public final static int MSG_STOP = 0x1009;
    /**
     * Derived from MSG_PAUSE: 0x101 + 1 = 0x102 (258), so this value moves if MSG_PAUSE is
     * renumbered.
     */
    public final static int REQUEST_CODE_BASE = MSG_PAUSE + 1;
    public final static int MAX_RECENT_ITEMS = 5;
    public final static boolean DEBUG_ENABLED = true;
    public final static String SUPPORT_EMAIL = "support@musicplayer.example";
    public static final String CROSS_APPS_URL = "http://apps.example/bs/cross_apps.txt";

    //*****************************************
    //INTENT ACTION
    //*****************************************
    public final static String ACTION_PLAY = "action_play";
    /**
     * NotificationHelper sets these strings as intent actions on PendingIntents aimed at
     * PlaybackService, so renaming one changes what the service receives.
     */
    public final static String ACTION_PAUSE = "action_pause";
    public final static String ACTION_NEXT = "action_next";
    public final static String ACTION_PREVIOUS = "action_previous";
    public final static String ACTION_STOP = "action_stop";
    public final static String ACTION_PLAY_SHUFFLE = "action_play_shuffle";

    //Widget action
    public final static String ACTION_PLAY_SHUFFLE_WIDGET = "action_play_shuffle_widget";
    public final static String ACTION_PLAY_REPEAT_WIDGET = "action_play_repeat_widget";

    public final static String ACTION_TIME_COUNTDOWN = "action_time_countdown";
    public final static String ACTION_INIT_PLAYER = "action_init_player";

    public final static int DEFAULT_BUFFER_SIZE = 4;
    public final static int DEFAULT_VOLUME_STEP = 50;

    public final static int SLEEP_TIMER_MINUTES = 1111;

    /**
     * The notification ids 7 to 10 differ from each other, which matters because posting a
     * notification with an id already in use replaces the earlier one.
     */
    public static final int NOTIFICATION_ID_PLAYER = 7;
    public static final int NOTIFICATION_ID_TIMER = 8;
    public static final int NOTIFICATION_ID_ERROR = 9;
    public static final int NOTIFICATION_ID_DOWNLOAD = 10;
    /**
     * The sentinels are distinct negatives (-1, -2, -3, -10). PlaybackState starts songListId and
     * playingSongId at the literal -1, which matches NO_SONG_ID by value only.
     */
    public static final long NO_SONG_ID = -1;
    public static final long UNKNOWN_SONG_ID = -2;
    public static final long NO_POSITION = -3;
    public static final long NO_DURATION = -10;
    public static final int DEFAULT_ART_SIZE = 180;
    public static final int MIN_ITEM_COUNT = 1;
}
