/*
 * Checks start-up and lifecycle through MainActivity. It covers how the server is chosen from the
 * intent, stored preferences or neither, and how the runtime is started with its frames scaled
 * onto the 1080x2340 screen. It also covers the settings dialog that stores a new width, and what
 * pause and resume do to touches and frames. The server and width live in the "avatar" shared
 * preferences, which several tests seed or read directly.
 */
package vn.prinonix.diemky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.widget.RadioGroup;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1, 2, 4, 5, 8 and 15: server, runtime start, frames, settings and lifecycle. */
public class StartTest extends Host {
	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("avatar", Context.MODE_PRIVATE);
	}

	@Test public void startsRuntimeAndDrawsItsFramesScaled() {
		MainActivity a = launch("http://localhost:19128/game");
		List<String> got = runtime();
		// The scheme and path are stripped, so only host and port reach the runtime.
		assertEquals("server localhost:19128", got.get(0));
		// The third line names the game size and the rms folder under the app's files directory.
		assertTrue(got.get(2), got.get(2).matches("start 270x584 .*/files/rms"));

		Bitmap f = a.view.frame;
		assertEquals(270, f.getWidth()); assertEquals(584, f.getHeight());
		// The frame's centre pixel (135, 292) carries the runtime's colour.
		assertEquals(FRAME_COLOUR, f.getPixel(135, 292));
		Bitmap shot = Bitmap.createBitmap(1080, 2340, Bitmap.Config.ARGB_8888);
		a.view.draw(new Canvas(shot));
		// 270x584 at 4x is 1080x2336, centred: black rows above and below, the frame between.
		assertEquals(0xff000000, shot.getPixel(540, 0));
		// 2340 - 2336 = 4 spare rows are split evenly: rows 0-1 are black, rows 2-2337 hold the
		// frame, and rows 2338-2339 are black.
		assertEquals(FRAME_COLOUR, shot.getPixel(540, 2));
		assertEquals(FRAME_COLOUR, shot.getPixel(10, 2337));
		assertEquals(0xff000000, shot.getPixel(540, 2339));
		assertEquals(4f, a.view.scale, 0);
	}

	@Test public void noServerShowsDialogAndThoatExits() {
		MainActivity a = launch(null);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Avatar 250", shadowOf(d).getTitle());
		assertTrue(shadowOf(d).getMessage().toString().contains("chưa được gắn máy chủ"));
		// No view is made, and the runtime receives no call.
		assertNull(a.view);
		assertTrue(runtime().isEmpty());
		// The positive button exits the process and finishes the activity.
		assertTrue(exits(() -> click(d, AlertDialog.BUTTON_POSITIVE)));
		assertTrue(a.isFinishing());
	}

	@Test public void serverFromIntentIsStoredOnceAgreedAndUsedLater() {
		// Surrounding spaces, the scheme and the path are removed before the server is stored.
		launch(" http://localhost:19128/game ");
		assertEquals("localhost:19128", prefs().getString("server", null));
		// Cleared so that the next launch starts the runtime again, as a new process would.
		MainActivity.started = false;
		launch(null);
		assertTrue(runtime().contains("server localhost:19128"));
		MainActivity.started = false;
		// A blank extra counts as none and leaves the stored server in place.
		launch("   ");
		assertEquals("localhost:19128", prefs().getString("server", null));
		assertTrue(runtime().contains("server localhost:19128"));

		// Another server from an intent is asked about; "Không" keeps the stored one.
		MainActivity.started = false;
		// Built directly rather than through launch, so the question stays open for the test to
		// answer.
		Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("server", "localhost:19129")).setup();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Dùng máy chủ localhost:19129?", shadowOf(d).getMessage().toString());
		click(d, AlertDialog.BUTTON_NEGATIVE);
		frames(3);
		assertEquals("localhost:19128", prefs().getString("server", null));
		assertTrue(runtime().contains("server localhost:19128"));
	}

	@Test public void savedWidthKeepsAspectClampedAndEven() {
		// commit writes the preferences synchronously, before the launch reads them.
		prefs().edit().putString("server", "localhost:19128").putInt("vw", 320).putBoolean("vwSet", true).commit();
		launch(null);
		// round(320 * 2340 / 1080) = 693, within 4:3..12:5 of 320, made even.
		assertTrue(runtime().stream().anyMatch(l -> l.startsWith("start 320x692 ")));
		// The adjusted size is kept in MainActivity's statics as well as sent to the runtime.
		assertEquals(320, MainActivity.gW); assertEquals(692, MainActivity.gH);
	}

	@Test public void runtimeRefusalShowsErrorAndThoatExits() throws Exception {
		File files = RuntimeEnvironment.getApplication().getFilesDir();
		// A plain file named rms takes the folder's place.
		assertTrue(new File(files, "rms").createNewFile());   // the data folder can't be made
		MainActivity a = launch("localhost:19128");
		// The runtime was refused, so started stays false and a "Lỗi" dialog is shown instead.
		assertFalse(MainActivity.started);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Lỗi", shadowOf(d).getTitle());
		assertTrue(exits(() -> click(d, AlertDialog.BUTTON_POSITIVE)));
		assertTrue(a.isFinishing());
	}

	@Test public void settingsSaveNewSizeAndSkipUnchangedDefault() {
		MainActivity a = launch("localhost:19128");
		a.settingsDialog();
		AlertDialog d = a.settingsDlg;
		click(d, AlertDialog.BUTTON_POSITIVE);   // 240, the default, unchanged
		assertFalse(prefs().contains("vw"));
		// An unchanged size stores nothing and shows no toast.
		assertNull(ShadowToast.getLatestToast());

		a.settingsDialog();
		d = a.settingsDlg;
		((RadioGroup) d.findViewById(1001).getParent()).check(1001);
		click(d, AlertDialog.BUTTON_POSITIVE);
		assertEquals(320, prefs().getInt("vw", 0));
		assertTrue(prefs().getBoolean("vwSet", false));
		assertEquals("Mở lại app để đổi cỡ giao diện", ShadowToast.getTextOfLatestToast());

		a.settingsDialog();
		d = a.settingsDlg;
		click(d, AlertDialog.BUTTON_NEGATIVE);
		assertFalse(d.isShowing());
		a.settingsDialog();
		// The neutral button exits the process.
		assertTrue(exits(() -> click(a.settingsDlg, AlertDialog.BUTTON_NEUTRAL)));
	}

	@Test public void pauseReleasesTouchAndStopsFramesUntilResume() {
		MainActivity a = launch("localhost:19128");
		// A single-pointer down at (400, 800) leaves a finger on the game.
		a.view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 400, 800, 0));
		runtime();
		app.pause();
		// Pause first sends a release at (0, 0) for that finger.
		assertEquals("post 5 0 0", runtime().get(0));
		int seen = a.view.lastFrame;
		frames(5);
		// Frames that pass while paused do not change lastFrame, but two frames after resume do.
		assertEquals(seen, a.view.lastFrame);
		app.resume();
		frames(2);
		assertTrue(a.view.lastFrame != seen);
	}
}
