import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that the phone starts. It creates the one SudokuCanvas, which shows itself and runs
 * the game.
 */
public final class Main extends MIDlet {
  public static Main midlet;

  /**
   * Also called when the phone resumes the game after pauseApp, so the canvas is created only on
   * the first call.
   */
  protected void startApp() {
    if (midlet == null) {
      midlet = this;
      new SudokuCanvas();
    }
  }

  protected void pauseApp() {
  }

  /**
   * Saves the settings and tells the phone the MIDlet has ended.
   */
  protected void destroyApp(boolean unconditional) {
    SudokuCanvas.saveRecord();
    notifyDestroyed();
  }
}
