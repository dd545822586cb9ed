package com.lanronia.vclient;

import android.view.View;

final class FirstButtonListener implements View.OnClickListener {

  final VClientMain owner;

  FirstButtonListener(VClientMain g) {

    owner = g;

  }

  @Override
  public final void onClick(View v) {

    // Accepts the settings, while the paired button cancels them.
    owner.saveServer();

  }

}
