/*
 * Base for the Robolectric tests. Before each test it resets MainActivity's and Native's statics.
 * It launches MainActivity from a launcher intent and advances the paused main looper in 16 ms
 * frames. It reads back the lines the runtime logged under tag "runtime". Tests launch first, then
 * drive input or Native calls, then call runtime() to collect the lines since the last read.
 */
package vn.prinonix.diemky;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;

/** Starts the app as Android does, with the stand-in runtime behind Native, and reads what it got. */
@RunWith(RobolectricTestRunner.class)
public abstract class Host {
	/**
	 * Pixel colour the runtime fills its frames with. StartTest looks for it both in the frame
	 * bitmap and on the drawn screen.
	 */
	static final int FRAME_COLOUR = 0xff2e7d32;   // the stand-in runtime's frame

	/** Each test is a new process: the app's statics start afresh. */
	@Before public void newProcess() {
		MainActivity.started = false; MainActivity.encOk = false; MainActivity.pending = null;
		MainActivity.gW = 240; MainActivity.gH = 426; Native.act = null;
		// With the choreographer paused, frames advance only when frames() idles the main looper,
		// so each test controls how many are drawn.
		ShadowChoreographer.setPaused(true);
	}

	/**
	 * Controller of the activity launched last, kept so tests can pause and resume it.
	 */
	static ActivityController<MainActivity> app;

	/**
	 * Launches MainActivity from its launch intent (extra "server" unless null), agrees when the app
	 * asks to use that server, and runs a few frames.
	 */
	static MainActivity launch(String server) {
		Intent it = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		if (server != null) it.putExtra("server", server);
		app = Robolectric.buildActivity(MainActivity.class, it).setup();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		// Only a dialog whose message begins "Dùng máy chủ" is accepted. Any other dialog stays
		// open for the test to inspect.
		if (ask != null && ask.isShowing() && shadowOf(ask).getMessage().toString().startsWith("Dùng máy chủ"))
			click(ask, AlertDialog.BUTTON_POSITIVE);
		frames(3);
		return app.get();
	}

	static void frames(int n) {
		// Each step idles the main looper by 16 ms, roughly one 60 Hz frame, and runs whatever
		// becomes due.
		for (int i = 0; i < n; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
	}

	/** Clicks a dialog's button once its window is laid out, and lets the click's messages run. */
	static void click(AlertDialog d, int which) {
		frames(1);
		d.getButton(which).performClick();
		frames(1);
	}

	/** What the runtime received, one log line a call, taken from the log. */
	static List<String> runtime() {
		List<String> out = new ArrayList<>();
		for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("runtime")) out.add(l.msg);
		// Clearing the log makes each call return only lines written since the previous call.
		// Tests call runtime() once after launch just to drop the start-up lines.
		ShadowLog.clear();
		return out;
	}

	/** Runs r and answers whether it asked the process to exit (the exit itself is refused). */
	static boolean exits(Runnable r) {
		SecurityManager old = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			// Allowing every other permission lets the test keep running; only exit is refused.
			@Override public void checkPermission(Permission p) {}
			@Override public void checkExit(int status) { throw new SecurityException("exit"); }
		});
		// A SecurityException with another message counts as no exit, and the previous manager is
		// restored either way.
		try { r.run(); return false; }
		catch (SecurityException e) { return "exit".equals(e.getMessage()); }
		finally { System.setSecurityManager(old); }
	}
}
