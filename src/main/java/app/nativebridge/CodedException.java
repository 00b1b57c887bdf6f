package app.nativebridge;

/**
 * An exception that carries a machine-readable [code] alongside its [message].
 */
public final class CodedException extends Exception {
  private final String code;

  public CodedException(String code, String message) {
    super(message);
    this.code = code;
  }

  /**
   * Set once at construction and never changed; it may be null.
   */
  public final String getCode() {
    return code;
  }
}
