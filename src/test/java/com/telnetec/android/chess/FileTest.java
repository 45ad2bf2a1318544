/*
 * Tests the PGN file features through the file dialog (dialog 17, opened by menu item 19), using
 * real files on the shadowed external storage. Fixtures are written with file() and game(). Each
 * action goes through the dialog's buttons or list rows and then settles, and results are checked
 * by the dialog ids that follow, by toasts, and by the engine's public db fields or the bytes on
 * disk. The dialogs form chains: saving goes through 17, 16 and possibly 25; the game list is 19,
 * leading to 11 and 26; choosing a file is 20, or 21 for a file without a game; new, rename and
 * reset are 22, 23 and 24.
 */
package com.telnetec.android.chess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The PGN game file: the file dialog, saving, the game list, choosing, making and renaming files. */
public class FileTest extends BoardHost {
	/**
	 * Builds one game in the PGN layout the tests expect back from the app: seven tag lines, a
	 * blank line, the moves followed by the result, then a blank line.
	 */
	static String game(String event, String white, String black, String result, String moves) {
		return "[Event \"" + event + "\"]\n[Site \"\"]\n[Date \"2026.01.02\"]\n[Round \"1\"]\n[White \"" + white
				+ "\"]\n[Black \"" + black + "\"]\n[Result \"" + result + "\"]\n\n" + moves + " " + result + "\n\n";
	}

	/**
	 * Two games, the second still running ("*"); all of it is ASCII, so its length in chars equals
	 * its size in bytes.
	 */
	static final String TWO_GAMES = game("Club", "Ann", "Bob", "1-0", "1. e2e4 e7e5")
			+ game("Cup", "Cid", "Dan", "*", "1. d2d4");

	File file(String name, String text) throws IOException {
		File f = new File(Environment.getExternalStorageDirectory(), name);
		// Creates the folder so that names such as games/other.pgn can be written.
		f.getParentFile().mkdirs();
		try (FileWriter w = new FileWriter(f)) { w.write(text); }
		return f;
	}

	File defaultFile() {
		return new File(Environment.getExternalStorageDirectory(), "Chess/TelneTec.pgn");
	}

	void fileDialog() {
		menu(19);
		waitFor(() -> shownDialog() == 17);
	}

	/**
	 * Clicks a view inside the latest dialog, which must be the dialog that holds that id.
	 */
	void button(int id) {
		dialog().findViewById(id).performClick();
		settle();
	}

	String info() {
		return ((TextView) dialog().findViewById(IdRes.fileInfoText)).getText().toString();
	}

	ListView list() {
		return ShadowAlertDialog.getLatestAlertDialog().getListView();
	}

	String row(int i, int line) {
		View row = list().getAdapter().getView(i, null, list());
		return ((TextView) row.findViewById(line == 1 ? android.R.id.text1 : android.R.id.text2)).getText().toString();
	}

	void pick(int i) {
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
		settle();
	}

	@Test
	public void fileDialogShowsPathGamesAndBytes() throws IOException {
		file("Chess/TelneTec.pgn", TWO_GAMES);
		fileDialog();
		// The info line is fileInfoFormat filled with the path, the number of games and the file
		// size, here 2 and the length of TWO_GAMES.
		assertEquals(String.format(string(StringIds.fileInfoFormat), defaultFile().getPath(), 2, TWO_GAMES.length()), info());
	}

