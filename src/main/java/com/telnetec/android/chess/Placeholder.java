/*
 * Declares an empty final class with no fields or methods.
 */
package com.telnetec.android.chess;

public final class Placeholder {
}
