/*
 * Holds what a session needs to draw pictures: one decoded picture per grid cell, the large
 * picture and their sizes. decode parses a whole frame's 13-byte header and keeps the picture
 * bytes that follow it. The header is cell as a little-endian int, one flags byte, then width and
 * height as little-endian ints. acceptPartial parses only cell and flags, so a frame that is still
 * arriving can be judged early. frameReady, frameCell and flags are static, so every instance and
 * every partial read share them, and frameReady stays false while decode rewrites them.
 */
package com.lanronia.vclient;

import app.painting.Picture;

import java.util.Arrays;

/**
 * The picture state of a session: the grid's cell pictures, the large picture, their sizes and the
 * header of the last frame.
 */
public final class ViewState {

  // flag bit of a key frame in a frame header
  public static final int keyMask = 0x01;
  // header of the last frame read, whole or still arriving
  public static boolean frameReady;
  public static int frameCell;
  public static int flags;
  // the server's largest picture
  public static int maxWidth = 768;
  public static int maxHeight = 576;

  public Picture[] cellImages = new Picture[16];
  public Picture largeImage;
  public int selectedCell;
  public boolean iconMode;
  public int cellWidth;
  public int cellHeight;
  public int largeWidth;
  public int largeHeight;
  // cell, size and picture bytes of the last frame, and the milliseconds since the one before it
  public int lastRegion;
  public int remoteWidth;
  public int remoteHeight;
  public int resolution;
  public int frameDelta;
  private long lastFrameTime;

  public static void setMaxSize(int width, int height) {
    maxWidth = width;
    maxHeight = height;
  }

  /**
   * Reads the header of a frame whose first length bytes have arrived; false while the header is
   * incomplete.
   */
  public static boolean acceptPartial(byte[] data, int length) {
    // Thirteen bytes are the whole header: cell 4, flags 1, width 4, height 4.
    if (length < 13)
      return false;
    frameCell = ClientSession.readIntLe(data, 0);
    flags = data[4];
    return true;
  }

  /**
   * Reads a whole frame and keeps its picture as its cell's picture, or as the large picture when
   * it is the selected cell in the large view.
   *
   * @return the picture, or null for a frame that carries none
   */
  public Picture decode(byte[] data) {
    // data must hold at least the 13 header bytes, because width and height are read from it
    // below.
    frameReady = false;
    acceptPartial(data, data.length);
    lastRegion = frameCell;
    remoteWidth = ClientSession.readIntLe(data, 5);
    remoteHeight = ClientSession.readIntLe(data, 9);
    resolution = data.length - 13;
    long now = System.currentTimeMillis();
    // The first frame after creation gives 0, since lastFrameTime starts at 0.
    frameDelta = lastFrameTime == 0 ? 0 : (int) (now - lastFrameTime);
    lastFrameTime = now;
    frameReady = true;
    // A frame that is only a header still updates the header fields and frameReady, but it
    // replaces no stored picture.
    if (resolution <= 0)
      return null;
    Picture img = Picture.decode(Arrays.copyOfRange(data, 13, data.length), resolution);
    // Only the selected cell in the large view goes to largeImage, and that cell's grid picture is
    // left as it was; frameCell must be 0 to 15, the range of cellImages.
    if (!iconMode && frameCell == selectedCell)
      largeImage = img;
    else
      cellImages[frameCell] = img;
    return img;
  }

}
