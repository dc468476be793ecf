/*
 * Abstract scene that receives resume, pause and destroy calls, plus a helper that opens an asset
 * from the folder matching the buffer width.
 */
package app.scene;

import com.norlelix.millionaire.MainActivity;

import java.io.InputStream;

public abstract class Scene
{
  protected Scene() {
  }
  
  public abstract void onResume();
  
  public abstract void onPause();
  
  public abstract void onDestroy();

  // функция возвращающая поток данных 
  // из ассета для конкретного размера экрана
  public static InputStream openScaledAsset(String fileName) {
	  // A leading slash is dropped because asset paths are relative.
	  if (fileName.startsWith("/"))
		  fileName = fileName.substring(1);
	  int sizes[] = {320, 400, 480, 800, 854};
	  int wh = MainActivity.gameView.getBufferWidth();
	  if (wh < 800) {
		wh = MainActivity.gameView.getBufferWidth();
		System.out.println("Wrong size: " + wh);
	  }
	  
      int idx;
      // Picks the largest width not above the buffer width, stopping at index 0: width 600 gives
      // 480, and anything under 400 gives 320.
      for (idx = sizes.length - 1; idx > 0; idx--)
      	if (sizes[idx] <= wh) break; // выбираем наибольший размер, не превышающий ширину
      
      final String szDirs[] =  {"320/", "400/", "480/", "800/", "854/"};
      
      InputStream is = null;
      
      while (true)
      {
       try 
    	  { 
           if( idx >= 0)
             is = MainActivity.instance.getAssets().open(szDirs[idx] + fileName);
           else 
            is = null;
           break;
          }
		  catch(Exception e)
          {
           // A missing file falls back to the next smaller folder, so width 480 tries "480/",
           // "400/", then "320/"; after that idx is -1 and null is returned.
           idx--; // пытаемся выбрать меньший размер
          } 
      }
        
      return is;
   }
}
