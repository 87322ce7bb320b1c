/*
 * Lets the user cut a time range out of an mp3 or wav song and saves it as a new file beside the
 * source. onCreate stores the path from the intent and the song's length in fields that save reads
 * later, and closes the activity if either cannot be had. save checks the typed range, picks a
 * free name with outputFile and calls cut. For mp3, cut copies the bytes of the consecutive whole
 * frames that scanMp3 finds; for wav, it writes a fresh 44-byte header and the chosen sample
 * frames located by readWav. Only a finished cut is entered into MediaStore.
 */
package com.galrivo.ringdroid;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galrivo.musicplayer.util.ToastUtils;
import com.zigmabu.mp3musical.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Cuts a part of a song into a new file beside it: mp3 by whole MPEG audio frames, wav by sample
 * frames. Opened with Intent.ACTION_EDIT and the song's path in the extra "file_name".
 */
public class RingdroidEditActivity extends AppCompatActivity {

    // Bitrates in kbit/s for bitrate index 1..14.
    private static final int[][] BITRATES = {
            {32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448}, // MPEG1 layer I
            {32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384},    // MPEG1 layer II
            {32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320},     // MPEG1 layer III
            {32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256},    // MPEG2/2.5 layer I
            {8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160}};        // MPEG2/2.5 layer II, III
    private static final int[] SAMPLE_RATES = {44100, 48000, 32000};          // MPEG1; MPEG2 /2, MPEG2.5 /4

