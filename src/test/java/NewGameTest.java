import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class NewGameTest {
  private static final int INFO_ACTIVE = 3;

  @Test
  public void eachDifficultyEmptiesItsCountOfCellsFromAValidGrid() {
    Phone.toMainMenu();
    Phone.choose(2);
    assertArrayEquals(new String[] { "DIFFICULTY", "#", "EASY", "MEDIUM", "HARD" },
        SudokuCanvas.menuItems);
    Phone.press(Canvas.KEY_POUND);
    assertEquals(Phone.SCREEN_MAINMENU, SudokuCanvas.screenState);

    Phone.choose(2);
    Phone.choose(49);
    // The please-wait screen shows while the puzzle is made.
    assertEquals(INFO_ACTIVE, SudokuCanvas.gameState);
    Phone.waitFor(() -> SudokuCanvas.gameState == Phone.PLAY_ACTIVE
        && SudokuCanvas.puzzleState == 1);
    assertPuzzle(30, Phone.canvas.cells);

    Phone.press(Canvas.KEY_POUND);
    Phone.choose(16);
    Phone.waitFor(() -> SudokuCanvas.menuIds == SudokuCanvas.mainMenu);
    Phone.choose(2);
    Phone.pressAction(Canvas.DOWN);
    Phone.pressAction(Canvas.DOWN);
    // 5 selects here, and must not enter a digit in the new puzzle.
    Phone.press(Canvas.KEY_NUM5);
    Phone.waitFor(() -> SudokuCanvas.gameState == Phone.PLAY_ACTIVE
        && SudokuCanvas.puzzleState == 1);
    assertPuzzle(54, Phone.canvas.cells);
  }

  /** empty cells are 0 and the others given digits, from a grid whose every digit fits. */
  private static void assertPuzzle(int empty, int[] cells) {
    int[] grid = cells.clone();
    int count = 0;
    for (int i = 0; i < 81; i++) {
      if (grid[i] == 0) {
        count++;
      } else {
        assertTrue(grid[i] > 128 && grid[i] <= 128 + 9);
        assertTrue(Phone.fits(grid, i, grid[i] & 127));
      }
    }
    assertEquals(empty, count);
    assertTrue(Phone.solve(grid));
  }
}
