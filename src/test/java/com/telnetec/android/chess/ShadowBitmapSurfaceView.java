/*
 * Replaces SurfaceView's holder under Robolectric with one that draws into a real Bitmap, so the
 * render thread's frames can be read pixel by pixel. BoardHost's setFixedSize call creates the
 * bitmap at the view's size, and every lockCanvas after that returns a Canvas over it.
 */
package com.telnetec.android.chess;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/** The host's surface under Robolectric: its holder draws into a Bitmap sized by setFixedSize. */
@Implements(SurfaceView.class)
public class ShadowBitmapSurfaceView extends ShadowSurfaceView {
	/**
	 * There is one holder per shadowed view, so every getHolder call returns the same bitmap.
	 */
	private final BitmapHolder holder = new BitmapHolder();

	@Implementation
	@Override
	protected SurfaceHolder getHolder() {
		return holder;
	}

	public static class BitmapHolder extends FakeSurfaceHolder {
		public Bitmap bitmap;

		@Override
		public void setFixedSize(int width, int height) {
			// Each call replaces the bitmap; a Bitmap reference taken earlier keeps the old
			// pixels.
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		}

		@Override
		public Canvas lockCanvas(Rect dirty) {
			// Before setFixedSize there is no bitmap, so this returns null; the dirty rect is
			// ignored and the whole bitmap can be drawn on.
			return bitmap == null ? null : new Canvas(bitmap);
		}

		@Override
		public Canvas lockCanvas() {
			return lockCanvas(null);
		}
	}
}
