package com.norlelix.millionaire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** What the Activity's life does to the game: pause, resume and a game left for later. */
public class LifecycleTest extends GameTestBase {

	@Test
	public void pauseHoldsTheGameAndResumeGoesOn() throws Exception {
		toMenu();
		controller.pause();
		assertTrue(GameThread.paused);
		long held = GameGraphics.stateTime;
		Thread.sleep(300);
		assertEquals(held, GameGraphics.stateTime);
		controller.resume();
		await(() -> GameGraphics.stateTime > held, 2);
	}

	@Test
	public void aGameLeftResumesAtTheSameQuestion() throws Exception {
		newGame();
		answer(correct());
		await(() -> MillionaireGame.level == 1 && GameGraphics.transitionTime == 0, 15);
		PlayTest.ready();
		Object question = field(MillionaireGame.class, "question");
		StartGame.close(controller);
		MillionaireGame.level = -2;
		controller = StartGame.launch();
		await(() -> GameGraphics.currentState == 0, 5);
		tap(240, 160);
		// The restore sets the state before it reads the rest of the game.
		await(() -> GameGraphics.currentState == 3 && question.equals(field(MillionaireGame.class, "question")), 5);
		assertEquals(1, MillionaireGame.level);
		assertEquals(100, MillionaireGame.winnings);
	}
}
