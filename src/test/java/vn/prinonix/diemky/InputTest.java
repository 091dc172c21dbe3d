/*
 * Drives MainActivity's view with synthetic touches, key events, an input connection and
 * Native.wantKeyboard, then checks what the runtime receives. The first finger becomes "post 3/4/5
 * x y" lines in the game's logical coordinates. Keys and typed text become "post 1 code 0" and
 * "post 2 code 0" pairs, built by taps. A soft keyboard is modelled by shrinking the display,
 * which the view reads back in a global layout pass.
 */
package vn.prinonix.diemky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowInputMethodManager;
import org.robolectric.shadows.ShadowDisplay;

/** Jobs 6, 7, 9, 10 and 11: touch, the "Aa" button, keys, soft keyboard and the game's keyboard. */
public class InputTest extends Host {
	/** A touch event of pointers 0..n-1 at the given x, y pairs; action may carry a pointer index. */
	static MotionEvent touch(int action, float... xy) {
		// Pointer ids equal their index, so pointer 0 is the first x, y pair; an odd trailing
		// value is ignored.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] p = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] c = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			p[i] = new MotionEvent.PointerProperties(); p[i].id = i;
			c[i] = new MotionEvent.PointerCoords(); c[i].x = xy[2 * i]; c[i].y = xy[2 * i + 1];
		}
		// Down and event times are zero and x/y precision is 1. Meta, button, device, edge, source
		// and flags are all zero.
		return MotionEvent.obtain(0, 0, action, n, p, c, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/** The runtime's log lines for press and release of each code. */
	static List<String> taps(int... codes) {
		List<String> out = new ArrayList<>();
		// For 'a' (97) this gives "post 1 97 0" followed by "post 2 97 0".
		for (int k : codes) { out.add("post 1 " + k + " 0"); out.add("post 2 " + k + " 0"); }
		return out;
	}

	static ShadowInputMethodManager ime(MainActivity a) {
		return shadowOf((InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE));
	}

	/**
	 * Stands for a soft keyboard covering the view's lower part (0: none). Robolectric answers
	 * getWindowVisibleDisplayFrame with the display's size, so the display shrinks by the keyboard.
	 */
	static void keyboardCovers(MainActivity a, int px) {
		// The default display is taken as 2340 px tall, so covering 1000 px leaves 1340 px
		// visible.
		shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(2340 - px);
		// Dispatching global layout directly lets the view react to the new visible height without
		// waiting for a layout pass.
		a.view.getViewTreeObserver().dispatchOnGlobalLayout();
	}

	@Test public void firstFingerReachesGameInLogicalCoordinatesClamped() {
		MainActivity a = launch("localhost:19128");
		// Drops the start-up lines so that only touch lines are compared.
		runtime();
		// 270x584 at 4x from (0, 2): view (400, 802) is logical (100, 200).
		a.view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 400, 802));
		// A point past the right edge and above the top is clamped to (269, 0), the last logical
		// column and the first row.
		a.view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 2000, -50));
		// Pointer index 1 sits in the action's pointer-index bits. The second finger going down
		// sends nothing.
		a.view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << 8), 2000, -50, 40, 40));
		// (1079, 2339) maps to (269.75, 584.25) and is clamped to (269, 583).
		a.view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 1079, 2339, 80, 80));
		// POINTER_UP with index 0 lifts the first finger. (8, 402) becomes ((8 - 0) / 4, (402 - 2)
		// / 4) = (2, 100) and is sent as the release.
		a.view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP, 8, 402, 80, 80));
		// Once the first finger is up, the remaining finger's move and final UP send nothing.
		a.view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 80, 80));
		a.view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 80, 80));
		assertEquals(Arrays.asList("post 3 100 200", "post 4 269 0", "post 4 269 583", "post 5 2 100"), runtime());
	}

	@Test public void aaTapTogglesKeyboardAndHoldOpensSettings() throws Exception {
		MainActivity a = launch("localhost:19128");
		runtime();
		// Taps land in the centre of the view's "Aa" tab.
		float x = a.view.tabRect.centerX(), y = a.view.tabRect.centerY();
		a.view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x, y));
		a.view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, x, y));
		assertTrue(ime(a).isSoftInputVisible());
		// The display shrinks by 1000 px before the second tap, as a shown keyboard would make it.
		keyboardCovers(a, 1000);
		a.view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x, y));
		a.view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, x, y));
		assertFalse(ime(a).isSoftInputVisible());
		a.view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x, y));
		Thread.sleep(1900);   // the app times the hold by the real clock
		a.view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, x, y));
		assertTrue(a.settingsDlg.isShowing());
		// Neither the taps nor the hold on the tab reach the runtime.
		assertTrue(runtime().isEmpty());
	}

	@Test public void hardwareKeysMapToGameCodes() {
		MainActivity a = launch(null);   // no server: the game has not started
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
		// Before the game has started, keys are not passed on.
		assertTrue(runtime().isEmpty());

		a = launch("localhost:19128");
		runtime();
		// Each pair maps an Android key code to the negative game code expected. ENTER shares -5
		// with DPAD_CENTER, MENU shares -6 with SOFT_LEFT, and BACK shares -7 with SOFT_RIGHT.
		int[][] keys = { { KeyEvent.KEYCODE_DPAD_UP, -1 }, { KeyEvent.KEYCODE_DPAD_DOWN, -2 },
				{ KeyEvent.KEYCODE_DPAD_LEFT, -3 }, { KeyEvent.KEYCODE_DPAD_RIGHT, -4 },
				{ KeyEvent.KEYCODE_DPAD_CENTER, -5 }, { KeyEvent.KEYCODE_ENTER, -5 },
				{ KeyEvent.KEYCODE_SOFT_LEFT, -6 }, { KeyEvent.KEYCODE_MENU, -6 },
				{ KeyEvent.KEYCODE_SOFT_RIGHT, -7 }, { KeyEvent.KEYCODE_BACK, -7 }, { KeyEvent.KEYCODE_DEL, -8 } };
		for (int[] k : keys) {
			// Both press and release must be reported as handled.
			assertTrue(a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, k[0])));
			assertTrue(a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, k[0])));
			assertEquals("key " + k[0], taps(k[1]), runtime());
		}
		KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A);
		a.dispatchKeyEvent(down);
		// The repeat (count 1) of the held A adds nothing. Only one -1000 tap followed by one 'a'
		// tap is expected.
		a.dispatchKeyEvent(KeyEvent.changeTimeRepeat(down, SystemClock.uptimeMillis(), 1));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
		List<String> want = taps(-1000);
		want.addAll(taps('a'));
		assertEquals(want, runtime());
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
		// Volume keys are not turned into game codes.
		assertTrue(runtime().isEmpty());
	}

	@Test public void softKeyboardTextBecomesGameKeys() {
		MainActivity a = launch("localhost:19128");
		runtime();
		// The connection is taken straight from the view, as a soft keyboard would get it.
		InputConnection ic = a.view.onCreateInputConnection(new EditorInfo());
		ic.commitText("hi", 1);
		// Committed text sends -1000 once, then one tap per character.
		assertEquals(taps(-1000, 'h', 'i'), runtime());
		ic.setComposingText("he", 1);
		ic.setComposingText("hel", 1);
		// Growing the composing text from "he" to "hel" sends only the new 'l', again preceded by
		// -1000.
		assertEquals(taps(-1000, 'h', 'e', -1000, 'l'), runtime());
		ic.setComposingText("ha", 1);
		// Replacing "hel" with "ha" sends three -8 taps to erase it, then types "ha" afresh.
		assertEquals(taps(-8, -8, -8, -1000, 'h', 'a'), runtime());
		ic.commitText("ha", 1);
		// Committing text equal to the current composing text sends nothing more.
		assertTrue(runtime().isEmpty());
		ic.deleteSurroundingText(2, 0);
		ic.deleteSurroundingText(0, 0);
		assertEquals(taps(-8, -8, -8), runtime());
		ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
		ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
		ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		ic.performEditorAction(EditorInfo.IME_ACTION_DONE);
		// DEL as a key event gives -8, ENTER gives -5, and the Done editor action gives another
		// -5.
		assertEquals(taps(-8, -5, -5), runtime());
	}

	@Test public void gameKeyboardKeepsInputRowAboveIt() {
		MainActivity a = launch("localhost:19128");
		keyboardCovers(a, 1000);   // visible bottom at 2340 - 1000 = 1340
		// The game asks for the keyboard with 500 as the second argument. The view then shifts the
		// frame so that logical row 500 sits at the visible bottom.
		Native.wantKeyboard(1, 500);
		assertTrue(ime(a).isSoftInputVisible());
		assertEquals(1340, a.view.dst.top + Math.round(500 * a.view.scale));
		Native.wantKeyboard(0, 0);
		assertFalse(ime(a).isSoftInputVisible());
		keyboardCovers(a, 0);
		// With the keyboard gone and the display full height again, the frame returns to its
		// centred top of 2.
		assertEquals(2, a.view.dst.top);
	}
}
