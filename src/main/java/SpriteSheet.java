import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Frames cut from one picture. "/" + name + ".dat" lists them: one byte with the number of
 * frames, then for each frame a byte for its width and one for its height, and with offsets also
 * three signed offset bytes, its y offset first. The frames stand side by side in the picture,
 * left to right or top to bottom, spacing px apart.
 */
public final class SpriteSheet {
  public Image[] images;

  /**
   * Three offsets a frame, stored from the last frame back, so frame k's y offset is at
   * offsets.length - 1 - 3 * k.
   */
  public int[] offsets;

  /**
   * @param name the resource name of the data file and, when picture is null, of the PNG
   * @param picture the picture the frames are cut from, or null to load "/" + name + ".png"
   * @param spacing the gap between two frames in the picture
   * @param withOffsets whether the data file holds each frame's offsets
   * @param vertical whether the frames run top to bottom, not left to right
   */
  public SpriteSheet(String name, Image picture, int spacing,
      boolean withOffsets, boolean vertical) {
    try {
      if (picture == null) {
        picture = Image.createImage("/" + name + ".png");
      }
      DataInputStream is = new DataInputStream(
          getClass().getResourceAsStream("/" + name + ".dat"));
      int count = is.readUnsignedByte();
      int recordSize = withOffsets ? 5 : 2;
      byte[] data = new byte[count * recordSize];
      SudokuCanvas.readFully(is, data, 0);
      is.close();

      images = new Image[count];
      offsets = new int[count * 3];
      int x = 0;
      int y = 0;
      for (int k = 0; k < count; k++) {
        int record = k * recordSize;
        int width = data[record] & 255;
        int height = data[record + 1] & 255;
        images[k] = Image.createImage(picture, x, y, width, height,
            Sprite.TRANS_NONE);
        if (withOffsets) {
          for (int i = 0; i < 3; i++) {
            offsets[offsets.length - 1 - 3 * k - i] = data[record + 2 + i];
          }
        }
        if (vertical) {
          y += height + spacing;
        } else {
          x += width + spacing;
        }
      }
    } catch (IOException e) {
    }
  }
}
