package com.samsung.util;

import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * Stand-in for the Samsung phone class of the same name, which no registry serves. It holds only
 * what SoundManager calls, and hands the clip on to javax.microedition.media.Manager so that it
 * really plays. The type argument is kept for its callers; the clip is read as MIDI.
 */
public class AudioClip {
  private Player player;

  public AudioClip(int type, String filename) throws IOException, MediaException {
    player = Manager.createPlayer(getClass().getResourceAsStream(filename), "audio/midi");
    player.prefetch();
  }

  /** Plays the clip loopCount times (-1 without end); the volume is left to the phone. */
  public void play(int loopCount, int volume) {
    try {
      player.setLoopCount(loopCount);
      player.start();
    } catch (Exception e) {
    }
  }

  public void stop() {
    try {
      player.stop();
    } catch (Exception e) {
    }
  }
}
