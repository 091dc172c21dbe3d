/*
 * Hosts a native game runtime and bridges it to Android. onCreate registers the activity in
 * Native.act, loads any server code bundled as an asset, and then either asks about a server
 * passed by intent, starts the game, or shows a no-server dialog. startGame installs GameView,
 * whose first real size calls onViewSized to choose the logical screen size and start the runtime
 * once per process. GameView pulls frames from Native on each Choreographer tick and scales them
 * to the screen. It turns touches, hardware keys and soft-keyboard text into Native.post events.
 * Text-box requests from the game travel through the static pending field and are answered exactly
 * once through finishText.
 */
package vn.prinonix.diemky;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.Choreographer;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Activity chính: khởi động runtime native, hiển thị khung hình của game
 * và chuyển cảm ứng/phím/chữ gõ vào game.
 */
public final class MainActivity extends Activity {
	static final String TAG = "Avatar";

	/**
	 * Static, so it survives activity recreation within the process; it becomes true only after
	 * Native.start succeeds and gates input, frame copying and relayout.
	 */
	static boolean started;
	/**
	 * Logical game size, used for scaling and touch clamping; these defaults hold until
	 * onViewSized overwrites them.
	 */
	static int gW = 240, gH = 426;

	/**
	 * Set by startGame; it stays null while a server dialog is showing.
	 */
	GameView view;
	/**
	 * dialog, dialogEdit and dialogReq are set together at the end of showPending and cleared
	 * together in closeDialogSilently.
	 */
	AlertDialog dialog;
	EditText dialogEdit;
	TextReq dialogReq;
	/** Các chiều rộng logic chọn được trong hộp cài đặt. */
	static final int[] SIZES      = { 240, 320, 360 };
	/**
	 * Parallel to SIZES; index i also becomes radio id 1000 + i in settingsDialog.
	 */
	static final String[] SIZE_NAMES = { "To (240)", "Vừa (320)", "Nhỏ (360)" };
	/**
	 * Preferences file holding the keys "server", "vw" and "vwSet".
	 */
	SharedPreferences prefs;
	AlertDialog settingsDlg;
	/** Hệ số phóng nguyên; {@code > 0} khi cỡ được tự tính theo màn hình. */
	int pxScale;


	@Override protected void onCreate(Bundle b) {
		super.onCreate(b);
		// Registered first so that static callbacks such as wantKeyboard and requestTextBox reach
		// this instance.
		Native.act = this;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_FULLSCREEN
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);
		prefs = getSharedPreferences("avatar", MODE_PRIVATE);
		String srv = null;
		android.content.Intent it = getIntent();
		if (it != null) srv = it.getStringExtra("server");
		// Any app can launch this activity, so a non-empty server from the intent that differs from
		// the stored one replaces it only once the user agrees (askServer).
		String ask = srv == null ? "" : normalizeServer(srv);
		if (ask.length() == 0 || ask.equals(server())) ask = null;

