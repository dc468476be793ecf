/*
 * Runs the menu-driven screens of a quiz game, with one integer state in currentState. onUpdate
 * clears the shared message and scroll fields and sets up the current state, onTick reads keys,
 * pointer and time, and onDraw renders the state and any message box on top. A state is left
 * either directly through nextState or by setting pendingState and transitionTime to 1, so that
 * tickTimer plays the outgoing animation and then passes the command to handleCommand. The message
 * box, menu carousel, wheel picker and score list share the same static scroll, target and
 * velocity fields, driven by updateVelocity and updateScrollPhysics.
 */
package com.norlelix.millionaire;

import app.graphics.Graphics;

public class GameScreen extends GameGraphics {
  /**
   * Pixels per second, set from pointer movement in updateVelocity and decayed in
   * updateScrollPhysics.
   */
  private static int velocityX;
  private static int velocityY;
  /**
   * Positions that scrollX and scrollY ease toward while the pointer is up.
   */
  private static int targetScrollX;
  private static int targetScrollY;
  /**
   * Run through handleCommand when key 23 or -7 is pressed while a message shows.
   */
  private static int messageOkCommand;
  private static int messageBackCommand;
  /**
   * Becomes true once the pointer has moved more than a fortieth of screenWidth since the press,
   * which turns a tap into a drag.
   */
  private static boolean dragging;
  private static String messageTitle;
  private static String[] messageLines;
  /**
   * Wheel picked in state 11, or -1 when none has been picked yet.
   */
  public static int selectedIndex;
  /**
   * Milliseconds since a wheel was picked; set to 0 on entering state 11 and advanced only after a
   * pick.
   */
  public static int spinTime;
  private static int scrollX;
  private static int scrollY;
  private static boolean messageVisible = false;
  /**
   * The title, the option rows, the message box and the score list are all laid out below this
   * height.
   */
  private static int titleHeight = getBitmapHeight(141) + 3;
  // Each entry: {text id, command}
  private static int[][] menuEntries = {{11, 101}, {14, 10}, {12, 8}, {1, 7}, {13, 5}};
  // Each particle takes four ints: x, y, age, palette
  private int[] particles;

  // Replaces every occurrence of token in text with the decimal form of value.
  public static String replaceWithNumber(String text, String token, int value) {
    String number = Integer.toString(value);

    // Each pass replaces the first remaining occurrence, so "a#b#" with "#" and 7 becomes "a7b#"
    // and then "a7b7".
    while(text.indexOf(token) >= 0) {
      int index = text.indexOf(token);
      String head = (index > 0 ? text.substring(0, index) : "") + number;
      // When text follows the token it is appended; when the token ends the string, the head alone
      // is the result.
      if (token.length() + index < text.length()) {
        text = head + text.substring(index + token.length());
        continue;
      }

      text = head;
    }

    return text;
  }

  /**
   * OK runs command 2 and Back runs -1 through handleCommand. scrollY starts at 0 so the first
   * line shows.
   */
  private static void showMessage(int titleId, int textId, int softKeys) {
    String title = getString(titleId);
    String text = getString(textId);
    messageTitle = title;
    // Wrapped to the same width that onDraw uses for a box that does not scroll.
    messageLines = wrapText(text, getTextWidth());
    scrollY = 0;
    messageOkCommand = 2;
    messageBackCommand = -1;
    messageVisible = true;
    setTouch(softKeys);
  }

  private static void drawTitle(Graphics g, String title) {
    if (title != null) {
      drawSprite(g, 141, screenWidth / 2, titleHeight, 33);
      g.setColor(colorLight);
      // The text's y is half the title sprite's height above titleHeight, which centres it on the
      // sprite.
      drawText(g, title, screenWidth / 2, titleHeight - getBitmapHeight(141) / 2, 3, 2);
    }
  }

  public static boolean handleCommand(int command) {
    switch(command) {
    // Command 101 belongs to the first menu entry: it resets the game and goes to state 3.
    case 101:
      MillionaireGame.resetGame();
      nextState = 3;
      break;
    case 102:
    case 103:
      // 102 stores 0 and 103 stores 1; the options screen plays music when saveData[2] is 0.
      saveData[2] = (byte)(command == 102 ? 0 : 1);
      break;
    case 104:
      MillionaireGame.recordScore();
      MillionaireGame.clearSavedGame();
      nextState = 2;
      break;
    // These three commands are consumed here with no effect.
    case 105:
    case 106:
    case 107:
      break;
    default:
      // Commands that MillionaireGame does not consume are taken as state numbers and queued in
      // nextState.
      if (!MillionaireGame.handleCommand(command)) {
        nextState = command;
      }
      break;
    }

    // Always true, so callers cannot tell whether a command did anything.
    return true;
  }

  /**
   * If MillionaireGame.initGame leaves currentState unchanged, state 2 is queued instead.
   */
  private static void leaveSplash() {
    initFonts();
    int previousState = currentState;
    MillionaireGame.level = -2;
    MillionaireGame.initGame();
    // Comparing states detects whether initGame switched the state itself.
    if (currentState == previousState) {
      nextState = 2;
    }
  }

