import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator with no display, in the test's own JVM, and presses its keys as
 * a player does.
 */
final class Phone {
  // SudokuCanvas's game states and screens, which it keeps private.
  static final int SPLASH_LOADING = 1;
  static final int MENU_ACTIVE = 2;
  static final int PLAY_ACTIVE = 4;
  static final int SCREEN_MAINMENU = 1;
  static final int SCREEN_LANGUAGE = 15;

  static SudokuCanvas canvas;

  static SudokuCanvas start() {
    System.setProperty("java.awt.headless", "true");
    Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "Main" });
    waitFor(() -> Main.midlet != null
        && Display.getDisplay(Main.midlet).getCurrent() instanceof SudokuCanvas);
    canvas = (SudokuCanvas) Display.getDisplay(Main.midlet).getCurrent();
    return canvas;
  }

  /** Presses and releases a key, then waits until a frame has taken it. */
  static void press(int keyCode) {
    waitFor(() -> !canvas.keyWasReleased);
    synchronized (canvas) {
      canvas.keyPressed(keyCode);
      canvas.keyReleased(keyCode);
    }
    waitFor(() -> !canvas.keyWasReleased);
  }

  static void pressAction(int gameAction) {
    press(canvas.getKeyCode(gameAction));
  }

  static void waitFor(BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 20000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out");
      }
      try {
        Thread.sleep(5);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }
}
