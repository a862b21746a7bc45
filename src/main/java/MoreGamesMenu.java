/*
 * Reads a key=value property resource named "mi", decoded as UTF-8, and uses it to show a
 * browsable set of linked entries with a description, an icon and softkeys. The chosen link opens
 * through the engine's platformRequest. The constructor loads and configures. activate() then
 * either selects the current entry or, when no entries were counted, opens the link at once and
 * switches the engine to screen 6. selectGame sets up the icon, layout and wrapped text that
 * drawMenu paints and tick scrolls. handleKey, which handlePointerPress also feeds, moves the
 * selection, shows a confirmation text held in subLines, opens a link or leaves. Entry keys count
 * from 1, while selectedIndex counts from 0, and the operator entry follows the numbered games.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MoreGamesMenu {
  public boolean loaded = false;
  private MemEngine engine = null;
  private boolean forceQuit = false;
  private Hashtable props = null;
  /**
   * Indices 0 and 1 hold the game background and text colors. Indices 2 and 3 hold the operator
   * colors, and the operator screen uses 4 and 5 instead when platform requests are not supported.
   */
  private int[] colors = null;
  /**
   * Only counted when neither moregames.url nor moregames.url.jad.key is present; otherwise it
   * stays 0 and activate opens the link directly.
   */
  private int gameCount = 0;
  private int selectedIndex = 0;
  private String linkUrl = null;
  private Image softkeyIcons = null;
  private Image gameIcon = null;
  /**
   * One sixth of the softkey icon strip's width, or the font height when the strip can't be
   * loaded; it also serves as the side margin of the text.
   */
  private int softkeyWidth = 0;
  private int softkeyHeight = 0;
  private int margin = 0;
  private int topGap = 0;
  private int textWidth = 0;
  private int textAreaHeight = 0;
  private int scrollOffset = 0;
  /**
   * Milliseconds left before the description starts scrolling; tick counts it down by 120 per
   * frame.
   */
  private int scrollDelay = 0;
  private String[] textLines = null;
  private int subWidth = 0;
  private int subHeight = 0;
  private int subScroll = 0;
  private int subDelay = 0;
  /**
   * Non-null while the confirmation text is shown; it changes what drawMenu paints and how
   * handleKey reads keys.
   */
  private String[] subLines = null;
  private boolean platformRequestSupported = true;

  public MoreGamesMenu(MemEngine memEngine) {
    engine = memEngine;

    props = new Hashtable();

    loaded = loadResource();
    if (loaded) {
      loadConfig();
    }
  }

  private final void loadConfig() {
    int i = 0;
    engine.setup(8, 6, 89, 33, 1, 255);
    if ((!props.containsKey("moregames.url")) && (!props.containsKey("moregames.url.jad.key"))) {
      // Counting stops at the first missing number, so entries 1, 2 and 4 give a count of 2.
      for (i = 1; props.containsKey(new StringBuffer().append("moregames.game.").append(i).append(".name").toString()); i++) {
        gameCount += 1;
      }
      if (props.containsKey("moregames.operator.name")) {
        gameCount += 1;
      }
    }

    colors = new int[6];

    // Colors are parsed as hex digits without a prefix, such as "FF8800"; a value that doesn't
    // parse throws NumberFormatException out of the constructor.
    if (props.containsKey("moregames.color.game.bg"))
      colors[0] = Integer.parseInt((String) props.get("moregames.color.game.bg"), 16);
    else {
      colors[0] = 0x000000;
    }

    if (props.containsKey("moregames.color.game.desc"))
      colors[1] = Integer.parseInt((String) props.get("moregames.color.game.desc"), 16);
    else {
      colors[1] = 0xFFFFFF;
    }

    if (props.containsKey("moregames.color.operator.bg"))
      colors[2] = Integer.parseInt((String) props.get("moregames.color.operator.bg"), 16);
    else {
      colors[2] = 0x000000;
    }

    if (props.containsKey("moregames.color.operator.desc"))
      colors[3] = Integer.parseInt((String) props.get("moregames.color.operator.desc"), 16);
    else {
      colors[3] = 0xFFFFFF;
    }

    if (props.containsKey("moregames.color.na.bg"))
      colors[4] = Integer.parseInt((String) props.get("moregames.color.na.bg"), 16);
    else {
      colors[4] = 0xFF0000;
    }

    if (props.containsKey("moregames.color.na.desc"))
      colors[5] = Integer.parseInt((String) props.get("moregames.color.na.desc"), 16);
    else {
      colors[5] = 0xFFFFFF;
    }

    if (props.containsKey("moregames.force.quit")) {
      // Only the exact text "true" turns it on; any other value turns it off, and an absent key
      // keeps false.
      if (((String) props.get("moregames.force.quit")).equals("true"))
        forceQuit = true;
      else {
        forceQuit = false;
      }
    }

    if (props.containsKey("moregames.device.platformrequest")) {
      if (((String) props.get("moregames.device.platformrequest")).equals("true"))
        platformRequestSupported = true;
      else {
        platformRequestSupported = false;
      }
    }
  }

  private final boolean loadResource() {
    try {
      StringBuffer buffer = new StringBuffer();
      // A missing resource makes the stream calls throw, and the catch returns false, just as an
      // empty resource does below; either way loadConfig never runs.
      DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("mi"));

      int i = 0;
      if (stream.available() <= 0) {
        stream.close();
        return false;
      }

      while ((i = readChar(stream)) != -1) {
        buffer.append((char) i);
      }
      stream.close();
      parseProperties(buffer.toString());
    } catch (Exception e) {
      return false;
    }
    return true;
  }

  // Decodes one UTF-8 encoded character from the stream, or returns -1 at the end.
  private final int readChar(InputStream in) {
    int i = -1;

    if (in == null) {
      return -1;
    }

    boolean done = false;
    try {
      int numBytes = 0;
      int res = 0;

      int b;
      while ((!done) && ((b = in.read()) != -1)) {
        // Each continuation byte of the form 10xxxxxx fills the next six bits from high to low.
        // For C3 A9, the lead byte gives 3 << 6 = 192, and the continuation adds 0x29 = 41, giving
        // 233.
        if ((numBytes > 0) && ((b & 0xC0) == 128)) {
          numBytes--;
          res = res | (b & 0x3F) << numBytes * 6;

          if (numBytes == 0) {
            i = res;
            done = true;
          }
        } else {
          // Any other byte restarts decoding, so a stray continuation byte or an unknown lead byte
          // is skipped and reading goes on.
          res = 0;
          numBytes = 0;

          if ((b & 0x80) == 0) {
            i = b;
            done = true;
          } else if ((b & 0xE0) == 192) {
            numBytes = 1;
            res = (b & 0x1F) << 6;
          } else if ((b & 0xF0) == 224) {
            numBytes = 2;
            res = (b & 0xF) << 12;
          } else if ((b & 0xF8) == 240) {
            numBytes = 3;
            res = (b & 0x7) << 18;
          }
        }
      }
    } catch (Exception e) {
    }
    return i;
  }

  // Parses "key=value" lines terminated by CR LF into the property table.
  private final void parseProperties(String text) {
    int lineStart = 0;

    StringBuffer keyBuffer = new StringBuffer();
    StringBuffer valueBuffer = new StringBuffer();
    int lineEnd = 0;
    while ((lineEnd = text.indexOf('\r', lineStart)) != -1) {
      // The key is everything before the first '=' after the line start, and the value runs to the
      // CR.
      int separator = text.indexOf('=', lineStart);

      keyBuffer.append(text.substring(lineStart, separator++));
      valueBuffer.append(text.substring(separator, lineEnd));
      props.put(keyBuffer.toString(), valueBuffer.toString());
      keyBuffer = new StringBuffer();
      valueBuffer = new StringBuffer();
      // Adding 2 steps over CR and LF. A final line with no CR after it is never read, so
      // "a=1\r\nb=2" stores only a.
      lineStart = lineEnd + 2;
    }
  }

  public final boolean drawMenu(Graphics graphics) {
    graphics.setClip(0, 0, MemEngine.screenWidth, MemEngine.screenHeight);
    graphics.setFont(MemEngine.fonts[1]);

    // A numbered game entry is shown when one exists for the selection; otherwise the operator
    // entry is shown if configured. Always returns false.
    if (props.containsKey(new StringBuffer().append("moregames.game.").append(selectedIndex + 1).append(".name").toString())) {
      graphics.setColor(colors[0]);
      graphics.fillRect(0, 0, MemEngine.screenWidth, MemEngine.screenHeight);
      graphics.setColor(colors[1]);

      if (gameIcon != null) {
        // The game icon is centred 4 px from the top; selectGame moves the text below it by the
        // icon height plus 8.
        graphics.drawImage(gameIcon, (MemEngine.screenWidth >> 1) - (gameIcon.getWidth() >> 1), 4, Graphics.TOP | Graphics.LEFT);
      }
    } else if (props.containsKey("moregames.operator.name")) {
      if (platformRequestSupported)
        graphics.setColor(colors[2]);
      else {
        graphics.setColor(colors[4]);
      }
      graphics.fillRect(0, 0, MemEngine.screenWidth, MemEngine.screenHeight);

      if (platformRequestSupported)
        graphics.setColor(colors[3]);
      else {
        graphics.setColor(colors[5]);
      }
      if (gameIcon != null) {
        // Anchored top-right, the operator icon's right edge meets the right softkey column,
        // and its bottom rests on the softkey row.
        graphics.drawImage(gameIcon, MemEngine.screenWidth - softkeyWidth, MemEngine.screenHeight - softkeyHeight - gameIcon.getHeight(), Graphics.TOP | Graphics.RIGHT);
      }
    }

    // The confirmation text, while shown, stands where the description does.
    if (subLines != null)
      drawScrollingText(graphics, subLines, subScroll, 10, 0, subWidth - 20, subHeight);
    else
      drawScrollingText(graphics, textLines, scrollOffset, margin, topGap, textWidth, textAreaHeight);
    drawSoftKeys(graphics);
    return false;
  }

  private final void drawSoftKeys(Graphics graphics) {
    graphics.setColor(colors[1]);

    boolean hasLink = false;

    // A link is offered when the entry has a .link or .link.jad.key, or when it has no .link but
    // an operator link is configured.
    if (props.containsKey(new StringBuffer().append("moregames.game.").append(selectedIndex + 1).append(".link").toString())) {
      hasLink = true;
    } else if (props.containsKey(new StringBuffer().append("moregames.game.").append(selectedIndex + 1).append(".link.jad.key").toString())) {
      hasLink = true;
    }

    if ((!props.containsKey(new StringBuffer().append("moregames.game.").append(selectedIndex + 1).append(".link").toString()))
        && ((props.containsKey("moregames.operator.link")) || (props.containsKey("moregames.operator.link.jad.key")))) {
      hasLink = true;
    }

    // Without platform requests the link key is hidden, unless the confirmation text is up.
    if ((!platformRequestSupported) && (subLines == null)) {
      hasLink = false;
    }

    // left and right arrows for browsing between entries
    if ((softkeyIcons != null) && (gameCount > 1) && (subLines == null)) {
      graphics.setClip(0, 0, softkeyWidth, MemEngine.screenHeight);
      // The strip holds six cells, each softkeyWidth wide, and each draw shifts the strip so that
      // one cell lands in its clip. Cell 5 is the left arrow, cell 4 the right arrow, cell 0 the
      // left softkey and cell 1 the right softkey.
      graphics.drawImage(softkeyIcons, -(5 * softkeyWidth), (MemEngine.screenWidth >> 1) - (softkeyHeight >> 1), Graphics.TOP | Graphics.LEFT);
      graphics.setClip(MemEngine.screenWidth - softkeyWidth, 0, softkeyWidth, MemEngine.screenHeight);
      graphics.drawImage(softkeyIcons, MemEngine.screenWidth - softkeyWidth - 4 * softkeyWidth, (MemEngine.screenWidth >> 1) - (softkeyHeight >> 1), Graphics.TOP | Graphics.LEFT);
    }

    if (hasLink) {
      // Text from the properties replaces the icon when the strip is missing or there is no URL.
      if ((softkeyIcons != null) && (linkUrl != null)) {
        graphics.setClip(0, MemEngine.screenHeight - softkeyHeight, softkeyWidth, softkeyHeight);
        graphics.drawImage(softkeyIcons, 0 * softkeyWidth, MemEngine.screenHeight - softkeyHeight, Graphics.TOP | Graphics.LEFT);
      } else {
        graphics.setClip(0, 0, MemEngine.screenWidth, MemEngine.screenHeight);

        if (props.containsKey("moregames.text.visit")) {
          graphics.drawString((String) props.get("moregames.text.visit"), 0, MemEngine.screenHeight - softkeyHeight, Graphics.TOP | Graphics.LEFT);
        }
      }

    }

    if (softkeyIcons != null) {
      graphics.setClip(MemEngine.screenWidth - softkeyWidth, MemEngine.screenHeight - softkeyHeight, softkeyWidth, softkeyHeight);
      graphics.drawImage(softkeyIcons, MemEngine.screenWidth - softkeyWidth - 1 * softkeyWidth, MemEngine.screenHeight - softkeyHeight, Graphics.TOP | Graphics.LEFT);
    } else {
      graphics.setClip(0, 0, MemEngine.screenWidth, MemEngine.screenHeight);
      if (props.containsKey("moregames.text.back")) {
        graphics.drawString((String) props.get("moregames.text.back"), MemEngine.screenWidth, MemEngine.screenHeight - softkeyHeight, Graphics.TOP | Graphics.RIGHT);
      }

    }
  }

  public final void drawScrollingText(Graphics g, String[] text, int offset, int x, int y, int w, int h) {
    if (text == null) {
      return;
    }

    int lineHeight = MemEngine.fonts[1].getHeight();
    int textHeight = text.length * lineHeight;
    int lineCount = lineHeight * text.length > textHeight ? text.length + 2 : text.length;

    int dy = y - offset % lineHeight;
    int line = offset / lineHeight % lineCount;

    g.setClip(x, y, w, h);

    for (int m = 0; m < lineCount; m++) {
      if (line < text.length) {
        // Lines are centred on the screen rather than on x; only the clip uses x and w.
        g.drawString(text[line], MemEngine.screenWidth / 2, dy, Graphics.TOP | Graphics.HCENTER);
      }
      dy += lineHeight;

      // After the last line the index wraps to 0, so the text loops as it scrolls.
      if (++line >= lineCount) {
        line = 0;
      }
    }
  }

  public final boolean selectGame(int index) {
    textLines = null;

    if (softkeyIcons == null) {
      try {
        softkeyIcons = Image.createImage("/mg/softkeyicons.png");
        // The strip is split into six equal cells, matching the cells drawSoftKeys picks out.
        softkeyWidth = softkeyIcons.getWidth() / 6;
        softkeyHeight = softkeyIcons.getHeight();
      } catch (Exception e) {
        softkeyIcons = null;
      }
    }

    if (softkeyIcons == null) {
      softkeyWidth = softkeyHeight = MemEngine.fonts[1].getHeight();
    }
    margin = softkeyWidth;
    textWidth = (MemEngine.screenWidth - 2 * margin);

    topGap = 4;
    // This is the default text height, which an icon loaded below reduces.
    textAreaHeight = (MemEngine.screenHeight - (topGap + softkeyHeight));
    String description = "";

    if (props.containsKey(new StringBuffer().append("moregames.game.").append(index + 1).append(".name").toString())) {
      description = (String) props.get(new StringBuffer().append("moregames.game.").append(index + 1).append(".desc").toString());
      try {
        gameIcon = Image.createImage(new StringBuffer().append("/mg/game").append(index + 1).append(".png").toString());
        topGap = (gameIcon.getHeight() + 8);
        textAreaHeight = (MemEngine.screenHeight - (topGap + softkeyHeight));
      } catch (Exception e) {
        gameIcon = null;
      }

      linkUrl = ((String) props.get(new StringBuffer().append("moregames.game.").append(index + 1).append(".link").toString()));
      System.out.println(linkUrl);
      // A .link.jad.key entry overrides .link; its value names an application property, which is
      // read through the engine.
      if (props.containsKey(new StringBuffer().append("moregames.game.").append(index + 1).append(".link.jad.key").toString())) {
        linkUrl = ((String) props.get(new StringBuffer().append("moregames.game.").append(index + 1).append(".link.jad.key").toString()));

        linkUrl = engine.getAppProperty(linkUrl);
      }

    } else if (props.containsKey("moregames.operator.name")) {
      // Without platform requests, the jarsize1 text replaces the operator description.
      if (!platformRequestSupported)
        description = (String) props.get("moregames.text.jarsize1");
      else {
        description = (String) props.get("moregames.operator.desc");
      }

      try {
        gameIcon = Image.createImage("/mg/operator.png");
        // The operator icon sits above the softkeys at the bottom, so its height comes off the
        // text area and not off the top gap.
        textAreaHeight = (MemEngine.screenHeight - (topGap + softkeyHeight + gameIcon.getHeight()));
      } catch (Exception e) {
        gameIcon = null;
      }

      linkUrl = ((String) props.get("moregames.operator.link"));
      if (props.containsKey("moregames.operator.link.jad.key")) {
        linkUrl = ((String) props.get("moregames.operator.link.jad.key"));
        linkUrl = engine.getAppProperty(linkUrl);
      }
    }

    textLines = MemEngine.wrapText(description, MemEngine.fonts[1], textWidth, 0);

    scrollOffset = 0;
    // With 120 ms taken each frame, 800 first drops to zero or below on the seventh tick, so
    // scrolling starts on the eighth.
    scrollDelay = 800;

    return false;
  }

  public final void tick() {
    if ((textLines != null) && (scrollDelay <= 0)) {
      // The text scrolls 1 px per tick, and only when the wrapped text is taller than its area.
      if (textLines.length * MemEngine.fonts[1].getHeight() > textAreaHeight)
        scrollOffset += 1;
    } else {
      scrollDelay -= 120;
    }
    if ((subLines != null) && (subDelay <= 0)) {
      if (subLines.length * MemEngine.fonts[1].getHeight() > subHeight)
        subScroll += 1;
    } else
      subDelay -= 120;
  }

  public final boolean handlePointerPress(int x, int y) {
    // The bottom corners map to the softkey codes: -6 on the left and -7 on the right. The edge
    // cells centred at half the screen width map to -3 and -4, the same places drawSoftKeys uses
    // for the arrows. Only the softkey areas and the left arrow return true.
    if ((x >= 0) && (x <= softkeyWidth) && (y >= MemEngine.screenHeight - softkeyHeight) && (y <= MemEngine.screenHeight)) {
      handleKey(-6);
      return true;
    }
    if ((x >= MemEngine.screenWidth - softkeyWidth) && (x <= MemEngine.screenWidth) && (y >= MemEngine.screenHeight - softkeyHeight) && (y <= MemEngine.screenHeight)) {
      handleKey(-7);
      return true;
    }
    if ((x >= 0) && (x <= softkeyWidth) && (y >= (MemEngine.screenWidth >> 1) - (softkeyHeight >> 1)) && (y <= (MemEngine.screenWidth >> 1) + (softkeyHeight >> 1))) {
      handleKey(-3);
      return true;
    }
    if ((x >= MemEngine.screenWidth - softkeyWidth) && (x <= MemEngine.screenWidth) && (y >= (MemEngine.screenWidth >> 1) - (softkeyHeight >> 1))
        && (y <= (MemEngine.screenWidth >> 1) + (softkeyHeight >> 1))) {
      handleKey(-4);
    }
    return false;
  }

  public final boolean handleKey(int key) {
    if (subLines == null) {
      switch (key) {
        case -3:
          // The selection wraps around: with three entries, going left from 0 gives 2.
          if (selectedIndex > 0)
            selectedIndex -= 1;
          else {
            selectedIndex = (gameCount - 1);
          }
          selectGame(selectedIndex);
          break;
        case -4:
          if (selectedIndex < gameCount - 1)
            selectedIndex += 1;
          else {
            selectedIndex = 0;
          }
          selectGame(selectedIndex);
          break;
        // KEY_NUM5 and -6 both select. With an exit text, force quit and platform request support, a
        // confirmation text is shown first; otherwise the link opens at once.
        case Canvas.KEY_NUM5:
        case -6:
          if (linkUrl != null) {
            String exitText;
            if (((exitText = (String) props.get("moregames.text.exitapp")) != null) && (forceQuit) && (subLines == null)
                && (platformRequestSupported)) {
              showSubText(exitText);
            } else
              openLink();
          }
          break;
        case -7:
          // Dropping the images lets selectGame reload them the next time the menu is used.
          gameIcon = null;
          softkeyIcons = null;
          selectedIndex = 0;
          if (MemEngine.items != null) {
            MemEngine.items.removeAllElements();
          }
          engine.setScreen(6);
      }

    } else
      switch (key) {
        case -3:
          if (selectedIndex > 0)
            selectedIndex -= 1;
          else {
            selectedIndex = (gameCount - 1);
          }
          selectGame(selectedIndex);
          break;
        case -4:
          if (selectedIndex < gameCount - 1)
            selectedIndex += 1;
          else {
            selectedIndex = 0;
          }
          selectGame(selectedIndex);
          break;
        case Canvas.KEY_NUM5:
        case -6:
          // On confirmation, the link opens; when a global URL is set, the menu also leaves for
          // screen 6.
          if (platformRequestSupported) {
            openLink();
            if (props.containsKey("moregames.url")) {
              if (MemEngine.items != null) {
                MemEngine.items.removeAllElements();
              }
              engine.setScreen(6);
            }
          }
          break;
        case -7:
          // Hides the confirmation and returns to the description. This method always returns
          // false.
          hideSubText();
      }

    return false;
  }

  private final void openLink() {
    System.out.println(linkUrl);
    // A global URL overrides the entry's link, and a global JAD key overrides both.
    if (props.containsKey("moregames.url")) {
      linkUrl = ((String) props.get("moregames.url"));
    }

    String jadKey;
    if ((jadKey = (String) props.get("moregames.url.jad.key")) != null) {
      linkUrl = engine.getAppProperty(jadKey);
    }
    try {
      // The app is destroyed when platformRequest returns true or force quit is set; if the
      // request throws, the menu simply stays.
      if ((engine.platformRequest(linkUrl)) || (forceQuit))
        engine.destroyApp(true);
    } catch (Exception e) {
    }
  }

  public final void activate() {
    if (loaded) {
      // With no counted entries, there is nothing to browse, so the link opens and the menu leaves
      // straight away.
      if (gameCount > 0) {
        selectGame(selectedIndex);
      } else {
        openLink();
        if (MemEngine.items != null) {
          MemEngine.items.removeAllElements();
        }
        engine.setScreen(6);
      }
    }
  }

  private final void showSubText(String text) {
    subWidth = MemEngine.screenWidth;
    subHeight = MemEngine.screenHeight;
    // The text wraps 20 px narrower than the screen, leaving the 10 px side margins that drawMenu
    // uses for it.
    subLines = MemEngine.wrapText(text, MemEngine.fonts[1], subWidth - 20, 0);

    subScroll = 0;
    // The same 800 ms pause as the description before this text starts to scroll.
    subDelay = 800;
  }

  private final void hideSubText() {
    // Clearing subLines returns drawing and key handling to the description view.
    subHeight = 0;
    subWidth = 0;
    subLines = null;
  }
}
