package app.painting;

import android.graphics.Paint;
import android.graphics.Typeface;

public final class TextStyle {

  private Paint paint;
  // 16 selects the large text scale, 8 the small one, anything else the normal one
  private int scaleMode;

  private TextStyle() {
    super();
    scaleMode = 16;
  }

  private TextStyle(Paint paint) {
    this.paint = paint;
    this.scaleMode = 0;
  }

  private TextStyle(Typeface typeface) {
    // Chains to the no-argument constructor, then replaces its large scale with the normal one.
    this();
    this.paint = new Paint();
    paint.setTypeface(typeface);
    this.scaleMode = 0;
  }

  public static TextStyle createDefault() {

    return new TextStyle(Typeface.DEFAULT);

  }

  /**
   * Creates a style with the large text scale. Bit 1 of the style selects
   * bold, bit 2 italic and bit 4 underlined text.
   */
  public static TextStyle create(final int style) {

    TextStyle textStyle = new TextStyle();
    Typeface tf = Typeface.DEFAULT;
    int face = Typeface.NORMAL;
    int flags = 0;
    if ((style & 4) != 0)
      flags |= Paint.UNDERLINE_TEXT_FLAG;
    if ((style & 1) != 0)
      face |= Typeface.BOLD;
    if ((style & 2) != 0)
      face |= Typeface.ITALIC;
    tf = Typeface.create(tf, face);
    Paint paint = new Paint(flags);
    paint.setTypeface(tf);
    textStyle.paint = paint;
    return textStyle;

  }

  public final Paint getPaint() {

    return paint;

  }

  public final int getTextSizePx() {

    // The paint size is scaled and rounded, so a size of 12 at scale 1.5 gives 18.
    return Math.round(paint.getTextSize() * getScale());

  }

  public final int measureWidth(String text) {

    // Width in pixels at this style's scale, so 10.0 measured at scale 0.8 gives 8.
    return Math.round(paint.measureText(text) * getScale());

  }

  /**
   * Mode 8 gives 0.8, mode 16 gives 1.5, and any other mode gives 1.
   */
  public final float getScale() {

    float scale = 1f;
    if (scaleMode == 8)
      scale = 0.8f;
    else if (scaleMode == 16)
      scale = 1.5f;
    return scale;

  }

}