		Log.i(TAG, "[app] activity tao (game " + (started ? "dang chay" : "chua chay") + ")");
		immersive();
		// The bundled code is loaded only on the first creation in a process; the static encOk
		// keeps the result across recreation.
		if (!started) {
			byte[] enc = bundledEnc();
			// Any throwable from the native call counts the same as a missing asset.
			try { encOk = enc != null && Native.setServerEnc(enc); }
			catch (Throwable t) { encOk = false; }
		}
		// Chưa có mã máy chủ trong APK và chưa có địa chỉ → báo thiếu máy chủ.
		if (ask != null) askServer(ask);
		else if (started || encOk || server().length() > 0) startGame(); else noServer();
	}

	/**
	 * Hides the status and navigation bars; it is reapplied whenever the window regains focus.
	 */
	void immersive() {
		try { getWindow().getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION); }
		catch (Throwable t) { }
	}

	@Override public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) immersive();
	}

	/** Yêu cầu bật/tắt bàn phím từ phía game. */
	static void wantKeyboard(final boolean show, final int areaBottom) {
		final MainActivity a = Native.act;
		if (a == null) return;
		a.runOnUiThread(new Runnable() { @Override public void run() {
			if (a.view != null) a.view.gameKeyboard(show, areaBottom);
		} });
	}

	/**
	 * Restarts the frame callback and unpauses sound.
	 */
	@Override protected void onResume() { super.onResume(); if (view != null) view.resumeFrames(); Native.soundPauseAll(false); }
	/**
	 * releaseAll posts a pointer release, so the game is not left seeing a finger held down while
	 * paused.
	 */
	@Override protected void onPause() {
		super.onPause();
		if (view != null) {
			view.pauseFrames();
			view.releaseAll();
		}
		Native.soundPauseAll(true);
	}

	/**
	 * A still-pending text request keeps its typed text in pending, so startGame on a new instance
	 * can show it again.
	 */
	@Override protected void onDestroy() {
		closeDialogSilently();
		// Cleared only if it still points here, since a newer instance may already have replaced
		// it.
		if (Native.act == this) Native.act = null;
		super.onDestroy();
	}

	// ---- mã máy chủ đóng gói trong APK (assets/server.dat) ----
	/** True khi mã máy chủ nạp được (setServerEnc trả true). */
	static boolean encOk;

	static String readAll(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] a = new byte[256]; int n;
		while ((n = in.read(a)) > 0) b.write(a, 0, n);
		in.close();
		return new String(b.toByteArray(), "UTF-8").trim();
	}
	/**
	 * Returns the raw bytes of the asset, or null if it cannot be opened or read.
	 */
	byte[] bundledEnc() {
		try {
			InputStream in = getAssets().open("server.dat");
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			byte[] a = new byte[256]; int n;
			while ((n = in.read(a)) > 0) b.write(a, 0, n);
			in.close();
			return b.toByteArray();
		} catch (Exception e) { return null; }
	}
	/**
	 * Never returns null; it returns "" when no server was ever stored.
	 */
	String server() {
		String s = prefs.getString("server", null);
		return s != null ? s : "";
	}

	/**
	 * Not cancelable, so the only way out is the exit button.
	 */
	void noServer() {
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle("Avatar 250");
		b.setMessage("Bản app này chưa được gắn máy chủ.\nHãy tải app ở trang web của máy chủ rồi cài lại.");
		b.setCancelable(false);
		b.setPositiveButton("Thoát", new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface d, int w) { exitApp(); }
		});
		b.show();
		Log.i(TAG, "[app] chua gan may chu");
	}

	/** Hỏi trước khi đổi máy chủ theo intent; "Không" giữ máy chủ đã lưu. */
	void askServer(final String srv) {
		DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface d, int w) {
				if (w == DialogInterface.BUTTON_POSITIVE) prefs.edit().putString("server", srv).apply();
				if (started || encOk || server().length() > 0) startGame(); else noServer();
			}
		};
		new AlertDialog.Builder(this).setTitle("Avatar 250").setMessage("Dùng máy chủ " + srv + "?")
				.setCancelable(false).setPositiveButton("Đồng ý", l).setNegativeButton("Không", l).show();
	}

	/** Lấy kích thước đã lưu (fallback {@code SIZES[0]}). */
	int savedWidth() {
		int v = prefs.getInt("vw", SIZES[0]);
		for (int s : SIZES) if (s == v) return v;
		return SIZES[0];
	}

	static String normalizeServer(String s) {
		s = s.trim();
		int i = s.indexOf("://");
		if (i >= 0) s = s.substring(i + 3);
		i = s.indexOf('/');
		if (i >= 0) s = s.substring(0, i);
		return s.replace(" ", "");
	}

	/**
	 * Converts dp to pixels with rounding; for example, 20 at density 2.75 gives 55.
	 */
	int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density + .5f); }

	/**
	 * Holding the "Aa" tab opens this dialog; it offers a size choice, closing it, or exiting the
	 * game.
	 */
	void settingsDialog() {
		if (settingsDlg != null && settingsDlg.isShowing()) return;  // mở một cái là đủ
		final int curVw = savedWidth();
		LinearLayout col = new LinearLayout(this);
		col.setOrientation(LinearLayout.VERTICAL);
		col.setPadding(dp(20), dp(12), dp(20), dp(4));
		TextView hint = new TextView(this); hint.setText("Cỡ giao diện");  col.addView(hint);
		final RadioGroup rg = new RadioGroup(this); rg.setOrientation(RadioGroup.HORIZONTAL);
		for (int i = 0; i < SIZES.length; i++) {
			RadioButton rb = new RadioButton(this);
			rb.setText(SIZE_NAMES[i]); rb.setId(1000 + i); rg.addView(rb);
			if (SIZES[i] == curVw) rb.setChecked(true);
		}
		// Falls back to the first option if no button matched the saved width.
		if (rg.getCheckedRadioButtonId() == -1) rg.check(1000);
		col.addView(rg);

		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle("Avatar 250");
		b.setView(col);
		b.setCancelable(true);
		b.setPositiveButton("Lưu", new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface d, int w) {
				// Radio ids were assigned as 1000 + index, so subtracting 1000 recovers the SIZES
				// index.
				int idx = rg.getCheckedRadioButtonId() - 1000;
				if (idx < 0 || idx >= SIZES.length) idx = 0;
				int newVw = SIZES[idx];
				// Chỉ lưu khi đổi cỡ hoặc khi đã từng chọn cỡ trước đó.
				if (newVw != curVw || prefs.getBoolean("vwSet", false)) {
					prefs.edit().putInt("vw", newVw).putBoolean("vwSet", true).apply();
				}
				settingsDlg = null;
				// The new size only applies after a restart, because onViewSized returns early
				// once started is true.
				if (newVw != curVw) {
					Toast.makeText(MainActivity.this,
							"Mở lại app để đổi cỡ giao diện", Toast.LENGTH_LONG).show();
				}
			}
		});
		b.setNegativeButton("Đóng", null);
		b.setNeutralButton("Thoát game", new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface d, int w) { exitApp(); }
		});
		settingsDlg = b.show();
		Log.i(TAG, "[app] hop cai dat");
	}

	/**
	 * Idempotent through the view check. A text request left over from an earlier instance is
	 * shown after the view is attached.
	 */
	void startGame() {
		if (view != null) return;
		view = new GameView(this);
		setContentView(view);
		view.requestFocus();
		view.resumeFrames();
		if (pending != null) view.post(new Runnable() { @Override public void run() { showPending(); } });
	}

	/** Khởi động runtime native với cỡ màn logic tính từ khung nhìn. */
	void onViewSized(int vw, int vh) {
		if (started) return;
		int w, h;
		if (prefs.getBoolean("vwSet", false)) {
			w = savedWidth();
			h = Math.max(w * 4 / 3, Math.round((float) w * vh / Math.max(1, vw)));
			pxScale = 0;
		} else {
			int px = Math.max(2, vw / 220);  w = vw / px;  h = vh / px;
			pxScale = px;
		}
		h = Math.max(w * 4 / 3, Math.min(h, w * 12 / 5));  // giới hạn tỉ lệ cao/rộng
		h -= h % 2;  // làm tròn xuống số chẵn
		gW = w; gH = h;

		java.io.File rms = new java.io.File(getFilesDir(), "rms");
		rms.mkdirs();
		// Chỉ đặt địa chỉ máy chủ khi chưa nạp được mã máy chủ từ APK.
		if (!encOk) Native.setServer(server());
		Native.setHd("FishGame", 2);
		// On failure started stays false, so touches and keys are not forwarded, and the user can
		// only exit.
		if (!Native.start(getAssets(), rms.getAbsolutePath(), gW, gH)) {
			Log.e(TAG, "khong khoi dong duoc runtime");
			new AlertDialog.Builder(this).setTitle("Lỗi")
					.setMessage("Không khởi động được game (thiếu dữ liệu trong APK).")
					.setPositiveButton("Thoát", new DialogInterface.OnClickListener() {
						@Override public void onClick(DialogInterface d, int w) { exitApp(); }
					}).show();
			return;
		}
		started = true;
		Log.i(TAG, "[app] vao game: man " + gW + "x" + gH);

	}

	/** Đóng activity và kết thúc tiến trình. */
	void exitApp() {
		finish();
		System.exit(0);
	}

	// ---- input → máy ảo ----
	static int mapKey(int code, KeyEvent ev) {
		switch (code) {
			case KeyEvent.KEYCODE_DPAD_UP: return -1;
			case KeyEvent.KEYCODE_DPAD_DOWN: return -2;
			case KeyEvent.KEYCODE_DPAD_LEFT: return -3;
			case KeyEvent.KEYCODE_DPAD_RIGHT: return -4;
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_ENTER: return -5;
			case KeyEvent.KEYCODE_SOFT_LEFT: case KeyEvent.KEYCODE_MENU: return -6;
			case KeyEvent.KEYCODE_SOFT_RIGHT: case KeyEvent.KEYCODE_BACK: return -7;
			case KeyEvent.KEYCODE_DEL: return -8;
		}
		// ký tự gõ qua phím cứng: truyền mã unicode.
		int u = ev == null ? 0 : ev.getUnicodeChar();
		if (u > 0) return u;
		return 0;
	}

	@Override public boolean onKeyDown(int code, KeyEvent ev) {
		// Phím âm lượng luôn để hệ thống xử lý.
		if (code == KeyEvent.KEYCODE_VOLUME_UP || code == KeyEvent.KEYCODE_VOLUME_DOWN) {
			return super.onKeyDown(code, ev);
		}
		// Before the runtime starts, keys fall through to the default handling.
		if (!started) return super.onKeyDown(code, ev);
		int k = mapKey(code, ev);
		if (k == 0) return super.onKeyDown(code, ev);
		// Auto-repeats are still consumed but not posted, so one press gives one KEY_PRESS.
		if (ev.getRepeatCount() == 0) {
			// Printable characters (code 32 and up) are preceded by a -1000 tap.
			if (k >= 32) keyTap(-1000);  // báo trước có ký tự gõ
			Native.post(Native.KEY_PRESS, k, 0);
		}
		return true;
	}
	@Override public boolean onKeyUp(int code, KeyEvent ev) {
		if (code == KeyEvent.KEYCODE_VOLUME_UP || code == KeyEvent.KEYCODE_VOLUME_DOWN) {
			return super.onKeyUp(code, ev);
		}
		if (!started) return super.onKeyUp(code, ev);
		int k = mapKey(code, ev);
		if (k == 0) return super.onKeyUp(code, ev);
		Native.post(Native.KEY_RELEASE, k, 0);
		return true;
	}

	/**
	 * Posts a press and its release back to back.
	 */
	static void keyTap(int code) { Native.post(Native.KEY_PRESS, code, 0); Native.post(Native.KEY_RELEASE, code, 0); }

	/** Gõ cả đoạn (commitText) qua cùng cơ chế phím. */
	static void typeText(CharSequence s) {
		if (!started || s == null) return;
		boolean preludeDone = false;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\n') { keyTap(-5); continue; }
			if (c < 32) continue;
			if (!preludeDone) { keyTap(-1000); preludeDone = true; }
			keyTap(c);
		}
	}

	// ---- hộp nhập chữ thật → máy ảo ----
	static final class TextReq { final String title; String text; final int max, cons;
		TextReq(String t, String s, int m, int c) { title = t; text = s; max = m; cons = c; } }
	/**
	 * The one outstanding request; finishText compares by identity, so replacing it makes any
	 * older dialog unable to answer.
	 */
	static TextReq pending;

	/** Game yêu cầu hộp nhập chữ; mở hộp trên luồng UI. */
	static void requestTextBox(final String title, final String text, final int max, final int cons) {
		new Handler(Looper.getMainLooper()).post(new Runnable() { @Override public void run() {
			pending = new TextReq(title, text, max, cons);
			MainActivity a = Native.act;
			if (a != null && !a.isFinishing() && a.view != null) a.showPending();
		} });
	}

	/** Đóng hộp nhập cũ, giữ lại chữ đã gõ nếu yêu cầu vẫn đang chờ. */
	void closeDialogSilently() {
		AlertDialog d = dialog;
		if (d == null) return;
		if (dialogEdit != null && dialogReq != null && dialogReq == pending)
			dialogReq.text = dialogEdit.getText().toString();
		dialog = null; dialogEdit = null; dialogReq = null;
		d.setOnCancelListener(null);
		try { d.dismiss(); } catch (Throwable ignored) {}
	}

	/** Ẩn bàn phím ảo gắn với view. */
	void hideIme(View anchor) {
		try {
			InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			if (im != null && anchor != null && anchor.getWindowToken() != null)
				im.hideSoftInputFromWindow(anchor.getWindowToken(), 0);
		} catch (Throwable ignored) {}
	}

	/** Kết thúc hộp nhập MỘT LẦN DUY NHẤT (OK/Hủy/Cancel/Enter). */
	static void finishText(TextReq r, boolean accept, String text) {
		if (pending != r) return;        // đã trả lời / hộp đã bị thay
		pending = null;
		Native.textDone(accept, accept ? text : null);
	}

	/**
	 * Releases any held pointer first, so the game does not keep a touch active under the dialog.
	 */
	void showPending() {
		final TextReq r = pending;
		if (r == null || isFinishing()) return;
		if (view != null) view.releaseAll();
		closeDialogSilently();

		final EditText ed = new EditText(this);
		ed.setText(r.text == null ? "" : r.text);
		ed.setSingleLine(true);
		ed.setSelectAllOnFocus(true);
		// For example, cons 0x10002 gives class 2 with the password bit set, which becomes a
		// numeric password field. Class 0 and unknown classes fall through to plain text.
		int cc = r.cons & 0xffff, t;
		boolean pass = (r.cons & 0x10000) != 0;  // bit PASSWORD do game gắn
		if (cc == 2) t = InputType.TYPE_CLASS_NUMBER | (pass ? InputType.TYPE_NUMBER_VARIATION_PASSWORD : 0);
		else if (cc == 5) t = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
				| InputType.TYPE_NUMBER_FLAG_SIGNED;
		else if (cc == 3) t = InputType.TYPE_CLASS_PHONE;
		else if (cc == 1) t = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
		else if (cc == 4) t = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI;
		else t = InputType.TYPE_CLASS_TEXT | (pass ? InputType.TYPE_TEXT_VARIATION_PASSWORD
				: InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);  // chữ thường, không gợi ý
		ed.setInputType(t);
		if (r.max > 0) ed.setFilters(new InputFilter[] { new InputFilter.LengthFilter(r.max) });

		AlertDialog.Builder b = new AlertDialog.Builder(this);
		String title = (r.title != null && r.title.length() > 0) ? r.title : "Nhập";
		b.setTitle(title);
		b.setView(ed);
		b.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface d, int w) {
				hideIme(ed);
				finishText(r, true, ed.getText().toString());
			}
		});
		b.setNegativeButton("Hủy", new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface d, int w) {
				hideIme(ed);
				finishText(r, false, null);          // kết thúc NGAY (không chờ onCancel)
			}
		});
		b.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override public void onCancel(DialogInterface dlg) { finishText(r, false, null); }
		});
		final AlertDialog d = b.create();
		d.setCanceledOnTouchOutside(false);
		// Enter trên bàn phím = OK.
		ed.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override public boolean onEditorAction(TextView v, int action, KeyEvent event) {
				if (action == EditorInfo.IME_ACTION_DONE || action == EditorInfo.IME_ACTION_GO
						|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
						&& event.getAction() == KeyEvent.ACTION_DOWN)) {
					d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
					return true;
				}
				return false;
			}
		});
		ed.setImeOptions(EditorInfo.IME_ACTION_DONE);
		Window w = d.getWindow();
		// Asks for the soft keyboard to show as soon as the dialog opens.
		if (w != null) w.setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		d.show();
		ed.requestFocus();
		// Recorded after show so that closeDialogSilently can find and close this dialog.
		dialog = d; dialogEdit = ed; dialogReq = r;
		Log.i(TAG, "[app] hop nhap chu kieu " + r.cons);
	}

	// =====================================================================
	//  GAMEVIEW: HIỂN THỊ
	// =====================================================================
	static final class GameView extends View implements Choreographer.FrameCallback {
		final MainActivity act;
		/**
		 * Recreated whenever Native.frameSize reports a different size.
		 */
		Bitmap frame;
		/**
		 * sharp draws without filtering for crisp pixel scaling; smooth filters the bitmap for
		 * fractional scales.
		 */
		final Paint sharp = new Paint(),
				smooth = new Paint(Paint.FILTER_BITMAP_FLAG),
				tab = new Paint(Paint.ANTI_ALIAS_FLAG),
				tabLine = new Paint(Paint.ANTI_ALIAS_FLAG),
				tabText = new Paint(Paint.ANTI_ALIAS_FLAG);
		final Rect src = new Rect(), dst = new Rect(), vis = new Rect();
		final RectF tabRect = new RectF();
		/**
		 * The view's on-screen position, used to convert the visible display frame into view
		 * coordinates.
		 */
		final int[] loc = new int[2];
		// Dòng bố cục đã ghi log gần nhất (chỉ ghi lại khi đổi).
		String lastLayout;
		/**
		 * The last value returned by Native.copyFrame, passed back on the next call; a different
		 * return value triggers a redraw of dst. It is reset to -1 when the bitmap is recreated.
		 */
		int lastFrame = -1;
		/**
		 * View pixels per logical pixel, set by relayout and used by gx, gy and the choice of
		 * paint.
		 */
		float scale = 1f;
		boolean framesOn;

		GameView(MainActivity a) {
			super(a); act = a;
			setFocusable(true); setFocusableInTouchMode(true);
			setBackgroundColor(0xff000000);
			sharp.setFilterBitmap(false); sharp.setAntiAlias(false); sharp.setDither(false);
			// Nút "Aa": nền đen mờ, viền và chữ trắng.
			tab.setColor(0x6b000000);
			tabLine.setColor(0x59ffffff); tabLine.setStyle(Paint.Style.STROKE);
			tabText.setColor(0xe6ffffff); tabText.setTextAlign(Paint.Align.CENTER);
			tabText.setFakeBoldText(true);
			getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override public void onGlobalLayout() { relayout(); }
			});
		}
		/**
		 * The framesOn guard keeps the same callback from being posted twice.
		 */
		void resumeFrames() { if (!framesOn) { framesOn = true; Choreographer.getInstance().postFrameCallback(this); } }
		void pauseFrames() { framesOn = false; Choreographer.getInstance().removeFrameCallback(this); }

		/**
		 * Reposts itself every frame while framesOn is true; before the runtime starts it only
		 * reposts.
		 */
		@Override public void doFrame(long frameTimeNanos) {
			if (!framesOn) return;
			if (started) {
				int sz = Native.frameSize();
				// Width is in the high 16 bits and height in the low 16, so 0x00F001AA gives
				// 240x426.
				int w = sz >>> 16, h = sz & 0xffff;
				if (w > 0 && h > 0 && (frame == null || frame.getWidth() != w || frame.getHeight() != h)) {
					frame = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
					frame.eraseColor(0xff000000); lastFrame = -1;
				}
				if (frame != null) { int g = Native.copyFrame(frame, lastFrame); if (g != lastFrame) { lastFrame = g; invalidate(dst); } }
				Native.vsync(frameTimeNanos / 1000000);
			}
			Choreographer.getInstance().postFrameCallback(this);
		}

		/**
		 * The first non-zero size starts the runtime; later calls do nothing inside onViewSized.
		 * The tab is 33dp wide and 32dp tall.
		 */
		@Override protected void onSizeChanged(int w, int h, int ow, int oh) {
			super.onSizeChanged(w, h, ow, oh);
			if (w > 0 && h > 0) {
				act.onViewSized(w, h);
				float den = getResources().getDisplayMetrics().density;
				// Nút "Aa": sát mép phải, ở 42% chiều cao.
				tabRect.set(w - 36f * den, h * .42f, w - 3f * den, h * .42f + 32f * den);
				tabText.setTextSize(14f * den); tabLine.setStrokeWidth(Math.max(1, den));
				relayout();
			}
		}

		/**
		 * Runs on every global layout, so showing or hiding the IME refits the frame.
		 */
		void relayout() {
			int w = getWidth(), h = getHeight();
			if (w <= 0 || h <= 0 || !started) return;
			int visBottom = h;
			try {
				getWindowVisibleDisplayFrame(vis);
				getLocationOnScreen(loc);
				int vb = vis.bottom - loc[1];
				// A visible bottom is accepted only between h/3 and h; otherwise the full height
				// is used.
				if (vb >= h / 3 && vb < h) visBottom = vb;
			} catch (Throwable t) { visBottom = h; }
			// Bàn phím hệ thống che phần dưới → thu khung game vào phần còn thấy.
			kbShown = visBottom < h * 0.85f;
			// The integer pxScale is kept if it fits and the keyboard is hidden or the game
			// declared an input area. Otherwise the frame is fitted: for w=1080, h=2340, game
			// 270x584, visBottom 1400, s = min(4, 2.397) = 2.397, giving dw 647, dh 1400 and ox
			// 216.
			float s = act.pxScale > 0 && gW * act.pxScale <= w && gH * act.pxScale <= h
					&& (!kbShown || gameKbArea > 0)
					? act.pxScale : Math.min((float) w / gW, (float) visBottom / gH);
			scale = s;
			int dw = Math.round(gW * s), dh = Math.round(gH * s);
			int ox = (w - dw) / 2, oy = Math.max(0, (h - dh) / 2);
			// With a game input area, the frame is shifted up so that logical row gameKbArea lands
			// at the visible bottom. For area 400, s 4 and visBottom 1400, oy becomes -200.
			if (kbShown && gameKbArea > 0)
				oy = Math.min(oy, visBottom - Math.round(gameKbArea * s));
			else if (kbShown)
				oy = Math.max(0, (visBottom - dh) / 2);
			if (dst.left != ox || dst.top != oy || dst.width() != dw || dst.height() != dh) {
				dst.set(ox, oy, ox + dw, oy + dh);
				invalidate();
			}
			// Ghi log toạ độ trên màn hình của khung game và tâm nút Aa.
			String lay = "[bocuc] canvas " + (loc[0] + dst.left) + " " + (loc[1] + dst.top) + " "
					+ (loc[0] + dst.right) + " " + (loc[1] + dst.bottom)
					+ " aa " + Math.round(loc[0] + tabRect.centerX()) + " " + Math.round(loc[1] + tabRect.centerY())
					+ " game " + gW + " " + gH;
			// Logs only when the layout line changes.
			if (!lay.equals(lastLayout)) { lastLayout = lay; Log.i(TAG, lay); }
		}
		/**
		 * Updated by relayout and read by toggleKeyboard to decide whether to show or hide.
		 */
		boolean kbShown;
		int gameKbArea;   // chiều cao (ô logic) vùng nhập của game khi game mở bàn phím

		/**
		 * Uses sharp only when the bitmap is no wider than the logical width and the scale is at
		 * least 2.
		 */
		@Override protected void onDraw(Canvas c) {
			if (frame != null && dst.width() > 0) {
				src.set(0, 0, frame.getWidth(), frame.getHeight());
				c.drawBitmap(frame, src, dst, (frame.getWidth() <= gW && scale >= 2f) ? sharp : smooth);
			}
			if (started) {
				float den = getResources().getDisplayMetrics().density, r = 9 * den;
				c.drawRoundRect(tabRect, r, r, tab);
				c.drawRoundRect(tabRect, r, r, tabLine);
				// The 0.35 times text size offset roughly centers the glyphs vertically on the
				// tab.
				c.drawText("Aa", tabRect.centerX(), tabRect.centerY() + tabText.getTextSize() * 0.35f, tabText);
			}
		}

		// ---- cảm ứng → toạ độ logic ----
		int gx(float x) { int g = (int) ((x - dst.left) / Math.max(.01f, scale)); return Math.max(0, Math.min(gW - 1, g)); }
		int gy(float y) { int g = (int) ((y - dst.top) / Math.max(.01f, scale)); return Math.max(0, Math.min(gH - 1, g)); }

		/**
		 * ptr is the one tracked pointer id (-1 for none); onTab and tabDown track a press that
		 * began on the tab.
		 */
		int ptr = -1; boolean onTab; long tabDown;

		/** Nhả con trỏ đang giữ và bỏ trạng thái bấm nút "Aa". */
		void releaseAll() {
			if (ptr >= 0) { ptr = -1; Native.post(Native.POINTER_RELEASE, 0, 0); }
			onTab = false;
		}
		/**
		 * A press that starts on the tab consumes the whole gesture: held over 1800 ms it opens
		 * settings, otherwise it toggles the keyboard. Only the first finger is forwarded to the
		 * game.
		 */
		@Override public boolean onTouchEvent(MotionEvent e) {
			if (!started) return true;
			int a = e.getActionMasked();
			float x = e.getX(), y = e.getY();
			if (a == MotionEvent.ACTION_DOWN && tabRect.contains(x, y)) { onTab = true; tabDown = System.currentTimeMillis(); return true; }
			if (onTab) {
				if (a == MotionEvent.ACTION_UP) {
					onTab = false;
					if (System.currentTimeMillis() - tabDown > 1800) act.settingsDialog();  // giữ "Aa" → hộp cài đặt
					else toggleKeyboard();                                                   // chạm "Aa" → bàn phím
				} else if (a == MotionEvent.ACTION_CANCEL) onTab = false;
				return true;
			}
			switch (a) {
				case MotionEvent.ACTION_DOWN: {
					ptr = e.getPointerId(0);
					Native.post(Native.POINTER_PRESS, gx(x), gy(y)); break;
				}
				case MotionEvent.ACTION_POINTER_DOWN: break;  // chỉ theo 1 con trỏ
				// Only lifting the tracked finger releases it; other fingers are ignored.
				case MotionEvent.ACTION_POINTER_UP: {
					int ui = e.getActionIndex();
					if (e.getPointerId(ui) == ptr) { ptr = -1;
						Native.post(Native.POINTER_RELEASE, gx(e.getX(ui)), gy(e.getY(ui))); }
					break;
				}
				case MotionEvent.ACTION_MOVE: {
					int pi = ptr >= 0 ? e.findPointerIndex(ptr) : -1;
					if (pi >= 0) Native.post(Native.POINTER_DRAG, gx(e.getX(pi)), gy(e.getY(pi)));
					break;
				}
				case MotionEvent.ACTION_UP: case MotionEvent.ACTION_CANCEL:
					if (ptr >= 0) { ptr = -1; Native.post(Native.POINTER_RELEASE, gx(x), gy(y)); }
					break;
			}
			return true;
		}

		/** Game yêu cầu mở/đóng bàn phím hệ thống; ghi lại vùng nhập để dời khung game. */
		void gameKeyboard(boolean show, int areaBottom) {
			gameKbArea = show ? Math.max(1, areaBottom) : 0;
			InputMethodManager im = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			if (im != null) {
				if (show) { requestFocus(); im.showSoftInput(this, InputMethodManager.SHOW_FORCED); }
				else im.hideSoftInputFromWindow(getWindowToken(), 0);
			}
			relayout();
		}

		/**
		 * requestFocus comes first so the IME targets this view.
		 */
		void toggleKeyboard() {
			InputMethodManager im = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			if (im == null) return;
			requestFocus();
			if (kbShown) im.hideSoftInputFromWindow(getWindowToken(), 0);
			else im.showSoftInput(this, InputMethodManager.SHOW_FORCED);
		}

		// ---- bàn phím ảo → phím của game ----
		@Override public boolean onCheckIsTextEditor() { return true; }
		@Override public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
			// Requests plain text without suggestions, a Done action, and no fullscreen extract
			// UI.
			outAttrs.inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
					| InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
			outAttrs.imeOptions = EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI
					| EditorInfo.IME_FLAG_NO_FULLSCREEN;
			// The game keeps no text buffer here, so composing tracks what was already typed for
			// the current word. With composing "he", "hel" types only "l"; "ha" sends two -8 taps
			// and then types "ha".
			return new BaseInputConnection(this, false) {
				String composing = "";
				void back(int n) { for (int i = 0; i < n; i++) MainActivity.keyTap(-8); }
				void diff(String next) {                    // gõ phần thêm, hoặc xoá rồi gõ lại cả từ
					if (next.startsWith(composing)) MainActivity.typeText(next.substring(composing.length()));
					else { back(composing.length()); MainActivity.typeText(next); }
				}
				@Override public boolean commitText(CharSequence t, int p) { diff(t.toString()); composing = ""; return true; }
				@Override public boolean setComposingText(CharSequence t, int p) { String s = t.toString(); diff(s); composing = s; return true; }
				@Override public boolean finishComposingText() { composing = ""; return true; }
				// Always sends at least one backspace, even when before is 0.
				@Override public boolean deleteSurroundingText(int before, int after) { back(Math.max(1, before)); composing = ""; return true; }
				// DEL and ENTER become -8 and -5, with down and up posted separately; other keys
				// take the default path.
				@Override public boolean sendKeyEvent(KeyEvent ev) {
					int code = ev.getKeyCode();
					if (code != KeyEvent.KEYCODE_DEL && code != KeyEvent.KEYCODE_ENTER)
						return super.sendKeyEvent(ev);
					int j = code == KeyEvent.KEYCODE_DEL ? -8 : -5;
					if (ev.getAction() == KeyEvent.ACTION_DOWN) Native.post(Native.KEY_PRESS, j, 0);
					else if (ev.getAction() == KeyEvent.ACTION_UP) Native.post(Native.KEY_RELEASE, j, 0);
					return true;
				}
				// Any editor action is sent to the game as an Enter tap.
				@Override public boolean performEditorAction(int actionCode) {  // nút hành động của IME
					MainActivity.keyTap(-5); return true;
				}
			};
		}
	}
}
