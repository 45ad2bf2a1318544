package com.telnetec.android.chess;

import android.content.DialogInterface;

/** Listener responsible for handling the confirmation of the "reset database" option:
 * the game file is reset and the file dialog is shown again.
 */
final class ResetDialogListener implements DialogInterface.OnClickListener {
	final CgActivity activity;
	ResetDialogListener( CgActivity activityRef ) {
		activity = activityRef;
	}
	
	public final void onClick( DialogInterface dialog, int which ) {
		activity.settings.resetGameFile();
		// Removing the dialog makes it be created afresh. Dialog 17 is shown again after the
		// reset.
		activity.removeDialog( activity.dialogId );
		activity.showDialog( 17 );
	}
}
