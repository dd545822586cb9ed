package com.lanronia.vclient;

/**
 * Connection parameters.
 */
public final class ConnectionSettings {

  /**
   * Defaults for a new entry, with the port held as text.
   */
  public String serverName = "vserver";
  public String username = "";
  public String port = "1204";
  public String password = "";
  public String channel = "";
  public int maxValue = 65535;
  public int fps = 10;
  public int quality = 10;
  public int mode = 1;
  public boolean useSsl = false;
  public boolean autoConnect = false;

}
