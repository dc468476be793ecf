/*
 * Hosts the game as a fullscreen activity with a single GameView and forwards pause, resume and
 * final destroy to the static currentScene. Other classes reach the activity, its view and the
 * scene through the static fields set here.
 */
package com.norlelix.millionaire;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import app.graphics.SceneManager;
import app.scene.GameException;
import app.scene.Scene;

public class MainActivity extends Activity
{
	
	public static MainActivity instance = null;
	public static Scene currentScene = null;
		
	public static GameView gameView;
			
	@Override
	  public void onCreate(Bundle savedState)
    { 
		// Set before anything else so code run during setup can already use MainActivity.instance.
		instance = this;
		 super.onCreate(savedState);
         // Window features must be requested before setContentView.
         requestWindowFeature(Window.FEATURE_NO_TITLE);
         getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                              WindowManager.LayoutParams.FLAG_FULLSCREEN);
         currentScene = null;
         gameView = new GameView(this, this);
         gameView.getHolder().addCallback(new SurfaceCallback(this));
         gameView.setFocusable(true);
         gameView.setFocusableInTouchMode(true);
         
         setContentView(gameView);
   }   
	
	 @Override
	protected void onDestroy()
	  {
	    super.onDestroy();
	    // Only when the activity is finishing is the scene destroyed and the static references
	    // cleared; otherwise they are left as they are.
	    if(isFinishing())
	    { if(MainActivity.currentScene != null)
	      { try
	        {
	        // A GameException from the scene is logged and cleanup continues.
	        MainActivity.currentScene.onDestroy();
	        }
	      catch(GameException e)
	        { e.printStackTrace();
	        }
	      }
	    MainActivity.currentScene = null;
	    SceneManager.current = null;
	    }
	  }
	 
	@Override
	protected void onPause()
	  {
	    super.onPause();
	    // Nothing is forwarded until a scene has been assigned.
	    if(MainActivity.currentScene != null)
	    { MainActivity.currentScene.onPause();
	    }
	  }
	 
	@Override
	protected void onResume()
	  {
	    super.onResume();
	    if(MainActivity.currentScene != null)
	    { try
	      { MainActivity.currentScene.onResume();
	      }
	    catch(GameException e)
	      { e.printStackTrace();
	      }
	    }
	  }

  }
