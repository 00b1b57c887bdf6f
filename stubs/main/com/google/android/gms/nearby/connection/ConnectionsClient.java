/*
 * Stand-in for Nearby Connections' ConnectionsClient (play-services-nearby is not served, and the
 * radio is the device's part); see README. It is an in-process radio: advertisers, discoverers and
 * connections between the ConnectionsClients of this process, with payloads carried for real
 * (bytes as bytes; a file is copied into the receiver's cache folder, with progress updates).
 * Callbacks arrive on the main looper, as Nearby's do; Tasks are play-services-tasks' own.
 */
package com.google.android.gms.nearby.connection;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ConnectionsClient {
  private static final List<ConnectionsClient> AIR = new CopyOnWriteArrayList<>();
  private static final int CHUNK = 64 * 1024;

  private final Context context;
  private final String endpointId = UUID.randomUUID().toString().substring(0, 4).toUpperCase();
  private final Handler main = new Handler(Looper.getMainLooper());
  private final Map<String, Link> links = new ConcurrentHashMap<>();
  private final Set<Long> canceled = ConcurrentHashMap.newKeySet();
  private volatile String advertisedName;
  private volatile String advertisedService;
  private volatile ConnectionLifecycleCallback advertiseCallback;
  private volatile String discoveredService;
  private volatile EndpointDiscoveryCallback discoveryCallback;

  /** One side of a connection. */
  private static class Link {
    final ConnectionsClient peer;
    final ConnectionLifecycleCallback lifecycle;
    volatile PayloadCallback payloads;
    volatile boolean accepted;
    volatile boolean connected;

    Link(ConnectionsClient peer, ConnectionLifecycleCallback lifecycle) {
      this.peer = peer;
      this.lifecycle = lifecycle;
    }
  }

  public ConnectionsClient(Context context) {
    this.context = context;
    AIR.add(this);
  }

  private static Task<Void> failure(int statusCode) {
    return Tasks.forException(new ApiException(new Status(statusCode)));
  }

  /**
   * The options are ignored and no Bluetooth or location permission is checked here, while Nearby
   * fails advertising and discovery with a missing-permission status when the app lacks those
   * permissions.
   */
  public Task<Void> startAdvertising(String name, String serviceId, ConnectionLifecycleCallback callback, AdvertisingOptions options) {
    if (advertisedService != null) return failure(ConnectionsStatusCodes.STATUS_ALREADY_ADVERTISING);
    advertisedName = name;
    advertiseCallback = callback;
    advertisedService = serviceId;
    for (ConnectionsClient other : AIR) {
      if (other != this && serviceId.equals(other.discoveredService)) other.found(this);
    }
    return Tasks.forResult(null);
  }

  public Task<Void> startDiscovery(String serviceId, EndpointDiscoveryCallback callback, DiscoveryOptions options) {
    if (discoveredService != null) return failure(ConnectionsStatusCodes.STATUS_ALREADY_DISCOVERING);
    discoveryCallback = callback;
    discoveredService = serviceId;
    for (ConnectionsClient other : AIR) {
      if (other != this && serviceId.equals(other.advertisedService)) found(other);
    }
    return Tasks.forResult(null);
  }

  private void found(ConnectionsClient advertiser) {
    EndpointDiscoveryCallback callback = discoveryCallback;
    DiscoveredEndpointInfo info = new DiscoveredEndpointInfo(advertiser.advertisedName);
    main.post(() -> callback.onEndpointFound(advertiser.endpointId, info));
  }

  public void stopAdvertising() {
    if (advertisedService == null) return;
    for (ConnectionsClient other : AIR) {
      EndpointDiscoveryCallback callback = other.discoveryCallback;
      if (callback != null && advertisedService.equals(other.discoveredService)) {
        main.post(() -> callback.onEndpointLost(endpointId));
      }
    }
    advertisedService = null;
    advertisedName = null;
    advertiseCallback = null;
  }

  public void stopDiscovery() {
    discoveredService = null;
    discoveryCallback = null;
  }

  /**
   * An existing link to the same endpoint is replaced without complaint, where Nearby answers
   * STATUS_ALREADY_CONNECTED_TO_ENDPOINT. This stub has no rejectConnection, so
   * STATUS_CONNECTION_REJECTED is never reported, and a pending request can only be dropped
   * through disconnectFromEndpoint.
   */
  public Task<Void> requestConnection(String name, String endpointId, ConnectionLifecycleCallback callback) {
    ConnectionsClient advertiser = null;
    for (ConnectionsClient other : AIR) {
      if (other.endpointId.equals(endpointId) && other.advertisedService != null) advertiser = other;
    }
    if (advertiser == null) return failure(ConnectionsStatusCodes.STATUS_ENDPOINT_UNKNOWN);
    ConnectionLifecycleCallback advertiserCallback = advertiser.advertiseCallback;
    links.put(endpointId, new Link(advertiser, callback));
    advertiser.links.put(this.endpointId, new Link(this, advertiserCallback));
    ConnectionInfo toAdvertiser = new ConnectionInfo(name);
    ConnectionInfo toRequester = new ConnectionInfo(advertiser.advertisedName);
    main.post(() -> advertiserCallback.onConnectionInitiated(this.endpointId, toAdvertiser));
    main.post(() -> callback.onConnectionInitiated(endpointId, toRequester));
    return Tasks.forResult(null);
  }

  public Task<Void> acceptConnection(String endpointId, PayloadCallback payloadCallback) {
    Link link = links.get(endpointId);
    if (link == null) return failure(ConnectionsStatusCodes.STATUS_ENDPOINT_UNKNOWN);
    link.payloads = payloadCallback;
    link.accepted = true;
    Link back = link.peer.links.get(this.endpointId);
    if (back != null && back.accepted) {
      link.connected = true;
      back.connected = true;
      ConnectionResolution ok = new ConnectionResolution(new Status(ConnectionsStatusCodes.STATUS_OK));
      main.post(() -> link.lifecycle.onConnectionResult(endpointId, ok));
      main.post(() -> back.lifecycle.onConnectionResult(this.endpointId, ok));
    }
    return Tasks.forResult(null);
  }

  /**
   * Any payload that is not bytes is carried as a file here; Nearby also sends stream payloads,
   * which this stub's Payload cannot build.
   */
  public Task<Void> sendPayload(String endpointId, Payload payload) {
    Link link = links.get(endpointId);
    Link back = link == null ? null : link.peer.links.get(this.endpointId);
    if (link == null || !link.connected || back == null) return failure(ConnectionsStatusCodes.STATUS_ENDPOINT_UNKNOWN);
    if (payload.getType() == Payload.Type.BYTES) {
      byte[] bytes = payload.asBytes().clone();
      Payload received = new Payload(payload.getId(), bytes, null);
      main.post(() -> back.payloads.onPayloadReceived(this.endpointId, received));
      update(link, back, endpointId, payload.getId(), PayloadTransferUpdate.Status.SUCCESS, bytes.length, bytes.length);
    } else {
      new Thread(() -> carryFile(link, back, endpointId, payload)).start();
    }
    return Tasks.forResult(null);
  }

  private void carryFile(Link link, Link back, String endpointId, Payload payload) {
    File source = payload.asFile().asJavaFile();
    long total = source.length();
    File target = new File(link.peer.context.getCacheDir(), "nearby_payload_" + payload.getId());
    Payload received = new Payload(payload.getId(), null, new Payload.File(target));
    long sent = 0;
    int status = PayloadTransferUpdate.Status.SUCCESS;
    try (FileInputStream in = new FileInputStream(source); FileOutputStream out = new FileOutputStream(target)) {
      main.post(() -> back.payloads.onPayloadReceived(this.endpointId, received));
      byte[] buffer = new byte[CHUNK];
      for (int n; (n = in.read(buffer)) > 0; ) {
        if (canceled.remove(payload.getId())) {
          status = PayloadTransferUpdate.Status.CANCELED;
          break;
        }
        out.write(buffer, 0, n);
        sent += n;
        update(link, back, endpointId, payload.getId(), PayloadTransferUpdate.Status.IN_PROGRESS, sent, total);
      }
    } catch (IOException e) {
      status = PayloadTransferUpdate.Status.FAILURE;
    }
    update(link, back, endpointId, payload.getId(), status, sent, total);
  }

  private void update(Link link, Link back, String endpointId, long payloadId, int status, long done, long total) {
    PayloadTransferUpdate update = new PayloadTransferUpdate(payloadId, status, done, total);
    main.post(() -> link.payloads.onPayloadTransferUpdate(endpointId, update));
    main.post(() -> back.payloads.onPayloadTransferUpdate(this.endpointId, update));
  }

  public Task<Void> cancelPayload(long payloadId) {
    canceled.add(payloadId);
    return Tasks.forResult(null);
  }

  public void disconnectFromEndpoint(String endpointId) {
    Link link = links.remove(endpointId);
    if (link == null) return;
    Link back = link.peer.links.remove(this.endpointId);
    if (back != null) main.post(() -> back.lifecycle.onDisconnected(this.endpointId));
  }

  public void stopAllEndpoints() {
    stopAdvertising();
    stopDiscovery();
    for (String id : links.keySet()) disconnectFromEndpoint(id);
  }
}
