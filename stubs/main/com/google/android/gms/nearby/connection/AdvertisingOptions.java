/* Stand-in for Nearby Connections' AdvertisingOptions; see README. */
package com.google.android.gms.nearby.connection;

public class AdvertisingOptions {
  /**
   * Stored only: this stub has no getStrategy(), unlike Nearby's class.
   */
  private final Strategy strategy;

  private AdvertisingOptions(Strategy strategy) {
    this.strategy = strategy;
  }

  public static class Builder {
    private Strategy strategy = Strategy.P2P_POINT_TO_POINT;

    public Builder setStrategy(Strategy strategy) {
      this.strategy = strategy;
      return this;
    }

    public AdvertisingOptions build() {
      return new AdvertisingOptions(strategy);
    }
  }
}
