/**
 * What the phone can do. The game asks about sound, and offers to switch it, only on a phone that
 * can play sound.
 */
public final class Settings {
  private static boolean soundSupported;

  /**
   * A phone with the MIDP media API sets microedition.media.version.
   */
  public Settings() {
    soundSupported = System.getProperty("microedition.media.version") != null;
  }

  public static boolean isEnabled() {
    return soundSupported;
  }
}
