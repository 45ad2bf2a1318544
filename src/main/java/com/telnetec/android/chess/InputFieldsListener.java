package com.telnetec.android.chess;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

/** Listener that collects the text fields and the spinner choice of an input dialog
 * and sends them to the application core.
 */
final class InputFieldsListener implements DialogInterface.OnClickListener {
	final CgActivity activity;
	final View view;
	
	InputFieldsListener( CgActivity activityRef, View inflatedView ) {
		activity = activityRef;
		view = inflatedView;
	}

	public final void onClick( DialogInterface dialog, int which ) {
		StringBuilder buffer = new StringBuilder();
		int fieldId, counter = 0;
		// The id list ends with a zero entry.
		while( ( fieldId = activity.textFieldIds[ counter++ ] ) != 0 ) {
			EditText field = (EditText)view.findViewById( fieldId );
			// Each field's text is followed by a NUL.
			buffer.append( field.getText() ).append( '\0' );
		}
		// The spinner position is sent as character 32 plus the position. Position 3 gives '#'.
		buffer.append( (char)( 32 + ((Spinner)(view.findViewById( IdRes.infoSpinner ))).getSelectedItemPosition() ));
		// Two NULs end the buffer.
		buffer.append( '\0' ).append( '\0' );
		
		activity.settings.sendStringCommand( 2, buffer.toString(), 32 );
		
		activity.removeDialog( activity.dialogId );
		// Only dialog 16 also sends a control call after closing.
		if( activity.dialogId == 16 ) {
			activity.settings.handleControl( activity.dialogId, 0 );
		}
	}
}
