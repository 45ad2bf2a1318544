package com.telnetec.android.chess;

import android.view.MenuItem;
import android.widget.PopupMenu;

/** Listener responsible for intercepting the click event on any element of the popup menu and
 * relaying the command to the activity.
 */
final class MenuItemListener implements PopupMenu.OnMenuItemClickListener {
	final CgActivity activity;
	MenuItemListener( CgActivity activityRef ) {
		activity = activityRef;
	}

	/**
	 * Always reports the click as handled, whatever onOptionsItemSelected returns.
	 */
	public final boolean onMenuItemClick( MenuItem item ) {
		activity.onOptionsItemSelected( item );
		return true;
	}
}
