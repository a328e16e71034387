/*
 * Checks the exit question reached from the main menu. Declining it, with the item of id 13 or
 * with the pound key, leaves the main menu on its fifth item. Accepting it ends the game after
 * saving the changed settings.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ExitTest {
  @Test
  public void noAndPoundGoBackAndYesSavesTheSettings() {
    Phone.toMainMenu();
    Phone.choose(6);
    assertEquals("EXIT THE GAME?", SudokuCanvas.menuItems[0]);
    Phone.choose(13);
    assertEquals(Phone.SCREEN_MAINMENU, SudokuCanvas.screenState);
    assertEquals(4, SudokuCanvas.menuIndex);
    // Fire on the fifth item asks the question again, so pound is tested from the same place.
    Phone.pressAction(Canvas.FIRE);
    Phone.press(Canvas.KEY_POUND);
    assertEquals(Phone.SCREEN_MAINMENU, SudokuCanvas.screenState);
    assertEquals(4, SudokuCanvas.menuIndex);

    Phone.changeSettingsAndExit();
    assertEquals(Phone.EXIT, SudokuCanvas.gameState);
    // destroyApp saves sound, the saved level and the level.
    assertArrayEquals(new byte[] { 1, 1, 4, 0 }, Phone.savedRecord());
  }
}
