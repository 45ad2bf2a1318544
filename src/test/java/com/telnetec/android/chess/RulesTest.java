/*
 * Checks two rules directly: the turned board maps screen points to mirrored squares, and
 * BoardRenderThread's private formatClock turns the upper half of a word into the clock text.
 */
package com.telnetec.android.chess;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The rules the jobs rest on: the turned board, the clock text. */
public class RulesTest extends BoardHost {
	@Test
	public void flippedBoardMapsTouchesToTurnedSquares() {
		menu(16);
		waitFor(() -> (engine.settings & 0x10) != 0);
		int[] topLeft = center("h1");
		// On the turned board h1 is the top-left square, so its centre is half a square, width/16,
		// from the board's left edge.
		assertEquals(engine.squareRects[9].left + engine.squareRects[9].width() / 16, topLeft[0]);
		drag("e2", "e4");
		assertEquals(6, piece("e4"));
	}

	@Test
	public void clockTextShowsMinutesSecondsAndTheRunningSide() {
		// Each input word sets only its upper 16 bits; an all-ones half gives dashes and a zero
		// word gives no text.
		assertEquals("05:05", clock(0x0585 << 16));
		assertEquals("12;07", clock(0x0C07 << 16));
		assertEquals("--:--", clock(0xFFFF << 16));
		assertEquals("", clock(0));
	}

	static String clock(int word) {
		return ReflectionHelpers.callStaticMethod(BoardRenderThread.class, "formatClock",
				ClassParameter.from(int.class, word)).toString();
	}
}
