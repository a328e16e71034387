/*
 * Checks the pause menu on a phone with sound. Pound during play opens it on CONTINUE, and the
 * item of id 7 switches sound on. Pressing 5 resumes play without entering a digit. The right soft
 * key opens the menu again, and id 16 leaves for the main menu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class PauseTest {
  private static final int RIGHT_SOFT_KEY = -7;

  @Test
  public void pauseMenuContinuesTogglesSoundAndLeavesForTheMainMenu() {
    // Settings reads this property, so it has to be set before the game starts; the sound question
    // then appears, and id 13 answers it leaving sound off.
    System.setProperty("microedition.media.version", "1.1");
    Phone.toLanguageMenu();
    Phone.pressAction(Canvas.FIRE);
    Phone.choose(13);
    assertEquals(0, SudokuCanvas.soundEnabled);
    Phone.newGame(49);
    int[] cells = Phone.canvas.cells;
    int open = 0;
    while (cells[open] != 0) {
      open++;
    }
    Phone.moveCursorTo(open % 9, open / 9);

    Phone.press(Canvas.KEY_POUND);
    assertEquals(2, SudokuCanvas.puzzleState);
    assertArrayEquals(new String[] { "PAUSE", "#", "CONTINUE", "SOUND OFF", "MAIN MENU" },
        SudokuCanvas.menuItems);
    assertEquals(2, SudokuCanvas.menuIndex);
    Phone.choose(7);
    assertEquals(1, SudokuCanvas.soundEnabled);
    Phone.waitFor(() -> SudokuCanvas.menuItems[3].equals("SOUND ON"));

    // 5 selects CONTINUE, and must not enter a digit.
    Phone.pressAction(Canvas.UP);
    Phone.press(Canvas.KEY_NUM5);
    assertEquals(1, SudokuCanvas.puzzleState);
    // Waiting two frames gives a stray 5 time to reach the open cell before the cell is checked.
    int frame = SudokuCanvas.frameCounter;
    Phone.waitFor(() -> SudokuCanvas.frameCounter > frame + 1);
    assertEquals(0, cells[open]);

    Phone.press(RIGHT_SOFT_KEY);
    // The right soft key opens the same pause menu, again on CONTINUE.
    assertEquals(2, SudokuCanvas.menuIndex);
    Phone.choose(16);
    Phone.waitFor(() -> SudokuCanvas.menuIds == SudokuCanvas.mainMenu);
  }
}
