/*
 * Exercises the options dialog (menu 3, dialog 6), the about and help dialogs, the web link and
 * the key entry of the registration edition. Each check reads the result where it lands: the
 * engine's settings bits, the window flags, the drawn board bitmap, or the next started intent.
 */
package com.telnetec.android.chess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The options dialog, about, help, the web page and the registration edition's key. */
public class OptionsTest extends BoardHost {
	@Test
	public void optionsChangeTheBoardAndTheSettings() {
		menu(3);
		waitFor(() -> shownDialog() == 6);
		Spinner colours = (Spinner) dialog().findViewById(IdRes.optionsSpinnerHigh);
		// The listener is called directly with position 3, and the test waits for the redrawn e4
		// square to come near 0xFFFFB0B0; the difference is taken over the whole int, not per
		// channel.
		colours.getOnItemSelectedListener().onItemSelected(colours, null, 3, 3);
		Bitmap board = ((ShadowBitmapSurfaceView.BitmapHolder) view.getHolder()).bitmap;
		int[] e4 = center("e4");
		waitFor(() -> Math.abs(board.getPixel(e4[0], e4[1]) - 0xFFFFB0B0) < 0x030303);
		// These clicks take effect at once, with no waiting: the check sets settings bit 64, and
		// fullscreen sets the window flag and bit 0x4000.
		dialog().findViewById(IdRes.optionsCheck64).performClick();
		assertTrue((engine.settings & 64) != 0);
		dialog().findViewById(IdRes.fullscreenCheck).performClick();
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertTrue((engine.settings & 0x4000) != 0);
		dialog().findViewById(IdRes.closeButton).performClick();
		assertFalse(dialog().isShowing());
	}

	@Test
	public void aboutHelpAndWeb() {
		menu(13);
		// The about dialog is up as soon as the menu call returns.
		assertEquals(7, shownDialog());
		press(DialogInterface.BUTTON_POSITIVE);
		menu(4);
		assertEquals(13, shownDialog());
		menu(14);
		// Menu 14 starts an ACTION_VIEW intent for the webUrl string.
		Intent web = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals(string(StringIds.webUrl), web.getDataString());
	}

	@Test
	public void registrationEditionRejectsEveryKey() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		// The property is set before start() rebuilds the activity, and it is cleared in finally
		// so that it does not reach later tests.
		System.setProperty("cgenius.edition", "2");
		try {
			start();
			// In this edition the displayMode bits 0x3000 read 0x2000.
			assertEquals(0x2000, engine.displayMode & 0x3000);
			for (String key : new String[] { "12345", "key" }) {
				menu(13);
				press(DialogInterface.BUTTON_POSITIVE);
				// Confirming the about dialog in this edition opens key dialog 8; every key is
				// rejected with a toast, and the dialog closes.
				assertEquals(8, shownDialog());
				((EditText) dialog().findViewById(IdRes.keyEdit)).setText(key);
				press(DialogInterface.BUTTON_POSITIVE);
				assertEquals(string(StringIds.keyRejected), toast());
				assertEquals(0, shownDialog());
			}
		} finally {
			System.clearProperty("cgenius.edition");
		}
	}
}
