/*
 * Renders the game scene onto a SurfaceView and routes key, touch and trackball input to
 * SceneManager.current. drawFrame locks the holder's canvas and calls onDraw. onDraw draws the
 * scene into an off-screen bitmap sized from the preset table and stretches it to the view, or
 * draws straight to the view when the sizes match. Touch coordinates are scaled back into that
 * buffer space, so scenes work in one coordinate system. Trackball motion is summed in trackX and
 * trackY and turned into DPAD key presses.
 */
package com.norlelix.millionaire;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import app.graphics.Graphics;
import app.graphics.SceneManager;

public final class GameView extends SurfaceView implements View.OnKeyListener {
	private float trackX;
	private float trackY;
	private Bitmap bufferBitmap;
	private Canvas bufferCanvas;
	private Graphics renderer;
	/**
	 * Width and height presets for the off-screen buffer; when null, the buffer matches the view
	 * size.
	 */
	private int[][] surfaceSizes;
	private MainActivity activity;

	public GameView(MainActivity activity, Context context) {
		super(context);
		this.surfaceSizes = new int[][] { { 320, 240 }, { 480, 360 },
				{ 800, 640 } };
		this.activity = activity;
		setOnKeyListener(this);
	}

	// Picks the preset whose width is closest to the longer side of the view.
	private int pickSizeIndex() {
		int index = 0;
		if (this.surfaceSizes != null) {
			int max = Math.max(getWidth(), getHeight());
			// Walks down from the largest preset and stops at the first one that is no farther
			// from the longer side than the preset below it. For a longer side of 400, preset 800
			// is 400 away against 80 for 480, and 480 ties with 320 at 80, so index 1 is chosen.
			for (index = this.surfaceSizes.length - 1; index > 0; --index) {
				if (Math.abs(max - this.surfaceSizes[index][0]) <= Math.abs(max
						- this.surfaceSizes[index - 1][0])) {
					break;
				}
			}
		}

		return index;
	}

	public final void drawFrame() {
		Canvas canvas = null;
		try {
			// lockCanvas may fail; the exception is swallowed, and a canvas is posted only when
			// locking returned one.
			canvas = this.getHolder().lockCanvas(null);
			this.onDraw(canvas);
		} catch (Throwable ex) {
		}
		if (canvas != null) {
			getHolder().unlockCanvasAndPost(canvas);
		}
	}

	public final int getBufferWidth() {
		int w;
		if (this.surfaceSizes == null) {
			w = this.getWidth();
		} else {
			w = this.surfaceSizes[this.pickSizeIndex()][0];
		}

		return w;
	}

	public final int getBufferHeight() {
		int h;
		if (this.surfaceSizes == null) {
			h = this.getHeight();
		} else {
			int n = this.pickSizeIndex();
			// Height is the preset width scaled by the view's aspect ratio, capped at the preset
			// height. A 480x800 view gets min(640, 800*800/480=1333) = 640, while an 800x480 view
			// gets min(640, 480) = 480.
			h = Math.min(this.surfaceSizes[n][1], this.surfaceSizes[n][0]
					* this.getHeight() / Math.max(1, this.getWidth()));
		}

		return h;
	}

	@Override
	protected final void onDraw(Canvas canvas) {
		int bufferWidth = this.getBufferWidth();
		int bufferHeight = this.getBufferHeight();
		// When the buffer size equals the view size, drawing goes straight to the view canvas.
		if (bufferWidth == this.getWidth() && bufferHeight == this.getHeight()) {
			this.bufferCanvas = null;
		} else if (this.bufferBitmap == null
				|| this.bufferBitmap.getWidth() != bufferWidth
				|| this.bufferBitmap.getHeight() != bufferHeight) {
			// The bitmap and its canvas are rebuilt only when the wanted size changes, so steady
			// frames reuse them.
			this.bufferBitmap = Bitmap.createBitmap(bufferWidth, bufferHeight,
					Bitmap.Config.ARGB_8888);
			this.bufferCanvas = new Canvas(this.bufferBitmap);
		}

		try {
			if (this.renderer == null) {
				this.renderer = new Graphics(
						this.bufferCanvas == null ? canvas : this.bufferCanvas);
			} else {
				// The same Graphics instance is kept across frames; only its target canvas is
				// swapped.
				this.renderer.canvas = this.bufferCanvas == null ? canvas
						: this.bufferCanvas;
			}

			if (SceneManager.current != null) {
				SceneManager.current.draw(this.renderer);
			}

			// Scale the off-screen buffer up to the view size.
			if (this.bufferCanvas != null) {
				canvas.drawBitmap(this.bufferBitmap, new Rect(0, 0, bufferWidth,
						bufferHeight), new Rect(0, 0, this.getWidth(),
						this.getHeight()), this.renderer.paint);
			}
		} catch (Exception ex) {
		}
	}

