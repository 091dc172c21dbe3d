package vn.prinonix.diemky;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Vibrator;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Cầu nối JNI với thư viện native {@code avatar}.
 */
final class Native {

    static {
        // This runs on first use of the class, and every native method below needs the library
        // loaded.
        System.loadLibrary("avatar");
    }

    private Native() {}

    static final int KEY_PRESS = 1, KEY_RELEASE = 2,
            POINTER_PRESS = 3, POINTER_DRAG = 4, POINTER_RELEASE = 5, GC = 13;

    /**
     * Volatile, so readers on any thread see the latest assignment.
     */
    static volatile MainActivity act;

    static native void setHd(String family, int srMode);

    static native void setServer(String value);

    static native boolean setServerEnc(byte[] data);

    static native boolean start(Object assets, String dataDir, int w, int h);
    static native void vsync(long nowMs);
    static native void post(int tag, int x, int y);
    static native void textDone(boolean ok, String text);
    static native int frameSize();
    static native int frames();
    static native int copyFrame(Bitmap dst, int prev);
    static native String gcStats();

    /* ------ bàn phím / hộp nhập ------ */

    /** Yêu cầu hiện/ẩn bàn phím; {@code on} ≠0 = hiện. */
    static void wantKeyboard(int on, int areaBottom) {
        MainActivity.wantKeyboard(on != 0, areaBottom);
    }

    /** Yêu cầu hộp nhập chữ; kết quả trả về qua {@link #textDone}. */
    static void showTextBox(String title, String text,
                            int max, int constraints) {
        MainActivity.requestTextBox(title, text, max, constraints);
    }

    /* ------ âm thanh ------ */

    /** Nạp WAV thành một handle âm thanh; trả -1 nếu lỗi. */
    static int soundCreate(byte[] wav, String name) { return Sound.create(wav, name); }

    /** Hàng đợi đơn cho mọi lệnh tới AudioTrack. */
    private static final ExecutorService AM =
            Executors.newSingleThreadExecutor(r -> {
                // One daemon thread keeps audio commands in call order and does not keep the
                // process alive.
                Thread t = new Thread(r, "Avatar-AmThanh");
                t.setDaemon(true);
                return t;
            });
    private static void am(Runnable r) {
        // If the executor refuses the task, the command runs on the calling thread so it is not
        // lost.
        try { AM.execute(r); } catch (Throwable t) { r.run(); }
    }

    static void soundStart(int id, int loops) { am(() -> Sound.start(id, loops)); }
    static void soundStop(int id) { am(() -> Sound.stop(id)); }
    static void soundClose(int id) { am(() -> Sound.close(id)); }
    static void soundPauseAll(boolean on) { am(() -> Sound.pauseAll(on)); }
    static void soundVolume(int id, int pct) { am(() -> Sound.volume(id, pct)); }

    /** Mở URL bằng app hệ thống. */
    static boolean openUrl(String url) {
        // Read the volatile field once, so the null check and the call use the same activity.
        final MainActivity a = act;
        if (a == null || url == null) return false;
        try {
            Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            a.startActivity(it);
            return true;
        } catch (Throwable t) {
            return false;   // không có app nhận scheme
        }
    }

    /** Soạn SMS (không gửi tự động) qua {@code SENDTO smsto:}. */
    static boolean sms(String to, String body) {
        final MainActivity a = act;
        if (a == null) return false;
        try {
            // A null recipient or body becomes an empty string, so the composer still opens.
            Intent it = new Intent(Intent.ACTION_SENDTO,
                    Uri.parse("smsto:" + (to == null ? "" : to)));
            it.putExtra("sms_body", body == null ? "" : body);
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            a.startActivity(it);
            return true;       // soạn xong ≠ gửi xong
        } catch (Throwable t) {
            return false;
        }
    }

    /** Rung máy, thời gian giới hạn trong 10–2000 ms. */
    static void vibrate(int ms) {
        final MainActivity a = act;
        if (a == null) return;
        try {
            Vibrator v = (Vibrator) a.getSystemService(Context.VIBRATOR_SERVICE);
            if (v == null) return;
            // For example, 3 ms becomes 10 and 5000 ms becomes 2000.
            int d = Math.max(10, Math.min(ms, 2000));
            v.vibrate(d);
        } catch (Throwable ignored) {}
    }
    /** Đóng activity rồi thoát tiến trình. */
    static void exitApp() {
        final MainActivity a = act;
        if (a != null) a.finish();
        // The process exits even when no activity is set.
        System.exit(0);
    }
}
