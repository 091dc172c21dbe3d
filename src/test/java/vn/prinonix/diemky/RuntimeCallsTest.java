/*
 * Calls Native's static entry points the way the runtime would and checks the app's answers. It
 * covers text boxes that report back through the runtime log, sound slots backed by AudioTrack,
 * and intents, vibration and exit. Text box checks read the dialog and its EditText through
 * MainActivity's fields. Sound checks read Sound's tracks array by reflection and poll it, since
 * sound commands run on another thread.
 */
package vn.prinonix.diemky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioTrack;
import android.os.Vibrator;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 12, 13 and 14: what the runtime asks of the app through Native's static methods. */
public class RuntimeCallsTest extends Host {
	@Test public void textBoxAnswersOnceWithTypedText() {
		MainActivity a = launch("localhost:19128");
		runtime();
		Native.showTextBox("Tên", "abc", 8, 0);
		frames(1);
		assertEquals("Tên", shadowOf(a.dialog).getTitle());
		assertEquals("abc", a.dialogEdit.getText().toString());
		a.dialogEdit.setText("xin chào");
		click(a.dialog, AlertDialog.BUTTON_POSITIVE);
		// OK answers once, with 1 and the edited text rather than the initial "abc".
		assertEquals(Arrays.asList("textDone 1 xin chào"), runtime());

		Native.showTextBox("Tên", "", 8, 0);
		frames(1);
		a.dialogEdit.setText("ok");
		// The keyboard's Done action on the field answers the same way as OK.
		a.dialogEdit.onEditorAction(EditorInfo.IME_ACTION_DONE);
		frames(1);
		assertEquals(Arrays.asList("textDone 1 ok"), runtime());

		Native.showTextBox("Tên", "", 8, 0);
		frames(1);
		AlertDialog d = a.dialog;
		click(d, AlertDialog.BUTTON_NEGATIVE);
		// Cancelling after Cancel was clicked must not answer again: exactly one "textDone 0 null"
		// is logged.
		d.cancel();
		frames(1);
		assertEquals(Arrays.asList("textDone 0 null"), runtime());
	}

