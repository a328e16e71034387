/*
 * Checks the hint on a hard puzzle. Star does nothing on a given cell. On an open cell, the hint
 * lists the digits that fit there. Once the cell's open neighbours hold all of those digits, the
 * left soft key reports that none fits.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class HintTest {
  private static final int LEFT_SOFT_KEY = -6;

  @Test
  public void theHintListsTheDigitsThatFitOrSaysNoneDoes() {
    Phone.toMainMenu();
    Phone.newGame(51);
    int[] cells = Phone.canvas.cells;

    int given = 0;
    while (cells[given] == 0) {
      given++;
    }
    Phone.moveCursorTo(given % 9, given / 9);
    Phone.press(Canvas.KEY_STAR);
    // Star on a given cell leaves the puzzle in play, state 1.
    assertEquals(1, SudokuCanvas.puzzleState);

    // A cell whose open neighbours can take every digit that its given ones lack.
    for (int target = 0; target < 81; target++) {
      if (cells[target] != 0) {
        continue;
      }
      String digits = "";
      String missing = "";
      for (int digit = 1; digit <= 9; digit++) {
        if (Phone.fits(cells, target, digit)) {
          digits += (digits.equals("") ? "" : ",") + digit;
          missing += digit;
        }
      }
      // A cell has 20 neighbours: 8 in its row, 8 in its column and 4 more in its box.
      int[] open = new int[20];
      int count = 0;
      for (int i = 0; i < 81; i++) {
        if (i != target && cells[i] == 0 && (i % 9 == target % 9 || i / 9 == target / 9
            || (i % 9 / 3 == target % 9 / 3 && i / 27 == target / 27))) {
          open[count++] = i;
        }
      }
      // Each missing digit needs a neighbour of its own, so a cell with too few open neighbours is
      // skipped.
      if (count < missing.length()) {
        continue;
      }

      Phone.moveCursorTo(target % 9, target / 9);
      Phone.press(Canvas.KEY_STAR);
      assertEquals(5, SudokuCanvas.puzzleState);
      // The wrapped lines, rejoined with spaces, must equal text 45 followed by the
      // comma-separated fitting digits.
      assertEquals(Strings.strings[45] + digits, String.join(" ", SudokuCanvas.wrappedLines));
      Phone.pressAction(Canvas.FIRE);
      assertEquals(1, SudokuCanvas.puzzleState);

      // Once each fitting digit sits in some open neighbour, no digit fits the target any more.
      for (int k = 0; k < missing.length(); k++) {
        Phone.enter(open[k] % 9, open[k] / 9, missing.charAt(k) - '0');
      }
      Phone.moveCursorTo(target % 9, target / 9);
      Phone.press(LEFT_SOFT_KEY);
      assertEquals(5, SudokuCanvas.puzzleState);
      assertEquals(Strings.strings[52], String.join(" ", SudokuCanvas.wrappedLines));
      return;
    }
    throw new AssertionError("no cell to test");
  }
}
