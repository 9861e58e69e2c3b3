/*
 * Splits a level string shaped "moves-solution;layout": "5-abc;xyz" gives moves 5, solution "abc",
 * level "xyz".
 */
package com.fennerel.games.blopper.free;

/**
 * Object containing level
 *
 */
class Level{
	int moves;
	String solution;
	String level;
	public Level(String level){
		moves = Integer.parseInt(level.substring(0,level.indexOf('-')));
		solution = level.substring(level.indexOf('-')+1,level.indexOf(';'));
		this.level = level.substring(level.indexOf(';')+1);
	}
}
