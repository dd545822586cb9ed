/*
 * Orders ConnectionSettings by serverName with String.compareTo, which is case-sensitive; a null
 * serverName throws NullPointerException.
 */
package com.lanronia.vclient;

import java.util.Comparator;

final class NameComparator implements Comparator {

  final VClientMain owner;

  NameComparator(VClientMain owner) {

    this.owner = owner;

  }

  @Override
  public final int compare(Object o1, Object o2) {

    ConnectionSettings c1 = (ConnectionSettings)o1;
    ConnectionSettings c2 = (ConnectionSettings)o2;
    return c1.serverName.compareTo(c2.serverName);

  }

}