  /**
   * transitionTime spans 0 to 533 ms. With a pendingState it counts up, and past 533 that command
   * runs through handleCommand. Otherwise it counts down to 0, giving the entry animation of states
   * that start it at 533.
   */
  public static void tickTimer(long elapsed) {
    // A value of 0 means idle. Setting it to 1 together with a positive pendingState starts the
    // outgoing count; onUpdate resets pendingState to -1.
    if (transitionTime != 0) {
      if (pendingState > 0) {
        transitionTime = (int)(transitionTime + elapsed);
        if (transitionTime > 533) {
          handleCommand(pendingState);
        }
      } else {
        transitionTime = Math.max(0, (int)(transitionTime - elapsed));
      }
    }
  }

  // Splits text into lines no wider than maxWidth, breaking at newlines, spaces or the break characters.
  public static String[] wrapText(String text, int maxWidth) {
    // Used only when a line has no space left to break at.
    char[] breakChars = new char[]{'-', '.', '@'};
    String[] lines = null;
    int end;

    for(int start = 0; start < text.length(); start = end + 1) {
      // Code 10 is '\n'. Without one, the segment runs to the last character of the text.
      end = text.indexOf(10, start);
      if (end < 0) {
        end = text.length() - 1;
      }

      // If the segment up to the newline fits at font 1, it becomes one line unchanged.
      if (measureText(text.substring(start, end + 1), 1) > maxWidth) {
        int pos;
        // Walks from space to space, measuring from start through each one, until one does not fit
        // or no space is left (pos is -1); pos++ steps past the current space before the next
        // search.
        for(pos = start; pos >= 0 && measureText(text.substring(start, pos + 1), 1) <= maxWidth; pos++, pos = text.indexOf(' ', pos)) {
        }

        // Without an overflowing space the last space of the whole text is used; otherwise it is
        // the last space before the one that overflowed.
        if (pos < 0) {
          end = text.lastIndexOf(' ');
        } else {
          pos--;
          end = text.lastIndexOf(' ', pos);
        }

        // No space after start to break at: this takes the last '-', '.' or '@' that still fits,
        // or else as many characters as fit.
        if (end <= start) {
          end = -1;
          int charPos;
          // Grows charPos while the characters from start through charPos + 1 still fit, recording
          // each break character seen in end.
          for(charPos = start + 1; measureText(text.substring(start, charPos + 2), 1) <= maxWidth; charPos++) {
            for(int i = 0; i < breakChars.length; i++) {
              end = text.charAt(charPos) == breakChars[i] ? charPos : end;
            }
          }

          // With no break character, the line takes the characters from start to charPos.
          if (end <= 0) {
            end = charPos;
          }
        }
      }

      // A newline at end is dropped while other end characters are kept; '\r' becomes a space and
      // trim removes spaces at the edges.
      String line = (text.charAt(end) == '\n' ? text.substring(start, end) : text.substring(start, end + 1))
          .replace('\r', ' ').trim();
      String[] grown;
      // The array grows by one slot per line, copying the lines gathered so far.
      if (lines == null) {
        grown = new String[1];
      } else {
        grown = new String[lines.length + 1];
        System.arraycopy(lines, 0, grown, 0, lines.length);
      }

      grown[grown.length - 1] = line;
      lines = grown;
    }

    // For empty text the loop never runs, so null is returned rather than an empty array.
    return lines;
  }

  private static int getTextWidth() {
    // Screen width less 20 pixels of margin; onDraw adds 6 back when the box scrolls.
    return screenWidth - 2 - 12 - 6;
  }

  private static void updateVelocity(long elapsed) {
    // Only while the pointer is down or on its release; at other times the velocity only decays in
    // updateScrollPhysics.
    if (pointerDown || pointerReleased) {
      // Negated so content follows the finger, and Math.max avoids dividing by zero. A 12 px move
      // downward in 40 ms gives -300.
      velocityY = (int)(-(pointerY - lastPointerY) * 1000 / Math.max(1L, elapsed));
    }

    if (pointerDown || pointerReleased) {
      velocityX = (int)(-(pointerX - lastPointerX) * 1000 / Math.max(1L, elapsed));
    }
  }

