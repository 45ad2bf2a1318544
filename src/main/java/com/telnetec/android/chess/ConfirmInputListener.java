package com.telnetec.android.chess;

import android.content.DialogInterface;
import android.widget.EditText;

/** Support methods that performs text extraction and closing operations launched 
 * after user input has been terminated by the OK button.
 */
final class ConfirmInputListener implements DialogInterface.OnClickListener {
	final CgActivity activity;
	final EditText editText;
	ConfirmInputListener( CgActivity activityRef, EditText editTextRef ) {
		activity = activityRef;
		editText = editTextRef;
	}
	
	/**
	 * Passes true so applyKeyInput can tell OK apart from a cancel.
	 */
	public final void onClick( DialogInterface dialog, int which ) {
		CgActivity.applyKeyInput( activity, editText, true );
	}
}
