import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet headless in this JVM, as the phone does, and reads what its canvas draws. Each
 * test class runs in a JVM of its own (see pom.xml), so each starts the MIDlet once.
 */
class Phone {
  static MemEngine engine;
  static GameCanvas canvas;

  static void start() throws Exception {
    // With the system class loader the MIDlet classes are the ones this test loads, so the tests
    // read the same static fields the game uses.
    Headless.main(new String[] { "--usesystemclassloader", "MemEngine" });
    engine = (MemEngine) MIDletBridge.getCurrentMIDlet();
    // The display has no current canvas until startApp has run; this waits up to five seconds.
    for (int i = 0; (canvas = (GameCanvas) Display.getDisplay(engine).getCurrent()) == null && i < 50; i++)
      sleep(100);
    sleep(500); // the phone sends showNotify on its own thread
  }

  /** What the canvas draws now. */
  static Screen paint() {
    Screen g = new Screen();
    // This paints straight into the recording Graphics on the test thread, so the strings match
    // the state at the call.
    canvas.paint(g);
    return g;
  }

  /** A tap on the menu item that shows label. */
  static void tap(String label) {
    // yOf gives the y the label is drawn at, 3 below its item top, so 2 more still falls inside
    // the item.
    int y = paint().yOf(label) + 2;
    canvas.pointerPressed(20, y);
    canvas.pointerReleased(20, y);
  }

  static void sleep(int ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
    }
  }

  /** Records the strings drawn on it, in order, with the y each stands at. */
  static class Screen extends Graphics {
    Vector strings = new Vector();
    Vector ys = new Vector();

    int yOf(String s) {
      // A string that was not drawn gives index -1 and an exception; a repeated string gives its
      // first y.
      return ((Integer) ys.elementAt(strings.indexOf(s))).intValue();
    }

    String text() {
      StringBuffer b = new StringBuffer();
      for (int i = 0; i < strings.size(); i++)
        b.append(strings.elementAt(i)).append(' ');
      return b.toString();
    }

    public void drawString(String s, int x, int y, int anchor) {
      strings.addElement(s);
      ys.addElement(new Integer(y));
    }

    /**
     * Drawing other than text is dropped, so only strings and their y are recorded.
     */
    public void setClip(int x, int y, int w, int h) {
    }

    public void setColor(int rgb) {
    }

    public void setFont(Font font) {
    }

    public void fillRect(int x, int y, int w, int h) {
    }

    public void drawImage(Image img, int x, int y, int anchor) {
    }
  }
}
