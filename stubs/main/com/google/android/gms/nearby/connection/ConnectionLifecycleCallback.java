/* Stand-in for Nearby Connections' ConnectionLifecycleCallback; see README. */
package com.google.android.gms.nearby.connection;

/**
 * This stub lacks the Nearby class's optional onBandwidthChanged callback.
 */
public abstract class ConnectionLifecycleCallback {
  public abstract void onConnectionInitiated(String endpointId, ConnectionInfo info);

  public abstract void onConnectionResult(String endpointId, ConnectionResolution result);

  public abstract void onDisconnected(String endpointId);
}
