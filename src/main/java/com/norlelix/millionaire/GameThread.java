/*
 * Runs the game loop on its own thread and serves as the scene that lifecycle calls reach. Each
 * pass while not paused and Clock.active advances time by a clamped step, calls Clock.game.onTick,
 * clears one-tick input flags, runs Clock.update when a state change is queued, loads sound data
 * and draws a frame, then waits out the rest of the frame. onDestroy sets finished to end the
 * loop; the running flag lets whichever of onDestroy or the loop exit sees it first save the game
 * before the activity finishes.
 */
package com.norlelix.millionaire;

import app.graphics.SceneManager;
import app.scene.Scene;

public final class GameThread extends Scene implements Runnable {

	public static int fps;

	public static boolean paused;

	public static boolean finished;

	private static boolean started;

	private static GameThread instance;

	public GameThread() {
		instance = this;
		finished = false;
		paused = false;
		started = false;
		clock = new Clock();
		GameGraphics.initGame();
		Clock.lastTime = System.currentTimeMillis();
                // Queues the first state, 1 when langIndex is 1 and 0 otherwise, which
                // Clock.update then applies.
                GameGraphics.nextState = (GameGraphics.langIndex == 1  ? 1 : 0);
                Clock.update();
        }

        public final void onResume() {
        // Only the first resume installs the clock as the current screen and starts the loop
        // thread; later resumes just re-enter the clock.
        if (!started) {
                started = true;
                Clock.active = true;
                SceneManager.getInstance();
		SceneManager.setCurrent(clock);
		new Thread(this).start();
	}
	if (Clock.active) {
		clock.onEnter();
	}
}

        public static Clock clock;

        public final void onPause() {
        if (Clock.active) {
		clock.onExit();
	}
}
        private static boolean running = false;
        
        public final void onDestroy() {
                // Clearing running before saving makes the loop's exit path skip its own save.
                if (running) {
		running = false;
                // сохранить игровое состояние
                MillionaireGame.saveGameState();
                GameGraphics.saveGame();
	}
	finished = true;
}

        public final void run() {
                running = true;
                fps = 60;
                // поехали
		long now;
                long oldTime =  System.currentTimeMillis();
                long dt;
                
                
                while (!finished) {
                        if (!paused && Clock.active)  {
                                 try {
                                now = System.currentTimeMillis();

                                // Caps the step at 500 ms, so after a long stall such as a pause
                                // the game advances at most half a second.
                                dt = Math.min(500L, now - Clock.lastTime);

                                Clock.lastTime = now;

                                GameGraphics.tickCount +=1;
                                GameGraphics.frameTime +=1;
                                GameGraphics.currentTime += dt;
                                GameGraphics.stateTime += dt;
                                Clock.game.onTick(dt);

                                // Input flags last exactly one tick; clearing them after onTick
                                // keeps one press from being handled twice.
                                GameGraphics.pressedKey = 0;
                                GameGraphics.pointerPressed = false;          
                                GameGraphics.pointerReleased = false;
                                
                                GameGraphics.lastPointerX = GameGraphics.pointerX;
                                GameGraphics.lastPointerY = GameGraphics.pointerY;

                                // A non-negative nextState means a state switch is queued.
                                if(GameGraphics.nextState >= 0) {
                                        Clock.update();
                                }
                                
                                GameGraphics.loadSoundData();
                
                // отрисовка
                if (!paused && Clock.active) 
                {MainActivity.gameView.drawFrame();
                }

                        } catch (Exception e) {
                                // An exception in one frame is logged and the loop carries on with
                                // the next.
                                e.printStackTrace();
                        }
                 }

                  // делаем паузу
                          if (!finished && fps>0) {
                                  now = System.currentTimeMillis();
                          // Spins until 1000/fps ms have passed since oldTime, 16 ms at 60 fps;
                          // the oldTime <= now test exits if the clock goes backwards.
                          while ((oldTime <= now && 1000 / fps + oldTime > now)) {
                    	                  Thread.yield();
                                           now = System.currentTimeMillis();
                          }
                  }
                   
                  oldTime = System.currentTimeMillis();
                  Thread.yield();

                  try {
                          // Adds at least 10 ms to every pass and keeps the loop from spinning
                          // while paused.
                          Thread.sleep(10L);
                  } catch (Exception e) {
                  }
          }
          // стопорим
          if (running) {
                  running = false;
                
                MillionaireGame.saveGameState();
                GameGraphics.saveGame();
          }
          MainActivity.instance.finish();
  }

}
