/*
 * Tests that a game moves to and from the clipboard as PGN text and that the game info dialog
 * fills and sends its header fields. Each test drives the BoardHost activity through drags, menu
 * calls and dialog buttons. It then polls with waitFor, because toasts, dialogs and board changes
 * arrive later. The clipboard helpers use the system ClipboardManager directly. GAME is the shared
 * fixture, and its empty tags check that blank headers survive a round trip.
 */
package com.telnetec.android.chess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;

/** The game as text: copy, paste and the game info dialog. */
public class TextTest extends BoardHost {
	/**
	 * Later tests compare text to GAME character for character, so any change to its spacing or
	 * newlines breaks them.
	 */
	static final String GAME = "[Event \"\"]\n[Site \"\"]\n[Date \"\"]\n[Round \"\"]\n[White \"Ann\"]\n[Black \"\"]\n"
			+ "[Result \"*\"]\n\n1. d2d4 d7d5 2. c2c4 *\n";

	@Test
	public void copyPutsThePgnOnTheClipboard() {
		drag("e2", "e4");
		drag("e7", "e5");
		menu(17);
		// Waiting for the ready toast keeps the clipboard from being read before the copy lands.
		waitFor(() -> string(R.string.MsgErrorTextReady).equals(toast()));
		String text = clipboard();
		assertTrue(text, text.startsWith("[Event \"") && text.endsWith("\n\n1. e2e4 e7e5 *\n"));
		// No name was set, so the White tag holds the MsgB string.
		assertTrue(text, text.contains("[White \"" + string(R.string.MsgB) + "\"]"));
	}

	@Test
	public void pasteShowsTheGameAndAcceptPutsItOnTheBoard() {
		paste(GAME);
		waitFor(() -> shownDialog() == 10);
		// The dialog shows the pasted text unchanged before it is accepted.
		assertEquals(GAME, ((TextView) dialog().findViewById(IdRes.messageText)).getText().toString());
		press(DialogInterface.BUTTON_POSITIVE);
		menu(1);
		waitFor(() -> piece("d4") == 6);
		assertEquals(GAME, engine.fetchString(1, 0, 0));
	}

	@Test
	public void pasteWithoutAGameGivesTheNotice() {
		paste("no moves here");
		waitFor(() -> string(R.string.MsgClipBoardNoResponse).equals(toast()));
	}

	@Test
	public void gameInfoShowsAndSendsTheHeaders() {
		menu(24);
		waitFor(() -> shownDialog() == 15);
		String today = new SimpleDateFormat("yyyy.MM.dd", Locale.US).format(new Date());
		assertEquals(today, field(IdRes.infoFieldThird).getText().toString());
		assertEquals(string(R.string.MsgB), field(IdRes.infoFieldFifth).getText().toString());
		field(IdRes.infoFieldFirst).setText("Club");
		((Spinner) dialog().findViewById(IdRes.infoSpinner)).setSelection(3);
		press(DialogInterface.BUTTON_POSITIVE);
		// Values are separated by NUL characters in order, so the empty Site and Round tags leave
		// adjacent separators.
		assertEquals("Club\0\0" + today + "\0\0" + string(R.string.MsgB) + "\0" + string(R.string.MsgW) + "\0#",
				engine.fetchString(2, 0, 32));
	}

	@Test
	public void copiedGameReadsBackTheSameAndKeepsEmptyHeaders() {
		paste(GAME);
		waitFor(() -> shownDialog() == 10);
		press(DialogInterface.BUTTON_POSITIVE);
		menu(24);
		waitFor(() -> shownDialog() == 15);
		assertEquals("", field(IdRes.infoFieldFirst).getText().toString());
		assertEquals("Ann", field(IdRes.infoFieldFifth).getText().toString());
		press(DialogInterface.BUTTON_NEGATIVE);
		menu(17);
		waitFor(() -> GAME.equals(clipboard()));
	}

	EditText field(int id) {
		return (EditText) dialog().findViewById(id);
	}

	ClipboardManager clipboardManager() {
		return (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
	}

	String clipboard() {
		ClipData clip = clipboardManager().getPrimaryClip();
		// Gives null when the clipboard holds no clip, and reads only the first item.
		return clip == null ? null : clip.getItemAt(0).getText().toString();
	}

	void paste(String text) {
		// The clip must be in place before the menu call that reads it.
		clipboardManager().setPrimaryClip(ClipData.newPlainText("pgn", text));
		menu(18);
	}
}
