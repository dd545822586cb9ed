/*
 * Base for the UI tests. setUp starts a test VideoServer and opens its grid through TestSupport,
 * and tearDown closes the app and the server after every test.
 */
package com.lanronia.vclient;

import static com.lanronia.vclient.TestSupport.*;

import org.junit.After;
import org.junit.Before;
import server.VideoServer;

/** Each test starts with a licensed session on the stand-in, showing the grid. */
abstract class GridSession {

  VideoServer server;
  VClientMain app;

  @Before
  public void setUp() throws Exception {
    server = server();
    app = openGrid(server);
  }

  @After
  public void tearDown() throws Exception {
    close(app, server);
  }
}
