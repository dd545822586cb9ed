/*
 * Click listener that passes a click to the owning activity's saveServer, which stores the edited
 * server entry.
 */
package com.lanronia.vclient;

import android.view.View;

final class SaveButtonListener implements View.OnClickListener {

  final VClientMain owner;

  SaveButtonListener(VClientMain owner) {

    this.owner = owner;

  }

  @Override
  public final void onClick(View v) {

    // Accepts the settings, while the paired button cancels them.
    owner.saveServer();

  }

}
