/*
 * Exercises the sound manager that start creates, through its players array, where row 1 holds the
 * music. Before each test the music is switched on, the game state set to 0, pause cleared and the
 * music played, so every test starts with one known row playing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.sound.midi.MetaEventListener;
import javax.sound.midi.MetaMessage;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The sound manager as MemEngine creates it, on the phone's players. */
public class SoundManagerTest {
  static SoundManager sound;

  @BeforeClass
  public static void start() throws Exception {
    Phone.start();
    sound = MemEngine.soundManager;
  }

  @Before
  public void reset() {
    MemEngine.options[2] = 2;
    MemEngine.gameState = 0;
    MemEngine.isPaused = false;
    sound.play(1);
  }

  /** The row of the one player that is playing, or -1 when none is. */
  static int playing() {
    // Fails if more than one player is started, so every result also checks that only one sound
    // plays.
    int row = -1;
    for (int i = 0; i < sound.players.length; i++)
      if ((sound.players[i] != null) && (((Player) sound.players[i]).getState() == Player.STARTED)) {
        assertEquals(-1, row);
        row = i;
      }
    return row;
  }

  @Test
  public void playKeepsOnlyThePlayerAskedFor() {
    // play nulls every other row rather than only stopping it.
    sound.play(2);
    assertEquals(2, playing());
    for (int i = 0; i < sound.players.length; i++)
      if (i != 2)
        assertNull(sound.players[i]);
  }

  @Test
  public void stopAllStopsTheMusic() {
    sound.stopAll();
    assertEquals(-1, playing());
  }

  @Test
  public void endOfMediaRestartsTheMusicOfTheGameState() {
    Player ended = (Player) sound.players[1];
    sound.stopAll();
    // At game state 0 an ended player restarts the music in row 1.
    sound.playerUpdate(ended, PlayerListener.END_OF_MEDIA, null);
    assertEquals(1, playing());

    // At game state 13 the row played is nextId, expected to be from 1 to 3.
    MemEngine.gameState = 13;
    sound.playerUpdate((Player) sound.players[1], PlayerListener.END_OF_MEDIA, null);
    assertEquals(sound.nextId, playing());
    assertTrue(sound.nextId >= 1 && sound.nextId <= 3);
  }

  @Test
  public void endOfMediaPlaysNothingWhilePausedOrWithMusicOff() {
    sound.stopAll();
    MemEngine.isPaused = true;
    // Either pause or music off keeps end of media from starting any sound.
    sound.playerUpdate((Player) sound.players[1], PlayerListener.END_OF_MEDIA, null);
    assertEquals(-1, playing());

    MemEngine.isPaused = false;
    MemEngine.options[2] = 0;
    sound.playerUpdate((Player) sound.players[1], PlayerListener.END_OF_MEDIA, null);
    assertEquals(-1, playing());
  }

  @Test
  public void anEffectThatEndsStartsTheMusic() throws Exception {
    sound.play(7);
    assertEquals(7, playing());
    // what the phone's sequencer sends when a clip ends: the end-of-track meta message
    ((MetaEventListener) sound.players[7]).meta(new MetaMessage(47, new byte[0], 0));
    // Once an effect's end-of-track message arrives, the music in row 1 plays again.
    assertEquals(1, playing());
  }
}
