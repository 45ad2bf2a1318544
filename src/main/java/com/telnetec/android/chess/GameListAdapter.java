package com.telnetec.android.chess;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Builds the game chooser rows. The count comes from dbGameCount, not from a list.
 */
final class GameListAdapter extends BaseAdapter {
	final CgActivity activity;

	public GameListAdapter( CgActivity activityRef, Context aContext ) {
		super();

		activity = activityRef;
		inflater = (LayoutInflater)( aContext.getSystemService( Context.LAYOUT_INFLATER_SERVICE ));
	}

	private LayoutInflater inflater;

	// Basic data access operations: the count returns the length
	// of the collection of games present in the current file.
	public final int getCount() {
		return activity.settings.dbGameCount;
	}
	
	public final Object getItem( int position ) {
		return position;
	}
	
	public final long getItemId( int position ) {
		return position;
	}
	
	/** Collect data from the listener and return a view that can be used to draw one row 
	 * in the game choice dialog.
	 */
	public final View getView( int position, View convertView, ViewGroup parent ) {
		View view = convertView;
		if( null == view ) {
			view = inflater.inflate( android.R.layout.two_line_list_item, null );
			view.setPadding( activity.settings.width >> 7, 0, 0, 0 );
		}
		TextView entry1 = (TextView)(view.findViewById( android.R.id.text1 ));
		TextView entry2 = (TextView)(view.findViewById( android.R.id.text2 ));
		// Check if the game in the current record is the one in use: if that is the case
		// show the first label with the second color.
		int color = ( position == activity.settings.dbGameNumber ) ? 0xFF000068 : Color.BLACK;
		// The record must contain a NUL. Without one, sep is -1 and substring throws.
		String src = activity.settings.fetchString( 4, position, 33 );
		int sep = src.indexOf( '\0', 0 ); 
		entry1.setMaxLines( 1 ); 
		entry1.setSingleLine();
		entry1.setEllipsize( TextUtils.TruncateAt.END );
		entry1.setTextColor( color );
		// The shown number is one-based: position 0 shows "1. ".
		entry1.setText( (position + 1)+". "+ src.substring( 0, sep ));
		entry2.setMaxLines( 1 ); 
		entry2.setSingleLine();
		entry2.setEllipsize( TextUtils.TruncateAt.END );
		entry2.setTextColor( color );
		// The second line is everything after the first NUL, including any later NULs.
		entry2.setText( src.substring( sep + 1, src.length() ));
		
		return view;
	}
}
