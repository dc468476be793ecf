package com.norlelix.millionaire;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts MainActivity as StartGame does, with a fresh save, and drives it as a player would:
 * touches on GameView and keys through its key listener.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h320dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class GameTestBase {
	ActivityController<MainActivity> controller;

	@Before
	public void launch() {
		controller = StartGame.launch();
	}

	@After
	public void close() {
		if (controller != null) {
			StartGame.close(controller);
		}
	}

	/** Waits up to the given seconds for the condition. */
	static void await(BooleanSupplier condition, int seconds) throws InterruptedException {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		assertTrue(condition.getAsBoolean());
	}

	static void touch(int action, int x, int y) throws InterruptedException {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		MainActivity.gameView.onTouchEvent(event);
		event.recycle();
		Thread.sleep(60);
	}

	static void tap(int x, int y) throws InterruptedException {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
	}

	static void key(int code) throws InterruptedException {
		MainActivity.gameView.onKey(MainActivity.gameView, code, new KeyEvent(KeyEvent.ACTION_UP, code));
		Thread.sleep(60);
	}

	/** From the splash (1 in German, else 0) to the menu, its entry animation done. */
	static void toMenu() throws InterruptedException {
		await(() -> GameGraphics.currentState == 0 || GameGraphics.currentState == 1, 5);
		tap(240, 160);
		await(() -> GameGraphics.currentState == 2 && GameGraphics.transitionTime == 0, 5);
	}

	/** From the menu into a new game, ready for a tap. */
	static void newGame() throws InterruptedException {
		toMenu();
		startGame();
	}

	/** Taps New game on the menu and waits for the question. */
	static void startGame() throws InterruptedException {
		tap(240, 300);
		await(() -> GameGraphics.currentState == 3 && GameGraphics.transitionTime == 0, 5);
		Thread.sleep(300);
	}

	/** Taps answer 0 to 3 (A to D) of the question screen. */
	static void answer(int index) throws InterruptedException {
		tap(index % 2 == 0 ? 120 : 360, index < 2 ? 249 : 295);
	}

	/** Drags the menu ring until the tile of the entry sits well on screen, then taps it. */
	static void openTile(int entry) throws Exception {
		int x;
		while ((x = (Integer) call(GameScreen.class, "getTileX", entry)) < 60 || x > 420) {
			int dx = x < 60 ? 150 : -150;
			touch(MotionEvent.ACTION_DOWN, 240, 300);
			for (int step = 1; step <= 5; step++) {
				touch(MotionEvent.ACTION_MOVE, 240 + dx * step / 5, 300);
			}
			touch(MotionEvent.ACTION_UP, 240 + dx, 300);
			Thread.sleep(300);
		}
		tap(x, 300);
	}

	/** Reads a private static field of the game. */
	static Object field(Class<?> owner, String name) {
		try {
			Field field = owner.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Calls a private static method of the game that takes one int. */
	static Object call(Class<?> owner, String name, int arg) {
		try {
			Method method = owner.getDeclaredMethod(name, int.class);
			method.setAccessible(true);
			return method.invoke(null, arg);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static int correct() {
		return (Integer) field(MillionaireGame.class, "correctAnswer");
	}

	static Bitmap screen() {
		return StartGame.screen();
	}
}
