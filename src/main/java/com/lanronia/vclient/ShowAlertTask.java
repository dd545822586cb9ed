/*
 * Closes the session, hides the canvas layout and shows the main layout, shows an alert built from
 * pendingLabel and pendingDetail, and clears the status text.
 */
package com.lanronia.vclient;

import android.app.AlertDialog;
import android.view.View;

final class ShowAlertTask implements Runnable {

  final VClientMain owner;

  ShowAlertTask(VClientMain owner) {

    this.owner = owner;

  }

  @Override
  public final void run() {

    owner.closeSession();
    owner.canvasLayout.setVisibility(View.GONE);
    owner.mainLayout.setVisibility(View.VISIBLE);
    new AlertDialog.Builder(owner.activity).setIcon(android.R.drawable.ic_dialog_alert).setTitle(owner.pendingLabel).setMessage(owner.pendingDetail).setPositiveButton("Ok", null).show();
    owner.setStatusText(null);

  }

}
