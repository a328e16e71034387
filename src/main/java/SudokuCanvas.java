/*
 * Runs a Sudoku game on a MIDP canvas. A background thread keeps requesting a repaint and waiting,
 * and each paint that comes at least 25 ms after the last frame advances one frame: it dispatches
 * on gameState and draws into an off-screen image, which is then copied to the screen. The states
 * lead from splash images through a one-time resource load to a menu system, where screenState
 * picks the sub-screen, and from the difficulty menu through an intro frame into play. Key events
 * only set static flags and the last key code, which the next frame reads and clears. Play keeps
 * the board in cells, fills it by random placement, blanks cells by difficulty and checks rows,
 * columns and boxes through canPlace, while the sound flag and level persist in a record store.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Acts as both the view and the game loop: this instance is the Runnable whose thread drives
 * paint. Most state is held in static fields shared with the static drawing helpers.
 */
public final class SudokuCanvas extends Canvas implements Runnable {
  /**
   * Top-level state, one of the EXIT to LOCKED constants; it is assigned only inside setState, so
   * the LOCKED rule there always holds.
   */
  public static int gameState;
  /**
   * Raw code of the most recent press. Play reads it for digit entry and sets it to -1 once used;
   * clearKeys leaves it alone.
   */
  public static int lastKeyCode;
  /**
   * Per-frame input flags set in keyPressed and reset by clearKeys. selectKey is raised together
   * with fireKey or starKey, so screens can test a single flag for confirm.
   */
  public static boolean upKey;
  public static boolean downKey;
  public static boolean leftKey;
  public static boolean rightKey;
  public static boolean fireKey;
  public static boolean starKey;
  public static boolean backKey;
  public static boolean selectKey;
  /**
   * Set on key release. While it is true keyPressed ignores presses, and paint clears every flag
   * after the next frame, so a press is seen by at least one frame.
   */
  public boolean keyWasReleased = false;

  /**
   * 81 cells in row-major order, index x + y * 9. 0 is empty, 1 to 9 is a player entry, and
   * FIXED_FLAG plus the digit is a given; for example 133 is a fixed 5.
   */
  public int[] cells; // Game matrix
  public static Random random;
  /**
   * Resource names, loaded in initLoading with "/" before and ".png" after; the index lines up
   * with screenColors.
   */
  public static final String[] splashNames = { "logo2", "logo", "title" };
  public static Image gameBackground;
  public static Image fieldImage;
  public static Image menuBackground;
  public static Cursor cursor;
  public static Image[] splashImages;
  /**
   * Frame counter shared by several states: it times the splash, and acts as a zero or non-zero
   * flag for the two-frame intro and loading steps.
   */
  public static int stateTicks;
  /**
   * Index of the splash image being shown; initLoading starts it at 1.
   */
  public static int splashIndex;
  /**
   * Fill colour behind each splash image, indexed by splashIndex.
   */
  public static final int[] screenColors = { 0x000000, 0xffffff, 0x000000 };
  public static int screenWidth;
  public static int screenHeight;

  // The heights of the top and bottom panels
  // that the menus are centred between
  public static int topOffset;
  public static int bottomOffset;
  /**
   * Off-screen image that every state draws into through graphics; paint copies it to the screen
   * after updateState.
   */
  public Image backBuffer;
  /**
   * Incremented once per processed frame. It drives the menu cursor wobble, the scrolling menu
   * background and the solved-board animation.
   */
  public static int frameCounter;
  /**
   * Graphics of backBuffer, also handed to Cursor.
   */
  public static Graphics graphics;
  /**
   * Holds the panel border tiles at 0 to 7, scroll arrows at 9 and 10, softkey images at 11 and
   * 12, menu cursor arrows at 13 and 14, and one glyph per charset character from image 15 on.
   */
  public static SpriteSheet fontSheet;
  /**
   * Board digits: given values use images 0 to 8 and player entries use 12 to 20. The sheet is
   * also passed to Cursor.
   */
  public static SpriteSheet digitSheet;
  /**
   * Row of menuItems and menuIds that is highlighted.
   */
  public static int menuIndex;
  /**
   * String id of the highlighted item, refreshed by handleMenuNav before keys are read; screens
   * compare it with ids to act on select.
   */
  public static int menuAction;
  /**
   * The id array the current menu was built from; setMenu compares it by reference.
   */
  public static int[] menuIds;
  public static String[] menuItems; // menu items to display
  public static Settings settings;
  public static int puzzleState; // 0 is new, 1 is playing, 2 is the pause
                                 // menu, 4 is solved and 5 shows a hint.
  public static int difficulty; // 0 is easy etc.
  public static int newScore; // the score shown in the name entry row.
  /**
   * Moment play last entered state 1. elapsedMillis adds each stretch when play leaves state 1.
   */
  public static long timerStart;
  public static long elapsedMillis;
  public boolean timerRunning = false; // whether the timer is running or not.
  /**
   * 12 ints hold 6 pairs. The leaderboard draws the first 5; the sixth takes the entry pushed down
   * when a score is inserted.
   */
  public static int[] scoreList; // pairs of score and name.
  public static String[] wrappedLines; // wrapped lines for the text boxes.
  public static int letterSlot; // the position of the letter slot in an input
                                // string.
  public static int enteredLetter; // the inputted letter in an input string.
  public static int blinkTick; // used to blink the letter slot.
  public static int insertIndex; // the position to insert the new entry into
                                 // the score list.
  public static int cursorX; // x location of cursor
  public static int cursorY; // y location of cursor
  /**
   * The lowest byte holds the first letter.
   */
  public static int enteredName; // entered letters, one per byte.
  public static int scrollOffset; // the offset for the text scroll wheel.
  /**
   * Besides the SCREEN_ constants, 0 is a setup pass, and 3 and 4 are the two text screens reached
   * from main menu items 4 and 5.
   */
  public static int screenState; // what the menu is showing currently.
  /**
   * 1 is on and 0 is off. It is toggled with ^= 1 and saved as byte 0 of the record.
   */
  public static int soundEnabled;
  /**
   * Cycles through 1 to 5 in options, defaults to 3 in a new store, and is saved as byte 2 of the
   * record.
   */
  public static int level;
  /**
   * Saved as byte 1 of the record; a new store starts it at 1.
   */
  public static int savedLevel;

  public static int textIndent; // used to center the text in the middle of the
                                // screen.
  public static Image clockImage;
  /**
   * When set, the menu setup pass opens the name entry screen instead of the main menu. Each
   * resource-load pass resets it.
   */
  public boolean nameEntryRequested;
  /**
   * Makes the next menu setup pass show string 39 in a text box once; the flag then clears itself.
   */
  public boolean loadRequested;
  /**
   * Set while the canvas is not shown; paint then skips frame updates.
   */
  public boolean hidden;
  /**
   * Handshake between run and paint: run sets it and waits, and paint clears it and notifies.
   */
  public boolean repaintPending = false;

  // Number of blank frames painted before
  // the game starts
  public int paintCountdown = 10;

  /**
   * Set after the splash so that the first menu pass builds the language list.
   */
  public boolean showLanguageMenu;

  /**
   * Order of the font glyphs: the character at position p is fontSheet image 15 + p. measureText
   * gives unlisted characters no width, and drawChar draws nothing for them.
   */
  public static String charset =
      "!\u00A1\"\'():.?\u00BF,*-0123456789\u00C4\u00D6\u00DC\u00C0\u00C9\u00C8\u00CA\u00DBABCDEFGHIJKLMNOPQRSTUVWXYZ\u00CC\u00D2\u00D9\u00C1\u00CD\u0410\u0411\u0412\u0413\u0414\u0415\u0416\u0417\u0418\u0419\u041A\u041B\u041C\u041D\u041E\u041F\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042A\u042B\u042C\u042D\u042E\u042F\u00D3\u00DA\u00C3\u00C7\u00D5\u0104\u0106\u0118\u0141\u0143\u015A\u017B\u0179\u011E\u0130\u015E\u00D1\u00a9";

  /**
   * Pairs of display name and resource code. The code selects /<code>.lng, so menu row 1 loads
   * /ru.lng.
   */
  public static String[] languages =
      new String[] { "ENGLISH", "en", "\u0420\u0423\u0421\u0421\u041A\u0418\u0419", "ru" };

  /**
   * Menu arrays hold indexes into Strings.strings, and each index is also the id reported as
   * menuAction.
   */
  public final static int[] mainMenu = new int[] { 2, 3, 4, 5, 6 };

