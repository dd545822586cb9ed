package app.painting;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Draws onto a bitmap through an Android Canvas.
 */
public final class Painter {

  private Bitmap bitmap;
  private Canvas canvas;
  private Paint paint;
  private TextStyle style;

  private Rect srcRect = new Rect();
  private Rect dstRect = new Rect();

  /**
   * Initializes a Painter instance for the given bitmap object, using the
   * default text style.
   * 
   * @param bitmap
   *          the bitmap around which the painter will be created
   */
  public Painter(Bitmap bitmap) {
    this(new Canvas(bitmap), bitmap);
  }

  /**
   * The style is set before the canvas is assigned because setTextStyle only touches paint and
   * style. On this first call it creates paint as a copy of the style's paint.
   */
  private Painter(Canvas canvas, Bitmap bitmap) {
    setTextStyle(TextStyle.createDefault());
    this.canvas = canvas;
    this.bitmap = bitmap;
    // Saves the initial state, and drawText pushes and pops its own state on top of it.
    canvas.save();
  }

  public final Bitmap getBitmap() {
    return bitmap;
  }

  /**
   * Sets the RGB color of this Painter; the color is always fully opaque.
   *
   * @param rgb
   *          the color as 0xRRGGBB
   */
  public final void setColor(int rgb) {
    // The alpha byte is forced to 0xFF, so any alpha bits in rgb are overwritten.
    paint.setColor(0xFF000000 | rgb);
  }

  public final void fillRect(int x, int y, int width, int height) {
    canvas.drawRect(x, y, x + width, y + height, paint);
  }

  /**
   * Sets the text style to use for text rendering.
   *
   * @param style
   *          the text style to use
   * @see TextStyle
   */
  public final void setTextStyle(TextStyle style) {
    Paint src = style.getPaint();
    // After the first call only the typeface and underline come from the new style. Colour, size
    // and alignment of the current paint are kept.
    if (paint != null) {
      paint.setTypeface(src.getTypeface());
      paint.setUnderlineText(src.isUnderlineText());
    } else
      paint = new Paint(src);
    this.style = style;
  }

  /**
   * Draws a bitmap.
   *
   * @param bitmap
   *          the bitmap-object instance to be rendered
   * @param x
   *          the abscissa of the top-left corner of the bitmap
   * @param y
   *          the ordinate of the top-left corner of the bitmap
   */
  public final void drawImage(Picture bitmap, int x, int y) {
    canvas.drawBitmap(bitmap.getBitmap(), x, y, null);
  }

  /**
   * Copies an 8x8 tile of the bitmap from (srcx, srcy) to (dstx, dsty).
   */
  public final void drawImageScaled(Picture bitmap, int srcx, int srcy, int dstx, int dsty) {
    // Both rectangles are 8 by 8, so the tile is copied one to one.
    srcRect.left = srcx;
    srcRect.top = srcy;
    srcRect.right = srcRect.left + 8;
    srcRect.bottom = srcRect.top + 8;
    dstRect.left = dstx;
    dstRect.top = dsty;
    dstRect.right = dstRect.left + 8;
    dstRect.bottom = dstRect.top + 8;
    canvas.drawBitmap(bitmap.getBitmap(), srcRect, dstRect, null);
  }

  /**
   * Draws a string at the scale of the current text style.
   * <p>
   * Bit 1 of the alignment centres the string on x, bit 8 right-aligns it,
   * otherwise it is left-aligned. Bit 0x10 moves it 8 down, bit 0x20 4 up and
   * bit 2 2 down.
   *
   * @param str
   *          the string to be rendered
   * @param x
   *          the abscissa of the string
   * @param y
   *          the ordinate of the string
   * @param align
   *          the alignment flags
   */
  public final void drawText(String str, int x, int y, int align) {
    // Centre wins over right when both bits are set. Among the vertical bits, 0x10 wins over 0x20
    // and 0x20 wins over 2.
    Paint.Align halign = (align & 1) != 0 ? Paint.Align.CENTER : (align & 8) != 0 ? Paint.Align.RIGHT : Paint.Align.LEFT;
    int valign = (align & 0x10) != 0 ? +8 : (align & 0x20) != 0 ? -4 : (align & 2) != 0 ? +2 : 0;
    paint.setTextAlign(halign);
    canvas.save();
    float scale = style.getScale();
    // The glyphs are scaled, and dividing by the scale keeps the anchor at the given position. At
    // scale 1.5, the point (30, 60) is drawn at (20, 40) in scaled space.
    canvas.scale(scale, scale);
    canvas.drawText(str, x / scale, (y + (valign)) / scale, paint);
    // Undoes the scale so that later drawing is not affected.
    canvas.restore();
  }

  public final Canvas getCanvas() {

    return canvas;

  }

  /**
   * Draws a rectangle filled with the current color, having corners rounded
   * with a radius of 2.
   *
   * @param x
   *          the abscissa of the top left corner of the rounded rectangle
   * @param y
   *          the ordinate of the top left corner of the rounded rectangle
   * @param width
   *          the width of the rectangle
   * @param height
   *          the height of the rectangle
   */
  public final void fillRoundRect(int x, int y, int width, int height) {

    RectF rect = new RectF(x, y, x + width, y + height);
    canvas.drawRoundRect(rect, 2, 2, paint);

  }

  public final int getClipWidth() {

    // These are clip bounds, which can be smaller than the bitmap once the canvas is clipped.
    return canvas.getClipBounds().width();

  }

  public final int getClipHeight() {

    return canvas.getClipBounds().height();

  }

  /**
   * Draws the outline of a rectangle using the current color.
   *
   * @param x
   *          the abscissa of the top-left corner of the rectangle
   * @param y
   *          the ordinate of the top-left corner of the rectangle
   * @param width
   *          the width of the rectangle
   * @param height
   *          the height of the rectangle
   *
   * @see #fillRect
   */
  public final void strokeRect(int x, int y, int width, int height) {
    // Works on a copy so the stroke style never carries over into later fills.
    Paint paint = new Paint(this.paint);
    paint.setStyle(Paint.Style.STROKE);
    canvas.drawRect(x, y, x + width, y + height, paint);

  }

  /**
   * Draws the outline of a rectangle using the current color, having corners
   * rounded with a radius of 2.
   *
   * @param x
   *          the abscissa of the top left corner of the rounded rectangle
   * @param y
   *          the ordinate of the top left corner of the rounded rectangle
   * @param width
   *          the width of the rectangle
   * @param height
   *          the height of the rectangle
   * @see #fillRoundRect
   */
  public final void strokeRoundRect(int x, int y, int width, int height) {

    Paint paint = new Paint(this.paint);
    paint.setStyle(Paint.Style.STROKE);
    RectF rect = new RectF(x, y, x + width, y + height);
    canvas.drawRoundRect(rect, 2, 2, paint);

  }

  public final TextStyle getTextStyle() {

    return style;

  }

}
