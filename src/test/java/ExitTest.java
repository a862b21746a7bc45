import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit on the menu ends the MIDlet, so it runs in a JVM of its own. */
public class ExitTest {
  @Test
  public void exitEndsTheLoopAndTheMidlet() throws Exception {
    Phone.start();
    Phone.tap("Exit");
    // This waits at most two seconds for the loop thread to end once Exit clears running.
    GameCanvas.thread.join(2000);
    assertFalse(GameCanvas.thread.isAlive());
    assertNotSame(Phone.engine, MIDletBridge.getCurrentMIDlet());
  }
}
