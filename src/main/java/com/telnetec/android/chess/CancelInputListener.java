package com.telnetec.android.chess;

import android.content.DialogInterface;
import android.widget.EditText;

/** Support methods that performs text extraction and closing operations launched 
 * after user input has been terminated by cancelling the dialog. 
 */
final class CancelInputListener implements DialogInterface.OnCancelListener {
	final CgActivity activity;
	final EditText editText;
	CancelInputListener( CgActivity activityRef, EditText editTextRef ) {
		activity = activityRef;
		editText = editTextRef;
	}
	
	/**
	 * Passes false so applyKeyInput can tell a cancel apart from the OK button.
	 */
	public final void onCancel( DialogInterface dialog ) {
		CgActivity.applyKeyInput( activity, editText, false );
	}
}
