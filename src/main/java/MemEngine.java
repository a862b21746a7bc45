import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the game and joins its parts: the canvas that runs the loop and takes input, the sound
 * manager and the More games menu. Screen 6 is the main menu and screen 13 the More games menu.
 */
public final class MemEngine extends MIDlet {
  public static int screenWidth, screenHeight;
  public static int screen = 0;
  public static Font[] fonts = null;
  public static Vector items = null;
  // options[2] is the music: 2 on, 0 off
  public static int[] options = { 0, 0, 2 };
  public static SoundManager soundManager = null;
  public static boolean isPaused = false;
  public static boolean hidden = false;
  public static int gameState = 0;
  public static long timeOffset = 0, timeStep = 0;
  public int mode = 0;

  private static Random rand = new Random();
  private GameCanvas canvas = null;
  private MoreGamesMenu moreGames = null;
  private boolean moreGamesLoaded = false;
  private int selected = 0;

  public final void startApp() {
    // startApp runs again when the phone resumes the MIDlet, so a second call keeps the first
    // canvas and thread instead of starting another loop.
    if (canvas != null)
      return;
    fonts = new Font[] { Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM), Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE) };
    items = new Vector();
    soundManager = new SoundManager();
    canvas = new GameCanvas(this);
    // Screen 6 builds its items from moreGamesLoaded, which setup sets, so the More games menu is
    // created before the first setScreen.
    moreGames = new MoreGamesMenu(this);
    setScreen(6);
    Display.getDisplay(this).setCurrent(canvas);
    GameCanvas.thread = new Thread(canvas);
    GameCanvas.thread.start();
  }

  public final void pauseApp() {
  }

  public final void destroyApp(boolean unconditional) {
    // Clearing running lets the loop thread end; the music stops before the MIDlet reports itself
    // destroyed.
    GameCanvas.running = false;
    soundManager.stopAll();
    notifyDestroyed();
  }

  /** Called by the More games menu only when its resource loaded. */
  public final void setup(int a, int b, int c, int d, int e, int f) {
    moreGamesLoaded = true;
  }

  public final void setScreen(int s) {
    screen = s;
    if (s == 6) {
      // The items are rebuilt on every visit, so the Music label follows options[2]; the count
      // stays the same, so selected stays in range.
      items.removeAllElements();
      if (moreGamesLoaded)
        items.addElement("More games");
      items.addElement(options[2] == 2 ? "Music: on" : "Music: off");
      items.addElement("Exit");
    } else if (s == 13) {
      moreGames.activate();
    }
  }

  /** Lays the More games menu out again for a new screen size. */
  public final void layoutScreen() {
    moreGames.activate();
  }

  public final void render(Graphics g) {
    if (screen == 13) {
      moreGames.drawMenu(g);
      return;
    }
    g.setClip(0, 0, screenWidth, screenHeight);
    g.setColor(0x000000);
    g.fillRect(0, 0, screenWidth, screenHeight);
    g.setFont(fonts[1]);
    int h = itemHeight();
    int top = itemsTop();
    for (int i = 0; i < items.size(); i++) {
      if (i == selected) {
        g.setColor(0x3060C0);
        g.fillRect(0, top + i * h, screenWidth, h);
      }
      g.setColor(0xFFFFFF);
      // The 3 pixels below the item top, with the 6 added in itemHeight, centre the text in its
      // row.
      g.drawString((String) items.elementAt(i), screenWidth / 2, top + i * h + 3, Graphics.TOP | Graphics.HCENTER);
    }
  }

  public final void tick() {
    if (screen == 13)
      moreGames.tick();
  }

  public final void handleKeyPress(int key) {
    if (screen == 13) {
      moreGames.handleKey(key);
      return;
    }
    switch (key) {
      case -1:
        // Adding the size before subtracting keeps the value from going negative, since % keeps
        // the sign in Java: selected 0 of 3 gives (0 + 3 - 1) % 3 = 2.
        selected = (selected + items.size() - 1) % items.size();
        break;
      case -2:
        selected = (selected + 1) % items.size();
        break;
      case -5:
      case Canvas.KEY_NUM5:
      case -6:
        choose();
    }
  }

  public final void handleKeyRepeat(int key) {
    // Held keys only move the highlight on the main menu; they never choose.
    if ((screen == 6) && ((key == -1) || (key == -2)))
      handleKeyPress(key);
  }

  /** type 1: a press that became a drag, 3: release of a tap, 2: release at the end of a drag. */
  public final void pointerEvent(int x, int y, int type) {
    if (screen == 13) {
      // On More games the start of a drag does nothing; either release acts as a press.
      if (type != 1)
        moreGames.handlePointerPress(x, y);
      return;
    }
    int i = itemAt(y);
    if (i < 0)
      return;
    selected = i;
    // A drag only moves the highlight; a drag that leaves the items keeps the last one, since
    // itemAt then gives -1.
    if (type != 1)
      choose();
  }

  public final void dragPointer(int x, int y, int prevX, int prevY) {
    if (screen == 6)
      pointerEvent(x, y, 1);
  }

  public final void onHide() {
    isPaused = true;
  }

  public final void onShow() {
    isPaused = false;
    hidden = false;
    playMusic();
  }

  private final void choose() {
    String item = (String) items.elementAt(selected);
    if (item.equals("More games")) {
      setScreen(13);
    } else if (item.equals("Exit")) {
      destroyApp(true);
    } else {
      options[2] = (options[2] == 2) ? 0 : 2;
      if (options[2] == 2)
        playMusic();
      else
        soundManager.stopAll();
      // Screen 6 again so the Music label shows the new value.
      setScreen(6);
    }
  }

  private final void playMusic() {
    if (options[2] == 2)
      soundManager.play(1);
  }

  private final int itemHeight() {
    return fonts[1].getHeight() + 6;
  }

  private final int itemsTop() {
    // This centres the items vertically: height 320 with 3 items of 20 gives a top of (320 - 60) /
    // 2 = 130.
    return (screenHeight - items.size() * itemHeight()) / 2;
  }

  private final int itemAt(int y) {
    // Division truncates toward zero, so y just above the top also gives 0: top 130, height 20, y
    // 125 gives -5 / 20 = 0. The y check below rejects it.
    int i = (y - itemsTop()) / itemHeight();
    return ((y >= itemsTop()) && (i < items.size())) ? i : -1;
  }

  /** The lines of text, broken at spaces so that none is wider than width in that font. */
  public static String[] wrapText(String text, Font font, int width, int unused) {
    Vector lines = new Vector();
    StringBuffer line = new StringBuffer();
    int start = 0;
    // With <= the text after the last space is still taken; start then passes the length and the
    // loop ends. Empty text gives one empty line, and two spaces in a row give an empty word.
    while (start <= text.length()) {
      int end = text.indexOf(' ', start);
      if (end < 0)
        end = text.length();
      String word = text.substring(start, end);
      // a word that does not fit ends the line; a longer word stands alone
      if ((line.length() > 0) && (font.stringWidth(line.toString() + " " + word) > width)) {
        lines.addElement(line.toString());
        line = new StringBuffer();
      }
      if (line.length() > 0)
        line.append(' ');
      line.append(word);
      start = end + 1;
    }
    // The last line is always added, even when it is empty.
    lines.addElement(line.toString());
    String[] result = new String[lines.size()];
    lines.copyInto(result);
    return result;
  }

  /** A number from min to max, both included. */
  public static int random(int min, int max) {
    // max must not be below min, or nextInt gets a bound under 1 and throws. random(1, 3) takes
    // nextInt(3), 0 to 2, and gives 1 to 3.
    return min + rand.nextInt(max - min + 1);
  }
}
