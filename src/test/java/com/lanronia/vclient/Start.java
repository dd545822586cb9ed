/*
 * Boots VClientMain under Robolectric through TestSupport.start and prints its title and whichever
 * of the server list or picture area is visible. Unless the server property is set, it stops
 * there. Otherwise it fills the server editor from that property's five fields, saves, and taps
 * the selected server's row. It then waits until a new dialog appears or an authorized session has
 * left a title starting with "connect", and prints again.
 */
package com.lanronia.vclient;

import static com.lanronia.vclient.TestSupport.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start: Robolectric, the host, starts VClientMain from the manifest and runs its
 * lifecycle, and this prints what the screen shows. With -Dserver=name,host,port,user,password
 * it then adds that server through the editor, taps it, and prints what the app shows.
 * Run: mvn test -Dtest=Start [-Dserver=...]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

  @Test
  public void start() throws Exception {
    VClientMain app = TestSupport.start().get();
    print(app);
    String server = System.getProperty("server");
    if (server == null)
      return;
    // The -1 limit keeps trailing empty fields, so "a,h,1,u," still gives five entries with an
    // empty password; fewer than five makes the loop below throw ArrayIndexOutOfBoundsException.
    String[] f = server.split(",", -1);
    shadowOf(app).clickMenuItem(10);
    choose("Add new");
    int[] fields = { R.id.name_edit, R.id.host_edit, R.id.port_edit, R.id.username_edit, R.id.password_edit };
    for (int i = 0; i < fields.length; i++)
      type(app, fields[i], f[i]);
    app.findViewById(R.id.save_data).performClick();
    print(app);
    // Counted before the tap so that the wait can tell a dialog raised by this connection from
    // ones already shown.
    int shown = ShadowDialog.getShownDialogs().size();
    app.getListView().performItemClick(null, app.servers.indexOf(app.selectedServer), 0);
    waitFor(() -> ShadowDialog.getShownDialogs().size() > shown
        || app.session != null && app.session.authorized && !text(app, R.id.title).startsWith("connect"));
    print(app);
  }

  private static void print(VClientMain app) {
    System.out.println("title: " + text(app, R.id.title));
    if (app.findViewById(R.id.main_layout).getVisibility() == View.VISIBLE)
      System.out.println("servers: " + rows(app));
    else if (app.canvasLayout.getVisibility() == View.VISIBLE)
      System.out.println("pictures: " + app.canvasWidth + "x" + app.canvasHeight);
    if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing())
      System.out.println("alert: " + alert());
  }
}
