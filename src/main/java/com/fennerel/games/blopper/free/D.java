/*
 * Provides three static methods that each take a string and have empty bodies.
 */
package com.fennerel.games.blopper.free;

public class D {

	public static void ta(String s)
	{
	}
	public static void da(String s)
	{
	}
	public static void la(String s)
	{
	}


}
