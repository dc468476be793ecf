/*
 * Animates and draws a centred panel whose content depends on mode: language title sprites, the
 * winnings, fixed sprites or a countdown. requestMode collapses the width to zero; update shrinks
 * it step by step, swaps in nextMode once it has nearly closed and grows it back, while height and
 * vertical position ease toward their targets. render draws the content into the shared back
 * buffer, scales it to the current size and adds rows of slot sprites on both sides whose count
 * grows with pulse.
 */
package com.norlelix.millionaire;

import app.graphics.Graphics;

public final class Hud extends GameGraphics {
	 public static int mode;

	 public static int timer;

	 public static int curWidth;

	 public static int curHeight;

	 public static int targetWidth;

	 public static int targetHeight;

	 public static int nextMode;

	 public static int pulse;

	 public static int targetY;

	 public static int curY;

	 /**
	  * Requesting the current mode does nothing, so repeated calls do not restart the
	  * close-and-open animation.
	  */
	 public static void requestMode(int newMode) {
	  if (newMode != mode) {
	   targetWidth = 0;
	   nextMode = newMode;
	  }
	 }

	 public static void refreshTargets() {
	  setTarget(getHeight(), getWidth());
	 }

	 public static void setTarget(int width, int height) {
	  targetWidth = width;
	  targetHeight = height;
	 }

	 public static void render(Graphics target) {
	  if (curWidth != 0 && curHeight != 0) {
	   // The back buffer is sized to sprite 87, the panel background drawn at its centre.
	   ensureBackBuffer(getBitmapWidth(87),
	     getBitmapHeight(87));
	   Graphics gfx = canvas;
	   int halfWidth = bufferWidth / 2;
	   int halfHeight = bufferHeight / 2;
	   drawSprite(gfx, 87, halfWidth, halfHeight, 3);
	   switch (mode) {
	   case 0:
	   default:
	    drawRotatingSprite(gfx, langIndex + 92, halfWidth,
	      halfHeight, -1);
	    drawRotatingSprite(gfx, langIndex + 97, halfWidth,
	      halfHeight, 1);
	    drawSprite(gfx, langIndex + 102, halfWidth,
	      halfHeight, 3);
	    break;
	   case 1:
	    drawRotatingSprite(gfx, 35, halfWidth,
	      halfHeight, 1);
	    drawSprite(gfx, 144, halfWidth, halfHeight, 3);
	    gfx.setColor(colorLight);
	    drawText(gfx, formatMoney(MillionaireGame.winnings), halfWidth,
	      halfHeight, 3, 1);
	    break;
	   case 2:
	   case 3:
	   case 4:
	   case 5:
	   case 6:
	    drawRotatingSprite(gfx, 35, halfWidth, halfHeight,
	      1);
	    // Modes take every other sprite: mode 2 draws 46, mode 3 draws 48, up to 54 for mode 6.
	    drawSprite(gfx, (mode - 2) * 2 + 46, halfWidth,
	      halfHeight, 3);
	    break;
	   case 7:
	    drawRotatingSprite(gfx, 35, halfWidth, halfHeight,
	      1);
	    int seconds = MillionaireGame.timeLeft / 1000;
	    // While timer runs, digits are hidden in alternate 500 ms windows so they blink: timer
	    // 1200 gives 1200/500 = 2, even, so hidden.
	    if (timer > 0 && timer / 500 % 2 == 0) {
	     break;
	    }
	    if (seconds >= 10) {
	     // Digit sprites start at 25: 23 seconds draws 27 and 28, placed a sixth of sprite 35's
	     // width either side of centre.
	     drawSprite(gfx, seconds / 10 + 25, halfWidth
	       - getBitmapWidth(35) / 6, halfHeight,
	       3);
	     drawSprite(gfx, seconds % 10 + 25, halfWidth
	       + getBitmapWidth(35) / 6, halfHeight, 3);
	    } else {
	     seconds += 25;
	     drawSprite(gfx, seconds, halfWidth, halfHeight, 3);
	    }
	    break;
	   case 8:
	    drawRotatingSprite(gfx, 35, halfWidth, halfHeight,
	      1);
	    drawSprite(gfx, 144, halfWidth, halfHeight, 3);
	    gfx.setColor(colorLight);
	    drawText(gfx, GameScreen.replaceWithNumber(getString(35),
	      "<>", MillionaireGame.winnings),
	      halfWidth, halfHeight, 3, 1);
	    break;
	   }
	   // The glow shows only while the panel is widening at a settled height.
	   if (targetWidth > curWidth && targetHeight == curHeight) {
	    drawRadialGlow(curWidth / 2);
	   }
	   // getHeight() and getWidth() must be nonzero. When curWidth equals getWidth(),
	   // the buffer is drawn at full bufferWidth.
	   drawScaledRect(target, screenWidth / 2, curY, curWidth
	     * bufferWidth / getWidth(), curHeight
	     * bufferHeight / getHeight(), 3);
	   if (pulse > 0) {
	    int saved = curY;
	    // Each side gets (pulse+1)/2 slots: pulse 5 gives 3 slots, and because 5 is odd the last
	    // one uses sprite 83 instead of 82.
	    int count = (pulse + 1) / 2;
	    for (int i4 = -1; i4 <= 1; i4 += 2) {
	     for (int i5 = 0; i5 < count; i5++) {
	      drawSprite(target, 84, computeSlotX(i5,
	        i4), saved, 3);
	     }
	     for (int i5 = 0; i5 < count; i5++) {
	      int i6;
	      if (i5 >= count - 1 && pulse % 2 != 0) {
	       i6 = 83;
	      } else {
	       i6 = 82;
	      }
	      // When heading to mode 0 or 1, slots past curWidth*15/curHeight also use sprite 83; the
	      // outer check keeps curHeight non-zero here.
	      if (nextMode == 1 || nextMode == 0) {
	       if (i5 > curWidth * 15 / curHeight) {
	        i6 = 83;
	       }
	      }
	      drawSprite(target, i6, computeSlotX(i5, i4),
	        saved, 3);
	     }
	    }
	   }
	  }
	 }

