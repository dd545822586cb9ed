/*
 * Holds one server's connection parameters as public mutable fields with defaults; ItemAdapter and
 * NameComparator both read serverName.
 */
package com.lanronia.vclient;

/**
 * Connection parameters.
 */
public final class ConnectionSettings {

  public String serverName = "vserver";
  public String host = "";
  public String port = "1204";
  public String username = "";
  public String password = "";
  public int maxValue = 65535;
  public int fps = 10;
  public int quality = 10;
  public int gridFps = 1;
  public boolean limitMpSize = false;
  public boolean ptzOnByDefault = false;

}
