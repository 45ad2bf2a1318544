package com.telnetec.android.chess;

import android.content.ClipData;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.widget.Toast;

import java.lang.ref.WeakReference;

/** Helper class: utilizes a handler to send data from the engine threads 
 * to the UI of the activity itself.
 */
final class MessageHandler extends Handler {
	/**
	 * Weak, so queued messages do not keep the activity alive. Messages arriving after it is
	 * collected are dropped.
	 */
	private final WeakReference<CgActivity> activityRef;

	public MessageHandler( CgActivity activity ) {
		activityRef = new WeakReference<>( activity );
	}

	public final void handleMessage( Message msg ) {
		CgActivity activity = activityRef.get();
		if( null != activity ) {
			// Show the requested dialog.
			if( 0 == msg.what ) {
				// Stored before showDialog, so the dialog being built can read it.
				activity.dialogValue = msg.arg2;
				activity.showDialog( msg.arg1 );
			}
			else if( 2 == msg.what ) {
				// arg1 3 shows the menu button. Any other value hides (-2), refreshes (0) or shows (1) the
				// bottom bar.
				if( 3 == msg.arg1 ) {
					CgActivity.showMenuButton( activity );
				}
				else {
					CgActivity.refreshBottomBar( activity, msg.arg1 );
				}
			}
			else {
				// Toast with either the given string or a string resource.
				if( null != msg.obj ) {
					activity.toast.setText( (String)(msg.obj) );
				}
				else {
					activity.toast.setText( msg.arg1 );
					// Copy the PGN text to the clipboard, then clear it.
					if( StringIds.pgnCopied == msg.arg1 ) {
						// Below API 11 only the text clipboard exists. Later versions use
						// ClipData.
						if( Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ) {
							ClipboardManager clipboard = (ClipboardManager)activity.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
							clipboard.setText( activity.settings.inputText );
						}
						else {
							android.content.ClipboardManager clipboard = (android.content.ClipboardManager)activity.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
							ClipData clip = ClipData.newPlainText("pgn text",activity.settings.inputText);
							clipboard.setPrimaryClip( clip );
						}
						// Cleared after copying, so the text is not copied again.
						activity.settings.inputText = "";
					}
				}				
				// arg2 zero gives a short toast; anything else gives a long one.
				activity.toast.setDuration( 0 == msg.arg2 ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG );
				activity.toast.show();
			}
		}
	}
}
