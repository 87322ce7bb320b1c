/*
 * Robolectric start-up test: it scans a folder of songs into a simulated phone, starts
 * MainActivity, prints the home pager's page titles and every text shown in content_layout, and
 * asserts that each scanned file's title is one of those texts. songs and wav build the default
 * folder, and EqualizerTest reuses wav to make its song.
 */
package com.galrivo.musicplayer;

import android.support.v4.view.ViewPager;

import com.galrivo.musicplayer.activity.MainActivity;
import com.zigmabu.mp3musical.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import static org.junit.Assert.assertTrue;

/**
 * The start: {@code mvn -q test -Dtest=AppStartTest -Dmusic.dir=FOLDER} runs the app on the songs of FOLDER
 * and prints its home screen. Without -Dmusic.dir it makes a folder of three small songs itself.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class AppStartTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void homeScreenListsTheSongsOfTheFolder() throws Exception {
        String dir = System.getProperty("music.dir");
        // When music.dir is unset or empty, three generated two-second songs in a temporary folder
        // are used.
        File folder = dir == null || dir.isEmpty() ? songs(temp.newFolder("Music"), "Morning Light", "River Song", "Late Train") : new File(dir);

        Phone phone = new Phone();
        List<File> files = phone.scan(folder);
        // The songs are scanned before the activity starts, so they are there when it first loads.
        MainActivity activity = phone.start();

        ViewPager pager = (ViewPager) activity.findViewById(R.id.main_view_pager);
        System.out.println("Home screen pages:");
        for (int i = 0; i < pager.getAdapter().getCount(); i++)
            System.out.println("  " + pager.getAdapter().getPageTitle(i));
        List<String> shown = Phone.texts(activity.findViewById(R.id.content_layout));
        System.out.println("Home screen shows:");
        for (String text : shown) System.out.println("  " + text);

        for (File file : files) {
            // The expected title is the file name without its last extension, e.g. "Late
            // Train.wav" gives "Late Train".
            String title = file.getName().substring(0, file.getName().lastIndexOf('.'));
            assertTrue(title + " is listed", shown.contains(title));
        }
    }

    /** Small wav files, one a title. */
    static File songs(File folder, String... titles) throws Exception {
        for (String title : titles) wav(new File(folder, title + ".wav"), 2);
        return folder;
    }

    /** A silent 8 kHz mono 8-bit wav of the given seconds. */
    static File wav(File file, int seconds) throws Exception {
        // One byte per sample at 8000 samples a second: 2 seconds gives 16000 data bytes after the
        // 44-byte header. The header holds the RIFF size (36 + data), a 16-byte PCM (format 1)
        // chunk with 1 channel, 8000 Hz, 8000 bytes a second, 1-byte blocks and 8 bits, then the
        // data size.
        int data = 8000 * seconds;
        java.nio.ByteBuffer header = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes()).putInt(36 + data).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes()).putInt(data);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(header.array());
            byte[] silence = new byte[data];
            // 128 is the zero level of unsigned 8-bit samples, so every sample is silent.
            java.util.Arrays.fill(silence, (byte) 128);
            out.write(silence);
        }
        return file;
    }
}
