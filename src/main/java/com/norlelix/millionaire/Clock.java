package com.norlelix.millionaire;

import app.graphics.Graphics;

/**
 * The one screen GameThread sets current. It hands input to GameGraphics' shared fields, switches
 * states and draws through game: the MillionaireGame in state 3 and the GameScreen in every other.
 */
final class Clock extends BaseScreen {
	static long lastTime;

	static boolean active;

	static GameGraphics game;

	private static GameScreen menus;

	private static MillionaireGame quiz;

	Clock() {
		GameGraphics.screenWidth = MainActivity.gameView.getBufferWidth();
		GameGraphics.screenHeight = MainActivity.gameView.getBufferHeight();
		menus = new GameScreen();
		quiz = new MillionaireGame();
	}

	/**
	 * Enters the queued state. State 7, the menu's Exit, ends the loop, which then saves and
	 * finishes the Activity.
	 */
	static void update() {
		GameGraphics.currentState = GameGraphics.nextState;
		GameGraphics.nextState = -1;
		if (GameGraphics.currentState == 7) {
			GameThread.finished = true;
		}
		reset();
	}

	static void reset() {
		game = GameGraphics.currentState == 3 ? quiz : menus;
		GameGraphics.stateTime = 0;
		game.onUpdate();
	}

	@Override
	protected void onEnter() {
		GameThread.paused = false;
	}

	@Override
	protected void onExit() {
		GameThread.paused = true;
		GameGraphics.stopSounds();
	}

	@Override
	public void onKeyDown(int keyCode) {
		GameGraphics.pressedKey = keyCode;
	}

	@Override
	public void onPointerPressed(int x, int y) {
		GameGraphics.pointerDown = true;
		GameGraphics.pointerPressed = true;
		GameGraphics.pointerX = GameGraphics.pressPointerX = x;
		GameGraphics.pointerY = y;
	}

	@Override
	public void onPointerDragged(int x, int y) {
		GameGraphics.pointerX = x;
		GameGraphics.pointerY = y;
	}

	@Override
	public void onPointerReleased(int x, int y) {
		GameGraphics.pointerDown = false;
		GameGraphics.pointerReleased = true;
		GameGraphics.pointerX = x;
		GameGraphics.pointerY = y;
	}

	@Override
	public void draw(Graphics g) {
		game.onDraw(g);
	}
}
