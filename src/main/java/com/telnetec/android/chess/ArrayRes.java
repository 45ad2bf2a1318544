/*
 * Holds the R.array identifiers of the app's choice lists in static final ints that a static
 * initialiser fills in, so code that reads them gets the value from R at run time. Each field
 * takes the array id of the same name, for example setupChoices takes R.array.setupChoices.
 */
package com.telnetec.android.chess;

/** Resource identifier definitions. */
public final class ArrayRes {
	/**
	 * Set in the static block, so these are not constants and are not inlined into callers.
	 */
	public static final int dialog2Items;
	public static final int flagsHighChoices;
	public static final int flagsLowChoices;
	public static final int flagsMidChoices;
	public static final int infoChoices;
	public static final int optionsBaseChoices;
	public static final int optionsHighChoices;
	public static final int optionsLowChoices;
	public static final int optionsMidChoices;
	public static final int settingChoices;
	public static final int setupChoices;

	static {
		dialog2Items = R.array.dialog2Items;
		flagsHighChoices = R.array.flagsHighChoices;
		flagsLowChoices = R.array.flagsLowChoices;
		flagsMidChoices = R.array.flagsMidChoices;
		infoChoices = R.array.infoChoices;
		optionsBaseChoices = R.array.optionsBaseChoices;
		optionsHighChoices = R.array.optionsHighChoices;
		optionsLowChoices = R.array.optionsLowChoices;
		optionsMidChoices = R.array.optionsMidChoices;
		settingChoices = R.array.settingChoices;
		setupChoices = R.array.setupChoices;
	}
}
