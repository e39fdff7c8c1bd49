/*
 * Holds the fixed pair of integer ids 101 and 102 in one public shared array.
 */
package com.nordafen.miwidgets.clock;

public final class ClockIds {

	public static final int[] ids = {101, 102};

}
