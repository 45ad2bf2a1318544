package com.telnetec.android.chess;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

/** Listener responsible for handling the response on the configuration dialog. The function
 * extracts the informations from the UI and updates the current game options.
 */
final class OptionsDialogListener implements DialogInterface.OnClickListener {
	final CgActivity activity;
	final View view;
	
	OptionsDialogListener( CgActivity activityRef, View inflatedView ) {
		activity = activityRef;
		view = inflatedView;
	}
	
	public final void onClick( DialogInterface dialog, int which ) {
		// get options and set them...
		EditText settingView = (EditText)(view.findViewById( IdRes.setupCounterEdit ));
		
		int settings = 0;
		// Input that is not a valid number makes parseInt throw; the value then stays 0.
		try { 
			// Only the low 16 bits of the number survive the shift. For example, "5" gives
			// 0x50000.
			settings = Integer.parseInt( settingView.getText().toString() ) << 16; 
		} 
		catch( NumberFormatException e ) { }
		
		// The spinner position is ORed into the low bits without a shift.
		settings |= ((Spinner)(view.findViewById( IdRes.setupChoiceSpinner ))).getSelectedItemPosition();
			
		settings |= CgActivity.readCheckBoxes( activity, view, activity.boolOptionIds );
		// Control 3 gets the move number, side to move and castling bits packed into one int.
		activity.settings.handleControl( 3, settings );
		// Removed, so the next showing rebuilds it from current settings.
		activity.removeDialog( 3 );
	}	
}
