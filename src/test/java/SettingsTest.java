/*
 * Checks that a first start saves sound off and level 3. A second start must read back sound on
 * and level 4, which the last exit saved.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SettingsTest {
  @Test
  public void theFirstStartWritesLevel3AndAStartReadsWhatTheLastExitSaved() {
    Phone.toMainMenu();
    assertArrayEquals(new byte[] { 0, 1, 3, 0 }, Phone.savedRecord());
    assertEquals(3, SudokuCanvas.level);

    Phone.changeSettingsAndExit();

    // A new start, with the static state a new JVM would have.
    Main.midlet = null;
    SudokuCanvas.soundEnabled = 0;
    SudokuCanvas.level = 0;
    Phone.toMainMenu();
    assertEquals(1, SudokuCanvas.soundEnabled);
    assertEquals(4, SudokuCanvas.level);
  }
}
