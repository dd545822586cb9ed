/*
 * Copies seek bar progress into the matching value label as progress plus one, so a bar starting
 * at 0 reads from 1; the two frame-rate labels add " fps".
 */
package com.lanronia.vclient;

import android.widget.SeekBar;
import android.widget.TextView;

final class SeekBarListener implements SeekBar.OnSeekBarChangeListener {

  final VClientMain owner;

  SeekBarListener(VClientMain owner) {

    this.owner = owner;

  }

  @Override
  public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    // Seek bars with other ids are ignored, and the start and stop of tracking do nothing.
    switch (seekBar.getId()) {
    case R.id.quality_seekbar:
      ((TextView)owner.findViewById(R.id.quality_value)).setText(Integer.toString(progress + 1));
      break;
    case R.id.fps_seekbar:
      ((TextView)owner.findViewById(R.id.fps_value)).setText(Integer.toString(progress + 1) + " fps");
      break;
    case R.id.x16fps_seekbar:
      ((TextView)owner.findViewById(R.id.x16fps_value)).setText(Integer.toString(progress + 1) + " fps");
      break;
    }
  }

  @Override
  public final void onStartTrackingTouch(SeekBar seekBar) {
  }

  @Override
  public final void onStopTrackingTouch(SeekBar seekBar) {
  }

}