  /**
   * Shaded menus like this one begin with a title and an entry at index 1. Navigation cannot reach
   * these two rows, because shading makes selection start at index 2.
   */
  public final static int[] soundMenu = new int[] { 26, 21, 12, 13 };

  public final static int[] resumeMenu = new int[] { 14, 21, 15, 7, 16 };

  public final static int[] exitMenu = new int[] { 11, 21, 12, 13 };

  public final static int[] difficultyMenu = new int[] { 48, 21, 49, 50, 51 };

  public final static int[] optionsMenu = new int[] { 3, 21, 7, 43, 21, 25 };

  /**
   * The first ten paints only read the screen size and clear to white; initLoading, which runs
   * after that, sizes the back buffer from those values. Later paints run at most one frame every
   * 25 ms. Every paint clears repaintPending and notifies, so run continues even when no frame
   * ran.
   */
  public final synchronized void paint(Graphics g) {
    if (paintCountdown != 0) {
      screenHeight = getHeight();
      screenWidth = getWidth();
      g.setColor(0xffffff);
      g.setClip(0, 0, screenWidth, screenHeight);
      g.fillRect(0, 0, screenWidth, screenHeight);
      paintCountdown--;
    } else if (!hidden) {
      // A paint that comes less than 25 ms after the last frame updates nothing, which caps
      // processing at about 40 frames a second.
      if ((System.currentTimeMillis() - lastFrameTime) >= 25) {
        lastFrameTime = System.currentTimeMillis();
        updateState();
        g.drawImage(backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
        frameCounter++;
        // Flags are dropped only after a release, so a press that is made and released between
        // frames is still seen by this frame, and a held key keeps its flag until a screen clears
        // it.
        if (keyWasReleased)
          clearKeys();
      }
    }

    repaintPending = false;
    this.notifyAll();
  }

  /**
   * Each pass requests a repaint and waits on this monitor until paint reports that it ran, so
   * only one repaint is outstanding at a time. When gameState becomes EXIT the loop ends and the
   * MIDlet is destroyed; an exception also ends the loop.
   */
  public final void run() {
    setState(CREATE_SPLASH);
    try {
      while (gameState != EXIT) {
        synchronized (this) {
          repaintPending = true;
          repaint();
          while (repaintPending) {
            // wait releases the monitor, which lets the synchronized paint run.
            this.wait();
          }
        }
      }
    } catch (Exception e) {
    }

    Main.midlet.destroyApp(true);
  }

  private static void setState(int state) {
    // Once locked, only exiting changes the state
    if (gameState != LOCKED || state == EXIT) {
      gameState = state;
    }
  }

  /**
   * Random.nextInt() can be negative, so a negative remainder is shifted into 0 to limit - 1; for
   * example -7 % 9 is -7, which becomes 2.
   */
  private static int randomInt(int limit) {
    int ret = random.nextInt() % limit;
    if (ret < 0)
      ret += limit;
    return ret;
  }

  /**
   * Returns the number of pixels wide the specified input string
   * 
   * @param input
   * @return number of pixels wide the string is
   */
  private static int measureText(String input) {
    int width = 0;
    int location = 0;
    char c = 0;
    for (int i = 0; i < input.length(); i++) {
      c = input.charAt(i);
      // Spaces and control characters count as 5 px, matching drawChar. Other characters use their
      // glyph width, and characters missing from charset add nothing.
      if (c > 32) {
        for (location = 0; location < charset.length()
            && charset.charAt(location) != c; location++) {
        }
        if (location == charset.length()) {
          continue;
        }
        width += fontSheet.images[15 + location].getWidth();
      } else {
        width += 5;
      }
    }
    return width;
  }

  /**
   * Returns the max width of a group of strings
   * 
   * @param strings the strings
   * @return width
   */
  private static int maxTextWidth(String[] strings) {
    int max = 0;
    for (int i = 0; i < strings.length; i++) {
      if (measureText(strings[i]) > max) {
        max = measureText(strings[i]);
      }
    }
    return max;
  }

  /**
   * Top-level states dispatched by updateState. CREATE_MENU runs updateLoading, while READY, EXIT
   * and LOCKED do no work there.
   */
  private final static int EXIT = -1;
  private final static int CREATE_SPLASH = 0x0000;
  private final static int SPLASH_LOADING = 0x0001;
  private final static int MENU_ACTIVE = 0x0002;
  private final static int INFO_ACTIVE = 0x0003;
  private final static int PLAY_ACTIVE = 0x0004;
  private final static int READY = 0x0005;
  private final static int CREATE_MENU = 0x0006;
  private final static int LOCKED = 0x0007;

  /**
   * Indexes in fontSheet of the eight border tiles, corners and edges, used by drawPanel.
   */
  private static final int IMAGE_UL1_INDEX = 0x0000;
  private static final int IMAGE_ML1_INDEX = 0x0001;
  private static final int IMAGE_DL1_INDEX = 0x0002;
  private static final int IMAGE_UM1_INDEX = 0x0003;
  private static final int IMAGE_DM1_INDEX = 0x0004;
  private static final int IMAGE_MR1_INDEX = 0x0005;
  private static final int IMAGE_DR1_INDEX = 0x0006;
  private static final int IMAGE_UR1_INDEX = 0x0007;

  /**
   * Image of the glyph '0': 15 plus the position of '0' in charset, which is 13. Digits 0 to 9 are
   * therefore images 28 to 37.
   */
  private static final int IMAGE_ZERO_INDEX = 0x001c;

  /**
   * Bit flags for drawPanel and drawText; drawText also accepts 4 for right alignment.
   */
  private static final int HCENTER_MASK = 0x0001;
  private static final int VCENTER_MASK = 0x0002;

  /**
   * fontSheet image indexes passed to drawSoftKeys.
   */
  private static final int SOFTKEY_RIGHT = 0x000c;
  private static final int SOFTKEY_LEFT = 0x000b;

  /**
   * A list with more rows than this scrolls; each row is 12 px tall.
   */
  private static final int SCROLL_ROWS = 0x0009;
  private static final int ROW_HEIGHT = 0x000c;

  /**
   * String id of the sound item, used to find and relabel its row in resumeMenu and optionsMenu.
   */
  private final static int MENU_SOUND = 0x0007;

  /**
   * Values of screenState; 0, 3 and 4 also appear as bare numbers in updateMenu.
   */
  private final static int SCREEN_SOUND_MENU = 0x0007;
  private final static int SCREEN_EXIT_MENU = 0x0005;

  private static final int SCREEN_MAINMENU = 0x0001;

  private static final int SCREEN_LEADERBOARD = 0x0009;
  private static final int SCREEN_OPTIONS = 0x0002;

  private static final int SCREEN_NAME_ENTRY = 0x000a;

  private static final int SCREEN_TEXTBOX = 0x000b;

  private static final int SCREEN_DIFFICULTY_MENU = 0x0008;
  private static final int SCREEN_LANGUAGE = 0x000f;

  /**
   * String id compared with menuAction to open the leaderboard; string 34 is also the leaderboard
   * title.
   */
  private static final int MENU_RECORDS = 0x0022;

  /**
   * Index of the string shown once the puzzle is solved.
   */
  private static final int MESSAGE_CONGRATULATIONS = 0x0013;

  /**
   * Name entry cycles enteredLetter between these codes and wraps from Z to A and back.
   */
  private final static int LETTER_A = 0x0041;
  private final static int LETTER_Z = 0x005a;
  public static long lastFrameTime;

  /**
   * English strings load first, so text exists before a language is chosen. loadRecord sets the
   * sound flag and level, and the frame thread starts last, after the fields above are set.
   */
  public SudokuCanvas() {
    try {
      Strings.load("/en.lng");
    } catch (Exception e) {
    }

    settings = new Settings();
    setFullScreenMode(true);
    Display.getDisplay(Main.midlet).setCurrent(this);
    random = new Random();
    scoreList = new int[12];
    cells = new int[SQUARESIZE];
    frameCounter = 0;

    loadRecord();
    new Thread(this).start();
  }

  /**
   * Draws the current splash centred on its colour and moves to the next after 81 frames, at least
   * about two seconds given the 25 ms frame spacing. Fire sets the counter to 80 and jumps to the
   * last index, so the increment below passes the end in this same frame and the menu load comes
   * next.
   */
  private void updateSplash() {
    int startX = (screenWidth - splashImages[splashIndex].getWidth()) / 2;
    int startY = (screenHeight - splashImages[splashIndex].getHeight()) / 2;
    graphics.setColor(screenColors[splashIndex]);
    graphics.fillRect(0, 0, screenWidth, screenHeight);
    graphics.drawImage(splashImages[splashIndex], startX, startY,
        Graphics.LEFT | Graphics.TOP);

    if (fireKey) {
      stateTicks = 80;
      splashIndex = 2;
    }

    stateTicks++;
    if (stateTicks > 80) {
      clearKeys();
      splashIndex++;
      // After the last image the references are dropped so the images can be collected, and the
      // menu load runs with the language menu queued.
      if (splashIndex == splashImages.length) {
        for (int i = 0; i < splashImages.length; i++) {
          splashImages[i] = null;
        }
        stateTicks = 0;
        showLanguageMenu = true;
        setState(CREATE_MENU);
      }
      stateTicks = 0;
    }
  }

  /**
   * Runs once after the paint countdown, when screenWidth and screenHeight hold the full-screen
   * size. A failed image load is swallowed and skips the loads after it.
   */
  private void initLoading() {
    backBuffer = Image.createImage(screenWidth, screenHeight);
    graphics = backBuffer.getGraphics();

    Cursor.graphics = graphics;

    try {
      splashImages = new Image[splashNames.length];
      for (int i = 0; i < splashImages.length; i++) {
        splashImages[i] =
            Image.createImage("/" + splashNames[i] + ".png");
      }
      clockImage = Image.createImage("/clock.png");
      System.gc();
    } catch (Exception e) {
    }
    splashIndex = 1;
    stateTicks = 0;
    setState(SPLASH_LOADING);
  }

  /**
   * Rebuilds the labels only when a different array is passed, compared by reference, so calling
   * it every frame with the same list keeps menuIndex and scrollOffset. The highlight moves to the
   * row whose id equals selectedItem, and if none matches menuIndex stays as it was. screenState
   * is set on every call.
   */
  private static void setMenu(int state, int[] list, int selectedItem) {
    screenState = state;
    if (menuIds != list) {
      scrollOffset = 0;
      menuItems = new String[list.length];
      for (int i = 0; i < menuItems.length; i++) {
        menuItems[i] = Strings.strings[list[i]];
      }
      menuIds = list;
      for (int i = 0; i < menuIds.length; i++) {
        if (menuIds[i] == selectedItem) {
          menuIndex = i;
        }
      }
    }
  }

  /**
   * Linear search that returns array.length when item is absent.
   */
  private static int indexOf(int[] array, int item) {
    int i;
    for (i = 0; i < array.length && array[i] != item; i++) {
    }
    return i;
  }

  /**
   * Passing -1 for both coordinates lets drawList centre the box between topOffset and
   * bottomOffset.
   */
  private void showMenu(boolean shade, int left, int right) {
    handleMenuNav(-1, -1, shade);
    drawSoftKeys(left, right);

  }

  /**
   * Reads menuAction from the row highlighted at the start of this frame, so a select tested after
   * this call acts on the row that was drawn. Up and down wrap within offsetLocation to the last
   * row and skip '#' separator rows and '$' hidden rows; with shade set, the first two rows are
   * never highlighted.
   */
  private void handleMenuNav(int startX, int startY, boolean shade) {
    menuAction = menuIds[menuIndex];
    int offsetLocation = 0;

    if (shade) {
      offsetLocation = 2;
    }

    drawList(menuItems, startX, startY, -1, -1, true);

    if (upKey) {
      do {
        menuIndex--;
        if (menuIndex < offsetLocation) {
          menuIndex = menuItems.length - 1;
        }
      } while (menuItems[menuIndex].equals("#")
          || menuItems[menuIndex].equals("$"));
      clearKeys();
    }
    if (downKey) {
      do {
        menuIndex++;
        if (menuIndex > menuItems.length - 1) {
          menuIndex = offsetLocation;
        }
      } while (menuItems[menuIndex].equals("#")
          || menuItems[menuIndex].equals("$"));
      clearKeys();
    }
  }

  /**
   * Draws a text box supporting user scrolling.
   * 
   * @param strings
   */
  private void handleTextScreen(String[] strings) {
    drawList(strings, -1, -1, -1, -1, false);
    drawSoftKeys(SOFTKEY_LEFT, -1);
    if (upKey) {
      scrollOffset--;
      if (scrollOffset < 0) {
        scrollOffset = 0;
      }
      clearKeys();
    }
    if (downKey) {
      scrollOffset++;
      // Down stops at the first row of the last full page, which is the length minus 9.
      if (scrollOffset > strings.length - SCROLL_ROWS) {
        scrollOffset = strings.length - SCROLL_ROWS;
      }
      clearKeys();
    }
  }

  /**
   * Draws a bordered list, centring it when startX, startY, boxWidth or boxHeight is -1. With more
   * than 9 rows it shows one page: the page holding menuIndex when showCursor is set, otherwise 9
   * rows from scrollOffset. '#' rows are left blank and '$' rows are skipped without space. A row
   * starting with '[' sets an indent that centres it, and later rows keep that indent until a ']'
   * row, which prints nothing.
   */
  private void drawList(String[] strings, int startX, int startY,
      int boxWidth, int boxHeight, boolean showCursor) {
    int cursorWidth = fontSheet.images[13].getWidth();
    int rows = strings.length;
    int start = 0;
    int end = 0;

    // Handle scrolling if necessary
    if (rows > SCROLL_ROWS) {
      rows = SCROLL_ROWS;
      if (showCursor) {
        // Cursor lists page in whole screens; for example menuIndex 11 gives start 9 and end 18,
        // and end is then capped to the length.
        start = (menuIndex / SCROLL_ROWS) * SCROLL_ROWS;
      } else {
        start = scrollOffset;
      }

      end = start + SCROLL_ROWS;
    } else {
      start = 0;
      end = rows;
    }

    if (start < 0) {
      start = 0;
    }

    if (end > strings.length) {
      end = strings.length;
    }

    // "$" is a hidden entry, so it takes no row.
    for (int i = 0; i < strings.length; i++) {
      if (strings[i].equals("$")) {
        rows--;
      }
    }

    if (boxWidth == -1) {
      // The box width is the widest row plus 4, plus room for the two cursor arrows and an 8 px
      // gap when a cursor is shown.
      boxWidth = maxTextWidth(strings) + 4;
      if (showCursor) {
        boxWidth += cursorWidth + cursorWidth + 8;
      }
    }

    if (boxHeight == -1) {
      // One extra row of height is added; for example 5 rows give 72 px of fill.
      boxHeight = rows * ROW_HEIGHT + ROW_HEIGHT;
    }

    if (startX == -1) {
      // The 16 px covers the two 8 px borders that drawPanel adds.
      startX = (screenWidth - boxWidth - 16) / 2;
    }

    if (startY == -1) {
      // Centres the box in the space between the top and bottom panels, then shifts it below
      // topOffset.
      startY =
          ((screenHeight - boxHeight - 16) - topOffset - bottomOffset) / 2
              + topOffset;
    }

    // Scrolling lists get 8 px more height for the up and down arrows. Each arrow shows only when
    // there is more text in its direction, and lists with a cursor always show both.
    if (strings.length > SCROLL_ROWS) {

      drawPanel(startX, startY - 4, boxWidth, boxHeight + 8, 0);
      if (showCursor || scrollOffset != 0) {
        graphics.drawImage(fontSheet.images[9],
            (screenWidth - 8) / 2, startY - 4 + 8 + 3, Graphics.LEFT
                | Graphics.TOP);
      }
      if (showCursor || scrollOffset != strings.length
          - SCROLL_ROWS) {
        graphics.drawImage(fontSheet.images[10],
            (screenWidth - 8) / 2, startY + boxHeight + 8 - 4,
            Graphics.LEFT | Graphics.TOP);
      }

    } else {
      drawPanel(startX, startY, boxWidth, boxHeight, 0);

    }

    // Move inside the panel border
    startX += 8;
    startY += 16;

    textIndent = 0;
    for (int i = start; i < end; i++) {
      if (strings[i].equals("$")) {
        continue;
      }

      if (!strings[i].equals("#")) {
        int textWidth = measureText(strings[i]) - 1;
        int midPoint = startX + (boxWidth - textWidth) / 2;

        if (showCursor && i == menuIndex) {
          // The side arrows sit 3 px beyond the text and move out by 1 px every four frames,
          // following bit 2 of frameCounter.
          graphics.drawImage(fontSheet.images[13],
              midPoint - 3 - cursorWidth - ((frameCounter >> 2) & 1),
              startY - 1, Graphics.LEFT | Graphics.TOP);
          graphics.drawImage(fontSheet.images[14],
              midPoint + textWidth + 3 + ((frameCounter >> 2) & 1),
              startY - 1, Graphics.LEFT | Graphics.TOP);
        }

        String message = strings[i];
        if (message.startsWith("[")) {
          message = message.substring(1);
          // textIndent carries over to later rows, so a block of lines aligns with the left edge
          // of the bracketed line.
          textIndent = (screenWidth - measureText(message)) / 2;
        }
        if (message.startsWith("]")) {
          message = "";
          textIndent = 0;
        }

        if (textIndent != 0) {
          drawText(textIndent, startY, message, 0);
        } else {
          drawText(0, startY, message, HCENTER_MASK);
        }
      }
      startY += ROW_HEIGHT;
    }
  }

  /**
   * The width and height given are the inner fill. The 8 px border tiles are placed around it, and
   * the fill starts at x + 8, y + 8. Bit 1 of centerFlags centres horizontally and bit 2 centres
   * vertically, ignoring x or y.
   */
  private static void drawPanel(int x, int y, int width, int height,
      int centerFlags) {
    graphics.setColor(0xffffff);
    if ((centerFlags & HCENTER_MASK) == HCENTER_MASK) {
      x = (screenWidth - width - 16) / 2;
    }
    if ((centerFlags & VCENTER_MASK) == VCENTER_MASK) {
      y = (screenHeight - height - 16) / 2;
    }
    Image[] images = fontSheet.images;
    graphics.fillRect(x + 8, y + 8, width, height);
    // After this, x + width is the right border column and y + height the bottom border row. For
    // example, width 70 becomes 78, top tiles go at x + 8 to x + 64, and one more at x + 70 meets
    // the corner at x + 78.
    width += 8;
    height += 8;
    // Iterate over and draw all the sections of the borders
    for (int i = 1, end = width / 8; i < end; i++) {
      graphics.drawImage(images[IMAGE_UM1_INDEX], x + i * 8, y,
          Graphics.LEFT | Graphics.TOP);
      graphics.drawImage(images[IMAGE_DM1_INDEX], x + i * 8, y + height,
          Graphics.LEFT | Graphics.TOP);
    }
    graphics.drawImage(images[IMAGE_UM1_INDEX], x + width - 8, y,
        Graphics.LEFT | Graphics.TOP);
    graphics.drawImage(images[IMAGE_DM1_INDEX], x + width - 8,
        y + height, Graphics.LEFT | Graphics.TOP);
    // The same tiling runs down the sides, and a final tile at height - 8 closes any gap left by a
    // height that is not a multiple of 8.
    for (int i = 1, end = height / 8; i < end; i++) {
      graphics.drawImage(images[IMAGE_ML1_INDEX], x, y + i * 8,
          Graphics.LEFT | Graphics.TOP);
      graphics.drawImage(images[IMAGE_MR1_INDEX], x + width, y + i * 8,
          Graphics.LEFT | Graphics.TOP);
    }
    graphics.drawImage(images[IMAGE_ML1_INDEX], x, y + height - 8,
        Graphics.LEFT | Graphics.TOP);
    graphics.drawImage(images[IMAGE_MR1_INDEX], x + width, y + height - 8,
        Graphics.LEFT | Graphics.TOP);
    graphics.drawImage(images[IMAGE_UL1_INDEX], x, y, Graphics.LEFT
        | Graphics.TOP);
    graphics.drawImage(images[IMAGE_DL1_INDEX], x, y + height,
        Graphics.LEFT | Graphics.TOP);
    graphics.drawImage(images[IMAGE_UR1_INDEX], x + width, y, Graphics.LEFT
        | Graphics.TOP);
    graphics.drawImage(images[IMAGE_DR1_INDEX], x + width, y + height,
        Graphics.LEFT | Graphics.TOP);
  }

  /**
   * Draws the specified line of text.
   * 
   * @param x0
   * @param y0
   * @param input
   */
  private int drawText(int x0, int y0, String input, int textFlags) {
    int width = measureText(input);
    if ((textFlags & HCENTER_MASK) == HCENTER_MASK) {
      x0 = (screenWidth - width) / 2;
    }
    if ((textFlags & VCENTER_MASK) == VCENTER_MASK) {
      y0 = (screenHeight - ROW_HEIGHT) / 2 + 2;
    }
    // Right aligned
    if ((textFlags & 4) == 4) {
      // With flag 4, x0 is a margin measured from the right edge.
      x0 = screenWidth - width - x0;
    }
    // Only the exact pair of both centre flags draws a backing panel, 5 px wider than the text and
    // 14 px tall, and lowers the text 1 px to sit inside it.
    if (textFlags == (HCENTER_MASK | VCENTER_MASK)) {
      drawPanel(0, 0, width + 5, 14,
          HCENTER_MASK | VCENTER_MASK);
      y0++;
    }
    for (int i = 0; i < input.length(); i++) {
      x0 += drawChar(x0, y0, input.charAt(i));
    }
    return width;
  }

  /**
   * Draws the specified character, doesn't alter pallete state.
   * 
   * @param x0
   * @param y0
   * @param character
   */
  private static int drawChar(int x0, int y0, int character) {
    // Finds the glyph by a linear search of charset, and its vertical position comes from a
    // per-glyph entry in fontSheet.offsets. Spaces and control characters draw nothing and advance
    // 5 px. The return value is the advance that drawText adds to x.
    if (character > 32) {
      int length = charset.length();
      int location;
      for (location = 0; location < length
          && charset.charAt(location) != character; location++) {
      }
      if (location != length) {
        graphics.drawImage(fontSheet.images[15 + location], x0, y0
            + fontSheet.offsets[383 - 3 * (15 + location)],
            Graphics.LEFT | Graphics.TOP);
      }
      return fontSheet.images[15 + location].getWidth();
    }
    return 5;
  }

  /**
   * Puts softkeys in the bottom corners.
   * 
   * @param left
   * @param right
   */
  private static void drawSoftKeys(int left, int right) {
    // Passing -1 skips that side. Each image sits 1 px inside its bottom corner.
    if (left != -1) {
      graphics.drawImage(fontSheet.images[left], 1,
          (screenHeight - fontSheet.images[left].getHeight()) - 1,
          Graphics.LEFT | Graphics.TOP);
    }
    if (right != -1) {
      graphics.drawImage(fontSheet.images[right],
          screenWidth - fontSheet.images[right].getWidth() - 1, screenHeight
              - fontSheet.images[right].getHeight() - 1, Graphics.LEFT
              | Graphics.TOP);
    }
  }

  /**
   * Draws value zero-padded to numDigits, 5 px per digit: pow starts at 10 to the power numDigits
   * - 1, and each pass takes the leading digit. For example, 345 with 6 digits draws 000345.
   */
  private static void drawNumber(int x0, int y0, int value, int numDigits) {
    int pow = 1;
    for (int i = 0; i < numDigits - 1; i++) {
      pow *= 10;
    }
    for (int i = 0; i < numDigits; i++) {
      int index = value / pow;
      value -= index * pow;
      pow /= 10;
      graphics.drawImage(fontSheet.images[IMAGE_ZERO_INDEX + index], x0,
          y0, Graphics.TOP | Graphics.LEFT);
      x0 += 5;
    }
  }

  /**
   * Draws a 6-digit score, then three letters packed one per byte in name, lowest byte first,
   * starting 35 px after the score. slot is the letter being entered: letters after it are hidden,
   * and that letter shows only while blinkTick & 7 is 0 to 3, four frames out of eight. The
   * leaderboard passes 3, so all letters show steadily.
   */
  private void drawScoreRow(int score, int name, int y, int slot) {
    int x0 = (screenWidth - 50) / 2;
    drawNumber(x0, y, score, 6);
    x0 += 35;
    // The letter being entered blinks
    if (slot != 0 || (blinkTick & 7) <= 3) {
      drawChar(x0, y, (name & 255));
    }
    x0 += 5;
    if (slot >= 1 && (slot != 1 || (blinkTick & 7) <= 3)) {
      drawChar(x0, y, ((name >> 8) & 255));
    }
    x0 += 5;
    if (slot >= 2 && (slot != 2 || (blinkTick & 7) <= 3)) {
      drawChar(x0, y, ((name >> 16) & 255));
    }
  }

  /**
   * Greedy word wrap into wrappedLines: tempLocation holds the last space at which the line still
   * fits, and a space that overflows cuts the line there. A newline ends the line and splits it
   * once more at tempLocation if it overflowed. Room is reserved for 200 lines, and the input must
   * be non-empty because its last character is read after the loop. scrollOffset resets so the
   * text starts at the top.
   */
  private static void wrapText(String input, int maxWidth) {
    String[] lines = new String[200];
    int inputLocation = 0;
    int lineCount = 0;
    int startLocation = 0;
    int tempLocation = 0;

    for (; inputLocation < input.length(); inputLocation++) {
      char c = input.charAt(inputLocation);
      if (c == ' ') {
        if (measureText(input.substring(startLocation, inputLocation)) <= maxWidth) {
          tempLocation = inputLocation;
        } else {
          // If no space has fitted since the line began, the whole text up to this space becomes
          // the line even though it is too wide.
          if (startLocation == tempLocation) {
            tempLocation = inputLocation;
          }
          lines[lineCount++] = input.substring(startLocation, tempLocation);
          startLocation = tempLocation + 1;
          tempLocation = inputLocation;
        }
      } else if (c == '\n') {
        if (measureText(input.substring(startLocation, inputLocation)) <= maxWidth) {
          lines[lineCount++] = input.substring(startLocation, inputLocation);
          tempLocation = startLocation = inputLocation + 1;
        } else {
          lines[lineCount++] = input.substring(startLocation, tempLocation);
          lines[lineCount++] = input.substring(tempLocation + 1,
              inputLocation);
          tempLocation = startLocation = inputLocation + 1;
        }
      }
    }
    // Text after the last break is flushed unless the input ended on a space or a newline.
    if (input.charAt(inputLocation - 1) != '\n'
        && input.charAt(inputLocation - 1) != ' ') {
      if (measureText(input.substring(startLocation, inputLocation)) <= maxWidth) {
        lines[lineCount++] = input.substring(startLocation, inputLocation);
      } else {
        lines[lineCount++] = input.substring(startLocation, tempLocation);
        lines[lineCount++] = input.substring(tempLocation + 1,
            inputLocation);
      }
    }
    wrappedLines = new String[lineCount];
    for (int i = 0; i < lineCount; i++) {
      wrappedLines[i] = lines[i];
    }
    scrollOffset = 0;
    System.gc();
  }

  /**
   * Takes two frames: the first draws the intro into the back buffer, and the second starts play
   * at puzzleState 0. Generation runs inside the second frame's update, so the intro stays on
   * screen until the board is ready.
   */
  private void updateInfo() {
    if (stateTicks == 0) {
      drawSoftKeys(-1, -1);
      drawIntro();
      stateTicks++;
    } else {
      System.gc();
      puzzleState = 0;
      setState(PLAY_ACTIVE);
    }
  }

  private void drawIntro() {
    graphics.drawImage(gameBackground,
        (screenWidth - gameBackground.getWidth()) / 2,
        (screenHeight - gameBackground.getHeight()) / 2, Graphics.LEFT
        | Graphics.TOP);
    drawText(0, 0, Strings.strings[17], HCENTER_MASK
        | VCENTER_MASK);
  }

  /**
   * Clears the board, then for each value 1 to 9 places it once in each 3x3 box at a random cell,
   * trying the following cells of the box on a clash. It returns false when a box has no legal
   * cell after ten tries, and the caller starts over. On success all 81 cells hold a grid with no
   * clash in any row, column or box.
   */
  private boolean generateBoard() {
    for (int i = 0; i < SQUARESIZE; i++) {
      cells[i] = 0;
    }
    for (int val = 1; val <= SIZE; val++) {
      int box = 0;
      // Place the value once in every 3x3 box
      nextBox: while (box < SIZE) {
        int errorCount = 0;
        int start = randomInt(SIZE);
        do {
          // Cell number start, 0 to 8, within the box maps to x and y; for example box 4 with
          // start 5 gives x 5 and y 4.
          int x = (box % 3 * 3) + start % 3;
          int y = (box / 3 * 3) + start / 3;
          if (canPlace(x, y, val)) {
            setCell(x, y, val);
            box++;
            continue nextBox;
          }
          errorCount++;
          // start wraps within the box, and errorCount reaching 10 ends the search, so one cell is
          // tried twice.
          if (++start > SIZE - 1) {
            start = 0;
          }
        } while (errorCount <= SIZE);
        return false;
      }
    }
    return true;
  }

  /**
   * Empties each cell in turn and asks canPlace whether its value fits back. An empty cell fails,
   * because canPlace finds the emptied cell itself equal to 0. Given values are 129 to 137, which
   * no masked cell can equal, so they always pass and only player entries are really checked.
   */
  private boolean isSolved() {
    int val;
    for (int y = 0; y < SIZE; y++) {
      // x runs over this row's indexes, and x - y * 9 is the column.
      for (int x = y * SIZE, end = SIZE + y * SIZE; x < end; x++) {
        val = cells[x];
        cells[x] = 0;
        if (!canPlace(x - y * SIZE, y, val)) {
          cells[x] = val;
          return false;
        }
        cells[x] = val;
      }
    }
    return true;
  }

  /**
   * Draws the background, field, cursor and digits on every play frame, then in state 1 applies
   * digit keys and cursor moves.
   */
  private void updateGame() {
    int startX = (screenWidth - fieldImage.getWidth()) / 2;
    int startY = (screenHeight - fieldImage.getHeight()) / 2;

    graphics
        .drawImage(gameBackground, (screenWidth - gameBackground
            .getWidth()) / 2,
            (screenHeight - gameBackground.getHeight()) / 2,
            Graphics.LEFT
            | Graphics.TOP);
    graphics.drawImage(fieldImage, startX, startY, Graphics.LEFT
        | Graphics.TOP);

    // Set the cursor state
    int cellValue = getCell(cursorX, cursorY);
    // The cursor's cell is emptied so that canPlace tests its own value against the rest, and
    // frame 1 marks a player entry that clashes. Given values always test as placeable, so they
    // keep frame 0. The value is put back right after the test.
    setCell(cursorX, cursorY, 0);
    if (!canPlace(cursorX, cursorY, cellValue) && cellValue != 0) {
      cursor.setFrame(1, true);
    } else {
      cursor.setFrame(0, true);
    }
    setCell(cursorX, cursorY, cellValue);
    cursor.moveTo(
        startX + CellLayout.xs[cursorX],
        startY + CellLayout.ys[cursorY]);
    if (puzzleState != 4)
      cursor.draw();

    // Draw the numbers
    int value = 0;
    int firstImage = 0;
    for (int y = 0; y < SIZE; y++) {
      for (int x = 0; x < SIZE; x++) {
        value = cells[x + y * SIZE];
        // Givens use digit images 0 to 8 and player entries 12 to 20; for example 133 draws image
        // 4 and a player 5 draws image 16. An empty cell gives firstImage - 1 and is skipped.
        if (value > FIXED_FLAG) {
          value -= FIXED_FLAG;
          firstImage = 0;
        } else {
          firstImage = 12;
        }
        int imageIndex = value + firstImage - 1;
        if (imageIndex != firstImage - 1) {

          int width =
              digitSheet.images[imageIndex].getWidth();
          // Digits are centred in a 17 px cell, 3 px below its top; CellLayout holds each cell's
          // offset within the field image.
          graphics.drawImage(
              digitSheet.images[imageIndex],
              startX + CellLayout.xs[x] + (17 - width) / 2,
              startY + CellLayout.ys[y] + 3,
              Graphics.LEFT | Graphics.TOP);
        }
      }
    }

    if (puzzleState != 1) {
      return;
    }

    // Add and delete, or move around
    if (lastKeyCode >= KEY_NUM0 && lastKeyCode <= KEY_NUM9 && cells[cursorX
        + cursorY * SIZE] < FIXED_FLAG) {
      // Only cells that are not fixed accept the digit keys, and '0' clears the cell. lastKeyCode
      // is reset so the digit is entered once.
      cells[cursorX + cursorY * SIZE] = lastKeyCode - KEY_NUM0;
      lastKeyCode = -1;
      if (isSolved()) {
        puzzleState = 4;
      }
    }

    // Cursor moves are clamped to the board edges without wrapping, and a vertical and a
    // horizontal move can both apply in one frame.
    if (downKey) {
      cursorY++;
      if (cursorY > SIZE - 1) {
        cursorY = SIZE - 1;
      }
      clearKeys();
    } else if (upKey) {
      cursorY--;
      if (cursorY < 0) {
        cursorY = 0;
      }
      clearKeys();
    }
    if (rightKey) {
      cursorX++;
      if (cursorX > SIZE - 1) {
        cursorX = SIZE - 1;
      }
      clearKeys();
    } else if (leftKey) {
      cursorX--;
      if (cursorX < 0) {
        cursorX = 0;
      }
      clearKeys();
    }
  }

  /**
   * One play frame: it keeps the timer, builds the puzzle in state 0, draws the board, then
   * handles the hint box (5), play (1), the solved animation (4) and the pause menu (2). Later
   * checks see a state set earlier in the same frame, so pressing back in state 1 draws the pause
   * menu in that frame.
   */
  private void updatePlay() {
    if (puzzleState == 1) {
      // elapsedMillis grows only by the time spent in state 1, so pauses, hints and the solved
      // screen do not count.
      if (!timerRunning) {
        timerStart = System.currentTimeMillis();
        timerRunning = true;
      }
    } else {
      if (timerRunning) {
        elapsedMillis += System.currentTimeMillis()
            - timerStart;
        timerRunning = false;
      }
    }

    // Create and scramble the puzzle at state 0
    if (puzzleState == 0) {
      puzzleState = 1;
      // The key that chose the difficulty may be a digit, such as 5. It must not enter a digit.
      lastKeyCode = -1;

      // Retries until a full grid is produced.
      while (!generateBoard()) {
      }

      // Mark every generated value as fixed
      for (int i = 0; i < SQUARESIZE; i++) {
        cells[i] += FIXED_FLAG;
      }

      int count = 0;
      // Blanks 30, 42 or 54 distinct cells for difficulty 0, 1 or 2. A pick that lands on a cell
      // already emptied does not count.
      int emptyCount =
          30 + difficulty * 12;

      do {
        int pos = randomInt(SQUARESIZE);
        if (cells[pos] != 0) {
          cells[pos] = 0;
          count++;
        }
      } while (count != emptyCount);
      cursorX = 0;
      cursorY = 0;
    }

    updateGame();

    // The hint text box is drawn over the board. Select returns to play and clears lastKeyCode, so
    // the key used to confirm, such as 5, does not enter a digit.
    if (puzzleState == 5) {
      handleTextScreen(wrappedLines);

      if (selectKey) {
        lastKeyCode = -1;
        clearKeys();
        puzzleState = 1;
      }
    }

    if (puzzleState == 1) {
      // The left soft key also sets starKey, so it asks for a hint as well. Only non-given cells
      // get one: the values canPlace accepts with the cell emptied are joined with commas, for
      // example "1,4,7", after string 45, and string 52 is shown when there are none.
      if (starKey) {
        if (cells[cursorX + cursorY * SIZE] < FIXED_FLAG) {
          String choices = "";
          clearKeys();

          for (int i = 1; i < SIZE + 1; i++) {
            int cellValue = getCell(cursorX, cursorY);
            setCell(cursorX, cursorY, 0);
            if (canPlace(cursorX, cursorY, i)) {
              choices += i + ",";
            }
            setCell(cursorX, cursorY, cellValue);
          }

          if (!choices.equals("")) {
            choices = choices.substring(0, choices.length() - 1);
            // The width leaves 28 px, so with drawList's 4 px padding and two 8 px borders the
            // panel is at most screenWidth - 8 wide.
            wrapText(Strings.strings[45] + choices,
                screenWidth - (8 + 4) - 8 - 8);
          } else {
            wrapText(Strings.strings[52], screenWidth - (8 + 4) - 8 - 8);
          }
          puzzleState = 5;
        }
      } else if (backKey) {
        // menuIndex is preset to 2, and setMenu also selects id 15, the resume item at index 2.
        menuIndex = 2;
        puzzleState = 2;
        setMenu(SCREEN_MAINMENU, resumeMenu, 15);
        clearKeys();
      }
      if (puzzleState == 1) {
        drawSoftKeys(SOFTKEY_LEFT, 8);
      }
    } else if (puzzleState == 4) {
      // If game is finished, mess up the board.

      if ((frameCounter & 1) == 0) {
        // On every other frame the board is refilled with random digits, each drawn in either
        // given or player style; the cursor is hidden in this state.
        for (int i = 0; i < SQUARESIZE; i++) {
          cells[i] = randomInt(SIZE) + 1
              + randomInt(2) * FIXED_FLAG;
        }
      }

      drawText(0, 0, Strings.strings[MESSAGE_CONGRATULATIONS],
          HCENTER_MASK | VCENTER_MASK);
      drawSoftKeys(SOFTKEY_LEFT, -1);

      // Select goes through CREATE_MENU, which skips loading once fontSheet exists and opens the
      // main menu.
      if (selectKey) {
        clearKeys();
        stateTicks = 0;
        setState(CREATE_MENU);
      }
    }

    if (puzzleState == 2) {
      // The sound row label is rebuilt each frame from string 7 plus string 9 when soundEnabled is
      // 1 or string 8 otherwise, but only when Settings.isEnabled() reports true.
      if (Settings.isEnabled()) {
        if (soundEnabled == 1) {
          menuItems[indexOf(resumeMenu,
              MENU_SOUND)] = Strings.strings[MENU_SOUND]
              + Strings.strings[9];
        } else {
          menuItems[indexOf(resumeMenu,
              MENU_SOUND)] = Strings.strings[MENU_SOUND]
              + Strings.strings[8];
        }
      }
      showMenu(true, SOFTKEY_LEFT, -1);
      if (selectKey) {
        // 16 leaves for the menu, MENU_SOUND toggles the sound flag, and 15 resumes and clears
        // lastKeyCode so that a digit key used to confirm is not entered.
        if (menuAction == 16) {
          stateTicks = 0;
          setState(CREATE_MENU);
        } else if (menuAction == MENU_SOUND) {
          soundEnabled ^= 1;
        } else if (menuAction == 15) {
          lastKeyCode = -1;
          puzzleState = 1;
        }

        clearKeys();
      }
    }
  }

  /**
   * Tests whether val may go at (x, y): the cell must be empty, and no cell in its row, column or
   * 3x3 box may equal val once the fixed bit is masked off with & 127. Callers that check an
   * occupied cell empty it first and restore it afterwards. The row and column loops include (x,
   * y) itself, so val 0 always fails.
   */
  private boolean canPlace(int x, int y, int val) {

    if (getCell(x, y) != 0) {
      return false;
    }

    // Check the value against the row, the column and the 3x3 box.
    for (int i = 0; i < SIZE; i++) {
      if ((getCell(x, i) & 127) == val) {
        return false;
      }
      if ((getCell(i, y) & 127) == val) {
        return false;
      }
    }
    // Top-left corner of the box; for example x 5 gives 3.
    int cellX = x / 3 * 3;
    int cellY = y / 3 * 3;
    for (int j = cellY; j < cellY + 3; j++) {
      for (int i = cellX; i < cellX + 3; i++) {
        if ((getCell(i, j) & 127) == val) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Row-major: index x + y * 9.
   */
  private int getCell(int x, int y) {
    return cells[x + y * SIZE];
  }

  private void setCell(int x, int y, int val) {
    cells[x + y * SIZE] = val;
  }

  /**
   * screenState 0 is a setup pass that picks the first screen. Every later pass draws the
   * scrolling background and runs the current screen.
   */
  private void updateMenu() {
    if (screenState == 0) {

      setMenu(SCREEN_MAINMENU, mainMenu, 2);

      // The language list gets a fresh id array, so the next setMenu(mainMenu) sees a different
      // array and rebuilds its labels from the newly loaded strings.
      if (showLanguageMenu) {
        menuIndex = 0;
        scrollOffset = 0;
        menuItems = new String[languages.length >> 1];
        menuIds = new int[languages.length >> 1];
        for (int i = 0; i < languages.length; i += 2) {
          menuItems[i >> 1] = languages[i];
        }
        screenState = SCREEN_LANGUAGE;
        showLanguageMenu = false;
      } else {
        // Name entry starts at the first slot with the letter A.
        letterSlot = 0;
        enteredLetter = LETTER_A;
        if (nameEntryRequested) {
          screenState = SCREEN_NAME_ENTRY;
        }
        if (loadRequested) {
          wrapText(Strings.strings[39],
              screenWidth - (8 + 4) - 8 - 8);
          screenState = SCREEN_TEXTBOX;
          loadRequested = false;
        }
      }
      System.gc();
    } else {
      topOffset = bottomOffset = 0;

      int backWidth = menuBackground.getWidth();
      int backHeight = menuBackground.getHeight();
      // Tiles the background vertically, starting one tile above the screen and shifted down by
      // frameCounter % height, so it scrolls and loops with no gap at the top.
      for (int y = -backHeight; y < screenHeight; y += backHeight) {
        graphics.drawImage(menuBackground,
            (screenWidth - backWidth) / 2, y + (frameCounter % backHeight), Graphics.LEFT
            | Graphics.TOP);
      }

      if (screenState == SCREEN_LANGUAGE) {
        showMenu(false, SOFTKEY_LEFT, -1);

        if (selectKey) {
          clearKeys();
          try {
            // menuIndex picks the language pair; for example row 1 loads /ru.lng. Load errors are
            // ignored.
            Strings.load("/" + languages[menuIndex * 2 + 1] + ".lng");
          } catch (Exception e) {
          }

          // When Settings reports sound support, the sound question comes before the main menu.
          if (Settings.isEnabled()) {
            setMenu(SCREEN_SOUND_MENU, soundMenu, 12);
          } else {
            setMenu(SCREEN_MAINMENU, mainMenu, 2);
          }
        }
      }

      if (screenState == SCREEN_SOUND_MENU) {
        showMenu(true, SOFTKEY_LEFT, -1);
        if (selectKey) {
          // Item 12 sets sound on, and any other choice sets it off.
          if (menuAction == 12) {
            soundEnabled = 1;
          } else {
            soundEnabled = 0;
          }
          clearKeys();
          setMenu(SCREEN_MAINMENU, mainMenu, 2);
        }
      } else if (screenState == SCREEN_TEXTBOX) {
        handleTextScreen(wrappedLines);
        if (selectKey) {
          clearKeys();
          screenState = SCREEN_MAINMENU;
          setMenu(SCREEN_MAINMENU, mainMenu, 2);
          if (nameEntryRequested) {
            screenState = SCREEN_NAME_ENTRY;
          }
        }
      } else if (screenState == SCREEN_MAINMENU) {
        showMenu(false, SOFTKEY_LEFT, -1);

        if (selectKey) {
          // Each id opens its screen: 2 the difficulty menu, 5 and 4 the two text screens, 3 the
          // options and 6 the exit question.
          if (menuAction == 2) {
            screenState = SCREEN_DIFFICULTY_MENU;
            menuIndex = 0;
            scrollOffset = 0;
            setMenu(SCREEN_DIFFICULTY_MENU, difficultyMenu, 49);
          } else if (menuAction == MENU_RECORDS) {
            screenState = SCREEN_LEADERBOARD;
          } else if (menuAction == 5) {
            wrapText(Strings.strings[0], screenWidth - (8 + 4)
                - 8 - 8);
            screenState = 4;
          } else if (menuAction == 4) {
            wrapText(Strings.strings[1], screenWidth - (8 + 4)
                - 8 - 8);
            screenState = 3;
          } else if (menuAction == 3) {
            setMenu(SCREEN_OPTIONS, optionsMenu, MENU_SOUND);
          } else if (menuAction == 6) {
            setMenu(SCREEN_EXIT_MENU, exitMenu, 13);
          }
          clearKeys();
        }
      } else if (screenState == SCREEN_DIFFICULTY_MENU) {
        showMenu(true, SOFTKEY_LEFT, SOFTKEY_RIGHT);
        if (selectKey) {
          clearKeys();
          // The difficulty menu is shaded, so selectable items start at index 2. This maps them to
          // difficulty 0, 1 and 2.
          difficulty = menuIndex - 2;
          newScore = 0;
          topOffset = 0;
          bottomOffset = 0;
          // INFO_ACTIVE shows the intro for one frame, then play starts at puzzleState 0.
          setState(INFO_ACTIVE);
        } else if (backKey) {
          setMenu(SCREEN_MAINMENU, mainMenu, 2);
          clearKeys();
        }
      } else if (screenState == SCREEN_LEADERBOARD) {
        // The panel is centred between the offsets; 84 px is the content height, a title row plus
        // a 24 px step plus five 12 px rows.
        int drawHeight = (screenHeight - topOffset - bottomOffset
            - 84) / 2 + topOffset;

        // The panel starts 16 px above the title so the text sits inside the border, and x is
        // ignored because of HCENTER_MASK.
        drawPanel(-1, drawHeight - 16, 70, 98, HCENTER_MASK);

        drawText(0, drawHeight, Strings.strings[34], HCENTER_MASK);
        drawSoftKeys(SOFTKEY_LEFT, -1);
        drawHeight += ROW_HEIGHT << 1;

        // Five pairs are shown, and slot 3 draws every letter steadily.
        for (int i = 0; i < 5; i++) {
          drawScoreRow(scoreList[i * 2], scoreList[i * 2 + 1],
              drawHeight + i * ROW_HEIGHT, 3);
        }

        if (selectKey) {
          clearKeys();
          screenState = SCREEN_MAINMENU;
        }
      } else if (screenState == SCREEN_NAME_ENTRY) {
        // The 48 px covers two text rows, a gap row and the entry row.
        int drawHeight = (screenHeight - topOffset - bottomOffset
            - 48) / 2 + topOffset;
        drawPanel(-1, drawHeight - 16, 70, 62, HCENTER_MASK);

        drawText(0, drawHeight, Strings.strings[35], HCENTER_MASK);
        drawHeight += ROW_HEIGHT;
        drawText(0, drawHeight, Strings.strings[36], HCENTER_MASK);
        drawHeight += ROW_HEIGHT << 1;

        // Clears the byte of the current letter slot before writing enteredLetter into it. For
        // example, slot 1 masks with 0xFF00FF.
        int clearSlotMask = 255;
        clearSlotMask <<=
            (letterSlot * 8);
        clearSlotMask ^= 16777215;
        enteredName &= clearSlotMask;
        enteredName |= (enteredLetter << ((letterSlot) * 8));

        drawScoreRow(newScore, enteredName,
            drawHeight, letterSlot);

        drawSoftKeys(SOFTKEY_LEFT, -1);
        blinkTick++;

        if (leftKey) {
          clearKeys();
          enteredLetter--;
          if (enteredLetter < LETTER_A) {
            enteredLetter = LETTER_Z;
          }
        } else if (rightKey) {
          clearKeys();
          enteredLetter++;
          if (enteredLetter > LETTER_Z) {
            enteredLetter = LETTER_A;
          }
        } else if (selectKey) {
          clearKeys();
          // Select fixes the current letter and moves to the next slot, which starts from the same
          // letter. After the fourth slot the entry is inserted and the main menu returns.
          letterSlot++;
          blinkTick = 0;
          if (letterSlot > 3) {
            screenState = SCREEN_MAINMENU;
            int i;
            // Entries from index 4 down to insertIndex move down one pair, with the one at 4 going
            // to the sixth pair. The loop ends with i at insertIndex - 1, so the new score and
            // name are written at pair insertIndex.
            for (i = 5 - 1; i >= insertIndex; i--) {
              scoreList[(i + 1) * 2] = scoreList[i
                                                 * 2];
              scoreList[(i + 1) * 2 + 1] = scoreList[i * 2
                                                     + 1];
            }
            scoreList[(i + 1) * 2] = newScore;
            scoreList[(i + 1) * 2 + 1] = enteredName;
          }
        }
      } else if (screenState == 4) {
        handleTextScreen(wrappedLines);
        if (selectKey) {
          clearKeys();
          setMenu(SCREEN_MAINMENU, mainMenu, 5);
        }
      } else if (screenState == 3) {
        handleTextScreen(wrappedLines);
        if (selectKey) {
          clearKeys();
          setMenu(SCREEN_MAINMENU, mainMenu, 4);
        }
      } else if (screenState == SCREEN_OPTIONS) {
        // Draw sound toggle
        if (soundEnabled == 1) {
          menuItems[indexOf(optionsMenu, MENU_SOUND)] =
              Strings.strings[MENU_SOUND] + Strings.strings[9];
        } else {
          menuItems[indexOf(optionsMenu, MENU_SOUND)] =
              Strings.strings[MENU_SOUND] + Strings.strings[8];
        }

        // Draw level select
        menuItems[indexOf(optionsMenu, 43)] =
            Strings.strings[43] + level;

        showMenu(true, SOFTKEY_LEFT, SOFTKEY_RIGHT);

        if (selectKey) {
          if (menuAction == 25) {
            setMenu(SCREEN_MAINMENU, mainMenu, 3);
          } else if (menuAction == MENU_SOUND) {
            soundEnabled ^= 1;
          } else if (menuAction == 43) {
            // Cycles through 1 to 5: 5 becomes 1 and 3 becomes 4.
            level = level % 5 + 1;
          }
          clearKeys();
        } else if (backKey) {
          setMenu(SCREEN_MAINMENU, mainMenu, 3);
          clearKeys();
        }
      } else if (screenState == SCREEN_EXIT_MENU) {
        showMenu(true, SOFTKEY_LEFT, SOFTKEY_RIGHT);

        if (selectKey) {
          // 12 ends the game loop through setState(EXIT); 13 and back return to the main menu with
          // the exit item highlighted.
          if (menuAction == 12) {
            setState(EXIT);
          } else if (menuAction == 13) {
            setMenu(SCREEN_MAINMENU, mainMenu, 6);
          }
          clearKeys();
        } else if (backKey) {
          setMenu(SCREEN_MAINMENU, mainMenu, 6);
          clearKeys();
        }
      }
    }
  }

  /**
   * Takes two frames. The first shows the clock image if resources are not yet loaded, and the
   * second loads the font, backgrounds, field, digits and cursor and then opens the menu at its
   * setup pass. Later visits find fontSheet set and only reset the menu state. Errors while
   * loading after the font sheet are swallowed.
   */
  private void updateLoading() {
    if (stateTicks == 0) {
      drawSoftKeys(-1, -1);
      if (fontSheet == null) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawImage(clockImage, (screenWidth - clockImage
            .getWidth()) / 2,
            (screenHeight - clockImage.getHeight()) / 2,
            Graphics.LEFT | Graphics.TOP);
      }
      stateTicks = 2;
    } else {
      System.gc();
      if (fontSheet == null) {
        clockImage = null;
        fontSheet = new SpriteSheet("font", null, 0, true, false);
        try {
          gameBackground = Image.createImage("/gameback.png");
          menuBackground = Image.createImage("/menuback.png");
          fieldImage = Image.createImage("/field.png");
          digitSheet = new SpriteSheet("numbers", null, 0, true, false);
          cursor = new Cursor(digitSheet, 0, 0, 0, true);
        } catch (Exception e) {
        }
      }
      // Resetting these makes each return to the menu open on the main menu with no pending name
      // entry.
      insertIndex = -1;
      nameEntryRequested = false;
      stateTicks = 0;
      screenState = 0;
      setState(MENU_ACTIVE);
    }
  }

  /**
   * Dispatches on gameState once per frame; EXIT, READY and LOCKED draw nothing new, so paint
   * shows the previous back buffer again.
   */
  private void updateState() {

    switch (gameState) {
    case EXIT:
      break;

    case CREATE_SPLASH:
      initLoading();
      break;

    case SPLASH_LOADING:
      updateSplash();
      break;

    case MENU_ACTIVE:
      updateMenu();
      break;

    case INFO_ACTIVE:
      updateInfo();
      break;

    case PLAY_ACTIVE:
      updatePlay();
      break;

    case READY:
      break;

    case CREATE_MENU:
      updateLoading();
      break;
    }
  }

  /**
   * Reads data from the stream into the buffer.
   * 
   * @param is
   * @param buffer
   */
  public static void readFully(DataInputStream is, byte[] buffer, int off) {
    // Reads from off repeatedly until the buffer is full or the stream ends; an IOException stops
    // it without notice.
    int len;
    try {
      do {
        len = is.read(buffer, off, buffer.length - off);
        off += len;
      } while (len != -1 && off < buffer.length);
    } catch (IOException e) {
    }
  }

  /**
   * Record 1 holds the sound flag, savedLevel and level in bytes 0 to 2. A new store is given
   * level 3, savedLevel 1 and the current sound value. Errors are swallowed.
   */
  private static void loadRecord() {
    try {
      byte[] save = new byte[4];
      RecordStore DB =
          RecordStore.openRecordStore("VMSUDOKUM", true);
      if (DB.getNumRecords() > 0) {

        DB.getRecord(1, save, 0);
        soundEnabled = save[0];
        savedLevel = save[1];
        level = save[2];
      } else {
        level = 3;
        savedLevel = 1;
        save[0] = (byte) soundEnabled;
        save[1] = (byte) savedLevel;
        save[2] = (byte) level;
        DB.addRecord(save, 0, save.length);
      }
      DB.closeRecordStore();
    } catch (Exception ex) {
    }
  }

  /**
   * Writes the same byte layout into record 1. The store is opened without creating it, so a
   * missing store raises an exception, which is ignored.
   */
  public static void saveRecord() {
    try {
      RecordStore DB;
      byte[] buffer = new byte[4];
      buffer[0] = (byte) soundEnabled;
      buffer[1] = (byte) savedLevel;
      buffer[2] = (byte) level;
      DB = RecordStore.openRecordStore("VMSUDOKUM", false);
      if (DB.getNumRecords() > 0) {
        DB.setRecord(1, buffer, 0, buffer.length);
      } else {
        DB.addRecord(buffer, 0, buffer.length);
      }
      DB.closeRecordStore();
    } catch (Exception e) {
    }
  }

  /**
   * Called whenever a screen uses its input, and after each frame that follows a release; it
   * leaves lastKeyCode unchanged.
   */
  private void clearKeys() {
    upKey = false;
    downKey = false;
    leftKey = false;
    rightKey = false;
    fireKey = false;
    starKey = false;
    backKey = false;
    selectKey = false;
    keyWasReleased = false;
  }

  /**
   * Presses after a release are ignored until the next frame clears keyWasReleased. '*' and the
   * left soft key both mean select plus star, and '#' and the right soft key mean back. Outside
   * active play, 2, 4, 6 and 8 act as directions and 5 as select, 1, 3 and 0 do nothing, and other
   * keys fall back to their game action.
   */
  public final void keyPressed(int keyCode) {
    int gameAction = 0;
    if (!keyWasReleased) {
      lastKeyCode = keyCode;
      if (lastKeyCode == KEY_STAR) {
        starKey = true;
        selectKey = true;
        return;
      }
      if (lastKeyCode == KEY_POUND) {
        backKey = true;
        return;
      }

      // Soft keys
      if (lastKeyCode == -6) { // left
        starKey = true;
        selectKey = true;
        return;
      }
      if (lastKeyCode == -7) { // right
        backKey = true;
        return;
      }

      try {
        // Get the game action for the given key code;
        gameAction = getGameAction(keyCode);
      } catch (Exception e) {
      }

      // While playing, the number keys enter digits instead of moving
      if (gameState == PLAY_ACTIVE && puzzleState == 1) {
        // Excluding the digit codes stops the cursor from moving when a digit is typed on phones
        // that map 2, 4, 5, 6 and 8 to game actions.
        if (gameAction == Canvas.UP && lastKeyCode != KEY_NUM2) {
          upKey = true;
          return;
        } else if (gameAction == Canvas.DOWN && lastKeyCode != KEY_NUM8) {
          downKey = true;
          return;
        } else if (gameAction == Canvas.LEFT && lastKeyCode != KEY_NUM4) {
          leftKey = true;
          return;
        } else if (gameAction == Canvas.RIGHT && lastKeyCode != KEY_NUM6) {
          rightKey = true;
          return;
        } else if (gameAction == Canvas.FIRE && lastKeyCode != KEY_NUM5) {
          fireKey = true;
          selectKey = true;
          return;
        }
      } else {
        if (lastKeyCode == KEY_NUM1) {
          return;
        } else if (lastKeyCode == KEY_NUM2) {
          upKey = true;
          return;
        } else if (lastKeyCode == KEY_NUM3) {
          return;
        } else if (lastKeyCode == KEY_NUM4) {
          leftKey = true;
          return;
        } else if (lastKeyCode == KEY_NUM5) {
          fireKey = true;
          selectKey = true;
          return;
        } else if (lastKeyCode == KEY_NUM6) {
          rightKey = true;
          return;
        } else if (lastKeyCode == KEY_NUM8) {
          downKey = true;
          return;
        } else if (lastKeyCode == KEY_NUM0) {
          return;
        }

        if (gameAction == Canvas.UP) {
          upKey = true;
          return;
        } else if (gameAction == Canvas.DOWN) {
          downKey = true;
          return;
        } else if (gameAction == Canvas.LEFT) {
          leftKey = true;
          return;
        } else if (gameAction == Canvas.RIGHT) {
          rightKey = true;
          return;
        } else if (gameAction == Canvas.FIRE) {
          fireKey = true;
          selectKey = true;
          return;
        }
      }
    }
  }

  /**
   * Only marks the release; the flags stay set until after the next frame.
   */
  public final void keyReleased(int keyCode) {
    keyWasReleased = true;
  }

  /**
   * While hidden, paint still answers run but advances no frame.
   */
  public final void hideNotify() {
    hidden = true;
  }

  public final void showNotify() {
    hidden = false;
  }

  /**
   * A 9 by 9 board of 81 cells. FIXED_FLAG is bit 7, above any digit, so & 127 recovers the digit
   * of a given.
   */
  private static final int SQUARESIZE = 81;
  private static final int SIZE = 9;
  private static final int FIXED_FLAG = 128;
}
