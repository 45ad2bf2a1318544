/*
 * Holds three integer identifiers for array resources, each assigned once in the static
 * initializer below.
 */
package com.telnetec.android.chess;

/** Resource identifier definitions. */
public final class ArrayResources {
	public static final int listItemRes;
	public static final int optionsRes;
	public static final int choicesRes;

	static {
		listItemRes = 2130968576;
		optionsRes = 2130968577;
		choicesRes = 2130968578;
	}
}
