/*
 * Dialog button listener that calls the owning activity's saveServer whichever button it is
 * attached to, since the which argument is never read.
 */
package com.lanronia.vclient;

import android.content.DialogInterface;

final class SaveConfirmListener implements DialogInterface.OnClickListener {

  final VClientMain owner;

  SaveConfirmListener(VClientMain owner) {

    this.owner = owner;

  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {

    // The dialog button performs the same accept action as the save button.
    owner.saveServer();

  }

}
