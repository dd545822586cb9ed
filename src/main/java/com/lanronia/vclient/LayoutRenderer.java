/*
 * Paints the session's regions as rounded buttons onto an off-screen picture, then copies that
 * picture to the given painter. The first call sizes the picture from the target's clip bounds and
 * reuses it on later calls. Regions flow left to right from (32, 32), wrapping rows at the right
 * edge; showOutputs selects non-indicator regions drawn as controls with stored touch areas,
 * otherwise only indicators are drawn.
 */
package com.lanronia.vclient;

import app.painting.Painter;
import app.painting.Picture;
import app.painting.TextStyle;

/**
 * User interface renderer.
 */
public final class LayoutRenderer {

  public ClientSession model;
  public boolean showOutputs;
  public int canvasWidth;
  public int canvasHeight;
  public Picture surface;
  public Painter painter;

  public final void render(final Painter g) {

    if (surface == null) {
      canvasWidth = g.getClipWidth();
      canvasHeight = g.getClipHeight();
      surface = Picture.createBlank(canvasWidth, canvasHeight);
      painter = surface.createPainter();
      painter.setTextStyle(TextStyle.create(1));
    }
    painter.setColor(0xA6CAF0);
    painter.fillRect(0, 0, canvasWidth, canvasHeight);

    int x = 0x20, y = 0x20;
    if (showOutputs) {
      for (int i = 0; i < model.regions.length; i++) {
        // Output mode lays out non-indicator regions as controls, while the other mode shows
        // only indicators.
        if (!model.regions[i].isIndicator) {
          // With canvasWidth 480, x 400 and a 40 px label, 400 + 40 + 96 = 536 exceeds 480, so x
          // resets to 32 and y moves down one row.
          if (x + painter.getTextStyle().measureWidth(model.regions[i].label) + 32 + 64 > canvasWidth) {
            x = 0x20;
            y += painter.getTextStyle().getTextSizePx() + 32 + 32;
          }
          drawRegion(painter, model.regions[i].label, model.regions[i].active, x, y, true);
          // touch area: the button with a 16 pixel margin
          model.regions[i].hitX = x - 16;
          model.regions[i].hitY = y - 16;
          // cellWidth and rowHeight are the static sizes that drawRegion just set for this region,
          // so these lines must come after that call.
          model.regions[i].hitWidth = cellWidth + 32;
          model.regions[i].hitHeight = rowHeight + 32;
          x += cellWidth + 32;
        }
      }
    }
    else {
      for (int i = 0; i < model.regions.length; i++) {
        if (model.regions[i].isIndicator) {
          if (x + painter.getTextStyle().measureWidth(model.regions[i].label) + 32 + 64 > canvasWidth) {
            x = 0x20;
            y += painter.getTextStyle().getTextSizePx() + 32 + 32;
          }
          drawRegion(painter, model.regions[i].label, model.regions[i].active, x, y, false);
          x += cellWidth + 32;
        }
      }
    }
    g.drawImage(surface, 0, 0);

  }

  /**
   * Written by drawRegion for the region it last drew and read by render to set hit areas and
   * advance x.
   */
  private static int rowHeight, cellWidth;

  private static void drawRegion(final Painter g, final String caption, final boolean active, final int x, final int y, final boolean isControl) {

    // A 40 px caption gives a cell 32 + 40 + 32 = 104 px wide; rowHeight is the scaled text size
    // plus 32.
    cellWidth = 32 + g.getTextStyle().measureWidth(caption) + 32;
    rowHeight = 16 + g.getTextStyle().getTextSizePx() + 16;
    int fillColor;
    if (isControl)
      fillColor = active ? 0x00C000 : 0xA0A0A0;
    else
      fillColor = active ? 0xC00000 : 0x00A000;
    g.setColor(fillColor);
    g.fillRoundRect(x, y, cellWidth, rowHeight);
    g.setColor(0x000000);
    g.strokeRoundRect(x, y, cellWidth, rowHeight);
    if (isControl)
      fillColor = active ? 0x00FF00 : 0xC0C0C0;
    else
      fillColor = active ? 0xFF0000 : 0x00C000;
    g.setColor(fillColor);
    g.strokeRoundRect(x + 1, y + 1, cellWidth - 2, rowHeight - 2);

    if (isControl)
      g.setColor(0x000000);
    else
      g.setColor(active ? 0xFFFF00 : 0x000000);
    // Alignment 20 is 0x10 | 4; 0x10 moves the text 8 px down and bit 4 is not tested, so the
    // caption is left-aligned at x + 32.
    g.drawText(caption, x + 32, y + rowHeight / 2 - g.getTextStyle().getTextSizePx() / 4, 20);

  }

}
