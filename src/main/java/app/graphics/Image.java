/*
 * Holds an Android Bitmap, built either blank as 32-bit ARGB or decoded from the first len bytes
 * of an encoded image.
 */
package app.graphics;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public final class Image {
 public Bitmap bitmap;
 
 private Image(Bitmap bitmap)
 {
    this.bitmap = bitmap;
 }   
      
 public static Image createBlank(int width, int height)
 {
  return new Image(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
  }   

 public static Image decode(byte data[], int len)
 {
  return new Image(BitmapFactory.decodeByteArray(data, 0, len));
  }   
 
}
