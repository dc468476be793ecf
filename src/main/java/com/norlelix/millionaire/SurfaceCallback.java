/*
 * Starts the game loop the first time the surface reports a size. surfaceChanged creates a
 * GameThread, stores it in the static MainActivity.currentScene and resumes it; later changes do
 * nothing because that field is no longer null.
 */
package com.norlelix.millionaire;

import android.view.SurfaceHolder;
import app.scene.GameException;

final class SurfaceCallback implements SurfaceHolder.Callback {
	private MainActivity activity;

	SurfaceCallback(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void surfaceChanged(SurfaceHolder holder, int format,
			int width, int height) {
		if (MainActivity.currentScene == null) {
			MainActivity.currentScene = new GameThread();

			try {
				MainActivity.currentScene.onResume();
			} catch (GameException ex) {
				ex.printStackTrace();
			}
		}
	}

	@Override
	public final void surfaceCreated(SurfaceHolder holder) {
	}

	@Override
	public final void surfaceDestroyed(SurfaceHolder holder) {
	}
}
