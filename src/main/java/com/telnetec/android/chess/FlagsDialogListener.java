package com.telnetec.android.chess;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Spinner;

/** Listener responsible for redirecting the click listener from the flags dialog. The settings 
 * are extracted from the UI and are sent to the application core. 
 */
final class FlagsDialogListener implements DialogInterface.OnClickListener {
	final CgActivity activity;
	final View view;
	
	FlagsDialogListener( CgActivity activityRef, View inflatedView ) { 
		activity = activityRef; 
		view = inflatedView;
	}
	
	public final void onClick( DialogInterface dialog, int which ) {
		// Collect settings and set flags.
		// for the moment options are handled as command/option pairs 
		// mapped on a single value with a 8 bits shift
		int settings = CgActivity.readCheckBoxes( activity, view, activity.colorOptionIds );
		// The XOR keeps only the bits that differ, and the mask limits them to 0x1300. For
		// example, current 0x0100 with collected 0x1100 toggles 0x1000.
		activity.settings.toggleSetting( ( settings ^ activity.settings.settings ) & 0x1300 );
		
		// The three spinners fill bytes 3, 2 and 1. Positions 2, 1, 3 give 0x02010300. A position
		// above 255 would spill into the next byte.
		settings = ((Spinner)(view.findViewById( IdRes.flagsSpinnerHigh ))).getSelectedItemPosition() << 24;
		settings |= ((Spinner)(view.findViewById( IdRes.flagsSpinnerMid ))).getSelectedItemPosition() << 16;
		settings |= ((Spinner)(view.findViewById( IdRes.flagsSpinnerLow ))).getSelectedItemPosition() << 8;
		// Bit 0 carries flagSet.
		if( activity.flagSet ) ++settings;
		activity.settings.handleControl( 4, settings );
		activity.removeDialog( 4 );
	}
}
