/*
 * Exception whose default key is "Internal server error". Only the Throwable constructor records a
 * cause, and clearCause can drop it.
 */
package com.welrelor.freedom.model;

public class InternalServerException extends LocalizedException {

  private Throwable cause;
  private static final String DEFAULT_MESSAGE = "Internal server error";

  public void clearCause() {
    cause = null;
  }

  public Throwable getThrowable() {
    return cause;
  }

  public InternalServerException(Throwable throwable) {
    // Copies the throwable's message as the detail; a null throwable throws NullPointerException
    // here.
    super(DEFAULT_MESSAGE, throwable.getMessage());
    cause = throwable;
  }

  public InternalServerException(String resourceKey, String detailMessage) {
    super(resourceKey, detailMessage);
  }

  public InternalServerException(String detailMessage) {
    super(DEFAULT_MESSAGE, detailMessage);
  }

  public InternalServerException() {
    super(DEFAULT_MESSAGE);
  }

}
