/*
 * Plays games through GameTestBase's helpers: taps on the answers, and on the buttons along the
 * top row at y 32. It checks level, winnings, score and the current state. correct() reads the
 * right answer, so no test depends on which question comes up; (correct() + 1) % 4 always picks a
 * wrong one. atLevel jumps to a later rung with the loop held, and ready waits until the question
 * takes taps again. Some checks capture the drawn frame through screen and count or sample pixels.
 */
package com.norlelix.millionaire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Test;

/** A game as a player plays it: answers, lifelines, the ladder and the timed mode. */
public class PlayTest extends GameTestBase {

	/** Holds the loop while the test sets up a later point of the game. */
	static void atLevel(int level) throws InterruptedException {
		// Holds the loop and sleeps 50 ms, so the level is changed between frames and not during
		// one.
		GameThread.paused = true;
		Thread.sleep(50);
		MillionaireGame.level = level;
		GameThread.paused = false;
	}

	/** Waits until the question takes taps again. */
	static void ready() throws InterruptedException {
		// Five things must hold together: the HUD is in mode 0, no HUD mode is queued, no question
		// animation runs and no delay is pending. The tests treat this as the point where taps
		// count again.
		await(() -> Hud.mode == 0 && Hud.nextMode == 0 && (Integer) field(MillionaireGame.class, "animTime") == 0
				&& (Integer) field(MillionaireGame.class, "delay") <= 0, 10);
	}

	@Test
	public void rightAnswerClimbsTheLadder() throws Exception {
		newGame();
		answer(correct());
		await(() -> MillionaireGame.level == 1, 15);
		// The first rung is worth 100.
		assertEquals(100, MillionaireGame.winnings);
		assertEquals(3, GameGraphics.currentState);
	}

	@Test
	public void wrongAnswerBelowLevelFiveLosesAll() throws Exception {
		newGame();
		// Always a different answer: a correct answer of 3 gives 0.
		answer((correct() + 1) % 4);
		// A loss goes back to state 2, the menu. The long timeout covers the reveal of the answer.
		await(() -> GameGraphics.currentState == 2, 20);
		assertEquals(0, MillionaireGame.winnings);
	}

	@Test
	public void newGameAfterALossTakesTaps() throws Exception {
		newGame();
		answer((correct() + 1) % 4);
		// Waits out the menu's transition, then shows that a second game still takes the answer
		// tap after a loss.
		await(() -> GameGraphics.currentState == 2 && GameGraphics.transitionTime == 0, 20);
		startGame();
		answer(correct());
		await(() -> MillionaireGame.level == 1, 15);
	}

	@Test
	public void wrongAnswerLaterKeepsTheSafeAmount() throws Exception {
		newGame();
		// At level 7 a miss must keep 1000, the safe amount; wrongAnswerBelowLevelFiveLosesAll
		// expects nothing to be kept.
		atLevel(7);
		answer((correct() + 1) % 4);
		await(() -> GameGraphics.currentState == 2, 20);
		assertEquals(1000, MillionaireGame.winnings);
	}

	@Test
	public void lastRightAnswerOpensTheWinScreenThenTheMenu() throws Exception {
		newGame();
		// Level 14 is the last question: one right answer leads to state 13, the win screen, with
		// 1000000 won, and then on to the menu.
		atLevel(14);
		answer(correct());
		await(() -> GameGraphics.currentState == 13, 20);
		assertEquals(1000000, MillionaireGame.winnings);
		await(() -> GameGraphics.currentState == 2, 15);
	}

	@Test
	public void fiftyFiftyKeepsTheRightAndTheAlternateAnswer() throws Exception {
		newGame();
		// Buttons on the row at y 32: x 30 opens the ladder, 90 stops, 330 is fifty-fifty and 390
		// phone. 450 is the audience at level 0 and the switch at level 6.
		tap(330, 32);
		await(() -> ((boolean[]) field(MillionaireGame.class, "lifelineUsed"))[0], 10);
		String[] answers = (String[]) field(MillionaireGame.class, "answers");
		int alternate = (Integer) field(MillionaireGame.class, "alternateAnswer");
		int removed = -1;
		for (int i = 0; i < 4; i++) {
			// Only the correct and the alternate answers keep their text. removed ends as the last
			// index whose text is null.
			assertEquals(i == correct() || i == alternate, answers[i] != null);
			removed = answers[i] == null ? i : removed;
		}
		ready();
		// A tap on a removed answer must select nothing and queue no HUD mode.
		answer(removed);
		Thread.sleep(300);
		assertEquals(-1, GameScreen.selectedIndex);
		assertEquals(0, Hud.nextMode);
	}

