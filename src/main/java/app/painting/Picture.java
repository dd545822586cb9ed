package app.painting;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public final class Picture {

  private Bitmap bitmap;

  private Picture(Bitmap bitmap) {
    super();
    this.bitmap = bitmap;
  }

  /**
   * Creates an empty ARGB_8888 bitmap.
   *
   * @param width
   *          the width of the bitmap
   * @param height
   *          the height of the bitmap
   * @return a Picture instance that represents the created bitmap
   */
  public static Picture createBlank(int width, int height) {
    Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    return new Picture(image);
  }

  /**
   * Decodes an image from the start of a byte array.
   *
   * @param data
   *          the encoded image data
   * @param length
   *          the number of bytes to be read
   * @return a Picture instance containing the decoded image
   * @throws IllegalArgumentException
   *           if the data cannot be decoded
   */
  public static Picture decode(byte[] data, int length) {
    // decodeByteArray returns null for undecodable data instead of throwing, so the null check
    // turns that into an exception.
    Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, length);
    if (bmp == null)
      throw new IllegalArgumentException("Could not decode image data");
    return new Picture(bmp);
  }

  public final Bitmap getBitmap() {
    return bitmap;
  }

  public final int getWidth() {
    // A missing bitmap reports a size of 0 instead of throwing.
    return bitmap == null ? 0 : bitmap.getWidth();
  }

  public final int getHeight() {
    return bitmap == null ? 0 : bitmap.getHeight();
  }

  /**
   * Returns a new Painter that draws onto this bitmap.
   *
   * @return a new Painter instance for the current bitmap
   */
  public final Painter createPainter() {
    // Each call wraps the same bitmap in a new Canvas, so painters share pixels but not paint or
    // state.
    return new Painter(bitmap);
  }

}
