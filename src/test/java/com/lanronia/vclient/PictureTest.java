/*
 * UI tests of the picture views on a licensed session. They cover choosing grid cells by tap and
 * arrow keys, opening and leaving the large view, and the progress bar of a large key frame fed
 * through a second FrameReader. They also cover full screen and pinch, pan-tilt-zoom commands, the
 * limited remote size, and the status lines cycled by the search key. frameRed() reads the red
 * drawn just left of a cell to tell which cell is framed as selected.
 */
package com.lanronia.vclient;

import static com.lanronia.vclient.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import java.io.DataInputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Pictures on a 320x240 canvas: grid cells of 72x56, the large picture 320x240. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PictureTest extends GridSession {

  /** The red of the frame's outer half beside a grid cell's left edge: the selection is framed red. */
  private int frameRed(int cell) {
    int col = cell % 4, row = cell / 4;
    // Cells start 6 px apart across and 3 px apart down. For cell 5 (col 1, row 1) the pixel is x
    // 72 + 12 - 1 = 83 and y 56 + 6 + 28 = 90, one pixel left of the cell at mid-height.
    int edge = pixel(app, col * 72 + 6 * (1 + col) - 1, row * 56 + 3 * (1 + row) + 28);
    // Pure red, with green and blue zero, returns its red level; any other colour counts as 0.
    return (edge & 0xFFFF) == 0 ? edge >> 16 : 0;
  }

  @Test
  public void gridShowsFramesAndTapsAndArrowsMoveTheSelection() throws Exception {
    waitFor(() -> pixel(app, 100, 90) != 0 && pixel(app, 40, 150) != 0);
    // Cell 0 is selected from the start.
    assertTrue(frameRed(0) > 0x60);
    // With a cell pitch of 78 across and 59 down, 120,90 falls in col 1, row 1, which is cell 5. A
    // tap with false only selects it.
    tap(app, 120, 90, false);
    assertEquals(5, app.session.view.selectedCell);
    assertTrue(frameRed(5) > 0x60);
    // The old cell's red goes only when the grid is drawn again, so this is a wait rather than an
    // assert.
    waitFor(() -> frameRed(0) < 0x20);
    key(app, KeyEvent.KEYCODE_DPAD_RIGHT);
    key(app, KeyEvent.KEYCODE_DPAD_DOWN);
    // Right and then down from cell 5 gives col 2, row 2, which is cell 10.
    assertEquals(10, app.session.view.selectedCell);
    assertTrue(frameRed(10) > 0x60);
  }

  @Test
  public void largeViewOpensAndReturns() throws Exception {
    tap(app, 120, 90, true);
    assertEquals(1, app.session.viewMode);
    waitFor(() -> app.session.view.largeImage != null && app.session.view.remoteWidth == 320);
    // The canvas at 300,200 must equal the large picture's own pixel without alpha, so the
    // 320-wide picture fills the canvas at 1:1.
    waitFor(() -> pixel(app, 300, 200) == (app.session.view.largeImage.getBitmap().getPixel(300, 200) & 0xFFFFFF));
    tap(app, 120, 90, true);
    assertEquals(0, app.session.viewMode);

    shadowOf(app).clickMenuItem(10);
    choose("Open selected");
    assertEquals(1, app.session.viewMode);
    shadowOf(app).clickMenuItem(10);
    choose("Return to main layout");
    assertEquals(0, app.session.viewMode);

    shadowOf(app).clickMenuItem(10);
    choose("Open selected");
    key(app, KeyEvent.KEYCODE_DPAD_CENTER);
    // DPAD_CENTER in the large view returns to the grid.
    assertEquals(0, app.session.viewMode);
  }

  @Test
  public void progressBarShowsWhileALargeKeyFrameArrives() throws Exception {
    // camera 16 is off, so no frame of the stand-in draws over the bar
    tap(app, 300, 220, true);
    // 300,220 lies in the last cell, 15, and the true flag opens it large.
    assertEquals(15, app.session.view.selectedCell);
    PipedOutputStream out = new PipedOutputStream();
    // A second reader on a pipe lets the test deliver a frame only in part.
    FrameReader reader = new FrameReader(app.session, new DataInputStream(new PipedInputStream(out, 8192)));
    reader.streaming = true;
    reader.start();
    ByteBuffer frame = ByteBuffer.allocate(12 + 2048).order(ByteOrder.LITTLE_ENDIAN);
    // The header declares 4096 payload bytes but the buffer holds only 12 + 2048, so the reader is
    // left mid-frame with a key-frame header for cell 15.
    frame.putInt(0x56535256).putInt(1011).putInt(4096).putInt(15).put((byte) ViewState.keyMask).putInt(320).putInt(240);
    out.write(frame.array());
    // the bar: x 20, y 220, 280 wide; half of the frame has arrived
    waitFor(() -> pixel(app, 20 + 130, 222) == 0x000080);
    // Half of 280 is 140, so the fill ends near x 160: x 150 lies inside it and x 170 still shows
    // the grey track.
    assertEquals(0x808080, pixel(app, 20 + 150, 222));
    reader.shutdown();
    out.close();
  }

  @Test
  @Config(qualifiers = "land")
  public void fullScreenFromMenuAndPinch() throws Exception {
    shadowOf(app).clickMenuItem(10);
    choose("full screen");
    assertEquals(View.GONE, app.titleBarLayout.getVisibility());
    // In landscape full screen the canvas is 320 high with 80-high cells; with the title bar back
    // it is 290 high with 72-high cells.
    waitFor(() -> app.canvasHeight == 320 && app.session.view.cellHeight == 80);
    shadowOf(app).clickMenuItem(10);
    choose("full screen");
    assertEquals(View.VISIBLE, app.titleBarLayout.getVisibility());
    waitFor(() -> app.canvasHeight == 290 && app.session.view.cellHeight == 72);

    tap(app, 50, 40, true);
    waitFor(() -> app.session.view.largeHeight == 288 && pixel(app, 200, 150) != 0);
    // The pinch from 50 to 250 enters full screen: the title bar goes and the large picture is
    // asked for again at 320 high.
    pinch(app, 200, 150, 50, 250);
    assertEquals(View.GONE, app.titleBarLayout.getVisibility());
    waitFor(() -> app.session.view.largeHeight == 320 && app.session.view.remoteHeight == 320);
    waitFor(() -> pixel(app, 200, 315) != 0);
    pinch(app, 200, 150, 250, 50);
    // The reverse pinch leaves full screen.
    assertEquals(View.VISIBLE, app.titleBarLayout.getVisibility());
  }

  @Test
  public void ptzMovesAndZoomsTheCamera() throws Exception {
    tap(app, 40, 30, true);
    shadowOf(app).clickMenuItem(10);
    choose("ptz");
    assertTrue(app.session.isPtzActive());
    // 80,60 is half-way from the canvas centre 160,120 to the top-left corner on both axes, and
    // the server records -50, -50 for its first camera.
    tap(app, 80, 60, false);
    waitFor(() -> server.panX[0] == -50 && server.panY[0] == -50);
    // the stand-in's marker, white, now stands at the touched point
    waitFor(() -> (pixel(app, 80, 60) & 0xF0F0F0) == 0xF0F0F0);
    pinch(app, 160, 120, 50, 250);
    waitFor(() -> server.zoom[0] > 1);
    key(app, KeyEvent.KEYCODE_DPAD_UP);
    // DPAD_UP pans further up, past -50.
    waitFor(() -> server.panY[0] < -50);
    // one pinch, one zoom step
    assertEquals(2, server.zoom[0]);
  }

  @Test
  @Config(qualifiers = "land")
  public void limitSizeAsksForTheLimitedPicture() throws Exception {
    tap(app, 50, 40, true);
    // Unlimited, the large picture arrives 464 wide; limited, it arrives at 384x288.
    waitFor(() -> app.session.view.remoteWidth == 464);
    shadowOf(app).clickMenuItem(10);
    choose("Limit remote size");
    assertTrue(app.session.isLimited());
    waitFor(() -> app.session.view.remoteWidth == 384 && app.session.view.remoteHeight == 288);
  }

  @Test
  public void searchKeyCyclesTheStatusLines() throws Exception {
    // Each press of the search key moves the title to the next status line in this order, ending
    // with the server and camera name.
    String[] lines = { "\\d+\\.\\d KB \\d+ fps", "profile: f=10 q=10 z%=100", "l_img= 72x56.*", "dbg: cam=\\d+ res=\\d+ rmf=\\d+.*",
        "tch: ", "Stand-in server : Camera 1 \\[ptz,mp\\]" };
    for (String line : lines) {
      key(app, KeyEvent.KEYCODE_SEARCH);
      assertTrue(text(app, R.id.title), text(app, R.id.title).matches(line));
    }
  }
}
