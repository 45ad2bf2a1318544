package com.telnetec.android.chess;

import android.content.DialogInterface;

/** Listener responsible for redirecting the click listener from an error dialog. If the status 
 * variable is set, the follow-up dialog is shown.
 */
final class ErrorDialogListener implements DialogInterface.OnClickListener {
	final CgActivity activity;
	ErrorDialogListener( CgActivity activityRef ) {
		activity = activityRef;
	}
	
	public final void onClick( DialogInterface dialog, int which ) {
		// dialogValue holds arg2 of the message that opened this dialog. Zero means no follow-up.
		if( 0 != activity.dialogValue ) {
			activity.showDialog( 8 );
		}
	}
}