	/** Gold pixels, the colour of an active lifeline icon, in the answer's half row. */
	static int marks(Bitmap screen, int answer) {
		int count = 0;
		// Counts pixels with red above 200, green 131 to 189 and blue below 60. The band is 30
		// rows high: from y 214 for A and B and from 260 for C and D. It covers x 0 to 239 for
		// even answers and 240 to 479 for odd ones.
		int top = answer < 2 ? 214 : 260;
		for (int y = top; y < top + 30; y++) {
			for (int x = answer % 2 * 240; x < answer % 2 * 240 + 240; x++) {
				int pixel = screen.getPixel(x, y);
				count += (pixel >> 16 & 255) > 200 && (pixel >> 8 & 255) > 130 && (pixel >> 8 & 255) < 190 && (pixel & 255) < 60 ? 1 : 0;
			}
		}
		return count;
	}

	@Test
	public void phoneAsksAFriendAndMarksTheAnswer() throws Exception {
		newGame();
		tap(390, 32);
		await(() -> GameGraphics.currentState == 11 && GameGraphics.transitionTime == 0, 10);
		// On the phone screen, the tap at 240,250 selects index 0 at once.
		tap(240, 250);
		assertEquals(0, GameScreen.selectedIndex);
		await(() -> GameGraphics.currentState == 3 && GameGraphics.transitionTime == 0, 10);
		int friend = (Integer) field(MillionaireGame.class, "friendAnswer");
		Bitmap screen = screen();
		for (int i = 0; i < 4; i++) {
			// More than 20 gold pixels means the mark is drawn, and only on the friend's answer.
			assertEquals(i == friend, marks(screen, i) > 20);
		}
	}

	@Test
	public void audiencePollSumsToAHundredAndReturns() throws Exception {
		newGame();
		tap(450, 32);
		// Waits for pollPercents as well as the state before summing it.
		await(() -> GameGraphics.currentState == 12 && MillionaireGame.pollPercents != null, 10);
		int sum = 0;
		for (int percent : MillionaireGame.pollPercents) {
			sum += percent;
		}
		assertEquals(100, sum);
		// The poll returns to the question on its own, with no input.
		await(() -> GameGraphics.currentState == 3, 15);
	}

	@Test
	public void switchReplacesTheQuestionWithOneOfTheSameLevel() throws Exception {
		newGame();
		// At level 6 the button at 450 is the switch. The new question must keep level 6 and mark
		// lifeline 3 as used.
		atLevel(6);
		Object before = field(MillionaireGame.class, "question");
		tap(450, 32);
		await(() -> !before.equals(field(MillionaireGame.class, "question")), 15);
		assertEquals("Who painted the Mona Lisa?", field(MillionaireGame.class, "question"));
		assertEquals(6, MillionaireGame.level);
		assertTrue(((boolean[]) field(MillionaireGame.class, "lifelineUsed"))[3]);
	}

	@Test
	public void stopEndsTheGameKeepingTheWinnings() throws Exception {
		newGame();
		answer(correct());
		await(() -> MillionaireGame.level == 1, 15);
		// Waits for the level-1 animations to end, so the stop tap at x 90 is taken.
		ready();
		tap(90, 32);
		await(() -> GameGraphics.currentState == 2, 20);
		assertEquals(100, MillionaireGame.winnings);
	}

	@Test
	public void ladderButtonOpensThePrizeLadder() throws Exception {
		newGame();
		tap(30, 32);
		// ladderTime is above zero straight after the tap. After 800 ms a pixel near the right
		// edge must show the panel's colour.
		assertTrue((Integer) field(MillionaireGame.class, "ladderTime") > 0);
		Thread.sleep(800);
		int panel = screen().getPixel(470, 100);
		assertEquals(0xFF101858, panel);
	}

	@Test
	public void timedModeRunsOutAsAMiss() throws Exception {
		// saveData[0] at 0 selects the timed mode. It is set before newGame, so the game that
		// starts is timed.
		GameGraphics.saveData[0] = 0;
		newGame();
		// Waits for the countdown to begin, then cuts it to 500 so it runs out quickly.
		await(() -> MillionaireGame.timeLeft < 14000, 5);
		MillionaireGame.timeLeft = 500;
		// Running out is shown as selection 4, one past the answers 0 to 3, and it ends the game
		// as a miss.
		await(() -> GameScreen.selectedIndex == 4, 5);
		await(() -> GameGraphics.currentState == 2, 25);
		assertEquals(0, MillionaireGame.winnings);
	}

	@Test
	public void timedScoreEntersTheRecords() throws Exception {
		GameGraphics.saveData[0] = 0;
		newGame();
		atLevel(14);
		answer(correct());
		await(() -> GameGraphics.currentState == 13, 25);
		// The timed win gives a nonzero score, and recordScore must have stored it at rank 0, save
		// offset 4.
		assertNotEquals(0, MillionaireGame.score);
		assertEquals(MillionaireGame.score, GameGraphics.readIntFromSave(4));
	}
}
