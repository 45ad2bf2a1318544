/*
 * Holds two integer string resource identifiers, each set once in the static initializer.
 */
package com.telnetec.android.chess;

/** Resource identifier definitions. */
public final class StringResources {
	public static final int messageTextRes;
	public static final int titleTextRes;

	static {
		messageTextRes = 2131099651;
		titleTextRes = 2131099652;
	}
}
