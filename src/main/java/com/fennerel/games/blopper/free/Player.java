package com.fennerel.games.blopper.free;

import android.graphics.Rect;

/**
 * The player: its place in level pixels, its moving direction and its face.
 */
public class Player {
	// centre of the player in level pixels
	double x = 0;
	double y = 0;

	// 0 stopped, 1 right, 2 up, 3 left, 4 down
	int DIR = 0;
	int LAST_DIR = 0;

	Rect rect = new Rect();

	// 0 or 1: which eye and mouth image is drawn
	int eye = 0;
	int munn = 0;

	int start_row;
	int start_col;

	public Player(int start_row, int start_col) {
		this.start_row = start_row;
		this.start_col = start_col;
	}

	// puts the centre in the middle of the cell
	public void setPlace(World world, int row, int col) {
		x = world.W * (col + .5);
		y = world.H * (row + .5);
	}

	public void uppDateRect(World world) {
		rect.set((int) (x - world.W / 2), (int) (y - world.H / 2),
				(int) (x + world.W / 2), (int) (y + world.H / 2));
	}

	// tick runs 0..10: the eyes blink on tick 0 and the mouth opens for the second half
	public void updateAnimation(int tick) {
		eye = (tick == 0) ? 1 : 0;
		munn = (tick > 5) ? 1 : 0;
	}
}
