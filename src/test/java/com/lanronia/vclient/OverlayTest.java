/*
 * Exercises the overlays that list the server's regions on top of a licensed grid session.
 * Choosing Inputs from the menu sets viewState 1, the menu key then moves on to Outputs, and back
 * returns to the picture view that was open before. fill() samples inside a button so that the on
 * and off colours can be told apart. Tapping an output must change both the server's flags and the
 * drawn colour.
 */
package com.lanronia.vclient;

import static com.lanronia.vclient.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.ToneGenerator;
import android.view.KeyEvent;
import android.view.View;
import java.util.Collections;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToneGenerator;

/** The stand-in's regions: inputs Door (on) and Window, outputs Light (on), Siren and Gate. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OverlayTest extends GridSession {

  /** The fill colour of a region's button, inside its left end. */
  private int fill(Region region) {
    // The offset of 24 from the touch area's corner lands inside the drawn button, past the area's
    // margin.
    return pixel(app, region.hitX + 16 + 8, region.hitY + 16 + 8);
  }

  @Test
  public void overlaysShowRegionsAndBackReturnsToTheView() throws Exception {
    shadowOf(app).clickMenuItem(10);
    choose("Inputs");
    assertEquals(1, app.session.viewState);
    assertEquals("[ Inputs ]", text(app, R.id.title));
    // The corner shows the overlay background, the same colour the later wait expects to be gone
    // from 100,90 once pictures return.
    assertEquals(0xA6CAF0, pixel(app, 8, 8));
    assertEquals(0xC00000, pixel(app, 40, 40));

    // On the Inputs overlay the menu key moves to Outputs instead of opening a menu.
    key(app, KeyEvent.KEYCODE_MENU);
    assertEquals("[ Outputs ]", text(app, R.id.title));
    Region[] regions = app.session.regions;
    assertEquals("Light Siren", regions[2].label + " " + regions[3].label);
    // Light, which starts on, fills green; Siren, which starts off, fills grey.
    assertEquals(0x00C000, fill(regions[2]));
    assertEquals(0xA0A0A0, fill(regions[3]));

    key(app, KeyEvent.KEYCODE_BACK);
    assertEquals(0, app.session.viewState);
    assertEquals(0, app.session.viewMode);
    // Back clears the overlay, and the wait passes once a camera picture, neither background nor
    // black, is drawn there.
    waitFor(() -> pixel(app, 100, 90) != 0xA6CAF0 && pixel(app, 100, 90) != 0);

    // This tap, with its last argument true, opens the large view (viewMode 1), and the overlay
    // opened over it must return to that mode rather than to the grid.
    tap(app, 120, 90, true);
    key(app, KeyEvent.KEYCODE_MENU);
    assertEquals(1, app.session.viewState);
    key(app, KeyEvent.KEYCODE_BACK);
    assertEquals(0, app.session.viewState);
    assertEquals(1, app.session.viewMode);
  }

  @Test
  public void tapOnAnOutputSwitchesItOnTheServer() throws Exception {
    shadowOf(app).clickMenuItem(10);
    choose("Outputs");
    Region siren = app.session.regions[3];
    tap(app, siren.hitX + siren.hitWidth / 2, siren.hitY + siren.hitHeight / 2, true);
    // 0x20000 is the siren's bit in the server's flags; the tap also plays a DTMF 9 tone.
    waitFor(() -> (server.flags & 0x20000) != 0);
    assertEquals(ToneGenerator.TONE_DTMF_9, ShadowToneGenerator.getPlayedTones().get(0).type());
    waitFor(() -> fill(siren) == 0x00C000);

    // A second tap switches the siren off again, and the test waits for both the server bit and
    // the grey fill.
    tap(app, siren.hitX + siren.hitWidth / 2, siren.hitY + siren.hitHeight / 2, true);
    waitFor(() -> (server.flags & 0x20000) == 0 && fill(siren) == 0xA0A0A0);
    // Only bits 0 and 16 remain set once the siren's bit has cleared.
    assertEquals(0x10001, server.flags);
  }

  @Test
  public void rotationKeepsTheSession() throws Exception {
    ClientSession session = app.session;
    // recreate rebuilds the activity as a rotation would, and the same session object must survive
    // it.
    controller.recreate();
    app = controller.get();
    assertSame(session, app.session);
    assertTrue(session.authorized);
    assertEquals(View.VISIBLE, app.canvasLayout.getVisibility());
    // the layout pass redraws the grid: every cell's size is asked for again
    waitFor(() -> !session.restoreView && Collections.frequency(server.received, 3005) == 32);
    waitFor(() -> pixel(app, 100, 90) != 0 && pixel(app, 40, 150) != 0);
    assertEquals(1, server.openSessions());
    // Still one open session and two 1023 messages: recreating opens no second connection and
    // sends no extra 1023.
    assertEquals(2, Collections.frequency(server.received, 1023));

    // The menu key on the grid opens the Inputs overlay, and that overlay must survive the next
    // recreate once restoreView has cleared.
    key(app, KeyEvent.KEYCODE_MENU);
    controller.recreate();
    app = controller.get();
    waitFor(() -> !session.restoreView);
    assertEquals(1, session.viewState);
    assertEquals("[ Inputs ]", text(app, R.id.title));
    assertEquals(0xC00000, pixel(app, 40, 40));
  }
}