  private static void drawOptions(Graphics g) {
    drawSpinningLogo(g);
    drawTitle(g, getString(14));
    int labelWidth = 0;
    // Widest of labels 15, 17 and 18; label 16 (option 1) is skipped, just as getOptionX does, so
    // drawing and hit tests agree.
    for(int i = 0; i < 4; i++) {
      labelWidth = i != 1 ? Math.max(labelWidth, measureText(getString(i + 15), 2)) : labelWidth;
    }

    // The width left over is split into six gaps around the label column and the four button
    // columns.
    int spacing = (screenWidth - labelWidth - getBitmapWidth(68) * 4) / 6;
    int rowHeight = (screenHeight - titleHeight) / 3;
    // Row 0 shows option 0, and rows 1 and 2 show options 2 and 3.
    for(int row = 0; row < 3; row++) {
      int option;
      if (row == 0) {
        option = 0;
      } else {
        option = row + 1;
      }

      g.setColor(16777215);
      String label = getString(option + 15);
      int rowTop = titleHeight + row * rowHeight;
      drawText(g, label, spacing + labelWidth, rowHeight / 2 + rowTop, 10, 2);
      int buttons = 1;
      // Option 3 is a four-way choice; the other options are single toggles.
      if (option == 3) {
        buttons = 4;
      }

      for(int button = 0; button < buttons; button++) {
        int x = getOptionX(button);
        int y = getOptionY(option);
        // Toggle sprites are 62 + 2 * option, and the sprite after that is used while pressed.
        int sprite = option * 2 + 62;
        if (option == 3) {
          sprite = button * 2 + 68;
          // The button equal to saveData[3] takes the next sprite, which marks the current choice.
          if (button == saveData[3]) {
            sprite++;
          }
        } else if (pointerDown && pointerX >= x && pointerX <= getBitmapWidth(68) + x && pointerY >= y && pointerY <= getBitmapHeight(68) + y) {
          sprite++;
        }

        drawSprite(g, sprite, x, y, 20);
        // Sprite 90 is centred on a toggle whose saveData byte is not zero.
        if (option != 3 && saveData[option] != 0) {
          drawSprite(g, 90, x + getBitmapWidth(62) / 2, y + getBitmapHeight(62) / 2, 3);
        }
      }
    }
  }

  // Draws the back buffer at the given place; a non-zero progress draws it as a perspective scanline effect.
  public static void drawWheelPart(Graphics g, int x, int y, int width, int progress) {
    if (progress == 0) {
      // The height keeps the back buffer's aspect ratio at the given width.
      drawScaledRect(g, x, y, width, bufferHeight * width / bufferWidth, 17);
    } else {
      // Rows shift down as progress grows; at 533 the offset equals the full height below y.
      int offset = (screenHeight - y) * progress / 533;
      // Per-row scale in hundredths: baseScale runs from 100 to 140, and each row below y adds
      // scaleStep / screenWidth. At progress 533 with screenWidth 240, row 60 reaches 140 + 60 *
      // 400 / 240 = 240, so 2.4 times wider.
      int baseScale = progress * 40 / 533 + 100;
      int scaleStep = progress * 400 / 533;
      for(int row = y; row < Math.min(bufferHeight + y, screenHeight - offset); row++) {
        // Limits drawing to one screen row, so each drawScaledRect call shows only its own
        // scanline.
        g.clipRect(0, row + offset, screenWidth, 1);
        int scale = screenWidth * baseScale + (row - y) * scaleStep;
        drawScaledRect(g, screenWidth / 2 + (x - screenWidth / 2) * scale / screenWidth / 100, y + offset, scale * width / screenWidth / 100, bufferHeight * width / bufferWidth, 17);
      }

      g.clipRect(0, 0, screenWidth, screenHeight);
    }
  }

  /**
   * Velocity moves both scroll and target on each axis. While the pointer is down, the target
   * follows the scroll. Otherwise scroll eases toward the target at up to screenHeight pixels per
   * second, which is 19 px in a 60 ms tick at screenHeight 320. Velocity then loses elapsed/1000 of
   * itself, 6% per 60 ms tick.
   */
  private static void updateScrollPhysics(long elapsed) {
    int step = (int)(screenHeight * elapsed / 1000L);
    if (velocityX != 0) {
      scrollX += (int)(velocityX * elapsed / 1000L);
    }

    if (pointerDown) {
      targetScrollX = scrollX;
    }

    // Within one step of the target it snaps there rather than stepping past it.
    if (scrollX > targetScrollX + step) {
      scrollX -= step;
    } else if (scrollX < targetScrollX - step) {
      scrollX += step;
    } else {
      scrollX = targetScrollX;
    }

    // Scroll and target both move by the same velocity term, so a fling does not widen the gap
    // that easing closes.
    targetScrollX += (int)(velocityX * elapsed / 1000L);
    velocityX = (int)(velocityX * (1000L - elapsed) / 1000L);
    if (velocityY != 0) {
      scrollY += (int)(velocityY * elapsed / 1000L);
    }

    if (pointerDown) {
      targetScrollY = scrollY;
    }

    if (scrollY > targetScrollY + step) {
      scrollY -= step;
    } else if (scrollY < targetScrollY - step) {
      scrollY = step + scrollY;
    } else {
      scrollY = targetScrollY;
    }

    targetScrollY += (int)(velocityY * elapsed / 1000L);
    velocityY = (int)(velocityY * (1000L - elapsed) / 1000L);
  }

