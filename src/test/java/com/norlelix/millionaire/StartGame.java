package com.norlelix.millionaire;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The start: launches MainActivity at 480x320 landscape as a device would, waits for the menu and
 * writes what the screen shows to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h320dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartGame {

	/** Creates and resumes MainActivity, then emits the surface change that starts the game. */
	static ActivityController<MainActivity> launch() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		GameView view = MainActivity.gameView;
		Shadows.shadowOf(view).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
		return controller;
	}

	/** Waits up to ten seconds for the game to enter the state. */
	static void await(int state) throws InterruptedException {
		for (int i = 0; i < 1000 && GameGraphics.currentState != state; i++) {
			Thread.sleep(10);
		}
		assertEquals(state, GameGraphics.currentState);
	}

	/** Draws what the screen shows, with the loop held meanwhile. */
	static Bitmap screen() {
		GameView view = MainActivity.gameView;
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		GameThread.paused = true;
		try {
			Thread.sleep(50);
			view.draw(new Canvas(bitmap));
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		} finally {
			GameThread.paused = false;
		}
		return bitmap;
	}

	/** Finishes and destroys the Activity, so its loop ends before the next test starts. */
	static void close(ActivityController<MainActivity> controller) {
		controller.get().finish();
		controller.pause().stop().destroy();
		try {
			Thread.sleep(300);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void reachesTheMenu() throws Exception {
		ActivityController<MainActivity> controller = launch();
		await(2);
		Thread.sleep(1000);
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			screen().compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		close(controller);
	}
}
