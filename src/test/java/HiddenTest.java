/*
 * Checks that hideNotify stops the frame counter for 300 ms and that showNotify lets it count
 * again.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HiddenTest {
  @Test
  public void hideNotifyStopsTheFramesAndShowNotifyGoesOn() throws InterruptedException {
    Phone.toMainMenu();
    int frame;
    // Holding the canvas lock means no frame can count between hiding and reading the counter.
    synchronized (Phone.canvas) {
      Phone.canvas.hideNotify();
      frame = SudokuCanvas.frameCounter;
    }
    Thread.sleep(300);
    assertEquals(frame, SudokuCanvas.frameCounter);
    Phone.canvas.showNotify();
    Phone.waitFor(() -> SudokuCanvas.frameCounter > frame);
  }
}
