/*
 * Base for the Robolectric tests: each test gets a freshly built activity, its CgView and that
 * view's render thread, and talks to them through menu items, dialogs, touches and keys. The
 * engine answers on its own thread, so every action is followed by settle() or waitFor(), which
 * idle the main looper until posted results arrive. Board state is read back from the display
 * list: center() turns algebraic squares into screen points, and piece() and notation() decode the
 * list using the board rectangle and the turned-board bit of the engine's settings.
 */
package com.telnetec.android.chess;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.telnetec.android.chesslite.mainCgActivity;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The host's part under Robolectric: the storage card mounted, mainCgActivity built and resumed,
 * its surface sized, the main looper idled while the render thread works.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BoardHost {
	/**
	 * Replaced on each call to start(); activity, view and engine always belong to the current
	 * controller.
	 */
	ActivityController<mainCgActivity> controller;
	CgActivity activity;
	CgView view;
	BoardRenderThread engine;

	@Before
	public void start() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Tests call start() again in the middle of a test to rebuild the activity, so the
		// previous one is paused before the new one is made.
		if (controller != null) controller.pause();
		controller = Robolectric.buildActivity(mainCgActivity.class).setup();
		activity = controller.get();
		view = (CgView) activity.findViewById(IdRes.boardView);
		engine = view.getEngine();
		SurfaceHolder holder = view.getHolder();
		// On the shadowed holder, setFixedSize creates the bitmap the board is drawn into, and
		// surfaceChanged gives the render thread the same width and height.
		holder.setFixedSize(view.getWidth(), view.getHeight());
		view.surfaceChanged(holder, 0, view.getWidth(), view.getHeight());
		// A nonzero displayMode is taken as the sign the engine is running, so no test acts before
		// that.
		waitFor(() -> engine.displayMode != 0);
		settle();
	}

	@After
	public void stop() {
		controller.pause();
	}

	/** Idles the main looper until the condition holds, for at most five seconds. */
	void waitFor(BooleanSupplier condition) {
		// The deadline uses wall-clock time because the render thread runs in real time while the
		// looper is idled by hand; a failed assert ends the test with "timed out".
		long end = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			idle(10);
		}
		// One last idle delivers anything that was posted along with the state the condition saw.
		shadowOf(Looper.getMainLooper()).idle();
	}

	void idle(long ms) {
		long end = System.currentTimeMillis() + ms;
		// The do-while makes even idle(0) drain the looper once; the 5 ms sleeps give the render
		// thread time to run.
		do {
			shadowOf(Looper.getMainLooper()).idle();
			try { Thread.sleep(5); } catch (InterruptedException e) { }
		} while (System.currentTimeMillis() < end);
	}

	/** Lets the render thread take up what was asked and post its answers. */
	void settle() {
		idle(250);
	}

	void menu(int id) {
		activity.onOptionsItemSelected(new RoboMenuItem(id));
		// pendingCommand returns to 0 once the engine has taken up the menu command.
		waitFor(() -> engine.pendingCommand == 0);
		settle();
	}

	Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	/** The dialog shown last, when it is still up, as its id in CgActivity, else 0. */
	int shownDialog() {
		Dialog d = dialog();
		return d != null && d.isShowing() ? activity.dialogId : 0;
	}

	void press(int button) {
		// Clicks a button of the latest AlertDialog, so the dialog meant must be the one shown
		// last.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		settle();
	}

	String toast() {
		CharSequence text = ShadowToast.getTextOfLatestToast();
		// Returns null when no toast has been shown.
		return text == null ? null : text.toString();
	}

	String string(int id) {
		return activity.getString(id);
	}

	void touch(int action, int x, int y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	/** The screen centre of a square such as "e2", on the board as it is turned. */
	int[] center(String square) {
		// The square index counts row by row from the top left: e2 gives (8-2)*8+4 = 52, which is
		// row 6, column 4.
		int s = (8 - (square.charAt(1) - '0')) * 8 + square.charAt(0) - 'a';
		// When settings bit 0x10 turns the board, the index is mirrored, so 52 becomes 11.
		if ((engine.settings & 0x10) != 0) s = 63 - s;
		// squareRects[9] is the board area; with a width of 480 a square is 60 pixels, and e2 on
		// an unturned board is centred at left+270, top+390.
		Rect board = engine.squareRects[9];
		int size = board.width() / 8;
		return new int[] { board.left + (s & 7) * size + size / 2, board.top + (s >> 3) * size + size / 2 };
	}

	void drag(String from, String to) {
		int[] a = center(from), b = center(to);
		touch(MotionEvent.ACTION_DOWN, a[0], a[1]);
		touch(MotionEvent.ACTION_MOVE, (a[0] + b[0]) / 2, (a[1] + b[1]) / 2);
		touch(MotionEvent.ACTION_UP, b[0], b[1]);
		settle();
	}

	/** The core's display list, which is then marked for drawing again. */
	int[] display() {
		int[] list = view.ifaceGetDisplayInfo(-1, 0);
		view.ifaceCommand(25);
		return list;
	}

	/** The piece code on a square in the display list (0 empty). */
	int piece(String square) {
		int[] list = display(), c = center(square);
		Rect board = engine.squareRects[9];
		// screen is the row-by-row index of the square under that point, so any turning of the
		// board is already in it.
		int size = board.width() / 8, screen = (c[1] - board.top) / size * 8 + (c[0] - board.left) / size;
		// Display entries start at index 2, and each int packs two 16-bit specs, high half first;
		// the loop has no bound, so the list must end in 0xFFFF.
		for (int i = 2;; i++)
			for (int spec : new int[] { list[i] >>> 16, list[i] & 0xFFFF }) {
				// 0xFFFF marks the end of the list, so a square with no matching spec yields -1.
				if (spec == 0xFFFF) return -1;
				// A spec with bit 0x4000 clear carries a row in bits 11-13 and a column in bits
				// 8-10, and its piece code in the low 4 bits.
				if ((spec & 0x4000) == 0 && ((spec >> 11) & 7) * 8 + ((spec >> 8) & 7) == screen) return spec & 15;
			}
	}

	/** The moves of the notation in the display list, as "e2e4 e7e5". */
	String notation() {
		StringBuilder s = new StringBuilder();
		for (int word : display())
			if ((word & 0xFF) == 19 || (word & 0xFF) == 20)
				s.append(s.length() == 0 ? "" : " ").append(name(word >>> 24)).append(name((word >> 16) & 0xFF));
		return s.toString();
	}

	static String name(int square) {
		// Square 52 gives column 4 and row 6, which is 'e' and '2'.
		return "" + (char) ('a' + (square & 7)) + (char) ('8' - (square >> 3));
	}
}