  /**
   * spinTime phases after a pick: up to 533 ms the other wheels fall away. From 533 to 1301 the
   * picked one slides to the centre, and from 1301 to 1668 it flips. After 1668 its face depends
   * on the level and the icon slides in.
   */
  private static void drawWheel(Graphics g) {
    drawSpinningLogo(g);
    for(int i = 0; i < 6; i++) {
      // Starting just after selectedIndex draws the picked wheel last, on top; with -1 the order
      // is 0 to 5.
      int wheel = (selectedIndex + 1 + i) % 6;
      // After 533 ms only the picked wheel is still drawn.
      if (spinTime <= 533 || wheel == selectedIndex) {
        int x = getWheelX(wheel);
        int y = getWheelY(wheel);
        int width = getWheelWidth(wheel);
        getWheelHeight(wheel);
        // Each face is composed in the back buffer and then drawn scaled onto the screen.
        ensureBackBuffer(getBitmapWidth(122), getBitmapHeight(122));
        Graphics buffer = canvas;
        int sprite = wheel + 122;
        // A level up to 5 uses sprites 128 to 133, above 8 uses 134 to 139, and 6 to 8
        // keep 122 to 127.
        if (spinTime >= 1668) {
          if (MillionaireGame.level <= 5) {
            sprite = wheel + 128;
          } else if (MillionaireGame.level > 8) {
            sprite = wheel + 134;
          }
        }

        drawSprite(buffer, sprite, 0, 0, 20);
        buffer.setColor(colorLight);
        // Label string 21 + wheel, placed at 110/122 of the face height.
        drawText(buffer, getString(wheel + 21), bufferWidth / 2, getBitmapHeight(122) * 110 / 122, 3, 0);
        if (spinTime > 1301 && spinTime < 1668) {
          // Flip width is |2 * spinTime - 2969| / 367 of full: full at 1301, zero near 1484, and
          // full again at 1668.
          drawScaledRect(g, x, y, bufferWidth * Math.abs(spinTime - 1301 - (1668 - spinTime)) / 367, bufferHeight, 17);
        } else {
          // Other wheels use spinTime as progress, so they sink away with the scanline effect; the
          // picked wheel follows only the screen transition.
          drawWheelPart(g, x, y, width, Math.max(transitionTime, wheel == selectedIndex ? 0 : spinTime));
        }
      }
    }

    if (spinTime > 1668) {
      // Final icon x lies 10 px to the right of the centred face.
      int iconX = (screenWidth + getBitmapWidth(122)) / 2 + 10;
      if (spinTime > 1668 && spinTime < 2169) {
        // Between 1668 and 2169 the icon slides in from screenWidth to iconX over 501 ms.
        int start = (2169 - spinTime) * screenWidth;
        iconX = (iconX * (spinTime - 1668) + start) / 501;
      }

      // During a transition the icon moves back toward screenWidth in step with transitionTime.
      MillionaireGame.drawPoll(g, 1, transitionTime > 0 ? (iconX * (533 - transitionTime) + transitionTime * screenWidth) / 533 : iconX, getWheelY(selectedIndex) + getWheelHeight(selectedIndex) / 2);
    }
  }

  private static void drawPollResults(Graphics g) {
    drawSpinningLogo(g);
    ensureBackBuffer(getBitmapWidth(21), getBitmapHeight(21));
    Graphics buffer = canvas;
    drawSprite(buffer, 21, 0, 0, 20);
    // Bars run between 33/300 and 263/300 of the buffer height.
    int barTop = bufferHeight * 33 / 300;
    int barBottom = bufferHeight * 263 / 300;
    for(int answer = 0; answer < 4; answer++) {
      // Bar centres sit at 1/8, 3/8, 5/8 and 7/8 of the buffer width.
      int x = bufferWidth * (answer * 2 + 1) / 8;
      int percent = 0;
      int y;
      if (stateTime > 1834L) {
        y = barBottom + MillionaireGame.pollPercents[answer] * (barTop - barBottom) / 100;
        percent = MillionaireGame.pollPercents[answer];
      } else if (stateTime > 533L) {
        y = (int)(barBottom + MillionaireGame.pollPercents[answer] * (barTop - barBottom) / 100 * (stateTime - 533L) / 1301L);
        percent = (int)(MillionaireGame.pollPercents[answer] * (stateTime - 533L) / 1301L);
      } else {
        y = barBottom;
      }

      drawSprite(buffer, 16, x, barBottom, 3);
      // Clips to the filled part, so the stacked fill sprites do not show below y.
      buffer.clipRect(0, y, screenWidth, barBottom - y);
      for(int fillY = y; fillY < barBottom; fillY += getBitmapHeight(17)) {
        drawSprite(buffer, 17, x, fillY, 17);
      }

      buffer.clipRect(0, 0, screenWidth, screenHeight);
      drawSprite(buffer, 18, x, y, 3);
      int other;
      // other reaches 4 only if every other answer is strictly below this one, so a tie for the
      // top means no answer blinks.
      for(other = 0; other < 4 && (other == answer || MillionaireGame.pollPercents[other] < MillionaireGame.pollPercents[answer]); other++) {
      }

      // The leading answer blinks once the bars are full
      if (stateTime < 1834L || other < 4 || (stateTime - 1834L) / 500L % 2L == 0L) {
        buffer.setColor(colorLight);
        drawText(buffer, percent + "%", x, barTop / 2, 3, 0);
      }
    }

    drawWheelPart(g, screenWidth / 2, (screenHeight - bufferHeight) / 2, bufferWidth, transitionTime);
  }

