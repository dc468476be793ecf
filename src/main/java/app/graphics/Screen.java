/*
 * Base for screens: empty input and lifecycle hooks to override, plus a required draw;
 * SceneManager.setCurrent calls onExit and onEnter.
 */
package app.graphics;

public abstract class Screen extends Widget {
    
	protected void onEnter() {}
	
	protected void onExit()
    {}
	
	public void onKeyDown(int keyCode) {}
	
	public void onPointerPressed(int x, int y) {}
	
	public void onPointerDragged(int x, int y) {}
	
	public void onPointerReleased(int x, int y) {}
	
	public abstract void draw(Graphics g);
    
}
