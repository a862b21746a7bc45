import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** Visit on a More games entry: it ends the MIDlet, so it runs in a JVM of its own. */
public class MoreGamesVisitTest {
  @Test
  public void firstVisitShowsTheWarningAndTheSecondOpensTheLink() throws Exception {
    final Vector requests = new Vector();
    // the headless phone reports each platformRequest as a message
    Message.addListener(new MessageListener() {
      public void showMessage(int level, String title, String text, Throwable throwable) {
        requests.addElement(text);
      }
    });
    Phone.start();
    Phone.tap("More games");
    // The first Visit shows a warning and opens nothing; -7 returns to the entry.
    Phone.canvas.keyPressed(-6);
    assertTrue(Phone.paint().text().indexOf("Press Visit again") >= 0);
    Phone.canvas.keyPressed(-7);
    assertTrue(Phone.paint().text().startsWith("Stack the falling blocks"));
    // Visit pressed again after leaving the warning still makes no request.
    Phone.canvas.keyPressed(-6);
    assertTrue(requests.isEmpty());

    Phone.canvas.keyPressed(53);
    // The request comes from another thread, so this waits up to five seconds for it.
    for (int i = 0; requests.isEmpty() && i < 50; i++)
      Phone.sleep(100);
    assertEquals(1, requests.size());
    assertTrue(((String) requests.elementAt(0)).endsWith("http://example.com/games/1"));
    // Opening the link also ends the game loop.
    assertFalse(GameCanvas.running);
  }
}
