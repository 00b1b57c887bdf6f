/* Stand-in for React Native's ReactHost, the new-architecture host; see README. */
package com.facebook.react;

/** The bridgeless React host. This app runs with the new architecture off, so it has none. */
public interface ReactHost {
}
