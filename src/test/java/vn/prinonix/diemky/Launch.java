/*
 * A manual run rather than a check. It launches the app once with the server from -Dserver and
 * lets about a second of frames pass. It then saves a picture of the activity and every shown
 * dialog.
 */
package vn.prinonix.diemky;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The start of the app on its host: launches MainActivity as Android does (extra "server" from
 * -Dserver when given, agreed to when the app asks) on a 1080x2340 xxhdpi screen, runs about one
 * second of frames, prints the log and writes what the screen shows to target/screen.png.
 * Run: mvn -B test -Dtest=Launch
 */
public class Launch extends Host {
	@Test public void start() throws Exception {
		// The log is also printed to standard output as it is written, so the runtime's lines are
		// visible during the run.
		ShadowLog.stream = System.out;
		String server = System.getProperty("server", "");
		View root = launch(server.isEmpty() ? null : server).getWindow().getDecorView();
		frames(60);
		// The activity's window, then each dialog's window dimmed and centred over it.
		Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(screen);
		root.draw(c);
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (!d.isShowing()) continue;
			View v = d.getWindow().getDecorView();
			// Each shown dialog first darkens everything drawn so far with a 60% black layer
			// (alpha 0x99).
			c.drawColor(0x99000000);
			c.save();
			c.translate((root.getWidth() - v.getWidth()) / 2f, (root.getHeight() - v.getHeight()) / 2f);
			v.draw(c);
			c.restore();
		}
		// The target folder must already exist, as it does under a Maven build, or the stream
		// fails to open.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
