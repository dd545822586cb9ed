package com.lanronia.vclient;

import android.view.View;

final class SecondButtonListener implements View.OnClickListener {

  final VClientMain owner;

  SecondButtonListener(VClientMain g) {

    owner = g;

  }

  @Override
  public final void onClick(View v) {

    // Cancels the settings, while the paired button accepts them.
    owner.hideEditor();

  }

}
