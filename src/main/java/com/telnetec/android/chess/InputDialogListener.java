package com.telnetec.android.chess;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

/** Listener responsible for handling clicks to the "Save as" button in the input management dialog.
 */
final class InputDialogListener implements DialogInterface.OnClickListener {
	final CgActivity activity;
	final View view;
	
	InputDialogListener( CgActivity activityRef, View inflatedView ) {
		activity = activityRef;
		view = inflatedView;
	}

	/** Method invoked when the "save as" button is pressed in the alert dialog. */
	public final void onClick( DialogInterface dialog, int which ) {
		String fileName = ((EditText)view.findViewById( IdRes.fileNameEdit )).getText().toString();
		// The second argument is true only when the open dialog is 22.
		activity.settings.saveAs( fileName, ( 22 == activity.dialogId ));
	
		// Removed rather than dismissed, so it is rebuilt next time. Dialog 17 is shown
		// afterwards.
		activity.removeDialog( activity.dialogId );
		activity.showDialog( 17 );
	}
}