	 /**
	  * Centre ± (half of getWidth() plus index+1 sixteenths of one margin). With
	  * screenWidth 480 and 320, index 0 gives 240 ± 165.
	  */
	 private static int computeSlotX(int index, int sign) {
	  return screenWidth
	    / 2
	    + sign
	    * ((screenWidth - getWidth()) / 2 / 16 * (index + 1) + getWidth() / 2);
	 }

	 public static void update(long elapsed) {
	  // The step scales with elapsed time: getHeight() 367 over 16 ms gives 367*16*2/1101 = 10.
	  int step = (int) (getHeight() * elapsed * 2 / 1101);
	  // A mode switch waits until the width has closed to within one step, then reopens to
	  // curHeight; modes 0 and 1 also reset pulse.
	  if (mode != nextMode && curWidth <= step) {
	   targetWidth = curHeight;
	   mode = nextMode;
	   if (mode == 1 || mode == 0) {
	    pulse = 0;
	   }
	  }
	  // Each dimension moves at most step per call and snaps to its target once within step, so it
	  // never overshoots.
	  if (curHeight > targetHeight + step) {
	   curHeight -= step;
	  } else if (curHeight < targetHeight - step) {
	   curHeight += step;
	  } else {
	   curHeight = targetHeight;
	  }
	  if (curWidth > targetWidth + step) {
	   curWidth -= step;
	  } else if (curWidth < targetWidth - step) {
	   curWidth += step;
	  } else {
	   curWidth = targetWidth;
	  }
	  if (curY > targetY + step) {
	   curY -= step;
	  } else if (curY < targetY - step) {
	   curY += step;
	  } else {
	   curY = targetY;
	  }
	  // Timer counts down only once the panel is open and no mode change is pending, and never
	  // below 0.
	  if (timer > 0 && curWidth == targetWidth && mode == nextMode) {
	   timer = (int) Math.max(0L, timer - elapsed);
	  }
	  if (curWidth == targetWidth && mode == 7 && nextMode == 7) {
	   // Pulse cap from the time left: timeLeft 30000 with getTimeLimit() 30 goes 30500, 30499,
	   // 914970, 914, then 30.
	   int seconds = MillionaireGame.timeLeft;
	   seconds += seconds / 30 / 2;
	   seconds--;
	   seconds *= 30;
	   seconds /= 1000;
	   seconds /= MillionaireGame.getTimeLimit();
	   // Pulse grows by at least 2 per call, or 30*elapsed/734 for long steps, and follows the cap
	   // down as time runs out.
	   pulse = Math.min((int) Math.max(
	     30L * elapsed / 734L,
	     2) + pulse, seconds);
	  }
	 }

	 /**
	  * snap true only recomputes targetY and targets so update animates toward them. false jumps
	  * straight to them. Screen height 480 gives targetY 163.
	  */
	 public static void reset(boolean snap) {
	  targetY = screenHeight * 109 / 320;
	  refreshTargets();
	  nextMode = 0;
	  if (!snap) {
	   timer = 0;
	   curY = targetY;
	   curHeight = targetHeight;
	   curWidth = targetWidth;
	   mode = nextMode;
	   pulse = 0;
	  }
	 }

	 public static int getHeight() {
	  return getBitmapHeight(langIndex + 92);
	 }

	 public static int getWidth() {
	  return getBitmapWidth(langIndex + 92);
	 }
	}
