import java.io.DataInputStream;
import java.io.IOException;

/**
 * The texts of the current language, indexed by id. A language file holds one UTF-8 text a line,
 * in id order, and '|' stands for a line break inside a text.
 */
public final class Strings {
  public static String[] strings;

  public static void load(String name) throws IOException {
    DataInputStream is =
        new DataInputStream(Strings.class.getResourceAsStream(name));
    // readFully stops at the end of the file or of the buffer, so the buffer grows until the file
    // ends inside it. UTF-8 text holds no zero byte, so the text ends at the first one.
    byte[] buffer = new byte[0];
    do {
      byte[] larger = new byte[buffer.length + 1024];
      System.arraycopy(buffer, 0, larger, 0, buffer.length);
      SudokuCanvas.readFully(is, larger, buffer.length);
      buffer = larger;
    } while (buffer[buffer.length - 1] != 0);
    is.close();
    int length = 0;
    while (buffer[length] != 0) {
      length++;
    }
    String text = new String(buffer, 0, length, "UTF-8");

    int count = 1;
    for (int i = text.indexOf('\n'); i != -1; i = text.indexOf('\n', i + 1)) {
      count++;
    }
    String[] loaded = new String[count];
    int start = 0;
    for (int i = 0; i < count; i++) {
      int end = text.indexOf('\n', start);
      if (end == -1) {
        end = text.length();
      }
      loaded[i] = text.substring(start, end).replace('|', '\n');
      start = end + 1;
    }
    strings = loaded;
  }
}