	@Test public void textBoxTitleInputTypeAndLimit() {
		MainActivity a = launch("localhost:19128");
		Native.showTextBox("", "", 8, 2);
		frames(1);
		// An empty title falls back to "Nhập".
		assertEquals("Nhập", shadowOf(a.dialog).getTitle());
		// Mode 2 gives a number-only field.
		assertEquals(InputType.TYPE_CLASS_NUMBER, a.dialogEdit.getInputType());
		a.dialogEdit.setText("1234567890");
		// A limit of 8 keeps only the first eight of the ten characters set.
		assertEquals("12345678", a.dialogEdit.getText().toString());
		Native.showTextBox("Mật khẩu", "", 0, 0x10000);
		frames(1);
		// Flag 0x10000 turns the field into a hidden-password text field.
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, a.dialogEdit.getInputType());
	}

	@Test public void textBoxAskedBeforeViewOpensWithIt() {
		// Asked before any activity exists; the request is held and shown once the activity
		// launches.
		Native.showTextBox("Tên", "abc", 8, 0);
		frames(1);
		MainActivity a = launch("localhost:19128");
		assertTrue(a.dialog.isShowing());
		assertEquals("abc", a.dialogEdit.getText().toString());
	}

	/** A PCM (format 1) WAV with the given channels and bits, one second at 8000 Hz of silence. */
	static byte[] wav(int format, int channels, int bits) {
		// One channel at 8 bits gives 8000 data bytes; two channels at 16 bits give 32000.
		int data = 8000 * channels * bits / 8;
		ByteBuffer b = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN);
		// A 44-byte header: the RIFF size is 36 plus the data, then a 16-byte fmt chunk with
		// format, channels, rate, byte rate, block align and bits, then the data chunk. The sample
		// bytes are left at zero.
		b.put("RIFF".getBytes()).putInt(36 + data).put("WAVEfmt ".getBytes()).putInt(16)
				.putShort((short) format).putShort((short) channels).putInt(8000)
				.putInt(8000 * channels * bits / 8).putShort((short) (channels * bits / 8)).putShort((short) bits)
				.put("data".getBytes()).putInt(data);
		return b.array();
	}

	static AudioTrack track(int id) {
		// Reads Sound's private static tracks array by reflection. The index is the slot id from
		// soundCreate, and a closed slot reads as null.
		return ((AudioTrack[]) ReflectionHelpers.getStaticField(Sound.class, "tracks"))[id];
	}

	/** Sound commands run on the app's audio thread: waits up to 2 s for their effect. */
	static void await(BooleanSupplier done) throws InterruptedException {
		// 400 tries of 5 ms give the 2 s limit; the final assert fails the test if the state never
		// arrived.
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) Thread.sleep(5);
		assertTrue(done.getAsBoolean());
	}

	@Test public void soundsLoadPlayStopCloseAndPauseWithActivity() throws Exception {
		launch("localhost:19128");
		int mono = Native.soundCreate(wav(1, 1, 8), "mono8");
		int stereo = Native.soundCreate(wav(1, 2, 16), "stereo16");
		assertTrue(mono >= 0 && stereo >= 0 && mono != stereo);
		Native.soundStart(mono, 3);
		Native.soundStart(stereo, 1);
		await(() -> track(mono).getPlayState() == AudioTrack.PLAYSTATE_PLAYING
				&& track(stereo).getPlayState() == AudioTrack.PLAYSTATE_PLAYING);
		Native.soundVolume(stereo, 50);
		Native.soundStop(stereo);
		await(() -> track(stereo).getPlayState() == AudioTrack.PLAYSTATE_STOPPED);

		// Pausing the activity pauses the playing mono track. The stopped stereo track stays
		// stopped, and resume does not restart it.
		app.pause();
		await(() -> track(mono).getPlayState() == AudioTrack.PLAYSTATE_PAUSED);
		assertEquals(AudioTrack.PLAYSTATE_STOPPED, track(stereo).getPlayState());
		app.resume();
		await(() -> track(mono).getPlayState() == AudioTrack.PLAYSTATE_PLAYING);
		assertEquals(AudioTrack.PLAYSTATE_STOPPED, track(stereo).getPlayState());

		Native.soundClose(stereo);
		await(() -> track(stereo) == null);
		// Closing frees the slot, so the next create gets the same id back.
		assertEquals(stereo, Native.soundCreate(wav(1, 1, 16), "again"));
	}

	@Test public void soundRefusesOtherFilesAndFullSlots() {
		assertEquals(-1, Native.soundCreate("not a wav file, just some text here, long enough".getBytes(), "txt"));
		// Format 3 (float) and 24-bit samples are refused; only format 1 at 8 or 16 bits is
		// accepted above.
		assertEquals(-1, Native.soundCreate(wav(3, 1, 32), "float"));
		assertEquals(-1, Native.soundCreate(wav(1, 1, 24), "24-bit"));
		int[] ids = new int[64];
		int n = 0;
		while (n < 64 && (ids[n] = Sound.create(wav(1, 1, 8), "s")) >= 0) n++;
		assertEquals(-1, Native.soundCreate(wav(1, 1, 8), "one too many"));
		// Frees every slot that was taken.
		for (int i = 0; i < n; i++) Sound.close(ids[i]);
	}

	@Test public void urlSmsVibrationAndExit() {
		assertFalse(Native.openUrl("http://localhost/x"));   // no activity yet
		MainActivity a = launch("localhost:19128");
		assertTrue(Native.openUrl("http://localhost/x"));
		// The started intent is recorded by the activity's shadow rather than launched.
		Intent it = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, it.getAction());
		assertEquals("http://localhost/x", it.getDataString());
		assertTrue(Native.sms("0901234567", "chào"));
		it = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, it.getAction());
		assertEquals("smsto:0901234567", it.getDataString());
		// The message travels in the "sms_body" extra of a SENDTO intent to an smsto: URI.
		assertEquals("chào", it.getStringExtra("sms_body"));

		Vibrator v = (Vibrator) a.getSystemService(Context.VIBRATOR_SERVICE);
		Native.vibrate(3);
		// A 3 ms request is raised to 10 ms, and below a 5000 ms request is capped at 2000 ms.
		assertEquals(10, shadowOf(v).getMilliseconds());
		Native.vibrate(5000);
		assertEquals(2000, shadowOf(v).getMilliseconds());

		// exitApp both asks the process to exit and finishes the activity.
		assertTrue(exits(Native::exitApp));
		assertTrue(a.isFinishing());
	}
}