	@Test
	public void saveAppendsAndSavingAgainAsksToOverwrite() throws IOException {
		fileDialog();
		drag("e2", "e4");
		// fileButton23 saves the game; dialog 16 holds the tag fields, and the fifth field becomes
		// the White tag.
		button(IdRes.fileButton23);
		waitFor(() -> shownDialog() == 16);
		((EditText) dialog().findViewById(IdRes.infoFieldFifth)).setText("Ann");
		press(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> string(R.string.MsgFmtDBAppended).equals(toast()));
		String saved = new String(Files.readAllBytes(defaultFile().toPath()));
		// With only e2e4 played the game has no result, so the moves end in "*".
		assertTrue(saved, saved.contains("[White \"Ann\"]") && saved.endsWith("\n\n1. e2e4 *\n\n"));
		// Appending once more makes two games; overwriting after that leaves the count at 2.
		saveAgain(DialogInterface.BUTTON_NEGATIVE);
		waitFor(() -> engine.dbGameCount == 2);
		saveAgain(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> (string(R.string.app_name) + string(R.string.MsgFmtDBSaved)).equals(toast()));
		assertEquals(2, engine.dbGameCount);
	}

	/** Opens the file dialog and its list of games (dialog 19). */
	void gameList() {
		fileDialog();
		button(IdRes.fileButton21);
		waitFor(() -> shownDialog() == 19);
	}

	/** Saves the game once more and answers dialog 25 (overwrite, or append). */
	void saveAgain(int answer) {
		fileDialog();
		button(IdRes.fileButton23);
		waitFor(() -> shownDialog() == 16);
		press(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> shownDialog() == 25);
		press(answer);
	}

	@Test
	public void gameListShowsLoadsAndDeletesGames() throws IOException {
		file("Chess/TelneTec.pgn", TWO_GAMES);
		gameList();
		// The first line of a row is the game number followed by White - Black; the second line is
		// Event, Date and Result.
		assertEquals("1. Ann - Bob", row(0, 1));
		assertEquals("Cup, 2026.01.02, *", row(1, 2));
		// Picking a game shows its PGN text in dialog 11, and the positive button loads it.
		pick(0);
		waitFor(() -> shownDialog() == 11);
		assertEquals(game("Club", "Ann", "Bob", "1-0", "1. e2e4 e7e5"),
				((TextView) dialog().findViewById(IdRes.messageText)).getText().toString());
		press(DialogInterface.BUTTON_POSITIVE);
		// Menu item 1 plays the loaded game's next move, e2e4.
		menu(1);
		waitFor(() -> piece("e4") == 6);
		gameList();
		pick(1);
		waitFor(() -> shownDialog() == 11);
		// The negative button of dialog 11 leads to dialog 26; its positive answer removes the
		// picked game from the file and returns to the list.
		press(DialogInterface.BUTTON_NEGATIVE);
		waitFor(() -> shownDialog() == 26);
		press(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> shownDialog() == 19);
		assertEquals(1, list().getAdapter().getCount());
		// dbGameNumber is zero-based, so after the delete it points at the remaining first game.
		assertEquals(0, engine.dbGameNumber);
		assertEquals(game("Club", "Ann", "Bob", "1-0", "1. e2e4 e7e5"), new String(Files.readAllBytes(defaultFile().toPath())));
	}

	@Test
	public void nextGameLoadsTheFollowingOne() throws IOException {
		file("Chess/TelneTec.pgn", TWO_GAMES);
		gameList();
		pick(0);
		waitFor(() -> shownDialog() == 11);
		press(DialogInterface.BUTTON_POSITIVE);
		fileDialog();
		assertTrue(dialog().findViewById(IdRes.fileButton22).isEnabled());
		button(IdRes.fileButton22);
		// Waits until the string at 2 starts with Cup and a NUL, which is the second game's event.
		waitFor(() -> engine.fetchString(2, 0, 32).startsWith("Cup\0"));
		assertEquals(1, engine.dbGameNumber);
	}

	@Test
	public void chooseAFileOrHearThatThereIsNone() throws IOException {
		fileDialog();
		// Opening the dialog leaves the default file on disk, so it is removed here to leave no
		// PGN file to choose.
		assertTrue(defaultFile().delete());
		button(IdRes.fileButton20);
		waitFor(() -> string(StringIds.noPgnFiles).equals(toast()));
		File other = file("games/other.pgn", TWO_GAMES);
		fileDialog();
		button(IdRes.fileButton20);
		waitFor(() -> shownDialog() == 20);
		// The row order is not assumed; the loop runs until it finds other.pgn.
		int i = 0;
		while (!row(i, 1).equals("other.pgn")) i++;
		pick(i);
		waitFor(() -> shownDialog() == 17);
		assertEquals(other.getPath(), engine.dbFilePath);
		assertEquals(2, engine.dbGameCount);
	}

