/*
 * Checks that a phone reporting the media API is asked about sound after the language choice, with
 * YES selected. YES must turn sound on and open the main menu.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class SoundQuestionTest {
  @Test
  public void aPhoneWithSoundAsksAndYesTurnsSoundOn() {
    System.setProperty("microedition.media.version", "1.1");
    Phone.toLanguageMenu();
    Phone.pressAction(Canvas.FIRE);
    assertEquals("SOUND?", SudokuCanvas.menuItems[0]);
    assertEquals("YES", SudokuCanvas.menuItems[SudokuCanvas.menuIndex]);
    Phone.pressAction(Canvas.FIRE);
    assertEquals(Phone.SCREEN_MAINMENU, SudokuCanvas.screenState);
    assertEquals(1, SudokuCanvas.soundEnabled);
  }
}
