import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class SettingsTest {
  @Test
  public void theFirstStartWritesLevel3AndAStartReadsWhatTheLastExitSaved() {
    Phone.toMainMenu();
    assertArrayEquals(new byte[] { 0, 1, 3, 0 }, Phone.savedRecord());
    assertEquals(3, SudokuCanvas.level);

    Phone.choose(3);
    Phone.pressAction(Canvas.FIRE);
    Phone.pressAction(Canvas.DOWN);
    Phone.pressAction(Canvas.FIRE);
    Phone.press(Canvas.KEY_POUND);
    Phone.choose(6);
    Phone.choose(12);
    Phone.waitForExit();

    // A new start, with the static state a new JVM would have.
    Main.midlet = null;
    SudokuCanvas.soundEnabled = 0;
    SudokuCanvas.level = 0;
    Phone.toMainMenu();
    assertEquals(1, SudokuCanvas.soundEnabled);
    assertEquals(4, SudokuCanvas.level);
  }
}
