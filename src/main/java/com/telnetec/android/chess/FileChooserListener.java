/*
 * Handles a pick in the file list dialog: the clicked index selects a file from the shared list,
 * and its absolute path is opened through the activity settings.
 */
package com.telnetec.android.chess;

import android.content.DialogInterface;

import java.io.File;
import java.util.ArrayList;

/** Listener responsible for handling the response on the file manager dialog.
 */
final class FileChooserListener implements DialogInterface.OnClickListener {
	final CgActivity activity;
	final ArrayList<File> files;
	
	FileChooserListener( CgActivity activityRef, ArrayList<File> fileList ) {
		activity = activityRef;
		files = fileList;
	}
	
	public final void onClick( DialogInterface dialog, int which ) {
		File inputFile = files.get( which );
		// The follow-up dialog appears only if openFile succeeds; the list dialog is removed
		// either way.
		if( activity.settings.openFile( inputFile.getAbsolutePath() )) {
			activity.showDialog( 17 );
		}
		activity.removeDialog( 20 );
	}
}
