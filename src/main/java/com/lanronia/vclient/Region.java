/*
 * Plain data for one server region, filled from the region list message. LayoutRenderer writes the
 * hit fields each time it draws, and taps are matched against them.
 */
package com.lanronia.vclient;

/**
 * One input or output of the server, as listed by the region list message.
 */
public final class Region {

  public long id;
  // true for an input, shown as an indicator; false for an output, shown as a control
  public boolean isIndicator;
  // the bit of this region in the flags mask
  public int bit;
  /**
   * Whether this region's bit is set in the last flags mask received.
   */
  public boolean active;
  public String label;
  // touch area of the button that LayoutRenderer drew last
  public int hitX;
  public int hitY;
  public int hitWidth;
  public int hitHeight;

}
