/*
 * Checks CellGrid's key-to-cell mapping and its per-cell state bytes: each test builds a fresh
 * grid, drives it through setKeyState, checkCell, clear or direct writes to pressed and latched,
 * then asserts the bytes.
 */
package xxl.core;

import static org.junit.Assert.*;

import org.junit.Test;

public class CellGridTest {

    /**
     * Added to a cell index, this flag selects the pulsed read of checkCell.
     */
    private static final int PULSED = 0x08000000;

    @Test
    public void keyCodesMapToCells() {
        // keys[i] maps to cells[i], so -5 lands on cell 12, and indexToKey must map back.
        int[] keys = {'0', '9', '*', '#', -5, -1, -2, -3, -4, -8, -11, -6, -7};
        int[] cells = {0, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20};
        for (int i = 0; i < keys.length; i++) {
            CellGrid grid = new CellGrid();
            grid.setKeyState(keys[i], 1);
            assertEquals("key " + keys[i], 1, grid.pressed[cells[i]]);
            assertEquals(keys[i], CellGrid.indexToKey(cells[i]));
        }
        CellGrid grid = new CellGrid();
        grid.setKeyState('A', 1);
        // Unmapped codes such as 'A' or -99 must leave all 21 pressed bytes zero.
        grid.setKeyState(-99, 1);
        assertArrayEquals(new byte[21], grid.pressed);
    }

    @Test
    public void newPressOverwritesHeldCellAndReleaseNeedsPress() {
        CellGrid grid = new CellGrid();
        // State 2 on a cell that was never pressed changes nothing.
        grid.setKeyState('2', 2);
        assertEquals(0, grid.pressed[2]);
        grid.setKeyState('2', 1);
        grid.pressed[2] |= 4;
        // Pressed 1, then OR 4 gives 5, and release turns it into 7.
        grid.setKeyState('2', 2);
        assertEquals(7, grid.pressed[2]);
        grid.setKeyState('2', 1);
        assertEquals(1, grid.pressed[2]);
    }

    @Test
    public void checkCellReadsPulsedAndLatchedCells() {
        CellGrid grid = new CellGrid();
        grid.setKeyState(-5, 1);
        assertFalse(grid.checkCell(12));
        assertTrue(grid.checkCell(12 | PULSED));
        assertEquals(3, grid.pressed[12]);

        // A pressed value of 5 makes the pulsed read fail.
        grid.pressed[12] = 5;
        assertFalse(grid.checkCell(12 | PULSED));

        // A latched 1 satisfies the pulsed read without touching pressed.
        grid.latched[12] = 1;
        grid.pressed[12] = 0;
        assertTrue(grid.checkCell(12 | PULSED));
        assertEquals(0, grid.pressed[12]);
        assertTrue(grid.checkCell(12));
        grid.clear();
        assertFalse(grid.checkCell(12));
    }

    @Test
    public void sevenCountsAsInactive() {
        CellGrid grid = new CellGrid();
        grid.latched[4] = 7;
        assertFalse(grid.isActive(4));
        assertFalse(grid.hasActive());
        grid.latched[4] = 5;
        assertTrue(grid.isActive(4));
        assertTrue(grid.hasActive());
    }
}
