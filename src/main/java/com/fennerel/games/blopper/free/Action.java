/*
 * Holds six public static int constants with the distinct values 0 through 5, so each can be
 * compared by value.
 */
package com.fennerel.games.blopper.free;

public class Action {

	public static final int NONE 	  = 0;
	public static final int WINNS 	  = 1;
	public static final int MOVE_1_IN_DIR = 2;
	public static final int KILLS 	  = 3;
	public static final int THROUGH_ONCE = 4;
	public static final int KILLS_OUT = 5;
}
