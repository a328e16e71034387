/**
 * The pixel offsets of the 9 columns and 9 rows of 17 px cells inside field.png. Cells are 1 px
 * apart, and 2 px apart where the 3x3 boxes meet.
 */
public final class CellLayout {
  public static int[] xs = { 2, 20, 38, 57, 75, 93, 112, 130, 148 };

  // The field is square.
  public static int[] ys = xs;
}