  private void drawParticles(Graphics g) {
    int i = 0;
    drawSpinningLogo(g);
    ensureBackBuffer(getBitmapWidth(145), getBitmapHeight(145));
    drawSprite(canvas, 145, 0, 0, 20);
    canvas.setColor(0);
    drawText(canvas, formatMoney(1000000), bufferWidth / 2, bufferHeight / 2, 3, 2);
    drawWheelPart(g, screenWidth / 2, (screenHeight - bufferHeight + Hud.curY + Hud.getHeight() / 2) / 2, bufferWidth, transitionTime);
    for(; i < particles.length; i += 4) {
      // Sets the colour from the particle's palette slot before its sprite is drawn.
      colorIndex = particles[i + 3];
      // Age 0 to 1999 picks frames 146 to 185, one frame per 50 ms.
      drawBitmapCentered(g, getBitmap(particles[i + 2] * 40 / 2000 + 146), particles[i], particles[i + 1], screenHeight, screenHeight);
    }
  }

  private static int getTileX(int index) {
    int width = getBitmapWidth(108);
    // Wraps positions onto a ring of menuEntries.length tiles, so scrolling cycles them. With 5
    // tiles 80 wide and scrollX -120, tile 0 sits at 120 and tile 4 at 40.
    int x = (index * width - scrollX) % (menuEntries.length * width);
    if (x < width) {
      x += menuEntries.length * width;
    }

    return x > menuEntries.length * width - width ? x - width * menuEntries.length : x;
  }

  private static int getTileY(int index) {
    // Larger tiles, the ones near the centre, reach higher up the screen.
    return screenHeight - getBitmapHeight(108) / 4 - getTileHeight(index) / 2;
  }

  private static int getTileWidth(int index) {
    int offset = getTileX(index) - screenWidth / 2;
    int quarter = screenWidth * screenWidth / 4;
    // The factor (d² + q) / (d² + q/2) is 2 at the centre and falls toward 1 farther out, so a
    // tile is full bitmap width at the centre, 2/3 of it at d = screenWidth / 2, and near half at
    // the edges.
    return (int)((long)getBitmapWidth(108) * (offset * offset + quarter) / (offset * offset + quarter / 2)) / 2;
  }

  private static int getTileHeight(int index) {
    int offset = getTileX(index) - screenWidth / 2;
    int quarter = screenWidth * screenWidth / 4;
    return (int)((long)getBitmapHeight(108) * (offset * offset + quarter) / (offset * offset + quarter / 2)) / 2;
  }

  private static int getOptionX(int column) {
    int labelWidth = 0;
    // Repeats drawOptions' label measuring, so hit tests line up with what is drawn.
    for(int i = 0; i < 4; i++) {
      if (i != 1) {
        labelWidth = Math.max(labelWidth, measureText(getString(i + 15), 2));
      }
    }

    int spacing = (screenWidth - labelWidth - getBitmapWidth(68) * 4) / 6;
    // Column 0 starts two gaps to the right of the labels, and each further column adds one gap
    // plus one button width.
    return labelWidth + spacing + spacing + (spacing + getBitmapWidth(68)) * column;
  }

  private static int getOptionY(int option) {
    int rowHeight = (screenHeight - titleHeight) / 3;
    int y;
    // Option 1 has no row and is placed off screen
    if (option == 1) {
      y = -screenHeight;
    } else {
      // Options 2 and 3 take rows 1 and 2, and the button is centred vertically in its row.
      int row = option > 1 ? option - 1 : option;
      int rowTop = titleHeight + row * rowHeight;
      y = (rowHeight - getBitmapHeight(68)) / 2 + rowTop;
    }

    return y;
  }

  /**
   * Six-tile ring, wrapped as in getTileX. From 533 to 1301 ms of spinTime, x moves linearly
   * to screenWidth / 2 and stays there.
   */
  private static int getWheelX(int index) {
    int width = getBitmapWidth(122);
    int x = (index * width - scrollX) % (width * 6);
    if (x < width) {
      x += width * 6;
    }

    if (x > width * 6 - width) {
      x -= width * 6;
    }

    if (spinTime > 1301) {
      x = screenWidth / 2;
    } else if (spinTime > 533) {
      // 768 is the length of the 533 to 1301 span; at 917 the wheel is halfway between its ring
      // place and the centre.
      x = (x * (1301 - spinTime) + (spinTime - 533) * screenWidth / 2) / 768;
    }

    return x;
  }

  private static int getWheelY(int index) {
    // A wheel's bottom edge sits a twentieth of the screen height above the bottom of the screen.
    return screenHeight - getWheelHeight(index) - screenHeight / 20;
  }

