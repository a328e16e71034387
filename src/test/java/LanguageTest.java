/*
 * Checks that choosing the second language item loads the Russian texts into the main menu items.
 */
import static org.junit.Assert.assertArrayEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class LanguageTest {
  @Test
  public void theRussianItemLoadsTheRussianTexts() {
    Phone.toLanguageMenu();
    Phone.pressAction(Canvas.DOWN);
    Phone.pressAction(Canvas.FIRE);
    Phone.waitFor(() -> SudokuCanvas.screenState == Phone.SCREEN_MAINMENU);
    assertArrayEquals(new String[] { "НОВАЯ ИГРА", "НАСТРОЙКИ", "ПОМОЩЬ", "ОБ ИГРЕ", "ВЫХОД" },
        SudokuCanvas.menuItems);
  }
}
