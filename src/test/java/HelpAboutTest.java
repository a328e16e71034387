/*
 * Opens the two long texts from the main menu and checks that each one is word-wrapped to fit the
 * text box. The first text is also scrolled to both ends, and fire must return to the menu item
 * that opened each text.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class HelpAboutTest {
  // The text box's inner width on the 176 px screen.
  private static final int TEXT_WIDTH = 176 - (8 + 4) - 8 - 8;

  @Test
  public void textsWrapToTheBoxScrollAndGoBackToTheirItem() {
    Phone.toMainMenu();
    Phone.choose(4);
    String[] lines = SudokuCanvas.wrappedLines;
    assertWrapped(Strings.strings[1], lines);
    // The scroll bound below implies the box shows 9 lines, so a text with more than 9 lines has
    // to scroll.
    assertTrue(lines.length > 9);
    Phone.pressAction(Canvas.UP);
    assertEquals(0, SudokuCanvas.scrollOffset);
    // This makes lines.length - 8 presses, one more than the largest offset, so the offset has to
    // stop at lines.length - 9; the earlier up at the top had to leave it at 0.
    for (int i = 0; i <= lines.length - 9; i++) {
      Phone.pressAction(Canvas.DOWN);
    }
    assertEquals(lines.length - 9, SudokuCanvas.scrollOffset);
    Phone.pressAction(Canvas.FIRE);
    assertEquals(Phone.SCREEN_MAINMENU, SudokuCanvas.screenState);
    assertEquals(4, SudokuCanvas.menuIds[SudokuCanvas.menuIndex]);

    Phone.choose(5);
    assertWrapped(Strings.strings[0], SudokuCanvas.wrappedLines);
    Phone.pressAction(Canvas.FIRE);
    assertEquals(Phone.SCREEN_MAINMENU, SudokuCanvas.screenState);
    assertEquals(5, SudokuCanvas.menuIds[SudokuCanvas.menuIndex]);
  }

  /** Each line fits the box, and the lines hold the whole text: breaks fall on spaces. */
  private static void assertWrapped(String text, String[] lines) {
    StringBuffer joined = new StringBuffer();
    for (int i = 0; i < lines.length; i++) {
      int width = 0;
      for (int k = 0; k < lines[i].length(); k++) {
        int glyph = SudokuCanvas.charset.indexOf(lines[i].charAt(k));
        // Charset character k is drawn with font frame 15 + k; a character outside the charset is
        // counted as 5 px wide.
        width += glyph < 0 ? 5 : SudokuCanvas.fontSheet.images[15 + glyph].getWidth();
      }
      assertTrue(lines[i], width <= TEXT_WIDTH);
      joined.append(i == 0 ? "" : " ").append(lines[i]);
    }
    // Joining the lines with single spaces must give back the text with its line breaks turned to
    // spaces, so each break consumed exactly one space or line break.
    assertEquals(text.replace('\n', ' '), joined.toString());
  }
}
