/* Stand-in for Nearby Connections' Strategy; see README. */
package com.google.android.gms.nearby.connection;

public class Strategy {
  public static final Strategy P2P_POINT_TO_POINT = new Strategy();

  private Strategy() {
  }
}
