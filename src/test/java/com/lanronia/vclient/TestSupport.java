/*
 * Drives VClientMain as a user would under Robolectric's paused main looper. Tests seed the
 * SERVERS preferences and start VideoServer on loopback, then send taps, pinches, keys and dialog
 * clicks and read back views and alerts. Most input helpers end by idling the main looper so
 * posted work runs before a check. waitFor repeats that idling with real sleeps while server
 * threads deliver data. The static port set by server feeds open, so server must run first.
 */
package com.lanronia.vclient;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ListAdapter;
import android.widget.TextView;
import java.io.IOException;
import java.net.BindException;
import java.time.Duration;
import java.util.Map;
import java.util.Random;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import server.VideoServer;

/** Drives the app as a user does: menus, dialogs, keys, and the main thread's queue. */
final class TestSupport {

  static SharedPreferences servers() {
    return RuntimeEnvironment.getApplication().getSharedPreferences("SERVERS", 0);
  }

  /** Saves servers as "name,host,port,user,password" the way the app stores them. */
  static void saveServers(String... servers) {
    // The count goes in first, then server i gets keys name+i, host+i, portnumber+i, username+i
    // and password+i; two servers write servers_count 2 plus name0 and name1.
    SharedPreferences.Editor e = servers().edit().putInt("servers_count", servers.length);
    for (int i = 0; i < servers.length; i++) {
      // The -1 limit keeps a trailing empty password; fewer than five fields throws.
      String[] f = servers[i].split(",", -1);
      e.putString("name" + i, f[0]).putString("host" + i, f[1]).putString("portnumber" + i, f[2])
          .putString("username" + i, f[3]).putString("password" + i, f[4]);
    }
    e.commit();
  }

  /**
   * Control port of the server started last; VideoServer also binds port + 1, and open saves this
   * value.
   */
  static int port;

  /** Starts the stand-in server on a free pair of ports of this machine, user admin, password secret. */
  static VideoServer server() throws IOException {
    for (int tries = 0;; tries++) {
      port = 20000 + new Random().nextInt(20000);
      try {
        return new VideoServer(port, Map.of("admin", "secret"));
      } catch (BindException e) {
        // A taken port on either socket just retries with a new number; the BindException escapes
        // after 22 failed tries.
        if (tries > 20)
          throw e;
      }
    }
  }

  /** Starts the app with one server saved, pointed at the stand-in, and taps it. */
  static VClientMain open(String password) {
    saveServers("local,," + port + ",admin," + password);
    VClientMain app = start().get();
    app.getListView().performItemClick(null, 0, 0);
    return app;
  }

  /**
   * Opens a licensed session and waits until the grid shows camera 1's first frame and the
   * camera's PTZ and "mp" flags have come, which the stand-in sets for camera 1.
   */
  static VClientMain openGrid(VideoServer server) throws InterruptedException {
    // Set before log-in, since VideoServer reads it when it answers the user list request.
    server.licensed = true;
    VClientMain app = open("secret");
    waitFor(() -> app.session != null && app.session.view.cellImages[0] != null && app.session.isMpCell());
    return app;
  }

  /** Closes the session that a test left open; sessions share a static running flag. */
  static void close(VClientMain app, VideoServer server) throws IOException {
    if (app != null && app.session != null)
      app.session.stop();
    server.close();
  }

  static ActivityController<VClientMain> controller;

  static ActivityController<VClientMain> start() {
    // setup takes the activity through create, start, resume and visible; the controller stays in
    // a static field for later lifecycle steps.
    return controller = Robolectric.buildActivity(VClientMain.class).setup();
  }

  static void idle() {
    // Runs main-looper tasks due within the next 50 ms of Robolectric's clock, advancing that
    // clock.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
  }

  /** Runs the main thread's queue until done holds, for ten seconds at most. */
  static void waitFor(BooleanSupplier done) throws InterruptedException {
    // The deadline is wall-clock time because the awaited data comes from real server threads; the
    // 20 ms sleep gives them time between looper passes.
    long end = System.currentTimeMillis() + 10000;
    while (true) {
      idle();
      if (done.getAsBoolean())
        return;
      if (System.currentTimeMillis() > end)
        throw new AssertionError("timed out");
      Thread.sleep(20);
    }
  }

  /** Picks an item of the menu or dialog list shown last. */
  static void choose(String title) {
    // Casts the latest dialog, so no dialog or a non-AlertDialog throws before the assertion
    // below; items match on their toString.
    AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
    ListAdapter items = menu.getListView().getAdapter();
    for (int i = 0; i < items.getCount(); i++)
      if (items.getItem(i).toString().equals(title)) {
        shadowOf(menu).clickOnItem(i);
        idle();
        return;
      }
    throw new AssertionError(title + " is not in the menu");
  }

