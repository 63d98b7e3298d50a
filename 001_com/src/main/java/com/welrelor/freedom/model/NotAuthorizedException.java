package com.welrelor.freedom.model;

/**
 * Carries the fixed message "Operation not authorized"; the one-argument form adds details through
 * setDetails.
 */
public class NotAuthorizedException extends LocalizedMessage {

  public NotAuthorizedException(String detailMessage) {
    this();

    setDetails(detailMessage);
  }

  public NotAuthorizedException() {
    super("Operation not authorized");
  }
}
