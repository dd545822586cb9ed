/*
 * Tests connecting to a local test VideoServer. They cover log-in with and without a licence, each
 * way a session can fail or be closed, back during a pending log-in after recreate, and the
 * keep-alive ping. assertAlertAndList checks the ending every failure shares: an alert, a null
 * session, the list back under the app title, and no session left open on the server.
 */
package com.lanronia.vclient;

import static com.lanronia.vclient.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import server.VideoServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SessionTest {

  VideoServer server;
  VClientMain app;

  @Before
  public void setUp() throws Exception {
    server = server();
  }

  @After
  public void tearDown() throws Exception {
    close(app, server);
  }

  /** Waits for an alert, then checks that the session is closed and the list shown. */
  private void assertAlertAndList(String expected) throws Exception {
    // Counting the dialogs first lets the wait ignore alerts shown by earlier steps of the same
    // test.
    int shown = ShadowDialog.getShownDialogs().size();
    waitFor(() -> ShadowDialog.getShownDialogs().size() > shown);
    assertEquals(expected, alert());
    assertNull(app.session);
    assertEquals(View.VISIBLE, app.findViewById(R.id.main_layout).getVisibility());
    assertEquals(View.GONE, app.canvasLayout.getVisibility());
    assertEquals("VClient 1.0", text(app, R.id.title));
    waitFor(() -> server.openSessions() == 0);
  }

  @Test
  public void logInWithoutLicenceShowsNotLicensed() throws Exception {
    app = open("secret");
    assertAlertAndList("Error: VClient not licensed");
    // open alone ends in the not-licensed alert, after the server has received 1103, 1031 and
    // 1108.
    assertTrue(server.received.containsAll(java.util.List.of(1103, 1031, 1108)));
  }

  @Test
  public void logInWithLicenceStartsTheGrid() throws Exception {
    app = openGrid(server);
    assertTrue(app.session.authorized);
    assertEquals(View.VISIBLE, app.canvasLayout.getVisibility());
    assertEquals(0, app.session.viewMode);
    // One size request per cell of the 4x4 grid gives sixteen 3005 messages, and one 1016 is sent
    // as well.
    assertEquals(16, Collections.frequency(server.received, 3005));
    assertTrue(server.received.contains(1016));
  }

  @Test
  public void errorsCloseTheSession() throws Exception {
    // Both entries have an empty host and the server's port; row 1 has the wrong password.
    saveServers("good,," + port + ",admin,secret", "wrong,," + port + ",admin,wrong");
    app = start().get();
    app.getListView().performItemClick(null, 1, 0);
    assertAlertAndList("Error: Invalid user name or password");

    app.getListView().performItemClick(null, 0, 0);
    waitFor(() -> app.session != null && app.session.authorized);
    // Dropping the connection from the server side ends in Disconnected.
    server.disconnectAll();
    assertAlertAndList("Disconnected: Connection closed");

    // With the server closed, opening the control connection is refused.
    server.close();
    app.getListView().performItemClick(null, 0, 0);
    assertAlertAndList("Connection failed: open ctrl: Connection refused");

    ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    // With no active network the client fails before it connects.
    shadowOf(cm).setActiveNetworkInfo(null);
    app.getListView().performItemClick(null, 0, 0);
    assertAlertAndList("Connection failed: Network not found.");
  }

  @Test
  @Config(qualifiers = "land")
  public void closeFromMenuAndBackKeyEndTheSession() throws Exception {
    app = openGrid(server);
    shadowOf(app).clickMenuItem(10);
    // Full screen first, so the test can check that closing brings the title bar back.
    choose("full screen");
    assertEquals(View.GONE, app.titleBarLayout.getVisibility());
    shadowOf(app).clickMenuItem(10);
    choose("Close connection");
    assertNull(app.session);
    assertEquals(View.VISIBLE, app.findViewById(R.id.main_layout).getVisibility());
    assertEquals(View.VISIBLE, app.titleBarLayout.getVisibility());
    assertEquals("VClient 1.0", text(app, R.id.title));
    waitFor(() -> server.openSessions() == 0);

    app.getListView().performItemClick(null, 0, 0);
    waitFor(() -> app.session != null && app.session.authorized && server.openSessions() == 1);
    // Back during a session closes it and returns to the list.
    key(app, KeyEvent.KEYCODE_BACK);
    assertNull(app.session);
    assertEquals(View.VISIBLE, app.findViewById(R.id.main_layout).getVisibility());
    waitFor(() -> server.openSessions() == 0);
  }

  @Test
  public void backAfterRotationWhileConnectingEndsTheSession() throws Exception {
    InetAddress here = InetAddress.getLoopbackAddress();
    // a server that takes the connections and never answers: the log-in waits
    try (ServerSocket control = new ServerSocket(0, 50, here);
        ServerSocket stream = new ServerSocket(control.getLocalPort() + 1, 50, here)) {
      port = control.getLocalPort();
      // The timeouts stop the test from hanging if the client never connects or never closes.
      control.setSoTimeout(10000);
      app = open("secret");
      Socket connection = control.accept();
      // Recreate while the log-in is still waiting; back on the new activity must end the old
      // session.
      controller.recreate();
      app = controller.get();
      key(app, KeyEvent.KEYCODE_BACK);
      assertNull(app.session);
      connection.setSoTimeout(10000);
      // Reading until end of stream means the test ends only once the client has closed its
      // connection.
      while (connection.getInputStream().read() >= 0)
        ;
    }
  }

  @Test
  public void keepAliveIsAnsweredAndTheSessionStays() throws Exception {
    app = openGrid(server);
    ClientSession session = app.session;
    // three rounds of the session's sixty one-second waits, each ending with a ping
    for (int round = 1; round <= 3; round++) {
      int pings = Collections.frequency(server.received, 1027);
      // Notifying the session's monitor ends a wait at once, so a round takes milliseconds; the
      // loop keeps notifying until the server counts one more 1027.
      while (Collections.frequency(server.received, 1027) == pings) {
        synchronized (session) {
          session.notify();
        }
        Thread.sleep(2);
      }
    }
    // idle runs any posted work so that reactions to the replies have happened before the checks.
    idle();
    assertTrue(session.authorized);
    assertEquals(session, app.session);
    assertEquals(1, server.openSessions());
    // Still two 1023 messages, so the pings brought no new 1023.
    assertEquals(2, Collections.frequency(server.received, 1023));
  }
}
