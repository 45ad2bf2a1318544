/*
 * Maps the app's layout resources to camel-case static fields. Each field is assigned, once during
 * class initialisation, the R.layout id of the snake-case layout with the same words; for example
 * activityMain takes activity_main. Callers read these fields in place of R.layout.
 */
package com.telnetec.android.chess;

/** Resource identifier definitions. */
public final class LayoutRes {
	/**
	 * Set in the static block, so these are not constants and are not inlined into callers.
	 */
	public static final int activityMain;
	public static final int bottomBarButtons;
	public static final int fileDialog;
	public static final int fileNameDialog;
	public static final int flagsDialog;
	public static final int gameInfoDialog;
	public static final int keyDialog;
	public static final int linksDialog;
	public static final int messageDialog;
	public static final int optionsContent;
	public static final int optionsFrame;
	public static final int setupDialog;

	static {
		activityMain = R.layout.activity_main;
		bottomBarButtons = R.layout.bottom_bar_buttons;
		fileDialog = R.layout.file_dialog;
		fileNameDialog = R.layout.file_name_dialog;
		flagsDialog = R.layout.flags_dialog;
		gameInfoDialog = R.layout.game_info_dialog;
		keyDialog = R.layout.key_dialog;
		linksDialog = R.layout.links_dialog;
		messageDialog = R.layout.message_dialog;
		optionsContent = R.layout.options_content;
		optionsFrame = R.layout.options_frame;
		setupDialog = R.layout.setup_dialog;
	}
}