  /** Long-presses a row of the server list and picks an item of its context menu. */
  static void chooseForRow(VClientMain app, int row, String title) {
    idle();
    // getChildAt counts only rows on screen; idling first runs pending main-thread work so the
    // rows exist.
    app.getListView().getChildAt(row).performLongClick();
    choose(title);
  }

  /** Sends a touch at (x, y) of the picture view, as the window hands it to the activity. */
  static void touch(VClientMain app, long downTime, int action, float... xy) {
    int[] at = new int[2];
    // Adds the view's window offset, so callers give view coordinates: (10, 20) in a view at
    // window (0, 100) is sent as (10, 120).
    app.canvasView.getLocationInWindow(at);
    MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[xy.length / 2];
    MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
    for (int i = 0; i < ids.length; i++) {
      ids[i] = new MotionEvent.PointerProperties();
      ids[i].id = i;
      coords[i] = new MotionEvent.PointerCoords();
      coords[i].x = xy[2 * i] + at[0];
      coords[i].y = xy[2 * i + 1] + at[1];
    }
    // Meta and button state 0, x and y precision 1, then device, edge flags, source and flags 0;
    // downTime ties all events of one gesture.
    app.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, ids.length, ids, coords, 0, 0, 1, 1, 0, 0, 0, 0));
  }

  /** A tap, then a second tap within the double-tap time when twice is set. */
  static void tap(VClientMain app, float x, float y, boolean twice) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    for (int i = 0; i < (twice ? 2 : 1); i++) {
      long down = SystemClock.uptimeMillis();
      touch(app, down, MotionEvent.ACTION_DOWN, x, y);
      SystemClock.sleep(50);
      touch(app, down, MotionEvent.ACTION_UP, x, y);
      SystemClock.sleep(50);
    }
    idle();
  }

  /** Two fingers about (x, y), from spacing apart to spacing2 apart, lifted one after the other. */
  static void pinch(VClientMain app, float x, float y, float spacing, float spacing2) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    long down = SystemClock.uptimeMillis();
    // Pointer index 1 shifted into the action's index bits, so POINTER_DOWN and POINTER_UP name
    // the second finger.
    int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
    touch(app, down, MotionEvent.ACTION_DOWN, x - spacing / 2, y);
    touch(app, down, MotionEvent.ACTION_POINTER_DOWN | second, x - spacing / 2, y, x + spacing / 2, y);
    // Fingers move symmetrically about x: with x 100 and spacing 40 to 80 they go from 80 and 120
    // to 60 and 140.
    touch(app, down, MotionEvent.ACTION_MOVE, x - spacing2 / 2, y, x + spacing2 / 2, y);
    touch(app, down, MotionEvent.ACTION_POINTER_UP | second, x - spacing2 / 2, y, x + spacing2 / 2, y);
    // the finger left on the glass moves a little before it is lifted
    touch(app, down, MotionEvent.ACTION_MOVE, x - spacing2 / 2 + 5, y);
    touch(app, down, MotionEvent.ACTION_UP, x - spacing2 / 2 + 5, y);
    idle();
  }

  /** A pixel of the picture that the view shows, as 0xRRGGBB. */
  static int pixel(VClientMain app, int x, int y) {
    return app.canvasView.frame.getPixel(x, y) & 0xFFFFFF;
  }

  static void key(VClientMain app, int keyCode) {
    app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    idle();
  }

  static void type(VClientMain app, int id, String text) {
    ((TextView) app.findViewById(id)).setText(text);
  }

  static String text(VClientMain app, int id) {
    return ((TextView) app.findViewById(id)).getText().toString();
  }

  /** Presses a button of the dialog shown last. */
  static void answer(int button) {
    // button is a view id inside the dialog; idle then runs whatever its click listener posted.
    ShadowDialog.getLatestDialog().findViewById(button).performClick();
    idle();
  }

  /** The title and message of the alert shown last. */
  static String alert() {
    ShadowAlertDialog alert = shadowOf((AlertDialog) ShadowDialog.getLatestDialog());
    return alert.getTitle() + ": " + alert.getMessage();
  }

  /** The rows that the server list shows. */
  static String rows(VClientMain app) {
    idle();
    StringBuilder rows = new StringBuilder();
    for (int i = 0; i < app.getListView().getChildCount(); i++)
      rows.append(i == 0 ? "" : ", ").append(((TextView) app.getListView().getChildAt(i)).getText());
    return rows.toString();
  }
}
