/*
 * Walks the options menu. Fire on the sound item switches it on and off. Fire on the level item
 * steps it from 3 to 4 and 5 and then wraps to 1. The cursor passes over rows that can't be
 * chosen. Both the item of id 25 and pound return to OPTIONS, index 1, in the main menu.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class OptionsTest {
  @Test
  public void soundTogglesLevelCyclesAndBackReturnsToOptions() {
    Phone.toMainMenu();
    Phone.choose(3);
    Phone.waitFor(() -> SudokuCanvas.menuItems[2].equals("SOUND OFF"));
    assertEquals("LEVEL 3", SudokuCanvas.menuItems[3]);
    Phone.pressAction(Canvas.FIRE);
    Phone.waitFor(() -> SudokuCanvas.menuItems[2].equals("SOUND ON"));
    Phone.pressAction(Canvas.FIRE);
    Phone.waitFor(() -> SudokuCanvas.menuItems[2].equals("SOUND OFF"));

    Phone.pressAction(Canvas.DOWN);
    int[] levels = { 4, 5, 1 };
    for (int i = 0; i < levels.length; i++) {
      Phone.pressAction(Canvas.FIRE);
      assertEquals(levels[i], SudokuCanvas.level);
    }

    // The cursor skips the "#" rows and, wrapping, the title.
    Phone.pressAction(Canvas.DOWN);
    // Down from the level item at 3 skips the "#" row at 4 and lands on 5; down from 5 wraps past
    // the title and the "#" row at 1 to 2.
    assertEquals(5, SudokuCanvas.menuIndex);
    Phone.pressAction(Canvas.DOWN);
    assertEquals(2, SudokuCanvas.menuIndex);
    Phone.pressAction(Canvas.UP);
    assertEquals(5, SudokuCanvas.menuIndex);
    Phone.pressAction(Canvas.UP);
    assertEquals(3, SudokuCanvas.menuIndex);

    // The only selectable indexes are 2, 3 and 5, so id 25 is the item at 5.
    Phone.choose(25);
    assertEquals(Phone.SCREEN_MAINMENU, SudokuCanvas.screenState);
    assertEquals(1, SudokuCanvas.menuIndex);
    // Reopening options and leaving with pound must also come back to OPTIONS.
    Phone.pressAction(Canvas.FIRE);
    Phone.press(Canvas.KEY_POUND);
    assertEquals(Phone.SCREEN_MAINMENU, SudokuCanvas.screenState);
    assertEquals(1, SudokuCanvas.menuIndex);
  }
}
