/*
 * Checks the drawing layer on plain bitmaps with no connection. It covers Painter's colour and
 * fill rules, and where TextStyle text lands about its anchor. It also checks how LayoutRenderer
 * lays out region buttons and writes their touch areas back into each Region.
 */
package com.lanronia.vclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import app.painting.Painter;
import app.painting.TextStyle;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The drawing rules that the pictures and overlays rest on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PaintingTest {

  @Test
  public void coloursAreOpaqueAndFillsStayFilledAfterAStroke() {
    Painter g = new Painter(Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888));
    // Alpha 0x7F is given but the pixel reads 0xFF, so setColor makes every colour opaque.
    g.setColor(0x7F123456);
    g.fillRect(0, 0, 10, 10);
    assertEquals(0xFF123456, g.getBitmap().getPixel(5, 5));
    // A stroke between two fills must not leave the painter stroking: the second fill is still
    // solid.
    g.strokeRect(10, 10, 20, 20);
    g.fillRect(14, 14, 8, 8);
    assertEquals(0xFF123456, g.getBitmap().getPixel(18, 18));
  }

  @Test
  public void centredTextStaysAboutItsAnchorAtTheLargeScale() {
    Painter g = new Painter(Bitmap.createBitmap(200, 60, Bitmap.Config.ARGB_8888));
    g.setTextStyle(TextStyle.create(0));
    g.setColor(0xFFFFFF);
    g.drawText("WWWW", 100, 40, 1);
    int left = 200, right = -1;
    // Scans every pixel for the leftmost and rightmost drawn columns; a zero pixel is one that was
    // never drawn on.
    for (int x = 0; x < 200; x++)
      for (int y = 0; y < 60; y++)
        if (g.getBitmap().getPixel(x, y) != 0) {
          left = Math.min(left, x);
          right = Math.max(right, x);
        }
    // The midpoint of the drawn columns must be within 2 px of the anchor at x 100.
    assertTrue(left + "-" + right, Math.abs((left + right) / 2 - 100) <= 2);
    // The drawn width must reach at least the measured width minus 4 px of slack.
    assertTrue("scaled 1.5", right - left >= g.getTextStyle().measureWidth("WWWW") - 4);
  }

  @Test
  public void buttonsWrapAtTheRightEdgeAndTouchAreasHaveAMargin() {
    ClientSession model = new ClientSession();
    model.regions = new Region[4];
    for (int i = 0; i < 4; i++) {
      model.regions[i] = new Region();
      model.regions[i].label = "Output number " + i;
      // Only region 0 is an input; with showOutputs set it gets no button and keeps hitWidth 0.
      model.regions[i].isIndicator = i == 0;
    }
    LayoutRenderer renderer = new LayoutRenderer();
    renderer.model = model;
    renderer.showOutputs = true;
    renderer.render(new Painter(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)));
    assertEquals(0, model.regions[0].hitWidth);
    Region first = model.regions[1], second = model.regions[2];
    // The first output's touch area starts at 16,16, and the long labels push the second output
    // onto a new row, back at x 16.
    assertEquals("16,16", first.hitX + "," + first.hitY);
    assertEquals("16", "" + second.hitX);
    assertTrue(second.hitY >= first.hitY + first.hitHeight);
    // Touch width is 32 + 32 + label width + 32 pixels.
    assertEquals(first.hitWidth, 32 + 32 + renderer.painter.getTextStyle().measureWidth(first.label) + 32);
  }
}
