/*
 * Builds the activity and lets the render thread run for three seconds of wall time. It then
 * composes a picture of the screen and prints what is in front of the board.
 */
package com.telnetec.android.chess;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import java.io.FileOutputStream;

import org.junit.Test;

/**
 * The start, not a test: mainCgActivity on a phone-sized surface, the render thread drawing for a
 * few seconds; saves target/screen.png (the board with the window's views over it) and prints the
 * dialog or toast that is up. Run it with: mvn -B test -Dtest=Start
 */
public class Start extends BoardHost {
	@Test
	public void run() throws Exception {
		idle(3000);
		// The copy is mutable because a Canvas needs a mutable bitmap, and it also stays fixed
		// while the render thread keeps drawing into the holder's bitmap.
		Bitmap screen = ((ShadowBitmapSurfaceView.BitmapHolder) view.getHolder()).bitmap.copy(Bitmap.Config.ARGB_8888, true);
		Canvas canvas = new Canvas(screen);
		ViewGroup frame = (ViewGroup) view.getParent();
		for (int i = 0; i < frame.getChildCount(); i++) {
			View child = frame.getChildAt(i);
			int[] at = new int[2];
			child.getLocationInWindow(at);
			// The board view is already in the bitmap and hidden views are left out; every other
			// child is drawn at its window position.
			if (child == view || child.getVisibility() != View.VISIBLE) continue;
			canvas.save();
			canvas.translate(at[0], at[1]);
			child.draw(canvas);
			canvas.restore();
		}
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Dialog dialog = dialog();
		// Prints the managed dialog id only while the last dialog is still showing.
		System.out.println("Dialog up: " + (dialog != null && dialog.isShowing() ? activity.dialogId : "none"));
		System.out.println("Toast: " + toast());
	}
}
