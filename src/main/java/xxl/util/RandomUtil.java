package xxl.util;

import java.util.Random;

public final class RandomUtil {
	private static Random random = new Random();

	
	public static void setSeed(long seed) {
		random.setSeed(seed);
	}

	/**
	 * Returns a value in 0..bound-1, or 0 when bound is zero or negative. Math.abs of
	 * Integer.MIN_VALUE stays negative, so one raw value out of 2^32 gives a negative result.
	 */
	public static int nextBelow(int bound) {
		int r = Math.abs(random.nextInt());
		int offset = (bound > 0) ? r % bound : 0;
		return offset;
	}

	// Marks one cell per row, picking random columns until one is found
	// whose horizontal and vertical neighbours are still empty.
	public static int[][] randomPlacement(int height, int width) {
		int height1 = height;
		int width1 = width;

		int[][] grid = new int[height1][width1];

		for (int j=0; j < height1; j++) {
			int[] box = new int[width1];
			for (int i = 0; i < box.length; i++) {
				box[i] = i;
			}

			// Runs once per row, but n is stepped back after each rejected column, so it keeps
			// drawing until a cell is marked or every column has been tried.
			for (int n = 0; n < 1 && box.length != 0; n++) {
				int r = random.nextInt(box.length);
				int bit = box[r];
				int bit1 = j;
				box[r] = -1;
				// Removes the drawn column so the same row never retries it; with width 5, box
				// shrinks 5, 4, 3 and so on.
				int[] newBox = new int[box.length - 1];
				int ctr = 0;
				for (int i = 0; i < box.length; i++) {
					if (box[i] != -1) {
						newBox[ctr++] = box[i];
					}
				}
				box = newBox;
				int thisBit = bit;
				int thisBit1 = bit1;
				int width2 = width - 1;
				boolean reset = false;
				if (grid[thisBit1][thisBit] == 0) {
					boolean blocked;
					// Edge columns check only their single inner neighbour. A width of 1 would
					// index column 1 and throw.
					if (thisBit != 0 && thisBit != width2) {
						blocked = grid[thisBit1][thisBit + 1] != 0 || grid[thisBit1][thisBit - 1] != 0;
					} else {
						blocked = (thisBit == 0 && grid[thisBit1][thisBit + 1] != 0)
								|| (thisBit == width2 && grid[thisBit1][thisBit - 1] != 0);
					}
					if (!blocked) {
						// Row 0 checks no vertical neighbours, since nothing has been placed below
						// it yet.
						if (thisBit1 == 0) {
							grid[thisBit1][thisBit] = 1;
							reset = true;
						} else if (thisBit1 != height1 - 1) {
							if (grid[thisBit1 + 1][thisBit] != 0 || grid[thisBit1 - 1][thisBit] != 0) {
								reset = false;
							} else {
								grid[thisBit1][thisBit] = 1;
								reset = true;
							}
						} else if (grid[thisBit1 - 1][thisBit] == 0) {
							grid[thisBit1][thisBit] = 1;
							reset = true;
						}
					}
				}
				if (!reset) {
					n--;
				}
			}
		}

		return grid;
	}
}
