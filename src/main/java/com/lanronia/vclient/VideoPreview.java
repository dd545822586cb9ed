/*
 * Draws the current frame bitmap at the top-left corner over a black background, and stores each
 * touch event's coordinates in touchX and touchY for other code to read.
 */
package com.lanronia.vclient;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

/** 
 * Video preview surface widget. 
 */
public final class VideoPreview extends View {

  private Paint paint = new Paint();
  public Bitmap frame = null;
  public float touchX;
  public float touchY;

  /**
   * Creates a preview that fills its parent.
   */
  public VideoPreview(Context context) {

    super(context);
    paint.setAntiAlias(true);
    paint.setStrokeWidth(5f);
    paint.setStrokeCap(Paint.Cap.ROUND);
    paint.setTextSize(18);
    setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

  }

  @Override
  protected final void onDraw(Canvas canvas) {

    canvas.drawColor(Color.BLACK);
    // The frame is drawn unscaled, so a bitmap larger than the view is cropped and a smaller one
    // leaves black borders.
    if (frame != null)
      canvas.drawBitmap(frame, 0, 0, paint);

  }

  @Override
  protected final void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {

    super.onSizeChanged(width, height, oldWidth, oldHeight);

  }

  @Override
  public final boolean onTouchEvent(MotionEvent event) {

    // The superclass handles the event first; coordinates are recorded for every action, including
    // moves and releases.
    boolean retVal = super.onTouchEvent(event);
    touchX = event.getX();
    touchY = event.getY();
    return retVal;

  }

}
