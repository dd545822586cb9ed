package com.lanronia.vclient;

import android.content.DialogInterface;

final class ActionClickListener implements DialogInterface.OnClickListener {

  final VClientMain owner;

  ActionClickListener(VClientMain g) {

    owner = g;

  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {

    // The dialog button performs the same accept action as the first button.
    owner.saveServer();

  }

}
