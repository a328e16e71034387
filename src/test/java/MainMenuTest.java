/*
 * Checks the main menu's five English items and that the selection wraps around at both ends.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class MainMenuTest {
  @Test
  public void upAndDownMoveAndWrapAtTheEnds() {
    Phone.toMainMenu();
    assertArrayEquals(new String[] { "NEW GAME", "OPTIONS", "HELP", "ABOUT", "EXIT" },
        SudokuCanvas.menuItems);
    assertEquals(0, SudokuCanvas.menuIndex);
    // Up from item 0 goes to item 4, the last, and down from there wraps back to 0.
    Phone.pressAction(Canvas.UP);
    assertEquals(4, SudokuCanvas.menuIndex);
    Phone.pressAction(Canvas.DOWN);
    assertEquals(0, SudokuCanvas.menuIndex);
    Phone.pressAction(Canvas.DOWN);
    assertEquals(1, SudokuCanvas.menuIndex);
  }
}
