/* Stand-in for Nearby Connections' ConnectionInfo; see README. */
package com.google.android.gms.nearby.connection;

public class ConnectionInfo {
  private final String endpointName;

  public ConnectionInfo(String endpointName) {
    this.endpointName = endpointName;
  }

  public String getEndpointName() {
    return endpointName;
  }
}
