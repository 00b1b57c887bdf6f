/* Stand-in for Nearby Connections' ConnectionsStatusCodes; see README. */
package com.google.android.gms.nearby.connection;

/**
 * Nearby defines more codes than these, such as STATUS_ALREADY_CONNECTED_TO_ENDPOINT.
 */
public class ConnectionsStatusCodes {
  public static final int STATUS_OK = 0;
  public static final int STATUS_ERROR = 13;
  public static final int STATUS_ALREADY_ADVERTISING = 8001;
  public static final int STATUS_ALREADY_DISCOVERING = 8002;
  public static final int STATUS_CONNECTION_REJECTED = 8004;
  public static final int STATUS_ENDPOINT_UNKNOWN = 8011;
}
