/*
 * Sets up positions in the engine's set-up mode, which menu 12 enters and displayMode bit 4 shows.
 * Pieces are placed by tapping a palette cell in squareRects[10] and then a square. Menu items 31
 * to 35 act on the position, and dialog 3 sets the move number, the side and the castling before
 * the position is taken.
 */
package com.telnetec.android.chess;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;

/** Setting up a position: the palette, the set-up menu and dialog 3. */
public class SetupTest extends BoardHost {
	@Test
	public void paletteAndMenuItemsChangeThePosition() {
		menu(12);
		waitFor(() -> (engine.displayMode & 4) != 0);
		assertEquals(string(R.string.MsgResetDone), toast());
		Rect palette = engine.squareRects[10];
		// The palette is six squares across.
		int size = palette.width() / 6;
		Bitmap screen = ((ShadowBitmapSurfaceView.BitmapHolder) view.getHolder()).bitmap;
		int background = screen.getPixel(screen.getWidth() - 1, screen.getHeight() - 1);
		// Once drawn, the palette's first cell differs from the bottom-right background pixel, so
		// taps made after this hit drawn cells.
		waitFor(() -> screen.getPixel(palette.left + size / 4, palette.top + size / 2) != background);
		// Tapping the second palette cell and then e4 places piece code 2 there.
		tap(palette.left + size + size / 2, palette.top + size / 2);
		int[] e4 = center("e4");
		tap(e4[0], e4[1]);
		waitFor(() -> piece("e4") == 2);
		// Menu 34 empties the board, and menu 35 puts back the start position, which also clears
		// the placed piece.
		menu(34);
		waitFor(() -> piece("e1") == 0);
		menu(35);
		waitFor(() -> piece("e1") == 1 && piece("e4") == 0);
		menu(33);
		waitFor(() -> (engine.displayMode & 1) != 0);
	}

	@Test
	public void setupDialogGivesMoveNumberSideAndCastling() {
		menu(12);
		menu(31);
		waitFor(() -> shownDialog() == 3);
		((EditText) dialog().findViewById(IdRes.setupCounterEdit)).setText("12");
		((Spinner) dialog().findViewById(IdRes.setupChoiceSpinner)).setSelection(1);
		((CheckBox) dialog().findViewById(IdRes.setupCheck32)).setChecked(false);
		// Confirming takes the position and leaves set-up mode.
		press(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> (engine.displayMode & 4) == 0);
		menu(12);
		// Back in set-up, command 19 returns the counter 12 in the upper 16 bits with flag bits
		// below it.
		assertEquals(12 << 16 | 1 | 16 | 64 | 128, view.ifaceCommand(19));
	}

	@Test
	public void positionWithoutKingsIsRefusedAndCancelRestoresTheGame() {
		drag("e2", "e4");
		menu(12);
		menu(34);
		menu(31);
		// With the board emptied, menu 31 is refused with W_Error and set-up mode stays on.
		waitFor(() -> string(R.string.W_Error).equals(toast()));
		assertEquals(4, engine.displayMode & 4);
		// Menu 32 leaves set-up and brings back the game with e2e4 played.
		menu(32);
		waitFor(() -> (engine.displayMode & 4) == 0);
		assertEquals(6, piece("e4"));
		assertEquals(1, piece("e1"));
	}

	/**
	 * There is no settle here, unlike BarTest's tap; the callers wait on their own conditions.
	 */
	void tap(int x, int y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
	}
}
