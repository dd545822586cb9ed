/*
 * On every global layout pass, refreshes the canvas view's dimensions in VClientMain and, for an
 * authorized session, calls resetIconsModeAfterRotation.
 */
package com.lanronia.vclient;

import android.view.ViewTreeObserver;

final class LayoutChangeListener implements ViewTreeObserver.OnGlobalLayoutListener {

  final VClientMain owner;

  LayoutChangeListener(VClientMain owner) {

    this.owner = owner;

  }

  @Override
  public final void onGlobalLayout() {

    VClientMain.updateLayoutDimensions(owner, owner.canvasView);
    if (owner.session != null && owner.session.authorized)
      owner.session.resetIconsModeAfterRotation();

  }

}
