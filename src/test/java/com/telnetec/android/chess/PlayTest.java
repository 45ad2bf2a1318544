/*
 * Plays moves the way a user would: by dragging, by D-pad keys, and through the promotion and
 * end-of-game dialogs. Each move is checked by the piece codes and notation in the display list,
 * by the drawn pixels of the board bitmap, or by the sound played.
 */
package com.telnetec.android.chess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.media.SoundPool;
import android.view.KeyEvent;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** Moves on the board: by touch, by keys, promotion, the end of a game. */
public class PlayTest extends BoardHost {
	@Test
	public void startDrawsTheStartPositionUnderTheLinksDialog() {
		// Dialog 14 is up at start, over the drawn board.
		waitFor(() -> shownDialog() == 14);
		assertEquals(1, piece("e1"));
		assertEquals(9, piece("e8"));
		Bitmap board = ((ShadowBitmapSurfaceView.BitmapHolder) view.getHolder()).bitmap;
		int[] light = center("e4"), dark = center("e5");
		// The ints widen to double, so the 0x030303 delta applies to the whole colour value, not
		// to each channel.
		assertEquals(0xFFAABB9B, board.getPixel(light[0], light[1]), 0x030303);
		assertEquals(0xFF90A482, board.getPixel(dark[0], dark[1]), 0x030303);
	}

	@Test
	public void touchMoveShowsInTheNotation() {
		drag("e2", "e4");
		assertEquals("e2e4", notation());
		assertEquals(6, piece("e4"));
		assertEquals(0, piece("e2"));
	}

	@Test
	public void dropOnAnOwnPieceIsRefusedWithABeep() {
		drag("d1", "e1");
		// soundPool is a private field read by reflection; the refused drop plays the beep
		// resource and leaves both pieces and the notation unchanged.
		SoundPool sounds = ReflectionHelpers.getField(engine, "soundPool");
		waitFor(() -> shadowOf(sounds).wasResourcePlayed(R.raw.beep));
		assertEquals(2, piece("d1"));
		assertEquals(1, piece("e1"));
		assertEquals("", notation());
	}

	@Test
	public void cursorKeysAndCentreMakeAMove() {
		// The D-pad walk must land on e2 for the first centre press, and two squares up on e4 for
		// the second, to give e2e4.
		key(KeyEvent.KEYCODE_DPAD_RIGHT, 4);
		key(KeyEvent.KEYCODE_DPAD_DOWN, 6);
		key(KeyEvent.KEYCODE_DPAD_CENTER, 1);
		key(KeyEvent.KEYCODE_DPAD_UP, 2);
		key(KeyEvent.KEYCODE_DPAD_CENTER, 1);
		// key() does not settle, so a single settle after all the presses lets the engine catch
		// up.
		settle();
		assertEquals("e2e4", notation());
	}

	@Test
	public void pawnOnTheLastRankAsksForThePiece() {
		drag("a2", "a7");
		drag("a8", "a6");
		drag("a7", "b8");
		// The move onto the last rank opens dialog 2, and item 1 gives piece code 3 on b8.
		waitFor(() -> shownDialog() == 2);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		settle();
		assertEquals(3, piece("b8"));
	}

	@Test
	public void takingTheKingEndsTheGameAndYesTakesItBack() {
		drag("d1", "e8");
		// Taking the king ends the game with dialog 1 and a mate toast; the positive answer takes
		// the move back.
		waitFor(() -> shownDialog() == 1);
		assertTrue(toast().equals(string(R.string.MsgMate)) || toast().equals(string(R.string.W_Checkmate)));
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(9, piece("e8"));
		assertEquals(2, piece("d1"));
	}

	void key(int code, int times) {
		for (int i = 0; i < times; i++) view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
	}
}
