/*
 * Opens the tapped server by its list index when VClientMain.isNetworkConnected reports true, and
 * otherwise shows a connection-failed alert.
 */
package com.lanronia.vclient;

import android.view.View;
import android.widget.AdapterView;

final class ItemClickListener implements AdapterView.OnItemClickListener {

  final VClientMain owner;

  ItemClickListener(VClientMain owner) {

    this.owner = owner;

  }

  @Override
  public final void onItemClick(AdapterView parent, View v, int index, long id) {

    if (VClientMain.isNetworkConnected(owner))
      VClientMain.openServer(owner, index);
    else
      owner.showAlert("Connection failed", "Network not found.");

  }

}
