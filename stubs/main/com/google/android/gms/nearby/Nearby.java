/* Stand-in for Google Play services' Nearby (play-services-nearby is not served); see README. */
package com.google.android.gms.nearby;

import android.content.Context;

import com.google.android.gms.nearby.connection.ConnectionsClient;

public class Nearby {
  public static ConnectionsClient getConnectionsClient(Context context) {
    return new ConnectionsClient(context);
  }
}
