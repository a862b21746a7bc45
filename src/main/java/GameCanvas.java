/*
 * Runs the game loop and turns raw touch input into press, drag and release calls on the engine.
 * run() repeats while running: it advances the touch state, ticks the engine, repaints and waits
 * for the paint to finish, then sleeps out the rest of a 120 ms frame. touchState is shared with
 * the touch callbacks: 10 marks a new press, 11 to 14 count held frames, 4 is a drag and 0 is
 * idle. While cooldown is above zero, touch input is ignored.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
  private MemEngine engine;
  private static long frameDelta, frameStart;
  public static Thread thread = null;
  public static boolean running = true;

  public byte touchState = 0;
  public int pointerX, pointerY, prevX, prevY;
  public int cooldown = 0;

  public GameCanvas(MemEngine memEngine) {
    engine = memEngine;
    // Full-screen mode is set before the size is read, so the stored width and height cover the
    // whole display.
    setFullScreenMode(true);
    MemEngine.screenWidth = getWidth();
    MemEngine.screenHeight = getHeight();
  }

  public final void paint(Graphics g) {
    synchronized (this) {
      engine.render(g);
    }
  }

  public final void run() {
    while (running) {
      // Each frame takes 120 off the cooldown and stops at zero: 300 becomes 180, then 60, then 0,
      // so touch input returns after three frames.
      if (cooldown > 0 && (cooldown -= 120) < 0)
        cooldown = 0;
      // States 10 to 14 count the frames of a held press. State 4 is a drag, and the engine gets
      // the previous point so it can use each frame's movement. The touch events change the state
      // on the phone's thread, so it is read and counted under the same lock.
      synchronized (this) {
        if (touchState == 4) {
          engine.dragPointer(pointerX, pointerY, prevX, prevY);
          prevX = pointerX;
          prevY = pointerY;
        } else if (touchState >= 10) {
          // a press held long enough turns into a drag
          if (++touchState >= 15) {
            engine.pointerEvent(pointerX, pointerY, 1);
            touchState = 4;
          }
        }
      }

      engine.tick();
      repaint();
      serviceRepaints();

      // A frame that took 50 ms sleeps 70 ms more, and a frame slower than 120 ms does not sleep
      // at all.
      frameDelta = System.currentTimeMillis() - frameStart;
      if (frameDelta < 120)
        try {
          Thread.sleep(120 - frameDelta);
        } catch (Exception e) {
        }
      frameStart = System.currentTimeMillis();
    }

  }

  public final void pointerPressed(int x, int y) {
    if (cooldown == 0) {
      touchState = 10;
      pointerX = x;
      pointerY = y;
    }
  }

  public final synchronized void pointerReleased(int x, int y) {
    if (cooldown != 0) {
      return;
    }
    // A release from state 3, or before any drag began, is a tap and goes out as type 3; ending a
    // drag goes out as type 2.
    if ((touchState == 3) || (touchState >= 10)) {
      engine.pointerEvent(x, y, 3);
    } else if (touchState == 4) {
      engine.pointerEvent(x, y, 2);
    }
    touchState = 0;
  }

  public final synchronized void pointerDragged(int x, int y) {
    if (cooldown != 0) {
      return;
    }
    if (touchState == 4) {
      pointerX = x;
      pointerY = y;
    } else if (Math.abs(pointerX - x) + Math.abs(pointerY - y) > 10) {
      engine.pointerEvent(pointerX, pointerY, 1);
      touchState = 4;
      prevX = pointerX;
      prevY = pointerY;
      pointerX = x;
      pointerY = y;
    }
  }

  public final void keyPressed(int key) {
    engine.handleKeyPress(key);
  }

  public final void keyReleased(int key) {
  }

  public final void keyRepeated(int key) {
    engine.handleKeyRepeat(key);
  }

  public final void hideNotify() {
    MemEngine.soundManager.stopAll();

    MemEngine.timeOffset += MemEngine.timeStep;

    engine.onHide();
    MemEngine.hidden = true;
  }

  public final void showNotify() {
    if (engine.mode != 205)
      engine.onShow();
  }

  public final void sizeChanged(int width, int height) {
    MemEngine.screenWidth = width;
    MemEngine.screenHeight = height;

    if (MemEngine.screen == 6)
      engine.setScreen(6);

    if (MemEngine.screen == 13)
      engine.layoutScreen();

  }
}
