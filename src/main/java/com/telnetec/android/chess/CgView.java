package com.telnetec.android.chess;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Surface view that passes touch, key, focus and surface events to the render thread and the
 * native core. The library loads with the class, before any native method can be called.
 */
public class CgView extends SurfaceView implements SurfaceHolder.Callback {
	static { System.loadLibrary( "cgenius-jni" ); }
    private GestureDetector gestureDetector;
    BoardRenderThread engine;
    Context context;
    boolean longPressed;

    public CgView( Context aContext, AttributeSet attrSet ) {
        super( aContext, attrSet );

        SurfaceHolder holder = getHolder();
        holder.addCallback( this );

        this.engine = new BoardRenderThread( this, holder, aContext );
        this.gestureDetector = new GestureDetector( aContext, new BoardGestureListener(this) );
        this.setFocusableInTouchMode( true );

        // The thread starts here, before any surface exists, and keeps running across surface
        // changes.
        engine.start();
    }
    
    public final BoardRenderThread getEngine() {
    	return this.engine;
    }
    
    public native int ifaceCommand( int command );
    public native int ifaceCommandData( int command, int data );
    public native int ifaceCommandDataD( int command, int dataX, int dataY );
    public native int[] ifaceLayoutTheDisplay( int width, int height, int fontSize, int listLen, int vOffset, int spacing, int boardSize );
    public native int[] ifaceGetDisplayInfo( int code, int data );
    public native int ifaceStringCM( byte[] buffer, int command, int len );
    public native byte[] ifaceGetStringCDM( int command, int data, int len );
    public native int ifaceFileNameStringCM( String fileName, int length, int dataSource );

    /*************************************************************************************************
	 * Events passed to the view from the system.
	 ************************************************************************************************/
    
    /** The window has lost or gained focus. */
	public void onWindowFocusChanged( boolean hasFocus ) {
		// Flag 8 is set while the window has no focus and cleared when focus returns.
		engine.setFlag( !hasFocus, 8 );
	}
	
	/** Method invoked when a key has been pressed. */
    @Override public boolean onKeyDown( int keyCode, KeyEvent event ) {
        return engine.handleKey( keyCode );
    }

    /** Method invoked when a a motion event has occurred. */
    @Override public boolean onTouchEvent( MotionEvent event ) {
        int messageCode = 0;
        // The detector sees every event, including those the switch drops, so long press and fling
        // still work.
        gestureDetector.onTouchEvent( event );
      
        switch( event.getAction() ) {
	        case MotionEvent.ACTION_DOWN:
	            messageCode = 1;
	            break;
	
	        case MotionEvent.ACTION_MOVE:
	            messageCode = 2;
	            break;
	            
	        case MotionEvent.ACTION_UP:
	            messageCode = 0;
	            break;
	            
            // Other actions are consumed without reaching the native core.
            default:
                return true;
        }

        // The core's reply replaces the action code. A long press becomes command 19 only after
        // the core has handled the touch and returned 16.
        messageCode = ifaceCommandDataD( messageCode, (int) event.getX(), (int) event.getY() );
        engine.handleStatus( messageCode );
        if( messageCode == 16 && longPressed ) {
        	engine.requestCommand( 19 );
        }
        return true;
    }
    
    /** Standard override to get the surface change event. */
    public void surfaceChanged( SurfaceHolder holder, int format, int width, int height ) {
    	engine.setViewSize( width, height );
    	// Flag 1 is cleared on every size change and set again when the surface is destroyed.
    	engine.setFlag( false, 1 );
    }
    
    /** Standard override to get the surface created event. */
    public void surfaceCreated( SurfaceHolder holder ) {
    	// Nothing to do: the render thread is started in the constructor.
    }

    /** Standard override to get the surface destroyed event. Waits a short
     * while for the thread to stop drawing.
     */
    public void surfaceDestroyed( SurfaceHolder holder ) {
    	engine.setFlag( true, 1 );
    	// Waits at most 15 × 2 ms, about 30 ms, then returns even if drawing continues. An
    	// interrupt just uses up one try.
    	int tries = 15;
    	while( engine.drawing && 0 != tries ) {
    		try { Thread.sleep( 2 ); } 
    		catch( InterruptedException e ) { }
    		tries--;
    	}
    }
}
