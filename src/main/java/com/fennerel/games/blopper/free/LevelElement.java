package com.fennerel.games.blopper.free;

import android.graphics.Bitmap;

/**
 * Object containing an image with some metadata.
 * Used as representative of one level in the level list
 */
class LevelElement{
	String name;
	Bitmap image;
	boolean locked;
	boolean skippable = false;
	int minMoves;
	int state;
	/**
	 * state and skippable are copied as given. skippable starts false and is not set by this
	 * constructor.
	 */
	public LevelElement(String name,int minMoves,int state, Bitmap image, boolean locked){
		this.name = name;
		this.image = image;
		this.locked = locked;
		this.minMoves = minMoves;
		this.state = state;
	}
}
