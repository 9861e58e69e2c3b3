/*
 * Keeps the level as a grid of WorldElement references indexed [row][column], where null marks an
 * empty cell. Movement and the physics queries all bounds-check first, so callers may pass
 * coordinates off the grid.
 */
package com.fennerel.games.blopper.free;

public class World {
	/*
	 * This keeps all the WorldElements Together
	 */
	public int W = 0;
	/**
	 * W and H are the pixel width and height of one cell, which WorldElement.drawBack multiplies
	 * by; both start at 0.
	 */
	public int H = 0;
	public int ROWS = 10;
	public int COLUMS = 10;
	
	public WorldElement [][] WorldElements;
	
	public World( int rows, int columns ) {
		ROWS = rows;
		COLUMS = columns; 
		
		
		WorldElements = new WorldElement[ROWS][COLUMS];
		
		for( int i = 0; i < ROWS; i++ )
			for( int j = 0; j < COLUMS; j++ )
				WorldElements[i][j] = null;
	}
	
	public boolean setWorldElement( WorldElement we, int row, int colum ) {
		if( row >= ROWS || colum >= COLUMS || colum < 0 || row < 0)
			return false;
		WorldElements[row][colum] = we;
		return true;
	}
	
	public boolean moveWorldElement( int row, int colum, int toRow, int toColum )
	{
		// the to row and to colum could be the same
		
		if( row >= ROWS || colum >= COLUMS || colum < 0 || row < 0)
			return false;
		
		if( WorldElements[row][colum] == null)
			return false;
		
		// A target off the grid clears the source cell and returns false, so the element is lost
		// rather than kept.
		if( toRow >= ROWS || toColum >= COLUMS || toColum < 0 || toRow < 0)
		{
			//Error in moving WorldElements The element was deleted without moving
			
			WorldElements[row][colum] = null;
			return false;
		}

		if( toRow == row && toColum == colum )
			return true;

		// Copying before nulling matters; any element already at the target is overwritten and
		// dropped.
		WorldElements [toRow][toColum] = WorldElements[row][colum];
		WorldElements[row][colum] = null;
		
		return true;
	}
	
	/*
	 * help functions for physics etc
	 */
	
	public boolean isBlocking( int row, int colum )
	{
		// Cells outside the grid never block.
		if( row >= ROWS || colum >= COLUMS || colum < 0 || row < 0)
			return false;
		
		if(WorldElements[row][colum] == null)
			return false;
		
		return WorldElements[row][colum].isBlocking;
	}
	
	public int getAction( int row, int colum )
	{
		// Outside the grid reports KILLS_OUT, while an empty cell inside reports NONE.
		if( row >= ROWS || colum >= COLUMS || colum < 0 || row < 0)
			return Action.KILLS_OUT;
		
		if(WorldElements[row][colum] == null)
			return Action.NONE;
		
		return WorldElements[row][colum].action;		
	}
	
	
}
