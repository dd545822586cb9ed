/*
 * Turns taps and presses on the video view into ClientSession actions, only while a session exists
 * and is authorized. When viewState is positive, a double tap or long press releases the pointer
 * at the canvas view's last stored touch point. Otherwise a double tap in viewMode 1 calls
 * applyViewMode(true, false) unless PTZ is active, and in any other mode releases the pointer and
 * calls applyViewMode(false, false). A single tap inside the title bar opens the main layout's
 * context menu; otherwise it releases the pointer in mode 0, or sends a PTZ move in mode 1 with
 * PTZ active.
 */
package com.lanronia.vclient;

import android.view.GestureDetector;
import android.view.MotionEvent;

import java.io.IOException;

final class GestureHandler extends GestureDetector.SimpleOnGestureListener {
  final VClientMain owner;
  
  GestureHandler(VClientMain owner) {
    this.owner = owner;
  }
  
  @Override
  public final boolean onDoubleTap(MotionEvent e) {
    VClientMain.logGesture("onDoubleTap", e);
    if (owner.session != null && owner.session.authorized) {
      if (owner.session.viewState > 0) {
        owner.session.onPointerReleased(owner.canvasView.touchX, owner.canvasView.touchY);
        return true;
      }
      try {
        if (owner.session.viewMode == 1) {
          if (! owner.session.isPtzActive()) {
            VClientMain.logGesture("onDoubleTap SetIconsMode", null);
            owner.session.applyViewMode(true, false);
          }
          else {
            VClientMain.logGesture("onDoubleTap PTZON skip SetIconsMode", null);
            return false;
          }
        }
        else {
          VClientMain.logGesture("onDoubleTap SetNormalMode", null);
          owner.session.onPointerReleased(owner.canvasView.touchX, owner.canvasView.touchY);
          owner.session.applyViewMode(false, false);
        }
        return true;
      } catch (IOException e1) {
      }
    }
    return false;
  }
  
  @Override
  public final boolean onDown(MotionEvent e) {
    VClientMain.logGesture("onDown", e);
    return false;
  }
  
  @Override
  public final void onLongPress(MotionEvent e) {
    VClientMain.logGesture("onLongPress", e);
    if (owner.session != null && owner.session.authorized) {
      if (owner.session.viewState > 0)
        owner.session.onPointerReleased(owner.canvasView.touchX, owner.canvasView.touchY);
    }
  }
  
  @Override
  public final boolean onSingleTapUp(MotionEvent e) {
    VClientMain.logGesture("onSingleTapUp", e);
    if (owner.session != null && owner.session.authorized) {
      if (owner.isTitleBarShown()) {
        // Subtracts the status bar height so the touch can be compared with the title bar layout's
        // top and bottom.
        float y = e.getY() - owner.statusBarHeight;
        if (y > owner.titleBarLayout.getTop() && y < owner.titleBarLayout.getBottom()) {
          owner.mainLayout.showContextMenu();
          return true;
        }
      }
      // With viewState positive the single tap is reported as unhandled and nothing is sent.
      if (owner.session.viewState > 0)
        return false;
      else if (owner.session.viewMode == 0) {
        VClientMain.logGesture("onSingleTapUp dispModeIcons", null);
        owner.session.onPointerReleased(owner.canvasView.touchX, owner.canvasView.touchY);
      } else if (owner.session.viewMode == 1 && owner.session.isPtzActive()) {
        VClientMain.logGesture("onSingleTapUp dispModeNormal", null);
        return owner.session.ptzMove(owner.canvasView.touchX, owner.canvasView.touchY);
      }
    } else {
      VClientMain.logGesture("onSingleTapUp vclinet null", null);
      return false;
    }
    return true;
  }
}
