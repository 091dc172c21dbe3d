package vn.prinonix.diemky;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The start of the app on its host: launches MainActivity as Android does (extra "server" from
 * -Dserver when given) on a 1080x2340 xxhdpi screen, runs about one second of frames, prints the
 * log and writes what the screen shows to target/screen.png. Run: mvn -B test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
	@Test public void launch() throws Exception {
		ShadowLog.stream = System.out;
		ShadowChoreographer.setPaused(true);
		Intent it = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		String server = System.getProperty("server", "");
		if (!server.isEmpty()) it.putExtra("server", server);
		View root = Robolectric.buildActivity(MainActivity.class, it).setup().get().getWindow().getDecorView();
		for (int i = 0; i < 60; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
		// The activity's window, then each dialog's window dimmed and centred over it.
		Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(screen);
		root.draw(c);
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (!d.isShowing()) continue;
			View v = d.getWindow().getDecorView();
			c.drawColor(0x99000000);
			c.save();
			c.translate((root.getWidth() - v.getWidth()) / 2f, (root.getHeight() - v.getHeight()) / 2f);
			v.draw(c);
			c.restore();
		}
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
