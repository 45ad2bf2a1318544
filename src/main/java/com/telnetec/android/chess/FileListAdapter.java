package com.telnetec.android.chess;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

/**
 * Builds the file chooser rows, one per File in the shared list.
 */
final class FileListAdapter extends BaseAdapter {
	final CgActivity activity;

	public FileListAdapter( CgActivity activityRef, Context aContext, ArrayList<File> fileList ) {
		super();

		activity = activityRef;
		files = fileList;
		
		inflater = (LayoutInflater)( aContext.getSystemService( Context.LAYOUT_INFLATER_SERVICE ));
	}

	private LayoutInflater inflater;
	private ArrayList<File> files;

	// Basic data access operations: returns the length
	// of the list of files.
	public final int getCount() {
		return files.size();
	}
	
	/**
	 * Returns the position, not the File. Callers read the list themselves.
	 */
	public final Object getItem( int position ) {
		return position;
	}
	
	public final long getItemId( int position ) {
		return position;
	}
	
	/** Collect data from the listener and return a view that can be used to draw one row 
	 * in the file choice dialog.
	 */
	public final View getView( int position, View convertView, ViewGroup parent ) {
		View view = convertView;
		if( null == view ) {
			view = inflater.inflate( android.R.layout.two_line_list_item, null );
			// Padding is set only on newly inflated rows; recycled ones keep it. width 640 gives
			// 5 pixels.
			view.setPadding( activity.settings.width >> 7, 0, 0, 0 );
		}
		TextView name = (TextView)(view.findViewById( android.R.id.text1 ));
		TextView size = (TextView)(view.findViewById( android.R.id.text2 ));
		// Check if the file is the one actually in use: if that is the case
		// show the name with the second color.
		File data = files.get( position );
		// Paths are compared ignoring case. The file in use is drawn in opaque dark blue
		// (0xFF000068), all others in black.
		int color = ( data.getAbsolutePath().equalsIgnoreCase(activity.settings.dbFilePath) ) ? 0xFF000068 : Color.BLACK;
		name.setMaxLines( 1 );
		name.setTextColor( color );
		name.setText( data.getName());
		size.setMaxLines( 1 );
		size.setTextColor( color );
		// Second line: parent directory followed by the formatted file size.
		String format = " "+activity.getString( StringIds.fileSizeFormat );
		// The format from StringIds.fileSizeFormat receives the length in bytes as a long.
		size.setText( data.getParent()+" "+ String.format(format,data.length()) );
		
		return view;
	}
}
