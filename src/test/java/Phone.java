import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator with no display, in the test's own JVM, and presses its keys as
 * a player does. Record stores are files in a home folder of the JVM's own.
 */
final class Phone {
  // SudokuCanvas's game states and screens, which it keeps private.
  static final int EXIT = -1;
  static final int SPLASH_LOADING = 1;
  static final int PLAY_ACTIVE = 4;
  static final int SCREEN_MAINMENU = 1;
  static final int SCREEN_LANGUAGE = 15;

  static SudokuCanvas canvas;

  static {
    try {
      System.setProperty("user.home",
          Files.createTempDirectory(new File("target").toPath(), "home").toString());
    } catch (IOException e) {
      throw new AssertionError(e);
    }
  }

  static void start() {
    Headless.main(new String[] { "--rms", "file", "--appclassloader", "system", "Main" });
    waitFor(() -> Main.midlet != null
        && Display.getDisplay(Main.midlet).getCurrent() instanceof SudokuCanvas);
    canvas = (SudokuCanvas) Display.getDisplay(Main.midlet).getCurrent();
  }

  /** Starts the game and skips the splash screens. */
  static void toLanguageMenu() {
    start();
    waitFor(() -> SudokuCanvas.gameState == SPLASH_LOADING);
    pressAction(Canvas.FIRE);
    waitFor(() -> SudokuCanvas.screenState == SCREEN_LANGUAGE);
  }

  /** Starts the game on a phone with no sound and picks English. */
  static void toMainMenu() {
    toLanguageMenu();
    pressAction(Canvas.FIRE);
    waitFor(() -> SudokuCanvas.screenState == SCREEN_MAINMENU);
  }

  /** Presses and releases a key, then waits until a whole frame has taken it. */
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

  /** Moves down the current menu to the item with the given text id and selects it. */
  static void choose(int id) {
    for (int i = 0; SudokuCanvas.menuIds[SudokuCanvas.menuIndex] != id; i++) {
      if (i == SudokuCanvas.menuIds.length) {
        throw new AssertionError("no item " + id);
      }
      pressAction(Canvas.DOWN);
    }
    pressAction(Canvas.FIRE);
  }

  /** From the main menu, starts a puzzle of the given difficulty: 49 easy, 50 medium, 51 hard. */
  static void newGame(int difficultyId) {
    choose(2);
    choose(difficultyId);
    waitFor(() -> SudokuCanvas.gameState == PLAY_ACTIVE && SudokuCanvas.puzzleState == 1);
  }

  static void moveCursorTo(int x, int y) {
    for (int i = 0; i < 8; i++) {
      if (SudokuCanvas.cursorX != x) {
        pressAction(SudokuCanvas.cursorX < x ? Canvas.RIGHT : Canvas.LEFT);
      }
      if (SudokuCanvas.cursorY != y) {
        pressAction(SudokuCanvas.cursorY < y ? Canvas.DOWN : Canvas.UP);
      }
    }
  }

  /** Puts a digit, or 0 to clear, in the cell at (x, y). */
  static void enter(int x, int y, int digit) {
    moveCursorTo(x, y);
    press(Canvas.KEY_NUM0 + digit);
  }

  /** Whether the digit may stand at cell i: no cell in its row, column or box holds it. */
  static boolean fits(int[] cells, int i, int digit) {
    int x = i % 9;
    int y = i / 9;
    for (int k = 0; k < 9; k++) {
      int box = (y / 3 * 3 + k / 3) * 9 + x / 3 * 3 + k % 3;
      if ((k != x && (cells[y * 9 + k] & 127) == digit)
          || (k != y && (cells[k * 9 + x] & 127) == digit)
          || (box != i && (cells[box] & 127) == digit)) {
        return false;
      }
    }
    return true;
  }

  /** Fills the empty cells so that every digit fits; false when that can't be done. */
  static boolean solve(int[] cells) {
    for (int i = 0; i < 81; i++) {
      if (cells[i] == 0) {
        for (int digit = 1; digit <= 9; digit++) {
          cells[i] = digit;
          if (fits(cells, i, digit) && solve(cells)) {
            return true;
          }
        }
        cells[i] = 0;
        return false;
      }
    }
    return true;
  }

  /** From the main menu, turns sound on, takes the level from 3 to 4 and exits with YES. */
  static void changeSettingsAndExit() {
    choose(3);
    pressAction(Canvas.FIRE);
    pressAction(Canvas.DOWN);
    pressAction(Canvas.FIRE);
    press(Canvas.KEY_POUND);
    choose(6);
    choose(12);
    waitForExit();
  }

  /** Waits until the game's thread has ended, which it does by calling destroyApp. */
  static void waitForExit() {
    for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
      for (StackTraceElement frame : thread.getValue()) {
        if (frame.getClassName().equals("SudokuCanvas") && frame.getMethodName().equals("run")) {
          try {
            thread.getKey().join(30000);
          } catch (InterruptedException e) {
            throw new AssertionError(e);
          }
        }
      }
    }
  }

  static byte[] savedRecord() {
    try {
      RecordStore store = RecordStore.openRecordStore("VMSUDOKUM", false);
      byte[] record = store.getRecord(1);
      store.closeRecordStore();
      return record;
    } catch (RecordStoreException e) {
      throw new AssertionError(e);
    }
  }

  static void waitFor(BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 30000;
    while (true) {
      synchronized (canvas == null ? Phone.class : canvas) {
        if (condition.getAsBoolean()) {
          return;
        }
      }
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
