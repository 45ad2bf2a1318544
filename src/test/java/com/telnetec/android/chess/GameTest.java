/*
 * Runs whole-game actions through the menu and checks them on the engine. Menu 10 starts a new
 * game and menu 11 changes the settings of the current one, both through dialog 4's spinners. The
 * results show in the engine's settings and displayMode bits, in the answers to ifaceCommand, and
 * in the pieces and notation of the display list.
 */
package com.telnetec.android.chess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.Spinner;

import org.junit.Test;

/** New games and their settings, the time limit, the later moves, the saved state. */
public class GameTest extends BoardHost {
	@Test
	public void newGameWithSettingsAndNoFlipsTheBoard() {
		drag("e2", "e4");
		menu(10);
		// A new game goes through dialog 4 and then dialog 5; answering no there ends with
		// settings and displayMode bit 0x10 both set and e2 holding its starting piece again.
		waitFor(() -> shownDialog() == 4);
		spinner(IdRes.flagsSpinnerLow).setSelection(5);
		press(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> shownDialog() == 5);
		press(DialogInterface.BUTTON_NEGATIVE);
		waitFor(() -> (engine.settings & 0x10) != 0 && (engine.displayMode & 0x10) != 0);
		assertEquals(21, view.ifaceCommand(0));
		assertEquals(6, piece("e2"));
	}

	@Test
	public void gameSettingsKeepTheGame() {
		drag("e2", "e4");
		menu(11);
		waitFor(() -> shownDialog() == 4);
		spinner(IdRes.flagsSpinnerMid).setSelection(1);
		press(DialogInterface.BUTTON_POSITIVE);
		// Unlike menu 10, menu 11 keeps the moves, so the piece moved to e4 is still there.
		waitFor(() -> view.ifaceCommand(3) == 1);
		assertEquals(6, piece("e4"));
	}

	@Test
	public void timeLimitRunsOutUnderTicks() {
		menu(11);
		waitFor(() -> shownDialog() == 4);
		spinner(IdRes.flagsSpinnerHigh).setSelection(0);
		press(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> (engine.displayMode & 0x80) != 0);
		drag("e2", "e4");
		// Command 9 is given a time 61 seconds past now, so the limit set in dialog 4 has run out,
		// and dialog 12 reports it.
		view.ifaceCommandData(9, (int) System.currentTimeMillis() + 61000);
		waitFor(() -> shownDialog() == 12);
		assertEquals(13, view.ifaceCommand(2));
	}

	@Test
	public void dropLaterMovesAndNextMoveOutsideAFile() {
		drag("e2", "e4");
		drag("e7", "e5");
		// Key 1 steps back, and displayMode bit 0x400 shows that there are later moves; menu 7
		// drops them.
		view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_1));
		waitFor(() -> (engine.displayMode & 0x400) != 0);
		menu(7);
		waitFor(() -> (engine.displayMode & 0x400) == 0);
		assertEquals("e2e4", notation());
		menu(1);
		// Menu item 1 gives only MsgNotInPGNGame when no game from a file is loaded.
		waitFor(() -> (string(R.string.app_name) + string(R.string.MsgNotInPGNGame)).equals(toast()));
	}

	@Test
	public void pauseAndNewStartKeepSettingsAndGame() {
		drag("e2", "e4");
		menu(16);
		waitFor(() -> (engine.settings & 0x10) != 0);
		// A second start() pauses this activity and builds a new one, which must bring back the
		// turned board and the game.
		start();
		assertTrue((engine.settings & 0x10) != 0);
		assertEquals(6, piece("e4"));
		assertEquals("e2e4", notation());
	}

	Spinner spinner(int id) {
		return (Spinner) dialog().findViewById(id);
	}
}