  /**
   * Same scaling as getTileWidth, for wheel tiles.
   */
  private static int getWheelWidth(int index) {
    int offset = getWheelX(index) - screenWidth / 2;
    int quarter = screenWidth * screenWidth / 4;
    return (int)((long)getBitmapWidth(122) * (offset * offset + quarter) / (offset * offset + quarter / 2)) / 2;
  }

  private static int getWheelHeight(int index) {
    int offset = getWheelX(index) - screenWidth / 2;
    int quarter = screenWidth * screenWidth / 4;
    return (int)((long)getBitmapHeight(122) * (offset * offset + quarter) / (offset * offset + quarter / 2)) / 2;
  }

  @Override
  public void onUpdate() {
    GameThread.fps = 60;
    // Message and scroll fields are cleared for every state, so nothing carries over from the one
    // before.
    messageVisible = false;
    messageLines = null;
    scrollX = 0;
    targetScrollX = 0;
    scrollY = 0;
    targetScrollY = 0;
    velocityX = 0;
    velocityY = 0;
    pendingState = -1;
    // States 5 and 9 open a message box on entry.
    if (currentState == 5) {
      showMessage(13, 20, 0);
    }

    if (currentState == 9) {
      showMessage(29, 30, 3);
    }

    switch(currentState) {
    case 0:
      MillionaireGame.level = -2;
      setTouch(-1);
      break;
    case 1:
      Hud.reset(false);
      MillionaireGame.level = -2;
      setTouch(-1);
      break;
    case 2:
      MillionaireGame.level = -2;
      // Starting at 533 makes tickTimer count the entry animation down to 0.
      transitionTime = 533;
      selectedIndex = -1;
      // With scrollX at -screenWidth / 2, getTileX places tile 0 at the screen centre.
      targetScrollX = scrollX = -screenWidth / 2;
      Hud.refreshTargets();
      setTouch(-1);
      playMusic(3);
      break;
    case 8:
      selectedIndex = -1;
      setTouch(3);
      break;
    case 10:
      setTouch(3);
      break;
    case 11:
      queueSound(20);
      transitionTime = 533;
      selectedIndex = -1;
      targetScrollX = scrollX = -screenWidth / 2;
      spinTime = 0;
      setTouch(-1);
      break;
    case 12:
      MillionaireGame.computePercents();
      break;
    case 13:
      // The particle list starts empty each time state 13 is entered.
      particles = new int[0];
      break;
    default:
      break;
    }
  }

