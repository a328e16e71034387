/*
 * Plays an easy puzzle. The cursor stops at the board's edges. A clashing digit still goes into an
 * open cell but switches the cursor to frame 1, and a fitting digit switches it back. 0 clears the
 * cell, and a given cell ignores digits.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class PlayTest {
  @Test
  public void digitsGoInOpenCellsAndTheCursorShowsAClash() {
    Phone.toMainMenu();
    Phone.newGame(49);
    int[] cells = Phone.canvas.cells;

    // The cursor stops at the edges.
    Phone.pressAction(Canvas.UP);
    Phone.pressAction(Canvas.LEFT);
    assertEquals(0, SudokuCanvas.cursorX);
    assertEquals(0, SudokuCanvas.cursorY);
    Phone.moveCursorTo(8, 8);
    Phone.pressAction(Canvas.DOWN);
    Phone.pressAction(Canvas.RIGHT);
    assertEquals(8, SudokuCanvas.cursorX);
    assertEquals(8, SudokuCanvas.cursorY);

    int open = 0;
    while (cells[open] != 0) {
      open++;
    }
    int given = 0;
    while (cells[given] == 0) {
      given++;
    }
    // The solved copy gives a digit that fits the open cell; the first digit for which fits fails
    // is one that clashes there.
    int[] solution = cells.clone();
    Phone.solve(solution);
    int fitting = solution[open];
    int clashing = 1;
    while (Phone.fits(cells, open, clashing)) {
      clashing++;
    }

    Phone.enter(open % 9, open / 9, clashing);
    assertEquals(clashing, cells[open]);
    Phone.waitFor(() -> SudokuCanvas.cursor.frame == 1);
    Phone.press(Canvas.KEY_NUM0 + fitting);
    assertEquals(fitting, cells[open]);
    Phone.waitFor(() -> SudokuCanvas.cursor.frame == 0);
    Phone.press(Canvas.KEY_NUM0);
    assertEquals(0, cells[open]);

    int givenDigit = cells[given];
    // A given cell holds 128 plus its digit, e.g. 133 for 5, and 133 % 9 + 1 = 8; for every digit
    // 1 to 9 this differs from the cell's own digit, so an unchanged value shows the key was
    // ignored.
    Phone.enter(given % 9, given / 9, givenDigit % 9 + 1);
    assertEquals(givenDigit, cells[given]);
  }
}
