/*
 * Checks the start-up: the splash pictures and the clock load, and fire skips the splash screens
 * to the language menu. By then the font and digit sheets, both backgrounds, the field and the
 * cursor have all been created.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest {
  @Test
  public void splashScreensAndClockLeadToTheLanguageMenu() {
    Phone.start();
    Phone.waitFor(() -> SudokuCanvas.gameState == Phone.SPLASH_LOADING);
    for (Image image : SudokuCanvas.splashImages) {
      assertNotNull(image);
    }
    assertNotNull(SudokuCanvas.clockImage);

    // Fire skips the splash screens.
    Phone.pressAction(Canvas.FIRE);
    Phone.waitFor(() -> SudokuCanvas.screenState == Phone.SCREEN_LANGUAGE);
    assertArrayEquals(new String[] { "ENGLISH", "\u0420\u0423\u0421\u0421\u041A\u0418\u0419" },
        SudokuCanvas.menuItems);
    // Each frame count is the first byte of that sheet's .dat file, and HelpAboutTest reads glyphs
    // from font frame 15 on.
    assertEquals(128, SudokuCanvas.fontSheet.images.length);
    assertEquals(21, SudokuCanvas.digitSheet.images.length);
    assertNotNull(SudokuCanvas.gameBackground);
    assertNotNull(SudokuCanvas.menuBackground);
    assertNotNull(SudokuCanvas.fieldImage);
    assertNotNull(SudokuCanvas.cursor);
  }
}
