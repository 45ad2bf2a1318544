/*
 * Declares an empty subclass that inherits all behavior unchanged from CgActivity.
 */
package com.telnetec.android.chesslite;

import com.telnetec.android.chess.CgActivity;

public class mainCgActivity extends CgActivity {
}
