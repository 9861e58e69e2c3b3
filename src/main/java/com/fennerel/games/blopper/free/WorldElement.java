package com.fennerel.games.blopper.free;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

public class WorldElement {
	/*
	 * As the name tells the WorldElement
	 * Is the basic Building block in the
	 * game Level 
	 */

	Paint paint;
	
	public Rect posRect; 
	boolean isBlocking = true;
	int action;
	byte ANIMATION = 0;
	
	int image;
	
	public WorldElement(int image, boolean isBlocking, int action, int color )
	{
		this.action = action;
		this.image = image;
		this.isBlocking = isBlocking;
		
		
		paint = new Paint();
		paint.setColor(color);
		
		posRect = new Rect();
	}

	private static final int FRAMES = 20;
	private static final int FRAME_DELAY = 100;
	
	private int delayRemainder = FRAME_DELAY;
	private int currentAnimationFrame = 0;

	// fills the cell at row posR, column posC with the element's color
	public void drawBack (Canvas canvas, World world, int posR, int posC)
	{
		// world.W and world.H are the cell width and height. With W=H=32, cell (posR=2, posC=3)
		// fills the rect (96,64,128,96).
		posRect.set(posC*world.W,posR*world.H,(posC+1)*world.W,( posR+1 )*world.H );
		canvas.drawRect(posRect, paint);
		
	}

	public void drawFront (Canvas canvas, World world)
	{
	}
	
	public String getText (){
		// "c" marks a blocking element and "C" a non-blocking one. For example, blocking, image 3,
		// action 1, animation 0 gives "c:3:1:0".
		return (isBlocking?"c":"C" ) + ":" + image + ":" + action + ":" + ANIMATION;
	}
	
	// parses text in the form produced by getText()
	public WorldElement(String data){
		
		String temp;
		
		// Fewer than three ':' separators make substring throw.
		temp = data.substring(0, data.indexOf(":"));
		data = data.substring(data.indexOf(":")+1);
		
		// Anything other than "c" is parsed as non-blocking.
		this.isBlocking = temp.equals("c");
		
		temp = data.substring(0, data.indexOf(":"));
		data = data.substring(data.indexOf(":")+1);
		
		this.image = Integer.parseInt(temp);
		
		temp = data.substring(0, data.indexOf(":"));
		data = data.substring(data.indexOf(":")+1);
		
		this.action = Integer.parseInt(temp);
		
		temp = data;
		
		// The last field must fit in a byte (-128..127), or parseByte throws.
		this.ANIMATION = Byte.parseByte( temp );
		
		paint = new Paint();
		// Colour is not part of the text, so parsed elements are always green.
		paint.setColor(Color.GREEN);
		
		posRect = new Rect();
		
	}
	
}
