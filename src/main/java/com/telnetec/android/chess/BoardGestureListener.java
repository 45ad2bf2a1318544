package com.telnetec.android.chess;

import android.app.Activity;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

/** Gesture listener for the view: handles taps, long press and fling events.
 */
final class BoardGestureListener extends GestureDetector.SimpleOnGestureListener {
	/**
	 * Set on each touch down. It blocks the tap that ends the same gesture.
	 */
	boolean suppressTap;
	final CgView view;
	BoardGestureListener( CgView viewRef ) {
		view = viewRef;
	}
	public final boolean onDown( MotionEvent e1 ) {
		// Both flags are reset at the start of every gesture.
		view.longPressed = suppressTap = false;
		LinearLayout control = (LinearLayout)(((Activity)(view.context)).findViewById( IdRes.bottomBar ));
		if( null != control && View.VISIBLE == control.getVisibility() ) {
			Rect bounds = new Rect();
			control.getChildAt( 0 ).getHitRect( bounds );
			// A touch outside the visible control is reported to the render
			// thread and the following tap is ignored.
			if( !bounds.contains( (int)(e1.getX()), (int)(e1.getY()) ) ) {
				view.engine.postViewChange( -2 );
				suppressTap = true;
			}
		}
		
		// False here does not stop later events, since CgView ignores the detector's result.
		return false;
	}
	
	public final boolean onFling( MotionEvent e1, MotionEvent e2, float velocityX, float velocityY ) {
		// Only horizontal speed above 100 pixels per second counts.
		if( Math.abs( velocityX ) > 100 && isOnBoard( e1 )) {
			// The horizontal travel must exceed both three times the vertical
			// travel and engine.width >> 3.
			int gap = Math.max( Math.abs( (int)(e1.getY() - e2.getY()) ) * 3, view.engine.width >> 3 );
			int span = (int)(e2.getX() - e1.getX());
			if( span > 0 && span > gap ) {
				// A rightward fling gives command 6 and a leftward one gives command 5. The
				// command is stored, not posted.
				view.engine.pendingCommand = 6;
				return true;			 
			}
			else if( span < 0 && (-span) > gap ) {
				view.engine.pendingCommand = 5;
				return true;			 
			}
		}

		return false;
	}
	
	 /** Invoked when a long tap has been detected. The flag is used to send
	 * the request later on, when the touch has been processed by the core.
	 */
	public final void onLongPress( MotionEvent e ) {
		if( isOnBoard( e ) ) {
			view.longPressed = true;
		}
	}

	/** The standard simple tap has been detected: unless suppressed by the preceding
	 * touch, it is reported to the render thread.
	 */
	public final boolean onSingleTapUp( MotionEvent e ) {
		if( isOnBoard( e )) {
			if( !suppressTap ) 
				view.engine.postViewChange( 1 );
			return true;
		}
		
		return false;
	}
	
	// Private utilities
	private boolean isOnBoard( MotionEvent e ) {
		// False while displayMode bit value 4 is set or the point lies in squareRects[9].
		// squareRects needs at least ten entries.
		return ( view.engine.displayMode & 4 ) == 0
		  && !view.engine.squareRects[9].contains( (int)(e.getX()), (int)(e.getY()) );
	}
}
