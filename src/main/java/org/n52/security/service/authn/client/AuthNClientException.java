package org.n52.security.service.authn.client;

/**
 * Exception class for AuthN clients.
 */
public class AuthNClientException extends RuntimeException {
  /**
   * Default CTOR.
   */
  public AuthNClientException() {
    // This exception is unchecked, so callers of AuthNConnector are not forced to catch it. Every
    // constructor passes straight through to RuntimeException.
    super();
  }

  /**
   * Message CTOR.
   *
   * @param message The message.
   */
  public AuthNClientException(final String message) {
    super(message);
  }

  /**
   * CTOR with a message and the cause.
   *
   * @param message The message
   * @param cause The realated throwable.
   */
  public AuthNClientException(final String message, final Throwable cause) {
    super(message, cause);
  }

  /**
   * CTOR with the cause.
   *
   * @param cause The related throwable.
   */
  public AuthNClientException(final Throwable cause) {
    super(cause);
  }
}
