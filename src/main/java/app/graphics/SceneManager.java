package app.graphics;

public final class SceneManager {
  
    private static SceneManager instance = null;
	
    SceneManager() {
    }
    
    public static SceneManager getInstance() {
    	if (instance == null) {
    	  instance = new SceneManager();
    	}
    	return instance;
      }
      
        
	public static Screen current = null;
	  
	/**
	 * The old screen exits before the new one enters. On the first call there is no old screen.
	 * scr must be non-null.
	 */
	public static void setCurrent(Screen scr) {
	    if(current != null)
	    { 
	    /* Call only if there is a current screen and we will switch to another. */
	    current.onExit();
	    }
	  current = scr;
	  scr.onEnter();
	  }
        
      
}
