/*
 * Sound keeps up to 64 static-mode AudioTrack slots, and each slot index is the integer handle
 * that callers pass around. create parses the RIFF chunks of a WAV byte array, writes its PCM data
 * into a new track in the first free slot and returns that index; start, stop, volume and close
 * act on one handle, and pauseAll acts on every loaded track. Every non-private method is
 * synchronized on the class, so the two slot arrays change under one lock. A handle stays valid
 * until close releases its track and frees the slot for reuse.
 */
package vn.prinonix.diemky;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

/**
 * AudioTrack STATIC cho hiệu ứng WAV, hỗ trợ lặp hữu hạn hoặc vô hạn.
 */
final class Sound {
    private Sound() {}

    /**
     * Both arrays share the handle index; frames holds the clip length in sample frames, which
     * start uses as the loop end point.
     */
    private static final AudioTrack[] tracks = new AudioTrack[64];
    private static final int[] frames = new int[64];

    /**
     * WAV fields are little-endian, so the low byte comes first.
     */
    private static int le16(byte[] b, int o) {
        return (b[o] & 0xff) | ((b[o + 1] & 0xff) << 8);
    }
    private static int le32(byte[] b, int o) {
        return le16(b, o) | (le16(b, o + 2) << 16);
    }

    /** Parse WAV (fmt/data). Chỉ PCM 8/16-bit 1–2 kênh tới AudioTrack STATIC. */
    static synchronized int create(byte[] wav, String name) {
        try {
            if (wav == null || wav.length < 44 || wav[0] != 'R' || wav[1] != 'I'
                    || wav[2] != 'F' || wav[3] != 'F') {
                Log.w("Avatar", "[am thanh] khong phai WAV: " + name);
                return -1;
            }
            int fmt = 0, ch = 1, rate = 8000, bits = 8, dataOff = -1, dataLen = 0;
            // Chunk scanning begins after the 12-byte RIFF header, which holds the tag, the size
            // and the form type.
            int p = 12;
            while (p + 8 <= wav.length) {
                int len = le32(wav, p + 4);
                if (wav[p] == 'f' && wav[p + 1] == 'm' && wav[p + 2] == 't' && wav[p + 3] == ' ') {
                    fmt = le16(wav, p + 8);
                    ch = le16(wav, p + 10);
                    rate = le32(wav, p + 12);
                    bits = le16(wav, p + 22);
                } else if (wav[p] == 'd' && wav[p + 1] == 'a' && wav[p + 2] == 't'
                        && wav[p + 3] == 'a') {
                    dataOff = p + 8;
                    // The length is clamped to the bytes actually present, in case the declared
                    // size runs past the array.
                    dataLen = Math.min(len, wav.length - dataOff);
                }
                if (len < 0) break;   // kích thước chunk âm: dừng, tránh quay vòng
                // Chunks are padded to even sizes, so a chunk with len 5 advances p by 14.
                p += 8 + len + (len & 1);
            }
            final int PCM = 1;
            if (fmt != PCM || dataOff < 0 || dataLen <= 0 || (bits != 8 && bits != 16)
                    || (ch != 1 && ch != 2)) {
                Log.w("Avatar", "[am thanh] WAV khong ho tro: fmt " + fmt + " bit " + bits
                        + " kenh " + ch);
                return -1;
            }
            int frameBytes = ch * bits / 8;
            // Stereo 16-bit gives 4-byte frames, so a dataLen of 1002 is trimmed to 1000.
            dataLen -= dataLen % frameBytes;   // MODE_STATIC cần bội số frame
            int id = -1;
            // If all 64 slots are taken, id stays -1 and no track is built.
            for (int i = 0; i < tracks.length; i++) if (tracks[i] == null) { id = i; break; }
            if (id < 0) return -1;

            AudioTrack t = new AudioTrack(AudioManager.STREAM_MUSIC, rate,
                    ch == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO,
                    bits == 8 ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT,
                    dataLen, AudioTrack.MODE_STATIC);
            if (t.getState() == AudioTrack.STATE_UNINITIALIZED) {
                t.release();
                return -1;
            }
            t.write(wav, dataOff, dataLen);
            tracks[id] = t;
            frames[id] = dataLen / frameBytes;
            Log.i("Avatar", "[am thanh] " + name + " " + wav.length + " byte: ok");
            return id;
        } catch (Throwable th) {
            Log.w("Avatar", "[am thanh] loi " + th);
            return -1;
        }
    }

    static synchronized void start(int id, int times) {
        AudioTrack t = get(id);
        if (t == null) return;
        try {
            if (t.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) t.stop();
            // Stopping and then reloading the static data rewinds playback to the first frame.
            t.reloadStaticData();
            // A times of 1 plays once, a negative times loops forever, times 3 sets a loop count
            // of 2 for three plays, and times 0 also gives a count of -1.
            if (times == 1 || frames[id] <= 0) t.setLoopPoints(0, 0, 0);
            else t.setLoopPoints(0, frames[id], times < 0 ? -1 : times - 1);
            t.play();
        } catch (Throwable th) { Log.w("Avatar", "[am thanh] phat loi " + th); }
    }

    static synchronized void stop(int id) {
        AudioTrack t = get(id);
        if (t == null) return;
        try { t.stop(); } catch (Throwable ignored) {}
    }

    static synchronized void close(int id) {
        AudioTrack t = get(id);
        if (t == null) return;
        try { t.stop(); } catch (Throwable ignored) {}
        t.release();
        tracks[id] = null;
    }

    /** Âm lượng 0–100 → volume của từng handle. */
    static synchronized void volume(int id, int pct) {
        AudioTrack t = get(id);
        if (t == null) return;
        // The percentage is clamped first, so 150 becomes 1.0 and 40 becomes 0.4.
        float v = Math.max(0, Math.min(100, pct)) / 100f;
        try { t.setVolume(v); } catch (Throwable ignored) {}
    }

    /** true = pause, false = resume mọi track. */
    static synchronized void pauseAll(boolean pause) {
        for (AudioTrack t : tracks) {
            if (t == null) continue;
            try {
                if (pause && t.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) t.pause();
                else if (!pause && t.getPlayState() == AudioTrack.PLAYSTATE_PAUSED) t.play();
            } catch (Throwable ignored) {}
        }
    }

    private static AudioTrack get(int id) {
        // A handle out of range or already closed yields null, so the calling method does nothing.
        return (id < 0 || id >= tracks.length) ? null : tracks[id];
    }
}
