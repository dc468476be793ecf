/*
 * Wraps an Android Canvas with one shared Paint, so colour, font and fill style set by one call
 * stay in effect for later draws. The constructor applies the default TextMetrics font, which
 * loads that class.
 */
package app.graphics;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Region;

public final class Graphics {

	public Canvas canvas;
	public Paint paint;

	public Graphics(Canvas androidCanvas) {
		/* 
		 * Construct a Grahics instance wrapping the given android.graphics.Canvas. 
		 */
		canvas = androidCanvas;
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        this.applyFont(TextMetrics.getDefault());
	}
	
    public final void setColor(int rgb) {
    	// OR-ing in 0xFF000000 forces full opacity: 0x336699 becomes 0xFF336699, and any alpha
    	// bits passed in are overwritten.
    	this.paint.setColor(0xFF000000 | rgb);
	  }

    public final void clipRect(int x, int y,
            int width, int height) 
    {
      // Width and height become right and bottom edges; REPLACE discards the previous clip instead
      // of intersecting with it.
      this.canvas.clipRect(x, y ,x + width, y + height, Region.Op.REPLACE);
    }

    public final void applyFont(TextMetrics metrics) {
      Paint copy = this.paint;
      Paint other = metrics.paint;
      copy.setTypeface(other.getTypeface());
      copy.setTextSize(other.getTextSize());
    }

    public final void fillRect(int x, int y, int width, int height) {
      this.paint.setStyle(Paint.Style.FILL);
      this.canvas.drawRect(x, y, x + width, y + height, paint);
    }
}
