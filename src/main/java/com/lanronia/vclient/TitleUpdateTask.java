package com.lanronia.vclient;

final class TitleUpdateTask implements Runnable {

  final VClientMain owner;

  TitleUpdateTask(VClientMain owner) {

    this.owner = owner;

  }

  @Override
  public final void run() {

    // Drops pending posts of titleTask before applying the current titleText.
    owner.handler.removeCallbacks(owner.titleTask);
    owner.getWindow().setTitle(owner.titleText);
    if (owner.titleView != null)
      owner.titleView.setText(owner.titleText);

  }

}
