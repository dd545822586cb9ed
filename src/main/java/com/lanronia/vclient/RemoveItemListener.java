/*
 * Whichever dialog button is clicked, removes the selected server from the server list and
 * refreshes the displayed list.
 */
package com.lanronia.vclient;

import android.content.DialogInterface;

final class RemoveItemListener implements DialogInterface.OnClickListener {

  final VClientMain owner;

  RemoveItemListener(VClientMain owner) {

    this.owner = owner;

  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {

    owner.servers.remove(owner.selectedServer);
    owner.refreshServerList();

  }

}
