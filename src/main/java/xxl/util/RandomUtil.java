/*
 * Shares one static Random between the helpers: nextBelow draws a bounded int, and randomPlacement
 * builds a grid of marked cells.
 */
package xxl.util;

import java.util.Random;

public final class RandomUtil {
	private static Random random = new Random();

	
	public static void setSeed(long seed) {
		random.setSeed(seed);
	}

	public static int nextBelow(int bound) {
		int r = Math.abs(random.nextInt());
		// A bound of 4 gives 0 to 3, and a bound of 0 or less gives 0.
		int offset = (bound > 0) ? r % bound : 0;
		return offset;
	}

	// Marks one cell per row, picking random columns until one is found
	// whose horizontal and vertical neighbours are still empty.
	public static int[][] randomPlacement(int height, int width) {
		int[][] grid = new int[height][width];

		for (int j=0; j < height; j++) {
			int[] box = new int[width];
			for (int i = 0; i < box.length; i++) {
				box[i] = i;
			}

			// The loop runs once per row; n-- retries on failure with a column drawn from those
			// left, since each pick is removed from box. If box empties, the row stays unmarked.
			for (int n = 0; n < 1 && box.length != 0; n++) {
				int r = random.nextInt(box.length);
				int col = box[r];
				box[r] = -1;
				int[] newBox = new int[box.length - 1];
				int ctr = 0;
				for (int i = 0; i < box.length; i++) {
					if (box[i] != -1) {
						newBox[ctr++] = box[i];
					}
				}
				box = newBox;
				int lastCol = width - 1;
				boolean placed = false;
				if (grid[j][col] == 0) {
					boolean blocked;
					// Edge columns check only their one inner neighbour.
					if (col != 0 && col != lastCol) {
						blocked = grid[j][col + 1] != 0 || grid[j][col - 1] != 0;
					} else {
						blocked = (col == 0 && grid[j][col + 1] != 0)
								|| (col == lastCol && grid[j][col - 1] != 0);
					}
					if (!blocked) {
						if (j == 0) {
							grid[j][col] = 1;
							placed = true;
						} else if (j != height - 1) {
							// Example: width 3 with column 1 marked in the row above rejects
							// column 1 here, so column 0 or 2 is marked instead.
							if (grid[j + 1][col] != 0 || grid[j - 1][col] != 0) {
								placed = false;
							} else {
								grid[j][col] = 1;
								placed = true;
							}
						} else if (grid[j - 1][col] == 0) {
							grid[j][col] = 1;
							placed = true;
						}
					}
				}
				if (!placed) {
					n--;
				}
			}
		}

		return grid;
	}
}
