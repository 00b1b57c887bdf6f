/*
 * Holds one public, non-final static int, styleResId, which any code may reassign.
 */
package app.nativebridge;

public abstract class ResourceIds {
  public static int styleResId = 2131951626;
}
