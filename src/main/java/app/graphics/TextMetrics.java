/*
 * Builds text Paints using the bundled verdanab.ttf asset, for measuring and for
 * Graphics.applyFont. The shared default instance is created when the class loads and reads
 * MainActivity.instance, so the activity must exist first.
 */
package app.graphics;

import android.graphics.Paint;
import android.graphics.Typeface;

import com.norlelix.millionaire.MainActivity;

public final class TextMetrics {
    private static final TextMetrics defaultInstance = new TextMetrics(0);


    private int baseStyle = 0;
    private int stepStyle = 1;
    
    Paint paint;
    private int size;

    
    private TextMetrics(int sizeConst) {
      this.size = sizeConst;
      /* Construct Android Paint for text measurements. */
        Paint p = new Paint();
        
       Typeface fx = Typeface.createFromAsset(MainActivity.instance.getAssets(), "verdanab.ttf");
        p.setTypeface(fx);
                
	// Values below 3 are size steps: 0 gives 11, 1 gives 15, 2 gives 19.
	if ( size<3 )
	        p.setTextSize(11+4*size);
	else 
		p.setTextSize(size); //большие шрифты создаём сразу такого размера
        this.paint = p;
    }
    
    public static TextMetrics getDefault() {
        return defaultInstance;
    }

    public static TextMetrics create(int sizeConst) {
      return new TextMetrics(sizeConst);
    }
    
    public final int measureWidth(String text) {
      // The float width is truncated toward zero.
      return (int) this.paint.measureText(text);
    }
    
    /**
     * This is the Paint's text size, not the full line height.
     */
    public final int getTextHeight() {
      return (int)this.paint.getTextSize();
    }
    
}