	@Override
	public final boolean onKey(View view, int i, KeyEvent event) {
		// Only key releases reach the scene, and they go through onKeyDown; returning false leaves
		// the event unconsumed.
		if (view == this && SceneManager.current != null) {
			if (event.getAction() == KeyEvent.ACTION_UP) {
				SceneManager.current.onKeyDown(i);
			}
		}

		return false;
	}

	@Override
	public final boolean onTouchEvent(MotionEvent event) {
		if (SceneManager.current != null) {
			// The cast truncates getX before the multiply, so on an 800-wide view with a 480-wide
			// buffer, x=400 maps to 240; Math.max guards a zero-width view.
			int x = (int) event.getX()
					* this.getBufferWidth()
					/ Math.max(1, this.getWidth());
			int y = (int) event.getY()
					* this.getBufferHeight()
					/ Math.max(1, this.getHeight());
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				SceneManager.current.onPointerPressed(x, y);
				break;
			case MotionEvent.ACTION_MOVE:
				SceneManager.current.onPointerDragged(x, y);
				break;

			case MotionEvent.ACTION_UP:
				SceneManager.current.onPointerReleased(x, y);
				break;

			}
		}

		// Returning true keeps the rest of each gesture coming to this view.
		return true;
	}

	@Override
	public final boolean onTrackballEvent(MotionEvent event) {
		if (SceneManager.current != null) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				// Press, release and cancel clear the summed motion, and release and cancel also
				// send key code 12 to the scene.
				this.trackX = 0.0F;
				this.trackY = 0.0F;
				break;
			}

			case MotionEvent.ACTION_UP: {
				this.trackX = 0.0F;
				this.trackY = 0.0F;
				SceneManager.current.onKeyDown(12);
				break;
			}

			case MotionEvent.ACTION_MOVE: {
				float offsetX = event.getX();
				float offsetY = event.getY();
				// Motion adds up across events until one axis reaches a full unit; Y offsets of
				// 0.4 then 0.7 total 1.1 and give one down step.
				this.trackX += offsetX;
				this.trackY += offsetY;
				int stepY = 0;
				int stepX = 0;
				if (offsetY > 0.0F) {
					if (this.trackY >= 1.0F) {
						stepY = 1;
						stepX = Math.round(this.trackX);
					}

					// A move against the summed direction drops the opposite leftover instead of
					// letting it cancel the new motion.
					if (this.trackY < 0.0F) {
						this.trackY = 0.0F;
					}
				} else if (offsetY < 0.0F) {
					if (this.trackY <= -1.0F) {
						stepY = -1;
						stepX = Math.round(this.trackX);
					}

					if (this.trackY > 0.0F) {
						this.trackY = 0.0F;
					}
				}

				if (offsetX > 0.0F) {
					if (this.trackX >= 1.0F) {
						// A horizontal step sets stepY to the rounded vertical total. This keeps a
						// vertical step already found, because trackY is reset only afterwards.
						stepY = Math.round(this.trackY);
						stepX = 1;
					}

					if (this.trackX < 0.0F) {
						this.trackX = 0.0F;
					}
				} else if (offsetX < 0.0F) {
					if (this.trackX <= -1.0F) {
						stepY = Math.round(this.trackY);
						stepX = -1;
					}

					if (this.trackX > 0.0F) {
						this.trackX = 0.0F;
					}
				}

				// A step sends its direction as a DPAD key; a vertical step wins over a horizontal one.
				if (stepY != 0 || stepX != 0) {
					SceneManager.current.onKeyDown(stepY > 0 ? KeyEvent.KEYCODE_DPAD_DOWN
							: stepY < 0 ? KeyEvent.KEYCODE_DPAD_UP
							: stepX > 0 ? KeyEvent.KEYCODE_DPAD_RIGHT : KeyEvent.KEYCODE_DPAD_LEFT);
				}
				// Only an axis that stepped is reset, so partial motion on the other axis carries
				// into the next event.
				if (stepY != 0) {
					this.trackY = 0.0F;
				}

				if (stepX != 0) {
					this.trackX = 0.0F;
				}
				break;
			}

			case MotionEvent.ACTION_CANCEL:
				this.trackX = 0.0F;
				this.trackY = 0.0F;
				SceneManager.current.onKeyDown(12);
				break;
			}
		}

		return true;
	}

}
