package com.telnetec.android.chess;

import android.content.DialogInterface;

/** Listener responsible for redirecting the click listener from an informational dialog: the dialog
 * is closed and, if requested, the next one is shown.
 */
final class ChainDialogListener implements DialogInterface.OnClickListener {
	final CgActivity activity;
	final boolean showNext;
	
	ChainDialogListener( CgActivity activityRef, boolean showNextDialog ) {
		activity = activityRef;
		showNext = showNextDialog;
	}

	public final void onClick( DialogInterface dialog, int which ) {
		// Dialog 7 is always the one removed. Dialog 8 follows only when showNext was set at
		// construction.
		activity.removeDialog( 7 );
		if( showNext ) 
			activity.showDialog( 8 );
	}
}