  @Override
  public void onTick(long elapsed) {
    tickTimer(elapsed);
    if (messageVisible) {
      updateVelocity(elapsed);
      updateScrollPhysics(elapsed);
      // While a message shows, key -7 runs the back command, 23 runs the OK command, and 19 or 20
      // pages by whole lines.
      switch(pressedKey) {
      case -7:
        handleCommand(messageBackCommand);
        break;
      case 19:
        // The page height is rounded down to whole lines of font 1 plus one pixel.
        targetScrollY -= (screenHeight - titleHeight - 12) / (getFontHeight(1) + 1) * (getFontHeight(1) + 1);
        break;
      case 20:
        targetScrollY += (screenHeight - titleHeight - 12) / (getFontHeight(1) + 1) * (getFontHeight(1) + 1);
        break;
      case 23:
        handleCommand(messageOkCommand);
        break;
      default:
        break;
      }
    }

    switch(currentState) {
    case 0:
      // The splash waits 3 s unless key 23 or a pointer press with no key skips it.
      if (pressedKey != 23 && stateTime < 3000L && (!pointerPressed || pressedKey != 0)) {
        break;
      }

      Hud.reset(false);
      leaveSplash();
      break;
    case 1:
      if (pressedKey != 23 && stateTime < 3000L && (!pointerPressed || pressedKey != 0)) {
        break;
      }

      leaveSplash();
      break;
    case 2:
      // Input is ignored while a transition is running.
      if (transitionTime == 0) {
        if (pointerPressed) {
          // A new press clears dragging, so each gesture starts as a possible tap.
          dragging = false;
        }

        if (!dragging) {
          // Movement beyond a fortieth of the screen width makes the gesture a drag; on a 240-wide
          // screen that means 7 px or more.
          if (Math.abs(pointerX - pressPointerX) > screenWidth / 40) {
            dragging = true;
          } else if (pointerReleased) {
            int entry;
            // Finds the first tile whose horizontal span holds the pointer and whose top lies
            // above it.
            for(entry = 0; entry < menuEntries.length && (Math.abs(pointerX - getTileX(entry)) > getTileWidth(entry) / 2 || pointerY < getTileY(entry)); entry++) {
            }

            if (entry < menuEntries.length) {
              queueSound(20);
              // Setting transitionTime to 1 starts tickTimer's count up to this entry's command.
              transitionTime = 1;
              pendingState = menuEntries[entry][1];
              if (pendingState != 101) {
                Hud.setTarget(0, 0);
              }
            }
          }
        }

        if (dragging) {
          updateVelocity(elapsed);
          updateScrollPhysics(elapsed);
        }
      }
      break;
    case 8:
      updateVelocity(elapsed);
      updateScrollPhysics(elapsed);
      int held = GameGraphics.heldKey;
      // A held key takes priority over a single press. Each branch returns after its own
      // Hud.update, so the call at the end of onTick is skipped.
      switch(held == 0 ? pressedKey : held) {
      case 19:
        // Pages up only while above 0; onDraw clamps the target into range.
        if (targetScrollY > 0) {
          targetScrollY -= screenHeight;
        }
        Hud.update(elapsed);
        return;
      case 20:
        targetScrollY += screenHeight;
        Hud.update(elapsed);
        return;
      case 23:
        selectedIndex = -1;
        nextState = 2;
        Hud.update(elapsed);
        return;
      default:
        Hud.update(elapsed);
        return;
      }
    case 10:
      if (pointerReleased) {
        for(int option = 0; option < 4; option++) {
          for(int button = 0; button < (option < 3 ? 1 : 4); button++) {
            int x = getOptionX(button);
            int y = getOptionY(option);
            if (pointerX >= x && pointerX <= x + getBitmapWidth(68) && pointerY >= y && pointerY <= y + getBitmapHeight(68)) {
              if (option < 3) {
                // Toggles flip between 0 and 1, while option 3 stores the number of the tapped
                // button.
                saveData[option] = (byte)(1 - saveData[option]);
              } else {
                saveData[option] = (byte)button;
              }

              if (option == 2) {
                if (saveData[2] == 0) {
                  playMusic(3);
                } else {
                  stopSounds();
                }
              }
            }
          }
        }
      }

      if (pressedKey == 23) {
        nextState = 2;
      }
      break;
    case 11:
      if (transitionTime == 0) {
        // After a pick only spinTime advances, and after 3904 ms the screen leaves for state 3.
        if (selectedIndex >= 0) {
          spinTime = (int)(spinTime + elapsed);
          if (spinTime > 3904) {
            transitionTime = 1;
            pendingState = 3;
          }
          break;
        }

        if (pointerPressed) {
          dragging = false;
        }

        if (!dragging) {
          if (Math.abs(pointerX - pressPointerX) > screenWidth / 40) {
            dragging = true;
          } else if (pointerReleased) {
            int wheel;
            for(wheel = 0; wheel < 6 && (Math.abs(pointerX - getWheelX(wheel)) > getWheelWidth(wheel) / 2 || pointerY < getWheelY(wheel)); wheel++) {
            }

            if (wheel < 6) {
              selectedIndex = wheel;
              playMusic(17);
              queueSound(20);
              MillionaireGame.computeFriendAnswer();
            }
          }
        }

        if (dragging) {
          updateVelocity(elapsed);
          updateScrollPhysics(elapsed);
        }
      }
      break;
    case 12:
      // True only on the tick that crosses 533 ms, so music 16 starts once.
      if (stateTime - elapsed < 533L && stateTime >= 533L) {
        playMusic(16);
      }

      if (stateTime >= 8175L && transitionTime == 0) {
        transitionTime = 1;
        pendingState = 3;
      }
      break;
    case 13:
      // When a particle expires, the array keeps only the entries after it and the scan restarts
      // from 0.
      for(int i = 0; i < particles.length; i += 4) {
        particles[i + 2] = (int)(particles[i + 2] + elapsed);
        if (particles[i + 2] >= 2000) {
          int[] remaining = new int[particles.length - i - 4];
          System.arraycopy(particles, i + 4, remaining, 0, remaining.length);
          particles = remaining;
          i = -4;
        }
      }

      // Longer ticks make spawning more likely, and no new particles appear after 8533 ms.
      if (randomInt(200) <= elapsed && transitionTime == 0 && stateTime < 8533L) {
        particles = concatInts(particles, new int[]{randomInt(screenWidth), randomInt(screenHeight), 0, randomInt(paletteColors.length)});
      }

      // After 10 s the screen goes back to the menu in state 2.
      if (stateTime >= 10000L && transitionTime == 0) {
        transitionTime = 1;
        pendingState = 2;
      }
      break;
    default:
      break;
    }

    Hud.update(elapsed);
  }