    private String path;
    private double duration;
    private EditText startText;
    private EditText endText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ringdroid_edit);
        path = getIntent().getStringExtra("file_name");
        try {
            if (path == null) {
                throw new IOException("no file given");
            }
            // Every rejection lands in the catch below: a missing extra, an unreadable file or an
            // extension other than .mp3 or .wav, an mp3 with no frame pair, or a wav without
            // usable fmt and data chunks.
            duration = duration(new File(path));
        } catch (IOException e) {
            ToastUtils.showToastById(this, R.string.msg_cut_unsupported, Toast.LENGTH_SHORT);
            finish();
            return;
        }
        ((TextView) findViewById(R.id.duration)).setText(getString(R.string.cut_duration, new File(path).getName(), duration));
        startText = (EditText) findViewById(R.id.start_time);
        endText = (EditText) findViewById(R.id.end_time);
        startText.setText("0");
        // The end is the length rounded up to hundredths, so the prefilled range covers the whole
        // song: 12.341 s gives ceil(1234.1) = 1235, shown as 12.35, with a dot whatever the
        // device's language.
        endText.setText(String.format(Locale.US, "%.2f", Math.ceil(duration * 100) / 100));
        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    private void save() {
        double start;
        double end;
        try {
            start = Double.parseDouble(startText.getText().toString().trim().replace(',', '.'));
            end = Double.parseDouble(endText.getText().toString().trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            // Unparsable text becomes 0 and 0, which the end > start test below rejects, so the
            // user gets the invalid-range message instead of a crash.
            start = end = 0;
        }
        // Written as a negation so NaN, which fails every comparison, is rejected too. The end may
        // pass the song's length, because cut stops at the last frame: for a 10 s song, 9 to 20
        // gives the last second.
        if (!(start >= 0 && end > start && start < duration)) {
            ToastUtils.showToastById(this, R.string.msg_cut_invalid_range, Toast.LENGTH_SHORT);
            return;
        }
        File source = new File(path);
        File out = outputFile(source);
        try {
            cut(source, out, start, end);
        } catch (IOException e) {
            e.printStackTrace();
            // Removes any partly written output; the activity stays open so another range can be
            // tried.
            out.delete();
            ToastUtils.showToastById(this, R.string.msg_cut_failed, Toast.LENGTH_SHORT);
            return;
        }
        addToMediaStore(out);
        ToastUtils.showToastById(this, R.string.msg_cut_saved, Toast.LENGTH_SHORT);
        finish();
    }

    // Adds the new file to the media database (where the app's lists read songs), with the source
    // song's artist and album if it is there.
    private void addToMediaStore(File out) {
        String name = out.getName();
        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, out.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, name.substring(0, name.lastIndexOf('.')));
        values.put(MediaStore.MediaColumns.MIME_TYPE, name.toLowerCase(Locale.US).endsWith(".wav") ? "audio/x-wav" : "audio/mpeg");
        values.put(MediaStore.MediaColumns.SIZE, out.length());
        values.put(MediaStore.Audio.Media.IS_MUSIC, 1);
        // Matches the exact path string from the intent; if no row has that _data value, the new
        // entry gets no artist or album.
        Cursor cursor = getContentResolver().query(uri,
                new String[]{MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM},
                MediaStore.MediaColumns.DATA + "=?", new String[]{path}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                values.put(MediaStore.Audio.Media.ARTIST, cursor.getString(0));
                values.put(MediaStore.Audio.Media.ALBUM, cursor.getString(1));
            }
            cursor.close();
        }
        getContentResolver().insert(uri, values);
    }

    // "<name>-cut.<ext>" beside the source, or "<name>-cut-2.<ext>", ... if that exists.
    static File outputFile(File in) {
        String name = in.getName();
        // The name must contain a dot, which holds here because isWav has already required a .mp3
        // or .wav ending; without one, substring(0, -1) would throw.
        int dot = name.lastIndexOf('.');
        String base = name.substring(0, dot);
        String ext = name.substring(dot);
        File dir = in.getAbsoluteFile().getParentFile();
        File out = new File(dir, base + "-cut" + ext);
        for (int i = 2; out.exists(); i++) {
            out = new File(dir, base + "-cut-" + i + ext);
        }
        return out;
    }

    /** Writes the part of in between startSec and endSec to out, as a file of the same kind. */
    static void cut(File in, File out, double startSec, double endSec) throws IOException {
        if (isWav(in)) {
            cutWav(in, out, startSec, endSec);
            return;
        }
        byte[] data = readAll(in);
        int[] range = new int[2];
        scanMp3(data, startSec, endSec, range);
        // range[1] stays 0 only when no frame starts inside the range, since no frame can end at
        // byte 0. The copy starts at an audio frame, so a leading ID3 tag, the Xing/Info/VBRI
        // frame and anything after the last valid frame are left out. At 44.1 kHz MPEG1 layer III
        // a frame lasts 1152/44100 ≈ 0.02612 s, so a start of 1.0 s begins at frame 39 (at 1.0188
        // s; frame 38 starts at 0.9927 s).
        if (range[1] == 0) {
            throw new IOException("no frames between " + startSec + " and " + endSec);
        }
        try (OutputStream os = new FileOutputStream(out)) {
            os.write(data, range[0], range[1] - range[0]);
        }
    }

    /** The length in seconds of an mp3 or wav file. */
    static double duration(File in) throws IOException {
        if (isWav(in)) {
            try (RandomAccessFile f = new RandomAccessFile(in, "r")) {
                Wav w = readWav(f);
                // Whole sample frames over the rate: 441000 data bytes with blockAlign 4 (16-bit
                // stereo) at 44100 Hz are 110250 frames, 2.5 s.
                return (double) (w.dataLength / w.blockAlign) / w.sampleRate;
            }
        }
        // The empty range [0, 0) matches no frame, so only the total time of the walk is used.
        return scanMp3(readAll(in), 0, 0, new int[2]);
    }

    private static boolean isWav(File f) throws IOException {
        String name = f.getName().toLowerCase(Locale.US);
        // cut and duration both pass through here first, so a file is rejected by its readability
        // and extension before its content is read; readWav or scanMp3 check the content later.
        if (!f.canRead() || !(name.endsWith(".wav") || name.endsWith(".mp3"))) {
            throw new IOException("cannot read or not supported: " + f);
        }
        return name.endsWith(".wav");
    }

    private static byte[] readAll(File f) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
            byte[] data = new byte[(int) raf.length()];
            raf.readFully(data);
            return data;
        }
    }

    /**
     * Walks the MPEG audio frames of an mp3 file held in data. Puts into range the first and end
     * byte of the frames whose start lies in [startSec, endSec) (end 0 if none); returns the length
     * of the whole file in seconds.
     */
    private static double scanMp3(byte[] data, double startSec, double endSec, int[] range) throws IOException {
        int pos = 0;
        if (data.length >= 10 && data[0] == 'I' && data[1] == 'D' && data[2] == '3') {
            // An ID3v2 tag is skipped by its 10-byte header, whose size is four 7-bit bytes, plus
            // 10 more when flag 0x10 in byte 5 marks a footer: size bytes 00 00 02 01 give 2 << 7
            // | 1 = 257, so the search starts at 267.
            pos = 10 + ((data[6] & 0x7f) << 21 | (data[7] & 0x7f) << 14 | (data[8] & 0x7f) << 7 | (data[9] & 0x7f))
                    + ((data[5] & 0x10) != 0 ? 10 : 0);
        }
        // The first frame is a header followed by another header, or by the end of the file.
        while (pos + 4 <= data.length) {
            int len = frameLength(data, pos);
            // Bytes that look like a sync word can occur by chance inside a tag or audio, so a
            // candidate counts only when another valid header follows right after it; otherwise
            // the search moves on one byte.
            if (len > 0 && (pos + len == data.length || frameLength(data, pos + len) > 0)) {
                break;
            }
            pos++;
        }
        if (pos + 4 > data.length) {
            throw new IOException("no MPEG audio frames");
        }
        if (isVbrHeader(data, pos, frameLength(data, pos))) {
            pos += frameLength(data, pos); // a Xing/Info/VBRI frame describes the whole file: no audio
        }
        double time = 0;
        // The walk ends at the first place that is not a complete valid frame, such as a trailing
        // tag or a cut-off last frame. time is the current frame's start when tested and only
        // grows, so the matched frames form one run: range[0] comes from the first, and range[1]
        // moves to the end of each.
        for (int len; (len = frameLength(data, pos)) > 0; pos += len) {
            if (time >= startSec && time < endSec) {
                if (range[1] == 0) {
                    range[0] = pos;
                }
                range[1] = pos + len;
            }
            time += samplesPerFrame(data, pos) / (double) sampleRate(data, pos);
        }
        return time;
    }

    // The length of the whole MPEG audio frame whose header is at pos, or 0 if there is none.
    private static int frameLength(byte[] d, int pos) {
        if (pos + 4 > d.length || (d[pos] & 0xff) != 0xff || (d[pos + 1] & 0xe0) != 0xe0) {
            return 0;
        }
        int version = (d[pos + 1] >> 3) & 3;     // 0 MPEG2.5, 1 reserved, 2 MPEG2, 3 MPEG1
        int layer = 4 - ((d[pos + 1] >> 1) & 3); // 4 reserved
        int bitrateIndex = (d[pos + 2] >> 4) & 0xf;
        // Rejects the reserved version and layer, bitrate index 0 (free format, whose length the
        // header does not give), index 15 and the reserved sample rate index 3, so sampleRate
        // never indexes past SAMPLE_RATES.
        if (version == 1 || layer == 4 || bitrateIndex == 0 || bitrateIndex == 15 || ((d[pos + 2] >> 2) & 3) == 3) {
            return 0;
        }
        int bitrate = 1000 * BITRATES[version == 3 ? layer - 1 : Math.min(layer, 2) + 2][bitrateIndex - 1];
        int padding = (d[pos + 2] >> 1) & 1;
        int len = layer == 1 ? (12 * bitrate / sampleRate(d, pos) + padding) * 4
                : samplesPerFrame(d, pos) / 8 * bitrate / sampleRate(d, pos) + padding;
        return pos + len <= d.length ? len : 0;
    }

    private static int sampleRate(byte[] d, int pos) {
        int version = (d[pos + 1] >> 3) & 3;
        // The version field picks the shift: none for MPEG1 (3), one for MPEG2 (2), two for
        // MPEG2.5 (0), so index 0 gives 44100, 22050 or 11025. Index 3 would overrun the array;
        // this method is only reached on headers that frameLength has already accepted.
        return SAMPLE_RATES[(d[pos + 2] >> 2) & 3] >> (version == 0 ? 2 : 3 - version);
    }

    private static int samplesPerFrame(byte[] d, int pos) {
        int layer = 4 - ((d[pos + 1] >> 1) & 3);
        return layer == 1 ? 384 : layer == 2 || ((d[pos + 1] >> 3) & 3) == 3 ? 1152 : 576;
    }

    private static boolean isVbrHeader(byte[] d, int pos, int len) {
        boolean mono = ((d[pos + 3] >> 6) & 3) == 3;
        // Xing and Info follow the 4-byte header and the side information, which is 17 bytes for
        // MPEG1 mono, 32 for MPEG1 stereo, 9 for MPEG2/2.5 mono and 17 for their stereo; VBRI is
        // looked for 32 bytes after the header.
        int at = pos + 4 + (((d[pos + 1] >> 3) & 3) == 3 ? (mono ? 17 : 32) : (mono ? 9 : 17));
        return hasTag(d, at, pos + len, "Xing") || hasTag(d, at, pos + len, "Info")
                || hasTag(d, pos + 36, pos + len, "VBRI");
    }

    private static boolean hasTag(byte[] d, int at, int end, String tag) {
        return at + 4 <= end && new String(d, at, 4, StandardCharsets.US_ASCII).equals(tag);
    }

    // What a WAV file's fmt and data chunks say.
    private static class Wav {
        int format;
        int channels;
        int sampleRate;
        int blockAlign;
        int bitsPerSample;
        long dataStart;
        long dataLength;
    }

    private static Wav readWav(RandomAccessFile f) throws IOException {
        byte[] header = new byte[12];
        f.readFully(header);
        String riff = new String(header, StandardCharsets.US_ASCII);
        if (!riff.startsWith("RIFF") || !riff.endsWith("WAVE")) {
            throw new IOException("not a WAV file");
        }
        Wav w = null;
        byte[] chunk = new byte[8];
        for (long pos = 12; pos + 8 <= f.length(); ) {
            f.seek(pos);
            f.readFully(chunk);
            String id = new String(chunk, 0, 4, StandardCharsets.US_ASCII);
            long size = ByteBuffer.wrap(chunk).order(ByteOrder.LITTLE_ENDIAN).getInt(4) & 0xffffffffL;
            if (id.equals("fmt ") && size >= 16) {
                byte[] b = new byte[(int) Math.min(size, 26)];
                f.readFully(b);
                ByteBuffer fmt = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
                w = new Wav();
                w.format = fmt.getShort(0) & 0xffff;
                if (w.format == 0xfffe && b.length >= 26) {
                    w.format = fmt.getShort(24) & 0xffff; // WAVE_FORMAT_EXTENSIBLE: its sub format
                }
                w.channels = fmt.getShort(2);
                w.sampleRate = fmt.getInt(4);
                w.blockAlign = fmt.getShort(12);
                w.bitsPerSample = fmt.getShort(14);
            } else if (id.equals("data") && w != null && w.sampleRate > 0 && w.blockAlign > 0) {
                w.dataStart = pos + 8;
                // Clipped to what the file holds: a header claiming 1,000,000 bytes with 600,000
                // left after dataStart gives 600,000, so the later reads stay within the file.
                w.dataLength = Math.min(size, f.length() - w.dataStart);
                return w;
            }
            // Chunk bodies are padded to an even length: a 25-byte chunk at 36 puts the next
            // header at 36 + 8 + 25 + 1 = 70.
            pos += 8 + size + (size & 1);
        }
        throw new IOException("no fmt and data chunks");
    }

    private static void cutWav(File in, File out, double startSec, double endSec) throws IOException {
        try (RandomAccessFile f = new RandomAccessFile(in, "r")) {
            Wav w = readWav(f);
            long frames = w.dataLength / w.blockAlign;
            // Seconds round to the nearest sample frame and are clamped to the data, so an end
            // past the song stops at its last frame; for example, 1.5 s at 44100 Hz is frame
            // 66150.
            long first = Math.min(Math.round(startSec * w.sampleRate), frames);
            long last = Math.min(Math.round(endSec * w.sampleRate), frames);
            // Empty when the start is at or past the end of the data, or when both times round to
            // the same frame: 1.00001 s and 1.00002 s at 8000 Hz both give 8000.
            if (last <= first) {
                throw new IOException("no samples between " + startSec + " and " + endSec);
            }
            long length = (last - first) * w.blockAlign;
            // A new header with a plain 16-byte fmt chunk: other chunks and any fmt extension are
            // not carried over. The RIFF size 36 + length counts "WAVE" (4), the fmt chunk (8 +
            // 16) and the data header (8).
            ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
            header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt((int) (36 + length))
                    .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
                    .putShort((short) w.format).putShort((short) w.channels)
                    .putInt(w.sampleRate).putInt(w.sampleRate * w.blockAlign)
                    .putShort((short) w.blockAlign).putShort((short) w.bitsPerSample)
                    .put("data".getBytes(StandardCharsets.US_ASCII)).putInt((int) length);
            try (OutputStream os = new FileOutputStream(out)) {
                os.write(header.array());
                f.seek(w.dataStart + first * w.blockAlign);
                byte[] buffer = new byte[65536];
                // Copies in 64 KiB blocks, the last one shorter; because dataLength was clipped to
                // the file, readFully finds every byte it asks for.
                for (long left = length; left > 0; left -= buffer.length) {
                    int n = (int) Math.min(buffer.length, left);
                    f.readFully(buffer, 0, n);
                    os.write(buffer, 0, n);
                }
            }
        }
    }
}
