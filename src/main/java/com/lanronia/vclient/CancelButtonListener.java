/*
 * Click listener that passes a click to the owning activity's hideEditor, closing the server
 * editor without storing anything.
 */
package com.lanronia.vclient;

import android.view.View;

final class CancelButtonListener implements View.OnClickListener {

  final VClientMain owner;

  CancelButtonListener(VClientMain owner) {

    this.owner = owner;

  }

  @Override
  public final void onClick(View v) {

    // Cancels the settings, while the paired button accepts them.
    owner.hideEditor();

  }

}
