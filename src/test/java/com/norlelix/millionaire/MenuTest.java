/*
 * Each test starts from the splash or the menu through GameTestBase, then drives the game with
 * taps, drags, keys and a trackball roll. It checks the shared statics of GameGraphics,
 * GameScreen, MillionaireGame and Hud, reading private ones by reflection through field and call.
 * The game loop runs on its own thread and changes state between the test's steps, so almost every
 * check waits through await with a timeout. Key 23, the D-pad centre, leaves each opened screen,
 * and the tests then wait for state 2, the menu.
 */
package com.norlelix.millionaire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.MotionEvent;

import org.junit.Test;

/** The splash, the menu and the screens it opens. */
public class MenuTest extends GameTestBase {

	@Test
	public void splashGivesWayToTheMenuOnATap() throws Exception {
		// With these qualifiers the splash is state 0; toMenu in the base also accepts 1, the
		// German splash.
		await(() -> GameGraphics.currentState == 0, 5);
		tap(240, 160);
		await(() -> GameGraphics.currentState == 2, 2);
		// Clock.reset sets stateTime to 0 whenever a state is entered, so a value under 3000 shows
		// the menu was entered just now, by the tap.
		assertTrue(GameGraphics.stateTime < 3000);
	}

	@Test
	public void dragTurnsTheRingAndATapOpensATile() throws Exception {
		toMenu();
		// Tile 0's x before the drag. The drag moves 100 pixels left, from 300 to 200, so the tile
		// must end more than 50 pixels further left.
		int before = (Integer) call(GameScreen.class, "getTileX", 0);
		touch(MotionEvent.ACTION_DOWN, 300, 300);
		touch(MotionEvent.ACTION_MOVE, 250, 300);
		touch(MotionEvent.ACTION_MOVE, 200, 300);
		touch(MotionEvent.ACTION_UP, 200, 300);
		assertTrue((Integer) call(GameScreen.class, "getTileX", 0) < before - 50);
		// openTile turns the ring until the tile is on screen. Entry 1 opens state 10, the options
		// screen.
		openTile(1);
		await(() -> GameGraphics.currentState == 10, 5);
	}

	@Test
	public void optionsChangeWhatFollows() throws Exception {
		toMenu();
		openTile(1);
		await(() -> GameGraphics.currentState == 10, 5);
		// Each option is tapped 10 pixels inside the corner that getOptionX and getOptionY give
		// for its column and row. This first tap is column 0 of row 0, which must leave
		// saveData[0] at 0.
		int y = (Integer) call(GameScreen.class, "getOptionY", 0) + 10;
		tap((Integer) call(GameScreen.class, "getOptionX", 0) + 10, y);
		y = (Integer) call(GameScreen.class, "getOptionY", 3) + 10;
		// Column 1 of row 3. Waiting for saveData[3] to become 1 confirms the tap landed.
		tap((Integer) call(GameScreen.class, "getOptionX", 1) + 10, y);
		await(() -> GameGraphics.saveData[3] == 1, 2);
		// saveData[0] at 0 is what PlayTest's timed tests set before newGame, so the game started
		// below runs in that mode.
		assertEquals(0, GameGraphics.saveData[0]);
		key(23);
		// Waiting for transitionTime 0 lets the menu's entry animation end before the New game tap
		// at 240,300.
		await(() -> GameGraphics.currentState == 2 && GameGraphics.transitionTime == 0, 5);
		tap(240, 300);
		await(() -> GameGraphics.currentState == 3, 5);
		// After the row 3 choice, formatMoney uses the dollar sign.
		assertEquals("$100", GameGraphics.formatMoney(100));
		// No input follows, so Hud.nextMode reaching 7 within five seconds comes from the game
		// itself, under the options chosen above.
		await(() -> Hud.nextMode == 7, 5);
	}

