import javax.microedition.lcdui.Graphics;

/**
 * The cursor that marks the selected cell, drawn with two frames of a sprite sheet.
 */
public final class Cursor {
  // The cursor's frames 0 and 1 are the sheet's frames 9 and 10.
  private static final int FIRST_FRAME = 9;

  public static Graphics graphics;

  public final SpriteSheet sheet;
  public int x;
  public int y;
  public int frame;
  public boolean visible;

  public Cursor(SpriteSheet sheet, int x, int y, int frame, boolean visible) {
    this.sheet = sheet;
    moveTo(x, y);
    setFrame(frame, visible);
  }

  public void setFrame(int frame, boolean visible) {
    this.frame = frame;
    this.visible = visible;
  }

  public void moveTo(int x, int y) {
    this.x = x;
    this.y = y;
  }

  public void draw() {
    if (visible) {
      graphics.drawImage(sheet.images[FIRST_FRAME + frame], x, y,
          Graphics.LEFT | Graphics.TOP);
    }
  }
}
