/*
 * Drives the move history the way a user would on a BoardHost activity. Two moves are dragged,
 * then the bottom bar's Start, Forward, End and Back buttons, or the keys 1 and 3, step through
 * the game. Each step is checked by reading pieces off the display list, and the enabled state of
 * the buttons follows the position in the game.
 */
package com.telnetec.android.chess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;

/** Stepping through the game: the bottom bar and the keys 1 and 3. */
public class BarTest extends BoardHost {
	@Test
	public void barButtonsStepAndFollowTheDisplayMode() {
		drag("e2", "e4");
		drag("e7", "e5");
		// This tap brings the bottom bar up; at the last move Back is enabled and Forward is not.
		tap(240, 760);
		View bar = activity.findViewById(IdRes.bottomBar);
		waitFor(() -> bar.getVisibility() == View.VISIBLE);
		assertTrue(button(IdRes.barButtonBack).isEnabled());
		assertFalse(button(IdRes.barButtonForward).isEnabled());
		button(IdRes.barButtonStart).performClick();
		waitFor(() -> piece("e2") == 6 && button(IdRes.barButtonForward).isEnabled());
		assertFalse(button(IdRes.barButtonBack).isEnabled());
		button(IdRes.barButtonForward).performClick();
		waitFor(() -> piece("e4") == 6 && piece("e7") == 14);
		button(IdRes.barButtonEnd).performClick();
		waitFor(() -> piece("e5") == 14 && !button(IdRes.barButtonEnd).isEnabled());
		button(IdRes.barButtonBack).performClick();
		waitFor(() -> piece("e7") == 14);
		// A tap on a8 hides the bar again.
		int[] a8 = center("a8");
		tap(a8[0], a8[1]);
		waitFor(() -> bar.getVisibility() == View.GONE);
	}

	@Test
	public void keysOneAndThreeStep() {
		drag("e2", "e4");
		view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_1));
		waitFor(() -> piece("e2") == 6);
		view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_3));
		waitFor(() -> piece("e4") == 6);
	}

	View button(int id) {
		return activity.findViewById(id);
	}

	/**
	 * Unlike SetupTest's tap, this one settles, so the render thread has handled both touches
	 * before the caller checks.
	 */
	void tap(int x, int y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
		settle();
	}
}
