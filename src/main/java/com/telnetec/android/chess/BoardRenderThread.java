/*
 * Runs the board screen's worker loop. It polls a game engine through the view's iface calls,
 * applies commands and dialog answers queued by other threads, keeps a PGN game file on external
 * storage in step with the engine, and paints the board and side panels from a packed int display
 * list. Methods called from other threads mostly just store a pending command or action under the
 * surface holder's lock, and run takes each one out once. Work for the UI thread goes out as
 * Handler messages: what 0 for commands, 1 for notices, 2 for view changes. setHandler must
 * therefore be called before any path that posts runs. Frames are drawn into an offscreen bitmap,
 * rebuilt only when size or appearance settings change, then copied to the surface with an overlay
 * piece and a highlight bubble on top.
 */
package com.telnetec.android.chess;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.ClipboardManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.http.util.EncodingUtils;

final class BoardRenderThread extends Thread {
	/**
	 * dbGameNumber is a zero-based index into the open file's games, so it stays below dbGameCount
	 * (see advanceToNextGame); dbGameCount comes from the open call and is negative after a
	 * failure. dbTimestamp keeps only the low 32 bits of the file's lastModified, because of the
	 * int cast in isFileUnchanged.
	 */
	public int lookupKey, width, dbGameNumber, dbGameCount, dbTimestamp;
	/**
	 * dbFileSize and dbTimestamp together fingerprint the file as last written by this class;
	 * openFile sets the size to -1 so the fingerprint fails until trimFileToLength records it
	 * again.
	 */
	public long dbFileSize; public boolean dbLoaded, invertedBoard, landscape;
	public String dbFilePath; public CharSequence inputText;
	private Handler handler; private int audioStream;
	Rect squareRects[]; private int notationLeft, notationRight;
	private Paint linePaint, fillPaint; public Paint textPaint, bitmapPaint;
	private Bitmap boardBitmap, squareBackgrounds[], iconBitmap, pieceBitmaps[];
	private Canvas boardCanvas; private SurfaceHolder surfaceHolder;
	/**
	 * pendingCommand is written by requestCommand and handleKey on other threads and read and
	 * cleared by processPendingCommand; displayMode holds the low 24 bits of the display header
	 * that run reads each frame.
	 */
	public int settings, displayMode, rowHeight; int pendingCommand;
	/**
	 * redrawLevel 0 means nothing to rebuild, 1 means rebuild bitmaps whose cached inputs changed,
	 * and above 1 also redoes the layout. pauseFlags starts at 1, and any bit other than 8 makes
	 * run idle. The cached* values start at -1 so the first frame builds everything.
	 */
	private int displayFlags, initialized, pauseFlags, redrawLevel,
	pendingAction, pendingActionArg, squareSize, pieceInset,
	boardStyle, boardPattern, pieceColor, pieceSet, viewHeight, lineHeight,
	textAscent, extraLines, highlightInfo, cachedBoardStyle, cachedPattern,
	cachedColor, cachedPieceSet, cachedSquareSize, overlayFlags, overlayX, overlayY, cachedMoveNumber;
	private SoundPool soundPool; private int soundIds[];
	private CharSequence localPieceLetters; private String moveNameText;
	final CgView view; private long lastTickTime;
	private final CharSequence pieceLetters;
	/**
	 * Seven pairs of square colours, read as squareColors[(pieceColor << 1) + shade]; run clamps
	 * pieceColor to 0..6 so both indexes stay in range.
	 */
	private final int squareColors[] = {
			0xFFBBE8F5, 0xFF85BEE4, 0xFFB0FFB0, 0xFF64FF64, 0xFFAABB9B, 0xFF90A482,
			0xFFFFB0B0, 0xFFFF6464, 0xFFC9C9C9, 0xFF909090, 0xFFF6F6D0, 0xFFD0D050,
			0xFFF3E9D3, 0xFFC9A065,
	};
	/**
	 * Five piece sets of twelve drawables each, six of one side then six of the other, read as
	 * (pieceSet >> 1) * 12 + piece; run clamps pieceSet so pieceSet >> 1 stays below 5.
	 */
	private final int pieceResourceIds[] = {
			R.drawable.P1WK, R.drawable.P1WQ, R.drawable.P1WR, R.drawable.P1WB, R.drawable.P1WN, R.drawable.P1WP,
			R.drawable.P1BK, R.drawable.P1BQ, R.drawable.P1BR, R.drawable.P1BB, R.drawable.P1BN, R.drawable.P1BP,
			R.drawable.P2WK, R.drawable.P2WQ, R.drawable.P2WR, R.drawable.P2WB, R.drawable.P2WN, R.drawable.P2WP,
			R.drawable.P2BK, R.drawable.P2BQ, R.drawable.P2BR, R.drawable.P2BB, R.drawable.P2BN, R.drawable.P2BP,
			R.drawable.P3WK, R.drawable.P3WQ, R.drawable.P3WR, R.drawable.P3WB, R.drawable.P3WN, R.drawable.P3WP,
			R.drawable.P3BK, R.drawable.P3BQ, R.drawable.P3BR, R.drawable.P3BB, R.drawable.P3BN, R.drawable.P3BP,
			R.drawable.P4WK, R.drawable.P4WQ, R.drawable.P4WR, R.drawable.P4WB, R.drawable.P4WN, R.drawable.P4WP,
			R.drawable.P4BK, R.drawable.P4BQ, R.drawable.P4BR, R.drawable.P4BB, R.drawable.P4BN, R.drawable.P4BP,
			R.drawable.P5WK, R.drawable.P5WQ, R.drawable.P5WR, R.drawable.P5WB, R.drawable.P5WN, R.drawable.P5WP,
			R.drawable.P5BK, R.drawable.P5BQ, R.drawable.P5BR, R.drawable.P5BB, R.drawable.P5BN, R.drawable.P5BP
	};
	/**
	 * Indexed by the 6-bit text code carried in the display list; entry 0 is unused.
	 */
	private final int textResourceIds[] = {
			0, R.string.SquareNameA1, R.string.SquareNameA2, R.string.SquareNameA3, R.string.SquareNameA4,
			R.string.SquareNameA5, R.string.SquareNameA6, R.string.W_KingsSide, R.string.W_QueensSide, R.string.W_Castled,
			R.string.W_Error, R.string.B_KingsSide, R.string.W_KingsSide, R.string.W_QueensSide, R.string.W_Castled,
			R.string.W_Checkmate, R.string.B_Checkmate, R.string.MsgStalemate, R.string.MsgB,
			R.string.MsgW, R.string.MsgDrawInsufficient
	};
	/**
	 * Indexed by displayFlags & 0x3F in announceMove; a 0 entry means play the sound but post no
	 * notice.
	 */
	private final int announcementIds[] = {
			0, R.string.SquareNameA1, R.string.SquareNameA2, R.string.SquareNameA3, R.string.SquareNameA4,
			R.string.SquareNameA5, R.string.SquareNameA6, R.string.W_KingsSide, R.string.W_QueensSide, R.string.W_Castled,
			R.string.W_Error, 0, R.string.W_KingsSide, R.string.W_QueensSide, R.string.W_Castled, R.string.W_Checkmate, 0, 0, 0, 0, 0
	};
	/**
	 * A level is stored as its index here, in 4 bits of the packed dialog word; a level not in the
	 * table is sent as index 3.
	 */
	private final int levelValues[] = {
			16, 17, 18, 19, 20, 21, 22, 23, 24, 25,
	};
	/**
	 * Values for the low nibble of settings, one per engine choice; getSettingIndex maps back from
	 * the nibble, and setOption maps forward.
	 */
	private final int engineTypes[] = {
			0x3, 0x0, 0x1, 0x7, 0x8, 0x9, 0xb, 0x0
	};
	/**
	 * Indexed by boardStyle & 3; styles 2 and 3 are the light backgrounds, which run pairs with
	 * black text and invertedBoard.
	 */
	private final int backgroundColors[] = {
			0xFF202020, Color.BLACK, 0xFFE8E8E8, Color.WHITE,
	};
	private boolean firstFrame;
	boolean drawing;
	/**
	 * The order is required: view.context must be set before updateTextMetrics, and
	 * updateTextMetrics must set extraLines before persistState(false) uses it to adjust the
	 * restored settings word that becomes settings.
	 */
	public BoardRenderThread(CgView view, SurfaceHolder holder, Context ctx) {
		this.view = view; pieceLetters = ".KPNBRQ."; pauseFlags = 1;
		cachedPieceSet = cachedPattern = cachedColor = cachedBoardStyle = -1;
		// Devices without a phone use music.
		surfaceHolder = holder; view.context = ctx; audioStream = AudioManager.STREAM_NOTIFICATION;
		if (((TelephonyManager)ctx.getSystemService(
				Context.TELEPHONY_SERVICE)).getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
			audioStream = AudioManager.STREAM_MUSIC;
		localPieceLetters = view.context.getString(R.string.MsgLocalPieceLetters);
		linePaint = new Paint(); fillPaint = new Paint();
		fillPaint.setXfermode(new PorterDuffXfermode(
				PorterDuff.Mode.SRC));
		textPaint = new Paint(); textPaint.setAntiAlias(true);
		// updateTextMetrics may also switch the stream to music on large screens, after the
		// telephony check above.
		updateTextMetrics(); bitmapPaint = new Paint();
		bitmapPaint.setFilterBitmap(true);
		squareRects = new Rect[11];
		squareBackgrounds = new Bitmap[2];
		firstFrame = true;
		settings = persistState(false);

	}
	/**
	 * inScaled is false so the drawable is decoded at its stored pixel size; every caller scales
	 * it into a target rectangle when drawing.
	 */
	private static Bitmap loadUnscaledBitmap(Resources r, int id) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inScaled = false; return BitmapFactory.decodeResource(r, id, opt);
	}
	/**
	 * Draws a frame as four filled bands of thickness t, using linePaint's current colour; h of 0
	 * means a square. For x=0, y=0, w=40, t=2 the bands cover rows 0..2 and 38..40 and the
	 * matching columns.
	 */
	private void drawBorder(int x, int y, int w, int h, int t) {
		if (h == 0) h = w;
		boardCanvas.drawRect(x, y, x + w, y + t, linePaint);
		boardCanvas.drawRect(x, y + h - t, x + w, y + h, linePaint);
		boardCanvas.drawRect(x, y, x + t, y + h, linePaint);
		boardCanvas.drawRect(x + w - t, y, x + w, y + h, linePaint);
	}
	/**
	 * Flag bit 1 keeps the cell background, 0x40 allows wrapping onto a second line, and 0x80 adds
	 * the icon after the text. Callers pass 1 on later segments of a line so earlier text is not
	 * painted over.
	 */
	private void drawCell(CharSequence text, Rect r, int flags) {
		if ((flags & 1) == 0) boardCanvas.drawRect(r, fillPaint);
		int n = text.length();
		if (n > 0) {
			// flag 0x40: wrap onto a second line, preferably at a space
			if ((flags & 0x40) != 0) {
				// breakText gives how many characters fit on the first line. The loop walks back
				// from there looking for a space while the tail still fits on one line. For "Book
				// move e4" with 9 characters fitting, index 9 is a space, so the lines are "Book
				// move" and "e4". If the tail stops fitting before a space is found, the split
				// stays at the first fit.
				int fit = textPaint.breakText(text, 0, n, true, r.right - r.left, null);
				if (fit < n) {
					int m = fit + 1;
					int start;
					for (;;) {
						m--;
						if (text.charAt(m) == ' ') {
							fit = m; start = m + 1; break;
						}
						if (textPaint.breakText(text, m, n, true,
								r.right - r.left, null) != n - m) {
							start = fit; break;
						}
					}
					boardCanvas.drawText(text, start, n, r.left,
							r.top + lineHeight - textAscent, textPaint);
				}
				n = fit;
			}
			boardCanvas.drawText(text, 0, n, r.left, r.top - textAscent, textPaint);
		}
		// The icon sits 3/4 of a line past the measured text end, clamped to the cell's right
		// edge, and is half a line wide on the cell's bottom line.
		if ((flags & 0x80) != 0) {
			Rect rect = new Rect();
			textPaint.getTextBounds(text.toString(), 0, text.length(), rect);
			int x = r.left + rect.right + (lineHeight >> 1) + (lineHeight >> 2);
			if (x > r.right) x = r.right;
			rect.set(x - (lineHeight >> 1), r.bottom - lineHeight, x, r.bottom);
			boardCanvas.drawBitmap(iconBitmap, null, rect, bitmapPaint);
		}
	}
	/**
	 * Message what 1 carries the notice text or string id and a duration code for the handler.
	 */
	private void postNotice(String text, int id, int duration) {
		handler.sendMessage(handler.obtainMessage(1,
				id, duration, text));
	}
	/**
	 * Square 0 is a8 and 63 is h1: the low 3 bits give the file, and ~square >> 3 & 7 counts ranks
	 * down from 8, so square 0 gives 7, which is '8'.
	 */
	private static void appendSquare(StringBuilder s, int square) {
		s.append((char)('a' + (square & 0x07))).append((char)(
				'1' + (~square >> 3 & 0x07)));
	}
	/**
	 * The move packs the from square in bits 24 and up, the to square in bits 16..23 and a code in
	 * bits 8..15. Flag 1 picks the English letters over the localized ones, 2 adds a leading
	 * space, and 4 writes both from coordinates with '-' or 'x'. Code 0x46 to square 27 gives
	 * "Qxd5", and with bit 0x80 added, "Qxd5+".
	 */
	private void appendMove(StringBuilder s, int move, int flags) {
		if ((flags & 2) != 0) s.append(' ');
		int c = (move >> 8) & 0xFF;
		// Codes 8 and 9 are castling, which skips the square output; 8 adds a third "-O".
		if ((c & 0xE) != 8) {
			char ch = ((flags & 1) == 1 ?
							pieceLetters : localPieceLetters).charAt(c &
									0x07);
			// No letter is written for codes with bit 8 set (promotion) or for index 2, the P in
			// the English letter set.
			if ((c & 0x08) == 0 && (c & 0x07) != 2) s.append(ch);
			int from = move >> 24;
			// Bits 0x20 and 0x10 add the from file and rank; flag 4 forces both.
			if ((flags & 4) != 0) c |= 0x30;
			if ((c & 0x20) != 0) s.append((char)('a' + (from & 0x07)));
			if ((c & 0x10) != 0) s.append((char)('1' + (~from >> 3 & 0x07)));
			if ((c & 0x40) != 0) s.append('x');
			else if ((flags & 4) != 0) s.append('-');
			int to = (move >> 16) & 0xFF; s.append((char)(
					'a' + (to & 0x07))).append((char)(
							'1' + (~to >> 3 & 0x07)));
			// Codes 11..15 are promotions; ch already holds the letter of the low three bits, so
			// "=Q" comes from the same index.
			if ((c & 0xF) > 10) s.append('=').append(ch);
		} else {
			s.append("O-O");
			if ((c & 0xF) == 8) s.append("-O");
		}
		if (c >= 128) s.append('+');
	}
	/**
	 * Adds 1/32 of the bounds width as slack, so 64 px becomes 66 px.
	 */
	private int measureTextWidth(String s) {
		Rect rect = new Rect();
		textPaint.getTextBounds(s, 0, s.length(), rect);
		return rect.width() + (rect.width() >> 5);
	}
	/**
	 * A null path counts as size 0, so the result is false. With write set, the current size and
	 * time are stored first, so the result is then true for any non-empty file.
	 */
	private boolean isFileUnchanged(boolean write) {
		int timestamp = 0; long fileSize = 0;
		if (null != dbFilePath) {
			File file = new File(dbFilePath);
			timestamp = (int)file.lastModified();
			fileSize = file.length();
		}
		if (write) {
			dbFileSize = fileSize; dbTimestamp = timestamp;
		}
		return fileSize > 0 && dbFileSize == fileSize &&
				dbTimestamp == timestamp;
	}
	/**
	 * a is the short side and b the long side of the display in pixels, whatever the orientation.
	 */
	private void updateTextMetrics() {
		DisplayMetrics metrics = view.context.getResources().getDisplayMetrics();
		int a = metrics.widthPixels, b = metrics.heightPixels;
		if (a > b) { a = metrics.heightPixels; b = metrics.widthPixels; }
		// The short side in inches is pixels over density * 160; above 3.5 inches, sounds use the
		// music stream.
		if (a / (metrics.density * 160) > 3.5f) audioStream = AudioManager.STREAM_MUSIC;
		TextView textView = new TextView(view.context);
		float size = textView.getTextSize();
		float sz = size;
		float n;
		// adjust the text size until the spare height holds a sensible number of lines
		for (;;) {
			textPaint.setTextSize(size);
			lineHeight = (int)(0.5f + textPaint.getFontMetrics().descent - textPaint.getFontMetrics().ascent);
			n = (float)(b - a) / lineHeight;
			// n is how many lines fit in the space the square board leaves on the long side. The
			// size shrinks one step at a time while n is 5 or less, but not below 75% of the
			// default, and grows while n exceeds 13 or the short side holds over 33 lines. For
			// a=480 and b=800 with 30 px lines, n is 10.67, the loop stops, and extraLines is 10.
			if (n <= 5) {
				size -= 1;
				if (size >= 0.75f * sz) continue;
			} else if (n > 13 || a / lineHeight > 33) {
				size += 1;
				continue;
			}
			break;
		}
		extraLines = (int)n;
		textAscent = (int)textPaint.getFontMetrics().ascent;
	}
	/**
	 * Message what 0 carries a command number and one int argument for the handler.
	 */
	private void postCommand(int what, int arg) {
		handler.sendMessage(handler.obtainMessage(0, what, arg));
	}
	/**
	 * Read-only media passes only when writable is false; each failure posts its own notice before
	 * returning false.
	 */
	private boolean checkStorageReady(boolean writable) {
		String s = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(s)
				&& !Environment.MEDIA_MOUNTED_READ_ONLY.equals(s)) {
			postNotice(null, R.string.MsgStorageUnavailable, 1);
			return false;
		}
		if (writable && Environment.MEDIA_MOUNTED_READ_ONLY.equals(s)) {
			postNotice(null, R.string.MsgStorageReadOnlyDefault, 1);
			return false;
		}
		return true;
	}
	/**
	 * A fixed file in a Chess folder on external storage; openFile, resetGameFile, ensureFileOpen
	 * and handleControl fall back to it.
	 */
	private static String defaultPgnPath() {
		return Environment.getExternalStorageDirectory().getPath() +
				"/Chess/TelneTec.pgn";
	}
	/**
	 * Returns true only when the interface reports a game count of zero or more, which is stored
	 * in dbGameCount. A count of -2 posts command 21; any other negative count posts an error and
	 * switches dbFilePath to the default file. Either failure resets dbGameNumber to 0.
	 */
	private boolean ensureFileOpen(boolean writable) {
		if (!checkStorageReady(writable)) return false;
		(new File(dbFilePath)).getParentFile().mkdirs();
		// Argument 0 opens for writing and 1 read-only.
		dbGameCount = view.ifaceFileNameStringCM(
				dbFilePath, 5, writable ? 0 : 1);
		if (dbGameCount == -2) postCommand(21, 0);
		else if (dbGameCount < 0) {
			postNotice(null, R.string.MsgFileErrorDefault, 1);
			dbFilePath = defaultPgnPath();
		}
		if (dbGameCount < 0) {
			dbGameNumber = 0; return false;
		}
		return true;
	}
	private void trimFileToLength() {
		// The interface reports the length the file should have, or -1 to leave it alone.
		// Truncation errors are ignored, but the fingerprint is stored either way.
		int n = view.ifaceCommand(26);
		if (n != -1) try (RandomAccessFile file =
				new RandomAccessFile(dbFilePath, "rw")) {
			file.setLength(n);
		} catch (SecurityException e) { } catch (IOException e) { }
		isFileUnchanged(true);
	}
	/**
	 * Sends NUL-separated header fields with tag 2: the time, two empty fields, the date, an empty
	 * field, two side labels, then one code character 32..35 and two empty fields. It does nothing
	 * when command 30 returns 0.
	 */
	private void appendPgnHeaders() {
		if (view.ifaceCommand(30) == 0) return;
		StringBuilder s = new StringBuilder();
		SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.US);
		Date date = new Date();
		s.append(format.format(date)).append('\0').append('\0');
		format = new SimpleDateFormat("yyyy.MM.dd", Locale.US);
		s.append(format.format(date)).append('\0');
		s.append('\0');
		// Side labels: n == 2 makes both MsgW and any value other than 0 makes both MsgB. For 0,
		// only slot m is MsgW, where m is 1 when displayMode bits 0x11 are both set or both clear;
		// with both clear, the order is MsgB then MsgW.
		int n = view.ifaceCommand(3);
		int a = displayMode & 0x11;
		boolean b = a == 0 || a == 0x11;
		for (int m = b ? 1 : 0, i = 0;; i++) {
			s.append(view.context.getResources().getText(
					(n == 2 || (n == 0 && i == m)) ? R.string.MsgW :
						R.string.MsgB)).append('\0');
			if (i != 0) break;
		}
		// The code is 34 when displayMode bit 2 is set, 35 if displayFlags is also 1, and 33 if
		// displayMode bit 1 is set too; otherwise it is 32.
		if ((displayMode & 2) != 0) {
			a = 34;
			if (displayFlags == 1) {
				a = 35;
				if ((displayMode & 1) != 0) a = 33;
			}
		} else a = 32;
		s.append((char)a).append('\0').append('\0');
		sendStringCommand(2, s.toString(), 32);
	}
	/**
	 * Sounds play only while settings bit 0x1000 is set.
	 */
	private void playSound(int id) {
		if ((settings & 0x1000) == 0) return;
		// The first call only builds the pool and starts loading the three sounds, then returns
		// without playing anything.
		if (soundPool == null) {
			soundPool = new SoundPool(4, audioStream, 0);
			soundIds = new int[3]; soundIds[0] = soundPool.load(
					view.getContext(), R.raw.sound_button, 1);
			soundIds[1] = soundPool.load(view.getContext(), R.raw.beep, 1);
			soundIds[2] = soundPool.load(view.getContext(), R.raw.move, 1);
			return;
		}
		// Ids of 3 or more play nothing, though a first call with such an id still builds the
		// pool; id 2 also needs displayMode bit 2.
		if (id >= soundIds.length) return;
		if (id == 2 && (displayMode & 2) == 0) return;
		AudioManager mgr = (AudioManager) view.getContext().getSystemService(
				Context.AUDIO_SERVICE);
		// Volume follows the stream's own level, so 5 of 15 plays at 0.33 on both channels.
		float volume = (float)mgr.getStreamVolume(audioStream) /
				mgr.getStreamMaxVolume(audioStream);
		soundPool.play(soundIds[id], volume, volume, 1, 0, 1);
	}
	private void processPendingCommand() {
		int step = 0;
		// Read and cleared together under the lock, so a command is handled once.
		int i; synchronized (surfaceHolder) { i = pendingCommand; pendingCommand = 0; }
		switch (i) {
		case 1:
			if (view.ifaceCommand(6) == 2)
				postNotice(getLabel(R.string.MsgNotInPGNGame), 0, 0);
			announceMove();
			break;
		case 2: announceMove();
			view.ifaceCommand(9);
			break;
		case 3:
			// Packs the four appearance values into one byte each, so colour 2, set 1, pattern 0
			// and style 3 give 0x02010003.
			postCommand(6, (pieceColor << 24) + (pieceSet << 16) +
					(boardPattern << 8) + boardStyle);
			break;
		case 5: step = -1; break;
		case 6: step = 1; break;
		case 7: view.ifaceCommand(11); break;
		case 8: step = -999; break;
		case 9: step = 999; break;
		// Packs the value of command 2 into bits 24..31, command 3 into bits 16..23 and the level
		// index into bits 8..11; case 10 sets bit 0. Action 4 in run unpacks the same layout.
		case 10: case 11: {
			int cmd = (view.ifaceCommand(2) << 24) +
					(view.ifaceCommand(3) << 16);
			int lv = view.ifaceCommand(0);
			int k = 0;
			for (int j = levelValues.length;; k++) {
				if (k >= j) { k = 3; break; }
				if (lv == levelValues[k]) break;
			}
			cmd += k << 8;
			postCommand(4, i == 10 ?
					(cmd + 1) : cmd);
		} break;
		case 12:
			redrawLevel = 3;
			view.ifaceCommand(13);
			postNotice(null, R.string.MsgResetDone, 1);
			break;
		case 15:
			// Toggles a settings bit and pushes the whole word to the interface, as toggleSetting
			// does, and forces a full layout.
			settings ^= 0x10000;
			redrawLevel = 3; view.ifaceCommandData(4, settings);
			break;
		case 16:
			settings ^= 0x10;
			redrawLevel = 3; view.ifaceCommandData(4, settings);
			break;
		case 17: appendPgnHeaders();
			// fetchString with tag 1 returns the text that the header call above has just been
			// added to.
			inputText = fetchString(1, 0, 0);
			postNotice(null, R.string.MsgErrorTextReady, 1);
			break;
		case 18:
			// A nonzero reply posts command 10; action 10 later sends the same inputText with tag
			// 3 when the answer is Yes.
			if (0 != sendStringCommand(4, inputText.toString(), 0)) {
				postCommand(10, 0);
				break;
			}
			postNotice(null, R.string.MsgClipBoardNoResponse, 1);
			inputText = "";
			break;
		case 19:
			if (!checkStorageReady(false)) break;
			// The file is reopened and trimmed only when it changed since this class last wrote
			// it.
			if (!isFileUnchanged(false)) {
				if (!ensureFileOpen(false)) break;
				trimFileToLength();
			}
			postCommand(17, 0);
			break;
		case 20: postCommand(20, 0); break;
		case 21: if (ensureFileOpen(false)) postCommand(19, 0); break;
		case 22: advanceToNextGame(true); break;
		case 23:
			if (!checkStorageReady(true)) break;
			appendPgnHeaders();
			postCommand(16, 0);
			break;
		case 24: appendPgnHeaders();
			postCommand(15, 0);
			break;
		case 25: postCommand(22, 0); break;
		case 26: postCommand(24, 0); break;
		case 27: postCommand(23, 0); break;
		case 31:
			if ((displayMode & 2) != 0) { announceMove(); break; }
			postCommand(3, view.ifaceCommand(19));
			break;
		case 32: view.ifaceCommand(18); redrawLevel = 3; break;
		case 33: view.ifaceCommand(16); break;
		case 34: view.ifaceCommand(14); break;
		case 35: view.ifaceCommand(15); break;
		default: break;
		}
		// Steps of ±1 and ±999 go to the interface with tag 5, and the button sound plays when it
		// returns 0.
		if (step != 0 && view.ifaceCommandData(5, step) == 0) playSound(0);
	}
	final void postViewChange(int arg) {
		handler.sendMessage(handler.obtainMessage(2, arg, 0));
	}
	/**
	 * Nothing happens unless displayMode bit 2 is set. Bit 4 picks sound 0 instead of sound 2.
	 */
	private void announceMove() {
		if ((displayMode & 2) != 0) {
			int id = announcementIds[displayFlags & 0x3F];
			if ((displayMode & 4) == 0) playSound(2); else playSound(0);
			if (id != 0) postNotice(null, id, 0);
		}
	}
	/**
	 * spec packs the column in bits 8..10, the row in bits 11..13, the panel in bit 14 (rect 10
	 * instead of 9), the shade in bit 15, a piece code in bits 0..3 and marks in bits 4..7.
	 */
	private void drawSquare(int spec) {
		int j = 9;
		if ((spec & 0x4000) != 0) j++;
		int x = squareRects[j].left + ((spec >> 8) & 0x07) * squareSize;
		int y = squareRects[j].top + ((spec >> 11) & 0x07) * squareSize;
		boardCanvas.drawBitmap(squareBackgrounds[(spec >>
				15) & 0x01], x, y, null);
		// Piece codes 1..6 map to bitmaps 0..5, and codes 9..14 subtract 3 to map to 6..11, so
		// code 9 gives bitmap 6.
		if ((spec & 0x0F) != 0)
			boardCanvas.drawBitmap(pieceBitmaps[(spec & 0x0F) -
			                                (1 | ((spec >> 2) & 0x02))], x +
			                                pieceInset, y + pieceInset, null);
		if ((spec & 0xF0) != 0) {
			spec &= 0xFF;
			// Frame width is 1/16 of a square and at least 1 px.
			int w = squareSize / 16;
			if (w == 0) w = 1;
			linePaint.setColor(Color.BLACK);
			if ((spec & 0x10) != 0)
				drawBorder(x, y, squareSize, 0, w);
			if ((spec & 0x20) != 0) {
				int i = w >> 1;
				if (i == 0) i = 1;
				drawBorder(x + i, y + i, squareSize - (i << 1), 0, w);
			}
			// Mark values 0xC0 and up draw a translucent frame, green for colour 3 and red
			// otherwise, and return. This leaves linePaint translucent, and later users set its
			// colour first.
			if (spec >= 0xC0) {
				linePaint.setColor(pieceColor == 3 ? 0x6000FF00 : 0x60FF0000);
				drawBorder(x, y, squareSize, 0, w); return;
			}
			// Mark values 0x40..0xBF draw a green dot with a hairline outline and put the paint
			// back to fill style.
			if (spec >= 0x40) {
					linePaint.setColor(Color.GREEN);
					boardCanvas.drawCircle(x + (squareSize >> 1),
							y + (squareSize >> 1), squareSize / 5, linePaint);
					linePaint.setColor(Color.BLACK);
					linePaint.setStyle(Paint.Style.STROKE);
					linePaint.setStrokeWidth(0); boardCanvas.drawCircle(x + (
							squareSize >> 1), y + (squareSize >> 1), squareSize / 5,
							linePaint); linePaint.setStyle(Paint.Style.FILL);
			}
		}
	}
	/**
	 * Binary search over the sorted openings array, where each entry starts with a letter and two
	 * digits worth letter*100 + digits. The argument is cached before being decremented. The
	 * search stops on the entry equal to n or on the nearest one at or above it. The printed code
	 * always comes from n, so an argument of 143 gives n = 142 and a prefix of "B42".
	 */
	private void lookupOpening(int n) {
		String[] s;
		int lo, hi, mid, code;
		cachedMoveNumber = n--;
		s = view.context.getResources().getStringArray(R.array.openings);
		hi = s.length - 1;
		lo = 0;
		// binary search on the three-character code at the start of each entry
		do {
			// This parses as (lo + hi) >> 1, since + binds tighter than >>.
			mid = lo + hi >> 1;
			code = ((s[mid].charAt(0) - 'A') * 100) +
					((s[mid].charAt(1) - '0') * 10) + (s[mid].charAt(2) - '0');
			if (n > code) lo = mid + 1; else if (n < code) hi = mid; else { hi = mid; lo = mid; }
		} while (lo != hi);
		moveNameText = String.format("%c%02d %s", 'A' + (
				n / 100), n % 100, s[lo].subSequence(3, s[lo].length()));
	}
	/**
	 * Only the upper 16 bits are used: 0 gives an empty string and 0xFFFF gives "--:--". Otherwise
	 * the high byte and bits 0..5 are printed as two-digit fields, joined by ':' when bit 0x80 is
	 * set and ';' when it is not; 0x0585 gives "05:05" and 0x0A1E gives "10;30".
	 */
	private static CharSequence formatClock(int n) {
		n = (n >> 16) & 0xFFFF;
		CharSequence s;
		if (n != 0) {
			if (n == 0xFFFF) s = "--:--"; else {
				StringBuilder b = new StringBuilder();
				if ((n >> 8) < 10) b.append('0');
				b.append(n >> 8).append((n & 0x80) != 0 ?
						':' : ';');
				if ((n & 0x3F) < 10) b.append('0');
				s = b.append(n & 0x3F);
			}
		} else s = "";
		return s;
	}
	/**
	 * ISO-8859-1 maps each char to one byte; the ASCII path is only reached if that charset is
	 * reported as unsupported.
	 */
	public final int sendStringCommand(int a, String s, int b) {
		try { return view.ifaceStringCM(s.getBytes(
				"ISO-8859-1"), a, b); }
		catch (UnsupportedEncodingException e) { }
		return view.ifaceStringCM(EncodingUtils.getAsciiBytes(s), a, b);
	}
	/**
	 * The prefix is app_name when displayMode bits 0x3000 are clear and app_name_x otherwise;
	 * msgId 0 returns the prefix alone.
	 */
	public final String getLabel(int msgId) {
		String s = view.context.getString((displayMode &
				0x3000) == 0 ?
						R.string.app_name : R.string.app_name_x);
		if (msgId != 0) s = s + view.context.getString(msgId);
		return s;
	}
	public final String fetchString(int tag, int a, int b) {
		String s;
		byte[] bytes = view.ifaceGetStringCDM(tag, a, b);
		try { s = new String(bytes, "ISO-8859-1"); }
		catch (UnsupportedEncodingException e) {
			s = EncodingUtils.getAsciiString(bytes);
		}
		return s;
	}
	/**
	 * dbFilePath is cleared before openFile so that its equality shortcut cannot skip reopening
	 * when the deleted file was the default one.
	 */
	public final void resetGameFile() {
		(new File(dbFilePath)).delete(); dbFilePath = ""; openFile(defaultPgnPath());
	}
	/**
	 * Each appearance value takes effect only when it changes; it notifies the interface with
	 * command 25, and a new piece set asks for a full layout.
	 */
	public final void setOption(int id, int value) {
		if (id == R.id.pieces_color_spinner) {
			if (value != pieceColor) {
				pieceColor = value;
				view.ifaceCommand(25);
				redrawLevel = 1;
			}
		} else if (id == R.id.pieces_set_spinner) {
			if (value != pieceSet) {
				pieceSet = value;
				view.ifaceCommand(25);
				redrawLevel = 3;
			}
		} else if (id == R.id.board_pattern_spinner) {
			if (value != boardPattern) {
				boardPattern = value;
				view.ifaceCommand(25);
				redrawLevel = 1;
			}
		} else if (id == R.id.board_style_spinner) {
			if (value != boardStyle) {
				boardStyle = value;
				view.ifaceCommand(25);
				redrawLevel = 1;
			}
		} else if (id == R.id.engine_spinner) {
			// The XOR toggles exactly the differing low bits. With nibble 0x3 and choice 3,
			// engineTypes[3] is 7, 7 ^ 3 is 4, and the nibble becomes 7.
			toggleSetting((engineTypes[value & 0x07] ^ settings) & 0x0F);
		}
	}
	public final void setHandler(Handler h) { handler = h; }
	public final void setFlag(boolean on, int flags) {
		if (on) {
			pauseFlags |= flags;
		} else pauseFlags &= ~flags;
	}
	/**
	 * Choosing the same path returns true at once. Otherwise the fingerprint is invalidated, and
	 * dbGameNumber -1 marks that no game is selected yet.
	 */
	public final boolean openFile(String path) {
		if (dbFilePath.equals(path)) return true;
		dbFilePath = path; dbFileSize = -1; dbGameNumber = -1;
		dbLoaded = false;
		if (!ensureFileOpen(false)) return false;
		trimFileToLength();
		return true;
	}
	/**
	 * The new file is Chess/<text>.pgn and must not exist yet. With copy it is created empty;
	 * without copy the current file is renamed to it. The path is opened only when that step
	 * succeeds.
	 */
	public final boolean saveAs(String text, boolean copy) {
		if (!checkStorageReady(true)) return false;
		String path = Environment.getExternalStorageDirectory().getPath();
		path = path + "/Chess/" + text + ".pgn";
		File f = new File(path);
		if (f.exists()) {
			postNotice(null, R.string.MsgFileExists, 1);
			return false;
		}
		boolean done = false;
		if (copy) { try { done = f.createNewFile(); } catch (IOException e) { }
		} else done = (new File(dbFilePath)).renameTo(f);
		if (!done) {
			postNotice(null, R.string.MsgFileErrorDefault, 1);
			return false;
		}
		openFile(path); return true;
	}
	/**
	 * Succeeds only with displayMode bit 0x800, a loaded and unchanged file, and a later game.
	 * With a count of 5, game 4 is the last and the answer is false. realEffect false only tests
	 * these conditions.
	 */
	public final boolean advanceToNextGame(boolean realEffect) {
		if ((displayMode & 0x800) == 0) return false;
		if (!dbLoaded || !isFileUnchanged(false)) return false;
		if (dbGameCount <= 0) return false;
		if (dbGameCount - 1 <= dbGameNumber) return false;
		if (realEffect) {
			if (!ensureFileOpen(false)) return false;
			view.ifaceCommandData(12, ++dbGameNumber); trimFileToLength();
		}
		return true;
	}
	/**
	 * Finds the first engineTypes entry equal to the settings nibble, so nibble 0 gives index 1
	 * rather than 7; an unknown nibble gives 6.
	 */
	public final int getSettingIndex() {
		int n = 0, i = settings & 0x0F;
		for (int j = engineTypes.length; i != engineTypes[n];) {
			if (++n >= j) { n = 6; break; }
		}
		return n;
	}
	/**
	 * Saving writes the engine's state blob to the private file cgLastGame and the appearance and
	 * file fields to cg_prefs. Loading reads both and deletes the blob file, so the state is
	 * restored only once. It returns the settings word that the interface derives from the blob.
	 */
	public final int persistState(boolean save) {
		byte[] bytes = null;
		int len = 0, bytesRead = 0;
		if (save) {
			FileOutputStream stream = null;
			try { stream = view.context.openFileOutput(
					"cgLastGame", Context.MODE_PRIVATE);
			} catch (FileNotFoundException e) { }
			if (stream != null) {
				try { stream.write(view.ifaceGetStringCDM(0, 0, 0));
				} catch (IOException e) { }
				try { stream.close(); } catch (IOException e) { }
			}
		}
		if (!save) {
			FileInputStream stream = null; try { stream = view.context.openFileInput(
					"cgLastGame");
			} catch (FileNotFoundException e) { }
			if (stream != null) {
				try { bytesRead = stream.available(); }
				catch (IOException e) { }
				// available() sizes the whole read; if the file is missing, bytes stays null and
				// bytesRead stays 0 for the interface call.
				bytes = new byte[bytesRead];
				try { stream.read(bytes); } catch (IOException e) { }
				try { stream.close(); } catch (IOException e) { }
			}
			view.context.deleteFile("cgLastGame");
		}
		SharedPreferences prefs = view.context.getSharedPreferences(
				"cg_prefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor;
		if (save) {
			editor = prefs.edit(); editor.putInt("lkey", lookupKey);
			editor.putInt("pset", pieceSet); editor.putInt(
					"bpat", boardPattern);
			editor.putInt("bcol", pieceColor);
			editor.putInt("sbkg", boardStyle);
			editor.putInt("dbts", dbTimestamp);
			editor.putInt("dbgn", dbGameNumber);
			editor.putBoolean("dbll", dbLoaded);
			editor.putInt("dbgc", dbGameCount);
			editor.putLong("dbfs", dbFileSize);
			editor.putString("dbfi", dbFilePath);
			editor.commit();
		}
		if (!save) {
			lookupKey = prefs.getInt("lkey",
					99999); pieceSet = prefs.getInt("pset", 0);
			boardPattern = prefs.getInt("bpat", 0);
			pieceColor = prefs.getInt("bcol",
					2); boardStyle = prefs.getInt("sbkg", 0);
			dbTimestamp = prefs.getInt("dbts", 0);
			dbGameNumber = prefs.getInt("dbgn", 0);
			dbLoaded = prefs.getBoolean("dbll", false);
			dbGameCount = prefs.getInt("dbgc", -1);
			dbFileSize = prefs.getLong("dbfs", -1);
			dbFilePath = prefs.getString(
					"dbfi", defaultPgnPath());
			// The interface gets the restored blob, whatever its length, and returns a settings
			// word.
			len = view.ifaceStringCM(bytes, 0, bytesRead);
			view.ifaceCommandData(7,
					(int)System.currentTimeMillis());
			// A word without bit 0x20000 is returned as is; otherwise bits are added depending on
			// how many extra text lines fit, and the interface's reply to the adjusted word is
			// returned.
			if ((0x020000 & len) == 0) return len;
			if (extraLines > 8) len |= 0xb;
			if (extraLines < 4) len |= 0x4000;
			len = view.ifaceCommandData(4, len);
		}
		return len;
	}
	/**
	 * Receives dialog answers, with arg holding a DialogInterface button constant.
	 */
	public final void handleControl(int id, int arg) {
		switch (id) {
		case 1:
			// Cases 1 and 2 answer dialogs that run opened after setting pause bit 32, so each
			// clears that bit again.
			if (arg == DialogInterface.BUTTON_POSITIVE) { view.ifaceCommandData(5, -1); }
			else { view.ifaceCommand(20); }
			setFlag(false, 32);
			break;
		case 2:
			view.ifaceCommandData(8, arg); setFlag(false, 32);
			break;
		// Yes deletes the current file. A non-default path then switches to the default and
		// reopens it at once.
		case 21:
			if (arg == DialogInterface.BUTTON_POSITIVE) { new File(dbFilePath).delete(); }
			if (!dbFilePath.equals(defaultPgnPath())) {
				dbFilePath = defaultPgnPath(); pendingCommand = 19;
				processPendingCommand();
			}
			break;
		// Other ids become the pending action that run consumes; a second answer before run reads
		// it replaces the first.
		default:
			synchronized (surfaceHolder) { pendingAction = id; pendingActionArg = arg; }
		}
	}
	/**
	 * Only when displayMode bits 0x3000 equal 0x2000; the key is stored even when the interface
	 * rejects it.
	 */
	public final boolean applyLookupKey(int k) {
		if ((displayMode & 0x3000) != 0x2000) return false; else {
			lookupKey = k;
			return view.ifaceCommandData(11, k) != 0;
		}
	}
	/**
	 * Produces an identifier string, sends it with tag 1 and returns it.
	 */
	public final String resolveDeviceId() {
		String s = ((TelephonyManager)view.context.getSystemService(
				Context.TELEPHONY_SERVICE)).getDeviceId();
		int i, cond; char c;
		SharedPreferences prefs = view.context.getSharedPreferences(
				"cg_prefs", Context.MODE_PRIVATE);
		// bit 0 stays set for an all-zero id, bit 1 marks non-hexadecimal characters
		for (cond = 1, i = s != null && (i = s.length()) > 12 ?
				i - 1 : -1; i >= 0; i--) {
			c = s.charAt(i);
			if (c != '0') cond &= ~1;
			if (Character.digit(c, 16) != -1); else cond |= 2;
		}
		// cond 0 means a usable telephony id: it is stored under "imei" on first use, and a later
		// different id sets cond to 3 so the fallback below is used. Ids of 12 characters or fewer
		// skip the loop and keep cond at 1.
		if (cond == 0) {
			String imeiString = prefs.getString("imei", null);
			if (!s.equals(imeiString)) {
				if (imeiString == null) {
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("imei", s);
					editor.commit();
				} else cond = 0x1 | 2;
			}
		}
		if (cond != 0) {
			String macString = prefs.getString("maca", null);
			// The stored Wi-Fi address is refreshed when none is stored or before the first
			// display header has been handled; otherwise the stored value is used.
			if ((macString == null || initialized == 0) && (s = ((WifiManager)
					view.context.getSystemService(Context.WIFI_SERVICE))
					.getConnectionInfo().getMacAddress()) != null) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("maca", s); editor.commit();
			} else s = macString;
			// Last fallback: the first ten hexadecimal characters of the secure id, build display
			// string and a fixed suffix, lowercased.
			if (s != null); else {
				int k = 0; s = Settings.Secure.getString(view.context.getContentResolver(
						), Settings.Secure.ANDROID_ID)+ Build.DISPLAY + "9a46f0";
				StringBuilder b = new StringBuilder();
				do { if (Character.digit(c = s.charAt(k), 16) == -1); else
					b.append(c); } while (++k < s.length() && b.length() < 10);
				s = b.toString().toLowerCase(Locale.US);
			}
		}
		sendStringCommand(1, s, 0); return s;
	}
	/**
	 * A flags value of 0 does nothing. Bits within 0x1201F also force a full layout and notify the
	 * interface with command 25.
	 */
	public final void toggleSetting(int flags) {
		if (flags == 0) return;
		settings ^= flags;
		view.ifaceCommandData(
				4, settings);
		if ((flags & 0x1201F) != 0) {
			redrawLevel = 3;
			view.ifaceCommand(25);
		}
	}
	/**
	 * Held under the lock because run reads width and viewHeight when it rebuilds the board
	 * bitmap.
	 */
	public final void setViewSize(int width, int height) {
		synchronized (surfaceHolder) {
			this.width = width;
			viewHeight = height;
			landscape = width > height;
			postViewChange(0);
			redrawLevel = 3;
			view.ifaceCommand(25);
		}
	}
	/**
	 * For command 18 the clipboard text is captured here, on the caller's thread, before
	 * processPendingCommand sends it.
	 */
	public final void requestCommand(int cmd) {
		synchronized (surfaceHolder) {
			if (cmd == 18) {
				inputText = "";
				ClipboardManager m = (ClipboardManager) view.context.
				getSystemService(Context.CLIPBOARD_SERVICE);
				CharSequence clip = m.getText();
				if (clip != null) inputText = clip.toString();
			}
			pendingCommand = cmd;
		}
	}
	/**
	 * Only the low 5 bits choose the case; codes 4..6 play the button sound and post a notice only
	 * when status >> 8 exceeds 2, so 0x0304 posts MsgMate and 0x0204 only plays the sound.
	 */
	final void handleStatus(int status) {
		int id;
		switch (status & 0x1F) {
		case 3:
			announceMove(); return;
		case 4:
			id = R.string.MsgMate; break;
		case 5:
			id = R.string.MsgStalemateNotice; break;
		case 6:
			id = R.string.MsgImpasse; break;
		default: return;
		}
		playSound(0);
		if ((status >> 8) <= 2) return;
		postNotice(null, id, 0);
	}
	/**
	 * D-pad keys go straight to the interface as directions 0..4, with DOWN keeping the initial 3;
	 * the returned status is handled at once.
	 */
	final boolean handleKey(int cmd) {
		int i = 3; boolean handled = true;
		synchronized (surfaceHolder) {
			switch (cmd) {
			case KeyEvent.KEYCODE_DPAD_UP: i = 1; break;
			case KeyEvent.KEYCODE_DPAD_DOWN: break;
			case KeyEvent.KEYCODE_DPAD_LEFT: i = 0; break;
			case KeyEvent.KEYCODE_DPAD_RIGHT: i = 2; break;
			case KeyEvent.KEYCODE_DPAD_CENTER: i = 4; break;
			default: i = -1;
			}
			if (i != -1) {
				postViewChange(-2);
				handleStatus(view.ifaceCommandData(10, i));
			} else if ((displayMode & 4) != 0) {
				if (cmd == KeyEvent.KEYCODE_BACK) {
					pendingAction = 3;
					pendingActionArg = -1;
				} else handled = false;
			} else switch (cmd) {
				// Number keys 1, 3, 4, 5 and 6 queue commands 5, 6, 1, 16 and 15; the listed
				// others post a notice.
				case KeyEvent.KEYCODE_0: case KeyEvent.KEYCODE_2: case KeyEvent.KEYCODE_7:
				case KeyEvent.KEYCODE_8: case KeyEvent.KEYCODE_9:
					postNotice(null, R.string.MsgBackKeyNotAllowed, 1); break;
				case KeyEvent.KEYCODE_1: pendingCommand = 5; break;
				case KeyEvent.KEYCODE_3: pendingCommand = 6; break;
				case KeyEvent.KEYCODE_4: pendingCommand = 1; break;
				case KeyEvent.KEYCODE_5: pendingCommand = 16; break;
				case KeyEvent.KEYCODE_6: pendingCommand = 15; break;
				default: handled = false;
			}
		}
		return handled;
	}
	/**
	 * Each pass polls the interface, applies queued work, reacts to status bits, and then either
	 * ticks and sleeps or builds and shows a frame.
	 */
	@Override
	public final void run() {
		int n;
		while (true) {
			// Any bit except 8 idles the thread in 70 ms steps. With bit 8 alone, polling uses
			// command 5 and clears bit 0x40, so the idle path below always sleeps.
			if (pauseFlags != 0) {
				if ((pauseFlags & ~8) != 0) {
					try { sleep(70); } catch (InterruptedException e) { }
					continue;
				}
				n = view.ifaceCommand(5) & ~0x40;
			} else n = view.ifaceCommand(24);
			// This unlocked check is only a hint; the values are read and cleared under the lock
			// below.
			if ((pendingCommand | pendingAction) != 0) {
				processPendingCommand(); int action, arg; synchronized (surfaceHolder) {
				action = pendingAction; pendingAction = 0; arg = pendingActionArg; }
				boolean saveGame = false;
				switch (action) {
				// A non-negative arg is passed first; the Back key's -1 skips it.
				case 3:
					if (arg >= 0) view.ifaceCommandDataD(3, arg, -1);
					view.ifaceCommand(17);
					redrawLevel = 3; break;
				// Unpacks the word built by commands 10 and 11; a level index past the table falls
				// back to 3.
				case 4: {
					view.ifaceCommandData(2, arg >> 24);
					view.ifaceCommandData(3, arg >> 16 & 3);
					int i = arg >> 8 & 0x0F;
					if (i < 0 || i >= levelValues.length) i = 3;
					view.ifaceCommandData(0, levelValues[i]);
					redrawLevel = 3;
					// With bit 0 set, command 7 runs; when the field in bits 16..17 is 0, command
					// 5 is posted and command 8 is skipped.
					if ((arg & 0x01) == 0x01) {
						view.ifaceCommand(7);
						if (((arg >> 16) & 0x03) == 0) { postCommand(5, 0); break; }
					}
					view.ifaceCommand(8);
				} break;
				case 5:
					view.ifaceCommandData(4, settings);
					// Leaves bit 0x10 set exactly when the answer is No, toggling only when it
					// differs.
					if (((settings & 0x10) == 0) == (arg == DialogInterface.BUTTON_NEGATIVE)) {
						settings ^= 0x10; redrawLevel = 3;
						view.ifaceCommandData(4, settings);
					}
					// No runs command 9 and any other answer runs command 8.
					if (arg == DialogInterface.BUTTON_NEGATIVE) view.ifaceCommand(9);
					else view.ifaceCommand(8);
					break;
				// inputText is cleared whatever the answer.
				case 10:
					if (arg == DialogInterface.BUTTON_POSITIVE) sendStringCommand(3, inputText.toString(), 0);
					inputText = "";
					break;
				// Yes loads the selected game and marks the file loaded; No posts command 26, and
				// anything else posts 19.
				case 11:
					if (arg == DialogInterface.BUTTON_POSITIVE) {
						view.ifaceCommandData(12, dbGameNumber);
						trimFileToLength(); dbLoaded = true; break;
					}
					if (arg == DialogInterface.BUTTON_NEGATIVE) postCommand(26, 0); else postCommand(19, 0);
					break;
				// When the current file can take the game in place, command 25 asks first;
				// otherwise the answer is forced to No, so the save appends.
				case 16:
					if ((displayMode & 0x800) != 0 && isFileUnchanged(false)) {
						postCommand(25, 0); break;
					}
					arg = DialogInterface.BUTTON_NEGATIVE;
					saveGame = true;
					break;
				// A negative arg trims the file and posts 17; otherwise it selects that game,
				// unloaded, and posts 11.
				case 19:
					if (arg < 0) { trimFileToLength(); postCommand(17, 0); break; }
					dbGameNumber = arg; dbLoaded = false;
					postCommand(11, 0);
					break;
				case 25:
					saveGame = true;
					break;
				// With Yes, tag 13 returns a new game count. If the selected index now equals it,
				// the index steps back, so game 4 of a new count of 4 becomes 3; a count of 0
				// trims and posts 17 instead of 19.
				case 26:
					if (arg == DialogInterface.BUTTON_POSITIVE) {
						int count = view.ifaceCommandData(13, dbGameNumber);
						if (count < 0) postNotice(null, R.string.MsgFileErrorDefault, 1);
						else {
							dbGameCount = count;
							if (dbGameNumber == count) dbGameNumber--;
							if (count == 0) { trimFileToLength(); postCommand(17, 0); break; }
						}
					}
					postCommand(19, 0);
					break;
				default:
					break;
				}
				if (saveGame && ensureFileOpen(true)) {
					// Appends after the last game unless the answer is Yes, which overwrites the
					// current game.
					int k = dbGameCount;
					if (arg == DialogInterface.BUTTON_POSITIVE) k = dbGameNumber;
					int count = view.ifaceCommandData(14, k);
					trimFileToLength();
					// A count of 0 or less is an error; on success the written index becomes the
					// selected, loaded game.
					if (count <= 0) postNotice(null,
							R.string.MsgFileErrorDefault, 1);
					else {
						dbGameCount = count; dbGameNumber = k; dbLoaded = true;
						if ((displayMode & 0x20) != 0) postNotice(getLabel(R.string.MsgFmtDBSaved),
								0, 1);
						else postNotice(null, R.string.MsgFmtDBAppended, 1);
					}
				}
			}
			// Status bit 4 asks the interface again with tag 8; if bit 4 is still set, pause bit
			// 32 is set and command 2 is posted. Bit 0 without bit 0x10 does the same with command
			// 1.
			if ((n & 7) != 0) {
				if ((n & 4) != 0) {
					n = view.ifaceCommandData(8, 127);
					postViewChange(-2);
					if ((n & 4) != 0) { setFlag(true, 32); postCommand(2, 0); }
				}
				if ((n & 0x11) == 1) { setFlag(true, 32); postCommand(1, 0); }
				// Bit 1 alone (without 0 or 0x10) beeps, runs command 21 and skips drawing for
				// this pass.
				if ((n & 0x13) == 2) {
					if ((displayMode & 0x80) != 0) {
						postCommand(12, 0);
						view.ifaceCommandData(2, 13);
					}
					playSound(1);
					view.ifaceCommand(21);
					continue;
				}
			}
			// With neither bit 0x8 nor 0x10 there is no frame to draw. Ticks go out every 333 ms
			// while unpaused, catching up in fixed steps unless more than 550 ms behind: with the
			// last tick at 1000, a time of 1400 sets it to 1333, but 1600 jumps straight to 1600.
			if ((n & 0x18) == 0) {
				if (pauseFlags == 0) {
					long msec = System.currentTimeMillis();
					if (msec > lastTickTime + 333) {
						if (msec > lastTickTime + 550) lastTickTime = msec;
						else lastTickTime += 333;
						view.ifaceCommandData(9, (int)msec);
					}
				}
				if ((n & 0x40) == 0) {
					try { sleep(20); } catch (InterruptedException e) { }
				}
				continue;
			}
			// j is passed to ifaceGetDisplayInfo: 0xFFFF by default, -1 after a layout or style
			// change, which also clears and frames the board, and 0x4000FFFF after bitmaps are
			// rebuilt.
			int j = 0xFFFF;
			if (redrawLevel != 0) {
				// The offscreen bitmap is replaced only when the view size differs from it.
				if (redrawLevel > 1) {
					if (boardCanvas == null || boardBitmap.getHeight() != viewHeight
							|| boardBitmap.getWidth() != width) {
						if (boardBitmap != null) boardBitmap.recycle();
						boardCanvas = new Canvas();
						boardBitmap = Bitmap.createBitmap(width, viewHeight,
								Bitmap.Config.ARGB_8888); boardCanvas.setBitmap(
										boardBitmap);
					}
					// The side column is at least as wide as the MsgB text plus half a line and an
					// eighth of a line, and at least as wide as "Genius" plus 1.
					int i = measureTextWidth((String)view.context.
							getResources().getText(R.string.MsgB)) + (lineHeight >> 1) + (
									lineHeight + 4 >> 3);
					int k = measureTextWidth("Genius") + 1;
					if (k <= i) k = i; i = 0;
					// The layout returns eleven rectangles as pairs of words packed as x << 16 |
					// y, then the notation columns and the square size.
					int[] info = view.ifaceLayoutTheDisplay(width, viewHeight,
							lineHeight, k, measureTextWidth("44;44"),
							measureTextWidth("188.") + 2,
							measureTextWidth("cxd8=Q+") + 2);
					for (k = 0; k < 11; k++) {
						if (squareRects[k] == null) squareRects[k] = new Rect();
						squareRects[k].set(info[i] >> 16, info[i] & 0xFFFF,
								info[i + 1] >> 16, info[i + 1] & 0xFFFF);
						i += 2;
					}
					notationLeft = info[i] >> 16; notationRight = info[i] &
							0xFFFF; squareSize = info[i + 1] >> 16; j = -1;
				}
				redrawLevel = 0;
				// Stored values may come from preferences, so they are clamped: piece set 0..9,
				// pattern 0..2, colour 0..6, style 0..3.
				if (pieceSet < 0 || (pieceSet >> 1) >= 5) pieceSet = 0;
				if (boardPattern < 0 || boardPattern >= 3) boardPattern = 0;
				if (pieceColor < 0 || pieceColor >= 7) pieceColor = 0;
				boardStyle &= 3; Resources res = view.context.getResources();
				if (j == -1 || cachedBoardStyle != boardStyle) {
					invertedBoard = (boardStyle & 2) == 2;
					fillPaint.setColor(backgroundColors[boardStyle]);
					textPaint.setColor((boardStyle & 2) == 0 ?
							Color.WHITE : Color.BLACK);
					iconBitmap = loadUnscaledBitmap(res, (boardStyle &
							2) == 2 ? R.drawable.GoLightIconBlue : R.drawable.GoLightIcon);
					// Only on the first frame, rowHeight becomes two text lines and view change 3
					// is posted.
					if (firstFrame) { firstFrame = false; rowHeight = lineHeight << 1;
					postViewChange(3); } j = -1;
				}
				// Odd piece sets get an inset of 1/16 of a square, at least 1 px, on each side; a
				// 60 px square gives an inset of 3 and 54 px pieces.
				if (cachedPieceSet != pieceSet ||
						squareSize != cachedSquareSize) { j |= 0x4000FFFF;
				int i = 0;
				if ((pieceSet & 1) != 0) {
					i = squareSize >> 4;
					if (i == 0) i = 1;
				}
				pieceInset = i;
				if (pieceBitmaps == null) pieceBitmaps = new Bitmap[12];
				int size = squareSize - (pieceInset << 1); Canvas c2 = new Canvas();
				Rect rect = new Rect(0, 0, size, size);
				for (int j2 = 0; j2 < 12; j2++) {
					Bitmap tempBmp = loadUnscaledBitmap(
							res, pieceResourceIds[(pieceSet >> 1) * 12 + j2]);
					pieceBitmaps[j2] = Bitmap.
							createBitmap(size, size, Bitmap.Config.ARGB_8888);
					c2.setBitmap(pieceBitmaps[j2]);
					c2.drawBitmap(tempBmp, null, rect, bitmapPaint);
				} }
				// Both square tiles are rebuilt, shade 1 first; nothing is built while squareSize
				// is 0.
				if (cachedSquareSize != squareSize || cachedPattern !=
						boardPattern || cachedColor != pieceColor) {
					j |= 0x4000FFFF;
					if (squareSize != 0) {
						Canvas c1 = new Canvas();
						Paint colorPaint = new Paint();
						colorPaint.setFilterBitmap(true);
						colorPaint.setXfermode(new PorterDuffXfermode(
								PorterDuff.Mode.SRC));
						Rect rect = new Rect(0, 0, squareSize, squareSize);
						float matrix[];
						for (int i = 1; i >= 0; i--) {
							squareBackgrounds[i] = Bitmap.createBitmap(squareSize,
									squareSize, Bitmap.Config.ARGB_8888);
							c1.setBitmap(squareBackgrounds[i]);
							int color = squareColors[(pieceColor << 1) + i];
							// Pattern 2 fills the tile with the flat colour; pattern 1 tints the
							// same texture for both shades, and pattern 0 uses a different texture
							// for each shade.
							if (2 == boardPattern) { c1.drawColor(color, PorterDuff.Mode.SRC); continue; }
							int id = 1 == boardPattern ? R.drawable.bkgd :
								i == 0 ? R.drawable.white_percent_80 :
									R.drawable.white_percent_70;
							// The matrix maps each channel as in * s + c - s * 128 with s = (256 -
							// c) * 1.5 / 256, so grey 128 becomes the square colour c exactly. For
							// c = 187, s is about 0.404 and an input of 200 gives about 216. The
							// last row fixes alpha at 255.
							int red = color >> 16 & 0xFF;
							int green = color >> 8 & 0xFF;
							int blue = color & 0xFF;
							// tint the grey texture towards the square colour
							matrix = new float[] { (256 - red) * 1.5f / 256f,
									0, 0, 0, red - ((256 - red) * 1.5f / 2f),
									(256 - green) * 1.5f / 256f, 0, 0, 0,
									green - ((256 - green) * 1.5f / 2f),
									(256 - blue) * 1.5f / 256f, 0, 0, 0,
									blue - ((256 - blue) * 1.5f / 2f), 0, 0, 0, 0, 255 };
							colorPaint.setColorFilter(new ColorMatrixColorFilter(
									matrix)); c1.drawBitmap(loadUnscaledBitmap(res,
											id), null, rect, colorPaint);
						}
					}
				}
				// The cached values are recorded so that the next frame with redrawLevel 1
				// rebuilds only what changed.
				cachedPieceSet = pieceSet;
				cachedPattern = boardPattern; cachedColor = pieceColor;
				cachedBoardStyle = boardStyle; cachedSquareSize = squareSize;
			}
			if (boardCanvas != null) {
				int info[] = view.ifaceGetDisplayInfo(j,
						(int)System.currentTimeMillis());
				int head = info[0];
				// The top byte of the header is displayFlags and the low 24 bits are displayMode.
				displayFlags = (head >> 24) & 0x000000FF;
				if (displayMode == (head & 0x00FFFFFF)); else {
					int changed = displayMode ^ head; displayMode = head & 0x00FFFFFF;
					postViewChange(0); playSound(10);
					// The first header change runs the start-up branch once when bit 0x4000 is
					// set. Later changes announce a move only when bit 2 has just turned on.
					if (initialized == 0) {
						if ((displayMode & 0x4000) != 0) {
							switch (displayMode & 0x3000) {
							case 0:
								postCommand(14, 0);
								break;
							case 0x2000:
								resolveDeviceId();
								if (view.ifaceCommandData(11, lookupKey) != 0) {
									lookupKey = 99999;
									postCommand(8, 0);
								}
								break;
							default: break;
							}
						}
						initialized = 1;
					} else if ((head & changed & 2) != 0) announceMove();
				}
				// A full redraw clears the board bitmap and draws 1 px frames around the board
				// rectangle 9 and, with displayMode bit 4, rectangle 10.
				if (j == -1) {
					boardCanvas.drawPaint(fillPaint);
					linePaint.setColor(textPaint.getColor());
					drawBorder(squareRects[9].left - 1,
							squareRects[9].top - 1,
							squareRects[9].width() + 2, 0, 1);
					if ((displayMode & 4) != 0) {
						drawBorder(squareRects[10].left - 1, squareRects[10].top -
								1, squareRects[10].width() + 2, squareRects[10].height() +
								2, 1); }
				}
				// The display list is a run of words with the item type in the low byte, ending at
				// type 0. Each case leaves pos on the next item; types that consume extra words
				// move pos themselves and continue.
				int pos = 1;
				items: for (;;) {
					int next = pos + 1;
					int m = info[pos];
					switch (m & 0xFF) {
					case 0: break items;
					// Type 1 draws a clock into the rectangle named by bits 8..15.
					case 1:
						drawCell(formatClock(m), squareRects[(m >> 8) & 0xFF], 0);
						pos = next; continue;
					// Type 2 draws a text resource into the rectangle named by bits 8..14, and
					// passes bits 30..31 as the wrap and icon flags.
					case 2:
						drawCell(view.context.getResources().getText(textResourceIds[(m >> 24) &
						        0x3F]), squareRects[(m >> 8) & 0x7F], (m >> 24) & 0xC0);
						pos = next; continue;
					// Type 3 fills rectangle 7 from a layout word followed by optional move, time
					// and piece entries.
					case 3: {
						Rect rect0 = new Rect(squareRects[7]);
						Rect rect1 = new Rect(squareRects[7]);
						pos = next + 1;
						int layout = info[next];
						// A split of 1 cuts the panel into top and bottom halves; any other
						// nonzero split cuts a right part as wide as the low 16 bits.
						int split = (layout >> 16) & 7;
						if (split != 0) {
							if (split == 1) {
								rect0.bottom = rect1.top = (rect0.top +
										rect0.bottom) >> 1;
							} else {
								rect0.right -= (layout & 0xFFFF);
								rect1.left = rect0.right;
							}
						}
						textPaint.setColor(
								(boardStyle & 2) == 2 ? 0xFF0000CD :
									0xFFE0FFFF);
						int cellFlags = (m & 0x800000) == 0 ? 0 : 0x40;
						StringBuilder s = new StringBuilder(64);
						int fraction = (m >> 16) & 0x7F;
						int value = (m >> 24) & 0xFF;
						boolean textOnly;
						// 0xFE falls through to 0xFF and only adds a leading '-'.
						switch (value) {
						case 0xFB: s.append(getLabel(R.string.MsgUsingOpeningBook)); textOnly = true; break;
						case 0xFC: textOnly = true; break;
						case 0xFD: s.append(view.context.getResources().getText(R.string.MsgEnd));
							textOnly = true; break;
						case 0xFE: s.append('-');
						case 0xFF: s.append(view.context.getResources().getText(R.string.MsgBGo));
							textOnly = false; break;
						// A plain value prints as a signed whole part and a two-digit fraction:
						// value 0x83, fraction 5 and depth 70 give "-3.05_ 6", with '_' marking
						// depth 64 and up and '!' 128 and up.
						default:
							if ((value & 0x80) != 0) { s.append('-'); value &= 0x7F; }
							s.append(value & 0x7F).append('.');
							if (fraction < 10) s.append('0');
							textOnly = false;
						}
						if (!textOnly) {
							int depth = (m >> 8) & 0xFF;
							char mark = ' ';
							if (depth >= 64) mark = '_';
							if (depth >= 128) mark = '!';
							s.append(fraction).append(mark).append(' ').append(depth & 0x3F);
						}
						for (;;) {
							int entry = info[pos];
							if ((entry & 0xFF) == 16) {
								appendMove(s, entry, 2);
							} else if ((entry & 0xFF) == 17) {
								// The opening name is looked up again only when the code in the
								// high 16 bits changes.
								if (cachedMoveNumber != entry >> 16) lookupOpening(entry >> 16);
								if (moveNameText != null) {
									if (s.length() != 0) s.append(' ');
									s.append(moveNameText);
								}
							} else break;
							pos++;
						}
						drawCell(s, rect0, cellFlags);
						// Entry 22 alone blanks the right part; otherwise it is followed by two
						// more words and shown as a formatted time line.
						if ((info[pos] & 0xFF) == 22) {
							int entry = info[pos++];
							if (entry == 22) boardCanvas.drawRect(rect1, fillPaint);
							else {
								int first = info[pos++];
								int second = info[pos++];
								drawCell(view.context.getString(R.string.MsgFmtBoardTime,
										first, formatClock(entry), second), rect1, cellFlags);
							}
						}
						// Entry 23 draws a grey bar of the given width, blanking the rest of the
						// part first, then count small pieces of one line each.
						if ((info[pos] & 0xFF) == 23) {
							int entry = info[pos++];
							int barWidth = entry >> 16;
							int count = (entry >> 8) & 0xFF;
							if (barWidth < rect1.right - rect1.left) { boardCanvas.drawRect(
									rect1, fillPaint);
								rect1.right = rect1.left + barWidth;
							} linePaint.setColor(0xFF707070);
							boardCanvas.drawRect(rect1,
									linePaint);
							rect1.right = rect1.left + lineHeight;
							rect1.bottom = rect1.top +
									lineHeight;
							int i2 = -1;
							Resources resources = view.context.getResources();
							Bitmap tempBmp = null;
							for (int k = 0; k < count; k++) {
								int piece = info[pos++];
								// Each piece word holds its kind in bits 28..31, an x offset in
								// bits 0..15 and a y offset in bits 16..27. Kinds map like
								// drawSquare's codes, so 9 gives index 6. A bitmap is decoded
								// again only when the kind differs from the previous piece.
								int i = (piece >> 28) & 0xF;
								if (i != i2) tempBmp = loadUnscaledBitmap(resources,
										pieceResourceIds[(pieceSet >> 1) * 12 + i - ((i >> 2) | 1)]);
								rect0.set(rect1);
								rect0.offset(piece & 0x0000FFFF, piece >> 16 & 0x00000FFF);
								boardCanvas.drawBitmap(tempBmp, null, rect0, bitmapPaint);
								i2 = i;
							}
						}
						textPaint.setColor((boardStyle &
								2) == 2 ? Color.BLACK : Color.WHITE);
						continue;
					}
					// Type 4 fills the notation panel, rectangle 8; pos steps back one so this
					// word is read again as the first notation entry.
					case 4: {
						StringBuilder s = new StringBuilder(32);
						Rect rect1 = new Rect(squareRects[8]);
						pos = next - 1;
						int cellFlags = 0;
						int lines = 0;
						do {
							int i = info[pos++];
							switch (i & 0xFF) {
							case 4:
								if (lines != 0) {
									drawCell(s, rect1, cellFlags);
									cellFlags = 1;
									s.setLength(0); rect1.top += lineHeight;
									rect1.left = squareRects[8].left;
								}
								lines++;
								int number = i >> 16;
								// Each numbered line draws the previous line first, takes its
								// flags from the bits above the type byte masked to 0xC0, prints a
								// right-aligned number, and adds " ..." when bit 31 is set.
								cellFlags = (i >> 8) + (cellFlags & 1) & 0xC0;
								if ((number & 0x3FF) != 0) {
									if ((number & 0x3FF) < 10) s.append(' ');
									s.append(number & 0x3FF);
								}
								if ((number & 0x8000) != 0)
									s.append(" ...");
								break;
							case 18:
								appendMove(s, i, 2); break;
							// Moves of types 19 and 20 start a new segment in the left or right
							// notation column.
							case 19: case 20:
								drawCell(s, rect1, cellFlags);
								s.setLength(0);
								appendMove(s, i, 0);
								cellFlags = 1;
								rect1.left = notationRight;
								if ((i & 0xFF) == 19) rect1.left = notationLeft;
								break;
							case 21: s.append("  ").append((view.
									context.getResources()).getText(
											textResourceIds[(i >> 24) & 0x3F])); break;
							// Any other type ends the block and is left for the outer loop.
							default: pos--; lines = -1;
							}
						} while (lines != -1);
						drawCell(s, rect1, cellFlags);
						continue;
					}
					// Type 5 is followed by words that each hold two square specs; 0xFFFF in
					// either half ends the run.
					case 5:
						for (;;) {
							pos = next + 1;
							int pair = info[next];
							int sq = (pair >> 16) & 0xFFFF;
							if (sq == 0xFFFF) break;
							drawSquare(sq);
							sq = pair & 0xFFFF;
							if (sq == 0xFFFF) break;
							drawSquare(sq);
							next = pos;
						}
						continue;
					case 6: {
						overlayFlags = m >> 16;
						pos = next + 1;
						int at = info[next];
						// The y coordinate is sign-extended from the low 16 bits.
						overlayX = at >> 16; overlayY =
								(at << 16) >> 16;
						continue;
					}
					// Type 7 stores the highlight word whole; bit 31 asks for a ring and bit 23
					// for a label.
					case 7: highlightInfo = m; break;
					default: break;
					}
					pos = next;
				}
			}
			// drawing stays true while the surface is locked; the copy and overlays run under the
			// same lock as the shared fields.
			Canvas c = null;
			drawing = true;
			if ((pauseFlags & 1) == 0) {
				try {
					c = surfaceHolder.lockCanvas(null);
					synchronized (surfaceHolder) {
						if (boardCanvas != null) {
							c.drawBitmap(boardBitmap, 0, 0, null);
							if (overlayFlags != 0) c.drawBitmap(pieceBitmaps[(
									overlayFlags & 0xF) - (1 | ((overlayFlags >> 2
											) & 2))], overlayX + pieceInset, pieceInset +
											overlayY, null);
							// The ring radius is 1.7 squares, capped at densityDpi / 2 pixels,
							// about half an inch, with a stroke of 1/15 of the radius.
							if ((highlightInfo & 0x80800000) != 0) {
								DisplayMetrics mtr = view.context.getResources(
										).getDisplayMetrics();
								int maxRadius = mtr.densityDpi >> 1;
								int i = (int)(squareSize * 1.7);
								if (maxRadius <= i) i = maxRadius;
								int symbol = (highlightInfo >> 24) & 0xFF;
								if ((symbol & 0x80) != 0) {
									int c1 = (symbol & 0x40) == 0 ? 9 : 10;
									int x = squareRects[c1].left + (symbol & 0x07)
											* squareSize + (squareSize >> 1);
									int y = squareRects[c1].top + ((symbol >> 3) & 0x07) *
											squareSize + (squareSize >> 1);
									linePaint.setStyle(Paint.Style.STROKE);
									linePaint.setStrokeWidth(i / 15);
									linePaint.setColor(0x8000FF00);
									c.drawCircle(x, y, i, linePaint);
									linePaint.setStyle(Paint.Style.FILL);
								}
								int i2 = (highlightInfo >> 16) & 0xFF;
								if ((i2 & 0x80) != 0) {
									linePaint.setColor(fillPaint.getColor());
									int k = highlightInfo >> 8 & 0xFF;
									StringBuilder s = new StringBuilder();
									// With settings bit 0x10 the square indexes are mirrored by
									// XOR 63, so a8 (0) shows as h1 (63).
									int flip = (settings & 0x10) == 0 ? 0 : 63;
									if ((i2 & 0x40) != 0) s.append(localPieceLetters.charAt(i2 & 7));
									else appendSquare(s, i2 ^ flip);
									if ((k & 0x80) != 0) {
										s.append('-');
										appendSquare(s, k ^ flip);
									} else k = i2;
									if (symbol == 0) s.append(' ').append('?');
									int c2 = (k & 0x40) == 0 ? 9 : 10;
									int x = squareRects[c2].left + (k & 0x07) * squareSize + (
											squareSize >> 1);
									int y = squareRects[c2].top + ((k >> 3) & 0x07)
											* squareSize + (squareSize >> 1);
									int textWidth = measureTextWidth(s.toString());
									int boxWidth = (lineHeight >> 1) + textWidth;
									int fullHeight = (int)(lineHeight * 1.2);
									// The bubble sits one radius above the target; if it would
									// leave the top it moves one diameter down.
									int top = y - ((fullHeight >> 1) + i);
									if (top < 0) top += (i << 1);
									int left = x - (boxWidth >> 1);
									// The centre is shifted so the bubble stays between the left
									// edge and the screen width.
									if (left < 0) x -= left;
									int rightEdge = x + (boxWidth >> 1) - mtr.widthPixels;
									if (rightEdge > 0) x -= rightEdge;
									RectF roundedRect = new RectF(x - (boxWidth >> 1), top, x
											+ (boxWidth >> 1), top + fullHeight);
									c.drawRoundRect(roundedRect, fullHeight >> 2, fullHeight >> 2,
											linePaint); textPaint.setTextAlign(Paint.Align.CENTER);
									c.drawText(s, 0, s.length(), x, top + (fullHeight >> 1)
											- (textAscent + (lineHeight >> 1)), textPaint);
									textPaint.setTextAlign(Paint.Align.LEFT);
								}
							}
						}
					}
				} finally { if (c != null) { // do this in a finally
						// so that if an exception is thrown
						// during the above, we don't leave the Surface
						// in an inconsistent state
						surfaceHolder.unlockCanvasAndPost(c);
					} }
			} drawing = false;
		}
	}
}
