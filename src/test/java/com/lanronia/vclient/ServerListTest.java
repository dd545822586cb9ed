/*
 * Tests the server list screen with no network involved. saveServers seeds the stored entries,
 * start() launches the activity, and the menu and per-row choices add, edit and delete entries.
 * Each test checks both what the screens show and what lands in the servers preferences. Those
 * preferences hold servers_count and per-entry keys ending in the entry's index, kept in name
 * order after a save.
 */
package com.lanronia.vclient;

import static com.lanronia.vclient.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ServerListTest {

  @Test
  public void startShowsTitleAndSavedServers() {
    saveServers("zulu,h1,1204,u,p", "alpha,h2,1204,u,p");
    VClientMain app = start().get();
    assertEquals("VClient 1.0", text(app, R.id.title));
    assertEquals(View.VISIBLE, app.findViewById(R.id.main_layout).getVisibility());
    // The list keeps the stored order, zulu before alpha; sorting happens when an entry is saved.
    assertEquals("zulu, alpha", rows(app));
  }

  @Test
  public void addSavesEveryFieldSorted() {
    saveServers("m,h,1204,u,p");
    VClientMain app = start().get();
    shadowOf(app).clickMenuItem(10);
    choose("Add new");
    // A new entry is named after the entry count plus one, with port 1204 and quality 10 filled
    // in.
    assertEquals("vserver 2", text(app, R.id.name_edit));
    assertEquals("1204", text(app, R.id.port_edit));
    assertEquals("10", text(app, R.id.quality_value));
    type(app, R.id.name_edit, "a cam");
    type(app, R.id.host_edit, "cams.local");
    type(app, R.id.port_edit, "1300");
    type(app, R.id.username_edit, "admin");
    type(app, R.id.password_edit, "secret");
    ((SeekBar) app.findViewById(R.id.x16fps_seekbar)).setProgress(4);
    ((CheckBox) app.findViewById(R.id.limitMpSize_cb)).setChecked(true);
    ((CheckBox) app.findViewById(R.id.ptzOnByDefault_cb)).setChecked(true);
    app.findViewById(R.id.save_data).performClick();
    assertEquals(View.GONE, app.findViewById(R.id.srv_prop_layout).getVisibility());
    // The new entry sorts before m, so it is stored at index 0 and its keys end in 0.
    assertEquals("a cam, m", rows(app));
    assertEquals("Settings saved", ShadowToast.getTextOfLatestToast());
    assertEquals(2, servers().getInt("servers_count", 0));
    // Quality and fps keep their default of 10; only x16fps, limitmpsize and ptzonbydefault
    // changed.
    assertEquals("cams.local,1300,admin,secret,10,10,5,true,true", servers().getString("host0", null) + ","
        + servers().getString("portnumber0", null) + "," + servers().getString("username0", null) + ","
        + servers().getString("password0", null) + "," + servers().getInt("quality0", 0) + ","
        + servers().getInt("fps0", 0) + "," + servers().getInt("x16fps0", 0) + ","
        + servers().getBoolean("limitmpsize0", false) + "," + servers().getBoolean("ptzonbydefault0", false));
  }

  @Test
  public void backOnNewEntrySavesIt() {
    VClientMain app = start().get();
    shadowOf(app).clickMenuItem(10);
    choose("Add new");
    // Back on a new entry saves it without asking, even when nothing was typed.
    key(app, KeyEvent.KEYCODE_BACK);
    assertEquals("vserver 1", rows(app));
    assertEquals("vserver 1", servers().getString("name0", null));
  }

  @Test
  public void cancelSavesNothing() {
    saveServers("m,h,1204,u,p");
    VClientMain app = start().get();
    shadowOf(app).clickMenuItem(10);
    choose("Add new");
    type(app, R.id.name_edit, "new");
    app.findViewById(R.id.cancel_data).performClick();
    assertEquals(View.GONE, app.findViewById(R.id.srv_prop_layout).getVisibility());
    assertEquals(View.VISIBLE, app.findViewById(R.id.main_layout).getVisibility());
    // Still one stored entry, because cancel writes nothing.
    assertEquals(1, servers().getInt("servers_count", 0));
  }

  @Test
  public void editShowsFieldsAndSaves() {
    saveServers("a,h1,1204,u1,p1", "b,h2,1300,u2,p2");
    VClientMain app = start().get();
    chooseForRow(app, 1, "Edit");
    // Row 1 is b, and every field shows its stored value.
    assertEquals("b h2 1300 u2 p2", text(app, R.id.name_edit) + " " + text(app, R.id.host_edit) + " "
        + text(app, R.id.port_edit) + " " + text(app, R.id.username_edit) + " " + text(app, R.id.password_edit));
    type(app, R.id.port_edit, "1400");
    app.findViewById(R.id.save_data).performClick();
    assertEquals("1400", servers().getString("portnumber1", null));
  }

  @Test
  public void backAfterEditAsksBeforeSaving() {
    saveServers("a,h1,1204,u1,p1");
    VClientMain app = start().get();
    chooseForRow(app, 0, "Edit");
    int shown = ShadowDialog.getShownDialogs().size();
    key(app, KeyEvent.KEYCODE_BACK);
    // Back with no field changed closes the editor and shows no dialog.
    assertEquals("no change, no question", shown, ShadowDialog.getShownDialogs().size());
    assertEquals(View.VISIBLE, app.findViewById(R.id.main_layout).getVisibility());

    chooseForRow(app, 0, "Edit");
    type(app, R.id.host_edit, "h9");
    key(app, KeyEvent.KEYCODE_BACK);
    assertEquals("Confirm: Save \"a\"?", alert());
    // button2, the negative answer, leaves host0 at h1; the positive button1 below stores h9.
    answer(android.R.id.button2);
    assertEquals("h1", servers().getString("host0", null));

    chooseForRow(app, 0, "Edit");
    type(app, R.id.host_edit, "h9");
    key(app, KeyEvent.KEYCODE_BACK);
    answer(android.R.id.button1);
    assertEquals("h9", servers().getString("host0", null));
  }

  @Test
  public void deleteRemovesRowAndSavedEntry() {
    saveServers("a,h1,1204,u1,p1", "b,h2,1300,u2,p2");
    VClientMain app = start().get();
    chooseForRow(app, 0, "Delete");
    assertEquals("Confirm: Delete \"a\"?", alert());
    // Only the positive answer deletes, and the remaining entry moves down to index 0.
    answer(android.R.id.button1);
    assertEquals("b", rows(app));
    assertEquals(1, servers().getInt("servers_count", 0));
    assertEquals("b", servers().getString("name0", null));
  }

  @Test
  public void seekBarsShowValuesThatComeBackAfterRestart() {
    saveServers("a,h1,1204,u1,p1");
    VClientMain app = start().get();
    chooseForRow(app, 0, "Edit");
    ((SeekBar) app.findViewById(R.id.quality_seekbar)).setProgress(6);
    ((SeekBar) app.findViewById(R.id.fps_seekbar)).setProgress(14);
    ((SeekBar) app.findViewById(R.id.x16fps_seekbar)).setProgress(2);
    // Each label shows the bar position plus one, and both frame-rate labels add fps.
    assertEquals("7 15 fps 3 fps", text(app, R.id.quality_value) + " " + text(app, R.id.fps_value) + " " + text(app, R.id.x16fps_value));
    app.findViewById(R.id.save_data).performClick();

    // A second activity reads the stored values back; the check box was never ticked, so it stays
    // false.
    VClientMain again = start().get();
    chooseForRow(again, 0, "Edit");
    assertEquals("7 15 fps 3 fps", text(again, R.id.quality_value) + " " + text(again, R.id.fps_value) + " " + text(again, R.id.x16fps_value));
    assertFalse(((CheckBox) again.findViewById(R.id.limitMpSize_cb)).isChecked());
    assertTrue(again.findViewById(R.id.srv_prop_layout).getVisibility() == View.VISIBLE);
  }
}