	@Test
	public void newRenameAndResetFiles() throws IOException {
		fileDialog();
		// fileButton25 makes a new file named in dialog 22; .pgn is added and the file goes next
		// to the default file.
		button(IdRes.fileButton25);
		waitFor(() -> shownDialog() == 22);
		((EditText) dialog().findViewById(IdRes.fileNameEdit)).setText("club");
		press(DialogInterface.BUTTON_POSITIVE);
		File club = new File(defaultFile().getParent(), "club.pgn"), cup = new File(defaultFile().getParent(), "cup.pgn");
		waitFor(() -> shownDialog() == 17);
		assertTrue(club.exists());
		assertEquals(club.getPath(), engine.dbFilePath);
		button(IdRes.fileButton27);
		waitFor(() -> shownDialog() == 23);
		EditText name = (EditText) dialog().findViewById(IdRes.fileNameEdit);
		// The rename field shows the name without .pgn.
		assertEquals("club", name.getText().toString());
		// The default file's own name already exists, so the rename is refused with MsgFileExists.
		name.setText("TelneTec");
		press(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> string(R.string.MsgFileExists).equals(toast()));
		button(IdRes.fileButton27);
		waitFor(() -> shownDialog() == 23);
		((EditText) dialog().findViewById(IdRes.fileNameEdit)).setText("cup");
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(cup.exists());
		assertFalse(club.exists());
		assertEquals(cup.getPath(), engine.dbFilePath);
		// fileButton26 resets through dialog 24: the current file is deleted and the default file
		// becomes current again.
		button(IdRes.fileButton26);
		waitFor(() -> shownDialog() == 24);
		press(DialogInterface.BUTTON_POSITIVE);
		assertFalse(cup.exists());
		assertEquals(defaultFile().getPath(), engine.dbFilePath);
	}

	@Test
	public void resetOfTheDefaultFileShowsItEmpty() throws IOException {
		file("Chess/TelneTec.pgn", TWO_GAMES);
		fileDialog();
		button(IdRes.fileButton26);
		waitFor(() -> shownDialog() == 24);
		press(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> shownDialog() == 17);
		// After a reset the default file shows 0 games and 0 bytes, and the game-list button is
		// disabled.
		assertEquals(String.format(string(StringIds.fileInfoFormat), defaultFile().getPath(), 0, 0), info());
		assertFalse(dialog().findViewById(IdRes.fileButton21).isEnabled());
	}

	@Test
	public void fileWithoutAGameAsksToDeleteIt() throws IOException {
		File junk = file("junk.pgn", "no game here\n");
		fileDialog();
		// The default file is deleted only after the dialog is up, so junk.pgn is row 0 in the
		// chooser.
		defaultFile().delete();
		button(IdRes.fileButton20);
		waitFor(() -> shownDialog() == 20);
		pick(0);
		// A file with no game brings up dialog 21; its positive answer deletes the file and
		// returns to dialog 17.
		waitFor(() -> shownDialog() == 21);
		press(DialogInterface.BUTTON_POSITIVE);
		assertFalse(junk.exists());
		waitFor(() -> shownDialog() == 17);
	}

	@Test
	public void longPressOnTheMoveListOpensTheFileDialog() {
		// squareRects[8] is the move-list area that the long press targets.
		int x = engine.squareRects[8].centerX(), y = engine.squareRects[8].centerY();
		touch(MotionEvent.ACTION_DOWN, x, y);
		// Advances the looper clock one second between down and up, so the touch counts as a long
		// press.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		touch(MotionEvent.ACTION_UP, x, y);
		waitFor(() -> shownDialog() == 17);
	}
}