  @Override
  public void onDraw(Graphics g) {
    if (messageVisible) {
      // State 3 draws its own background, so the logo is skipped there.
      if (currentState != 3) {
        drawSpinningLogo(g);
      }

      drawTitle(g, messageTitle);
      int lineHeight = getFontHeight(1) + 1;
      int boxHeight = messageLines.length * lineHeight + 1;
      int textWidth = getTextWidth();
      boolean scrollable;
      // The box scrolls when its lines do not fit below the title with a 12 px margin.
      if (boxHeight > screenHeight - titleHeight - 12) {
        int visibleLines = (screenHeight - 1 - titleHeight - 12) / lineHeight;
        boxHeight = visibleLines * lineHeight + 1;
        if (targetScrollY < 0) {
          targetScrollY = 0;
        }

        // Clamped so the last line can reach the bottom of the box and no further.
        targetScrollY = Math.min(targetScrollY, (messageLines.length - visibleLines) * lineHeight);
        // Snap the scroll target to whole lines
        targetScrollY += lineHeight / 2 - (targetScrollY + lineHeight / 2) % lineHeight;
        textWidth += 6;
        scrollable = true;
      } else {
        int widest = 0;
        for(int i = 0; i < messageLines.length; i++) {
          widest = Math.max(widest, measureText(messageLines[i], 1));
        }

        // A box that does not scroll narrows to its widest line plus a tenth of the screen width.
        textWidth = Math.min(getTextWidth(), widest + screenWidth / 10);
        targetScrollY = 0;
        scrollY = 0;
        scrollable = false;
      }

      // Centred vertically in the space below the title.
      int boxTop = (screenHeight - boxHeight + titleHeight) / 2;
      if (scrollable) {
        drawProgressBar(g, screenWidth, boxTop, boxHeight, scrollY, boxHeight, messageLines.length * lineHeight + 1);
        g.clipRect(0, boxTop, screenWidth, boxHeight);
      }

      g.setColor(16777215);
      // Starts at the first line that is at least partly visible and stops at the bottom of the
      // box.
      int line = Math.max(0, scrollY / lineHeight);
      for(int y = boxTop - scrollY + line * lineHeight; y < boxTop + boxHeight && line < messageLines.length; y += lineHeight, line++) {
        drawText(g, messageLines[line], (screenWidth - textWidth) / 2, y, 20, 1);
      }
    }

    switch(currentState) {
    case 0:
      g.setColor(16777215);
      g.fillRect(0, 0, screenWidth, screenHeight);
      drawSprite(g, 89, screenWidth / 2, screenHeight / 2, 3);
      break;
    case 1:
      Hud.reset(false);
      drawSpinningLogo(g);
      drawSprite(g, langIndex + 56, screenWidth / 2, screenHeight, 33);
      break;
    case 2:
      drawSpinningLogo(g);
      for(int entry = 0; entry < menuEntries.length; entry++) {
        int textId = menuEntries[entry][0];
        int x = getTileX(entry);
        int y = getTileY(entry);
        int width = getTileWidth(entry);
        getTileHeight(entry);
        ensureBackBuffer(getBitmapWidth(108), getBitmapHeight(108));
        Graphics buffer = canvas;
        drawSprite(buffer, 108, 0, 0, 20);
        buffer.setColor(colorLight);
        drawText(buffer, getString(textId), getBitmapWidth(108) / 2, getBitmapHeight(108) / 4, 3, 2);
        drawWheelPart(g, x, y, width, transitionTime);
      }
      break;
    case 8:
      drawSpinningLogo(g);
      // Each row is 1.5 times the height of sprite 144 or a fifth of the space below the title,
      // whichever is larger.
      int rowHeight = Math.max(getBitmapHeight(144) * 3 / 2, (screenHeight - titleHeight) / 5);
      int listHeight = rowHeight * 5;
      boolean scrollable = false;
      int top = titleHeight;
      if (top + listHeight > screenHeight) {
        scrollable = true;
        // The visible list shrinks to the whole rows that fit, and the scroll target is kept
        // within the hidden remainder.
        listHeight = rowHeight * ((screenHeight - top) / rowHeight);
        targetScrollY = Math.min(targetScrollY, rowHeight * 5 - listHeight);
        targetScrollY = Math.max(0, targetScrollY);
      } else {
        scrollY = 0;
        targetScrollY = 0;
      }

      drawTitle(g, getString(12));
      int listTop = (top + (screenHeight - listHeight)) / 2;
      if (scrollable) {
        drawProgressBar(g, screenWidth, listTop, listHeight, scrollY, listHeight, rowHeight * 5);
        g.clipRect(0, listTop, screenWidth, listHeight);
      }

      int rowTop = listTop - scrollY;
      for(int rank = 0; rank < 5; rank++) {
        drawSprite(g, 144, screenWidth / 2, rowHeight / 2 + rowTop, 3);
        g.setColor(colorMid);
        drawText(g, rank + 1 + ".", screenWidth / 2 - getBitmapWidth(144) * 3 / 8, rowHeight / 2 + rowTop + 1, 6, 1);
        String score = "-----";
        // Rank n's score is an int at save offset 4 + 4n; zero or less shows dashes.
        if (readIntFromSave(rank * 4 + 4) > 0) {
          score = "" + readIntFromSave(rank * 4 + 4);
        }

        g.setColor(colorLight);
        int centerX = screenWidth / 2;
        drawText(g, score, getBitmapWidth(144) / 16 + centerX, rowHeight / 2 + rowTop + 1, 3, 1);
        rowTop += rowHeight;
      }
      break;
    case 10:
      drawOptions(g);
      break;
    case 11:
      drawWheel(g);
      break;
    case 12:
      drawPollResults(g);
      break;
    case 13:
      drawParticles(g);
      break;
    default:
      break;
    }
  }
}
