/*
 * A message carrying an id, optional format arguments and default text, all handed to
 * LocalizedException. The one-argument form uses the id itself as the default text.
 */
package com.welrelor.freedom.model;

/**
 * Localized message identified by a message id.
 */
public class LocalizedMessage extends LocalizedException {

  public LocalizedMessage(String messageId, String defaultText) {
    super(messageId, defaultText);
  }

  public LocalizedMessage(String messageId, Object[] args, String defaultText) {
    super(messageId, args, defaultText);
  }

  public LocalizedMessage(String messageId, Object[] args) {
    super(messageId, args);
  }

  public LocalizedMessage(String messageId) {
    this(messageId, messageId);
  }
}