	@Test
	public void soundOffStopsTheMusic() throws Exception {
		toMenu();
		// The menu has a live musicPlayer while sound is on.
		assertTrue(((SoundPlayer) field(GameGraphics.class, "musicPlayer")).isPlaying());
		openTile(1);
		await(() -> GameGraphics.currentState == 10, 5);
		// Column 0 of row 2 turns sound off, which is recorded as saveData[2] = 1.
		tap((Integer) call(GameScreen.class, "getOptionX", 0) + 10, (Integer) call(GameScreen.class, "getOptionY", 2) + 10);
		await(() -> GameGraphics.saveData[2] == 1, 2);
		// Turning sound off drops the player itself; it does more than pause it.
		assertNull(field(GameGraphics.class, "musicPlayer"));
		key(23);
		await(() -> GameGraphics.currentState == 2, 5);
		// Gives the menu a few frames, so the next check shows that returning to the menu does not
		// start the music again.
		Thread.sleep(200);
		assertNull(field(GameGraphics.class, "musicPlayer"));
	}

	@Test
	public void recordsShowTheSavedScoresHighestFirst() throws Exception {
		toMenu();
		// Scores are recorded out of order. The reads below then show recordScore ranked them:
		// save offsets 4, 8 and 12 hold ranks 0 to 2, four bytes apart.
		for (int score : new int[] {300, 500, 100}) {
			MillionaireGame.score = score;
			MillionaireGame.recordScore();
		}
		openTile(2);
		await(() -> GameGraphics.currentState == 8, 5);
		assertEquals(500, GameGraphics.readIntFromSave(4));
		assertEquals(300, GameGraphics.readIntFromSave(8));
		assertEquals(100, GameGraphics.readIntFromSave(12));
		// Lets the records screen finish its entry before the frame is captured.
		Thread.sleep(600);
		Bitmap screen = screen();
		// A score row differs from the dashes of an empty one.
		assertNotEquals(row(screen, 0), row(screen, 4));
		key(23);
		await(() -> GameGraphics.currentState == 2, 5);
	}

	/** The pixels of one row of the records table, right of the rank. */
	static String row(Bitmap screen, int rank) {
		StringBuilder pixels = new StringBuilder();
		// The table starts 3 pixels below bitmap 141 and splits the rest of the 320 pixel height
		// into five rows. y is the middle of the rank's row.
		int rowHeight = (320 - GameGraphics.getBitmapHeight(141) - 3) / 5;
		int y = GameGraphics.getBitmapHeight(141) + 3 + rowHeight * rank + rowHeight / 2;
		// Samples columns 250 to 329 and maps white to '#', so two rows can be compared as
		// strings.
		for (int x = 250; x < 330; x++) {
			pixels.append(screen.getPixel(x, y) == 0xFFFFFFFF ? '#' : '.');
		}
		return pixels.toString();
	}

	@Test
	public void helpShowsScrollsAndReturns() throws Exception {
		toMenu();
		openTile(4);
		// Waits for messageLines as well as the state, so the length read below never meets null.
		await(() -> GameGraphics.currentState == 5 && field(GameScreen.class, "messageLines") != null, 5);
		// More than 11 lines, enough text for scrolling to move it.
		assertTrue(((String[]) field(GameScreen.class, "messageLines")).length > 11);
		// Key 20, the D-pad down, scrolls the help down.
		key(20);
		await(() -> (Integer) field(GameScreen.class, "scrollY") > 0, 3);
		int scrolled = (Integer) field(GameScreen.class, "scrollY");
		// A trackball roll upwards steps up as the Up key does.
		MotionEvent roll = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, -1, 0);
		MainActivity.gameView.onTrackballEvent(roll);
		roll.recycle();
		await(() -> (Integer) field(GameScreen.class, "scrollY") < scrolled, 3);
		key(23);
		await(() -> GameGraphics.currentState == 2, 5);
	}

	@Test
	public void exitEndsTheLoopAndFinishesTheActivity() throws Exception {
		toMenu();
		openTile(3);
		// Entry 3 is Exit. Clock.update sets GameThread.finished on state 7, and the loop then
		// finishes the Activity.
		await(() -> controller.get().isFinishing(), 5);
		assertTrue(GameThread.finished);
	}
}
