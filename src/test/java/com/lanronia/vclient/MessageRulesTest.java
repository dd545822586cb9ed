/*
 * Feeds hand-built byte arrays straight to FrameReader, ClientSession.onMessage and
 * ViewState.decode. message() builds the wire form these tests rely on: a marker int, a message
 * id, a declared length and the payload, all little-endian. Each test checks one parsing rule:
 * finding the marker again after junk, stopping a region list at a truncated entry, refusing a
 * server by its capability bytes, and where decoded pictures are stored.
 */
package com.lanronia.vclient;

import static com.lanronia.vclient.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.painting.Picture;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import javax.imageio.ImageIO;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** How the client reads messages and frames, with no server behind them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MessageRulesTest {

  /**
   * Twelve header bytes come before the payload. length is written as given, so it can differ from
   * the payload's real size, which the oversized case needs.
   */
  private static byte[] message(int id, int length, byte[] payload) {
    return ByteBuffer.allocate(12 + payload.length).order(ByteOrder.LITTLE_ENDIAN)
        .putInt(0x56535256).putInt(id).putInt(length).put(payload).array();
  }

  @Test
  public void frameReaderSkipsToTheMarkerAndReadsOversizedLengthsAsEmpty() throws Exception {
    ByteArrayOutputStream in = new ByteArrayOutputStream();
    // Bytes before the first marker make the reader search for it instead of assuming that a
    // message starts at byte 0.
    in.write("VRx".getBytes());
    in.write(message(1026, 3, "One".getBytes()));
    // A declared length of 3000001 is read as an empty message. Only four junk bytes follow, and
    // the reader must skip them to the next marker and still deliver Two.
    in.write(message(1026, 3000001, "junk".getBytes()));
    in.write(message(1026, 3, "Two".getBytes()));
    ClientSession session = new ClientSession();
    session.stop();
    FrameReader reader = new FrameReader(session, new DataInputStream(new ByteArrayInputStream(in.toByteArray())));
    reader.start();
    // Only the title set by the third message ends the wait, so a reader that stalls on the junk
    // makes the wait time out.
    waitFor(() -> session.getTitle().startsWith("Two : "));
    reader.shutdown();
  }

  @Test
  public void regionListStopsAtAnEntryThatRunsPastItsEnd() throws Exception {
    ByteBuffer list = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN);
    // Entry layout: id long, indicator byte, bit byte, active byte, label length int, label bytes.
    list.putLong(7).put((byte) 1).put((byte) 3).put((byte) 1).putInt(4).put("Door".getBytes());
    // This label claims 40 bytes but only 4 follow, so parsing stops before the entry and only
    // Door remains.
    list.putLong(8).put((byte) 0).put((byte) 0).put((byte) 0).putInt(40).put("Gate".getBytes());
    ClientSession session = new ClientSession();
    session.onMessage(1106, java.util.Arrays.copyOf(list.array(), list.position()));
    assertEquals(1, session.regions.length);
    Region door = session.regions[0];
    assertEquals("7 true 3 true Door", door.id + " " + door.isIndicator + " " + door.bit + " " + door.active + " " + door.label);

    // 0x10000 << 3 is 0x80000: bit 19 is set and bit 3 is clear, and Door, an input with bit 3,
    // must come out inactive.
    session.onMessage(1105, ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(0x10000 << 3).array());
    assertEquals(false, door.active);
  }

  @Test
  public void serverWithoutTheRequiredCapabilitiesIsRefused() throws Exception {
    ClientSession session = new ClientSession();
    session.mainActivity = start().get();
    // These three capability bytes are refused; idle lets the posted alert show before it is read.
    session.onMessage(1031, new byte[] { 0x40, 0x40, 0x14 });
    idle();
    assertEquals("Error: VClient not supported.\r\nPlease update VServer software.", alert());
  }

  @Test
  public void viewStateKeepsPicturesByViewAndNoneWithoutOne() throws Exception {
    BufferedImage image = new BufferedImage(16, 8, BufferedImage.TYPE_INT_RGB);
    ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
    ImageIO.write(image, "jpeg", jpeg);
    ByteBuffer frame = ByteBuffer.allocate(13 + jpeg.size()).order(ByteOrder.LITTLE_ENDIAN);
    // Frame header: cell 3, flags 0, width 16, height 8, then the JPEG bytes.
    frame.putInt(3).put((byte) 0).putInt(16).putInt(8).put(jpeg.toByteArray());

    ViewState view = new ViewState();
    view.iconMode = true;
    // In icon mode the picture goes to cellImages[3], even though selectedCell is still 0.
    Picture grid = view.decode(frame.array());
    assertSame(grid, view.cellImages[3]);
    assertEquals(16, grid.getWidth());
    assertEquals("3 0 16x8", ViewState.frameCell + " " + ViewState.flags + " " + view.remoteWidth + "x" + view.remoteHeight);

    view.iconMode = false;
    view.selectedCell = 3;
    // In the large view with cell 3 selected, the picture goes to largeImage and the grid picture
    // stays in the cell.
    Picture large = view.decode(frame.array());
    assertSame(large, view.largeImage);
    assertSame(grid, view.cellImages[3]);

    // The key-frame flag goes in byte 4, and only the 13 header bytes are passed. decode returns
    // null but still records the header, and it leaves largeImage alone.
    frame.put(4, (byte) ViewState.keyMask);
    assertNull(view.decode(java.util.Arrays.copyOf(frame.array(), 13)));
    assertTrue(ViewState.frameReady);
    assertEquals(ViewState.keyMask, ViewState.flags);
    assertSame(large, view.largeImage);
  }
}
