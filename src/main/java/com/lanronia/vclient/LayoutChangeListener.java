package com.lanronia.vclient;

import android.view.ViewTreeObserver;

final class LayoutChangeListener implements ViewTreeObserver.OnGlobalLayoutListener {

  final VClientMain owner;

  LayoutChangeListener(VClientMain g) {

    owner = g;

  }

  @Override
  public final void onGlobalLayout() {

    // Runs on every layout pass, so each change refits the preview and restores icon mode.
    owner.fitPreview(owner.preview);
    if (owner.client != null && owner.client.authorized)
      owner.client.restoreIconMode();

  }

}
