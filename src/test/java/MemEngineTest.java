/*
 * Drives the MIDlet through the canvas's key, pointer, size and visibility calls, and checks the
 * screen number, the options array and the strings the recording Graphics captures. The MIDlet
 * starts once per class, so the tests share its static state, and each test that leaves the main
 * menu or changes the music setting restores the menu and music on before it ends.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

/** The jobs of the main menu and the More games menu, through the MIDlet as the phone runs it. */
public class MemEngineTest {
  static GameCanvas canvas;

  @BeforeClass
  public static void start() throws Exception {
    Phone.start();
    canvas = Phone.canvas;
  }

  /**
   * True only when the music player in row 1 exists and is STARTED; a player not yet created
   * counts as silent.
   */
  static boolean musicPlaying() {
    Object p = MemEngine.soundManager.players[1];
    return (p != null) && (((Player) p).getState() == Player.STARTED);
  }

  @Test
  public void startShowsTheMenuPlaysMusicAndRunsTheLoop() {
    assertEquals(6, MemEngine.screen);
    // More games appears only after the More games menu has called setup, and text() ends each
    // string with a space.
    assertEquals("More games Music: on Exit ", Phone.paint().text());
    assertTrue(musicPlaying());
    // The running loop is expected to count cooldown down from 300 to 0 within the sleep.
    canvas.cooldown = 300;
    Phone.sleep(600);
    assertEquals(0, canvas.cooldown);
  }

  @Test
  public void keysMoveTheHighlightWrapAndChoose() {
    // a press on the first item dragged off the items leaves the highlight on it
    int y = Phone.paint().yOf("More games") + 2;
    canvas.pointerPressed(20, y);
    // y=1 lies above the items, so itemAt gives -1 and neither the drag nor the release selects or
    // chooses anything.
    canvas.pointerDragged(20, 1);
    canvas.pointerReleased(20, 1);
    assertEquals(6, MemEngine.screen);

    canvas.keyPressed(-2);
    // The selection moves from 0 to the Music item, and choosing it turns the music off.
    canvas.keyPressed(-5);
    assertEquals(0, MemEngine.options[2]);
    assertEquals("More games Music: off Exit ", Phone.paint().text());
    assertFalse(musicPlaying());
    // Repeats move the selection only on screen 6: from 1 to 2, then (2+1)%3 gives 0.
    canvas.keyRepeated(-2);
    canvas.keyRepeated(-2); // wraps to the first item
    canvas.keyPressed(-1); // wraps to the last
    canvas.keyPressed(-1);
    canvas.keyPressed(-6);
    assertEquals(2, MemEngine.options[2]);
    assertTrue(musicPlaying());
    canvas.keyPressed(-1);
    // 53 is KEY_NUM5, so it chooses More games, now at selection 0.
    canvas.keyPressed(53);
    assertEquals(13, MemEngine.screen);
    canvas.keyPressed(-7);
    assertEquals(6, MemEngine.screen);
  }

  @Test
  public void tapChoosesTheItemUnderTheFinger() {
    // Each tap flips the setting, so two taps leave the music on.
    Phone.tap("Music: on");
    assertEquals(0, MemEngine.options[2]);
    Phone.tap("Music: off");
    assertEquals(2, MemEngine.options[2]);
  }

  @Test
  public void dragReleaseChoosesTheItemWhereTheFingerLifts() {
    // the finger moves down and left by the same amount, and that is a drag at once
    Phone.Screen menu = Phone.paint();
    // The row pitch: the y distance from the first item to the second.
    int down = menu.yOf("Music: on") - menu.yOf("More games");
    canvas.pointerPressed(100, menu.yOf("More games") + 2);
    canvas.pointerDragged(100 - down, menu.yOf("Music: on") + 2);
    assertEquals(4, canvas.touchState);
    Phone.sleep(300);
    // The release over the Music item chooses that item, not the one first pressed.
    canvas.pointerReleased(100 - down, menu.yOf("Music: on") + 2);
    assertEquals(6, MemEngine.screen);
    assertEquals(0, MemEngine.options[2]);
    Phone.tap("Music: off");
  }

  @Test
  public void pressHeldBecomesADragAndItsReleaseChooses() {
    int y = Phone.paint().yOf("More games") + 2;
    canvas.pointerPressed(20, y);
    // A press held this long without moving is expected to reach state 4, as a drag does.
    Phone.sleep(1000);
    assertEquals(4, canvas.touchState);
    canvas.pointerReleased(20, y);
    assertEquals(13, MemEngine.screen);
    canvas.keyPressed(-7);
  }

  @Test
  public void moreGamesBrowsesTheEntriesAndBackReturns() {
    Phone.tap("More games");
    assertEquals(13, MemEngine.screen);
    String entry = Phone.paint().text();
    assertTrue(entry, entry.startsWith("Stack the falling blocks") && entry.endsWith("Visit Back "));
    // -4 steps forward through the three entries and wraps to the first; -3 steps back, wrapping
    // from the first to the last.
    canvas.keyPressed(-4);
    assertTrue(Phone.paint().text().startsWith("Steer your ship"));
    canvas.keyPressed(-4);
    assertTrue(Phone.paint().text().startsWith("Browse the full catalogue"));
    canvas.keyPressed(-4);
    assertTrue(Phone.paint().text().startsWith("Stack the falling blocks"));
    canvas.keyPressed(-3);
    assertTrue(Phone.paint().text().startsWith("Browse the full catalogue"));

    // a tap on the bottom right corner is Back
    canvas.pointerPressed(MemEngine.screenWidth - 1, MemEngine.screenHeight - 1);
    canvas.pointerReleased(MemEngine.screenWidth - 1, MemEngine.screenHeight - 1);
    assertEquals(6, MemEngine.screen);
    assertEquals("More games Music: on Exit ", Phone.paint().text());
  }

  @Test
  public void sizeChangeLaysOutBothScreensAgain() {
    canvas.sizeChanged(240, 320);
    assertEquals(240, MemEngine.screenWidth);
    assertEquals("More games Music: on Exit ", Phone.paint().text());
    Phone.tap("More games");
    // At the narrower width the More games screen is expected to draw more strings, its text
    // taking more lines.
    int wide = Phone.paint().strings.size();
    canvas.sizeChanged(176, 220);
    assertTrue(Phone.paint().strings.size() > wide);
    canvas.keyPressed(-7);
  }

  @Test
  public void hideStopsTheMusicAndShowPlaysItAgain() {
    // After hideNotify both flags are expected to be set and the music stopped; showNotify then
    // clears them and, with options[2] at 2, plays the music again.
    canvas.hideNotify();
    assertTrue(MemEngine.hidden && MemEngine.isPaused);
    assertFalse(musicPlaying());
    canvas.showNotify();
    assertFalse(MemEngine.hidden || MemEngine.isPaused);
    assertTrue(musicPlaying());
  }
}
