/*
 * Fills an easy puzzle from its solution up to the last open cell. A full board with a clash stays
 * in play, state 1, and the right last digit moves the puzzle to state 4.
 */
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class SolvedTest {
  @Test
  public void theLastRightDigitSolvesThePuzzle() {
    Phone.toMainMenu();
    Phone.newGame(49);
    int[] cells = Phone.canvas.cells;
    int[] solution = cells.clone();
    Phone.solve(solution);
    int last = 80;
    while (cells[last] != 0) {
      last--;
    }
    for (int i = 0; i < last; i++) {
      if (cells[i] == 0) {
        Phone.enter(i % 9, i / 9, solution[i]);
      }
    }
    // A full board with a clash is not solved.
    Phone.enter(last % 9, last / 9, solution[last] % 9 + 1);
    assertEquals(1, SudokuCanvas.puzzleState);
    Phone.press(Canvas.KEY_NUM0 + solution[last]);
    assertEquals(4, SudokuCanvas.puzzleState);
    int[] solved = cells.clone();
    // The cells change some time after the puzzle is solved; once they have, fire leads back to
    // the main menu.
    Phone.waitFor(() -> !Arrays.equals(solved, cells));

    Phone.pressAction(Canvas.FIRE);
    Phone.waitFor(() -> SudokuCanvas.menuIds == SudokuCanvas.mainMenu);
  }
}
