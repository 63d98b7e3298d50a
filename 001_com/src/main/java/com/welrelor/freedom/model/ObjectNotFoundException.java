/*
 * Not-found exception that can carry a numeric object id. Constructors that take no id leave it at
 * 0, and the default key is "Object not found".
 */
package com.welrelor.freedom.model;

public class ObjectNotFoundException extends LocalizedException {
  private long objectId;

  public long getObjectId() {
    return objectId;
  }

  public ObjectNotFoundException(long id, String key, String detailMessage) {
    super(key, detailMessage);
    objectId = id;
  }

  public ObjectNotFoundException(long id, String key) {
    super(key);
    objectId = id;
  }

  /**
   * Keeps the default key and adds the text as details.
   */
  public ObjectNotFoundException(String detailMessage) {
    this();

    setDetails(detailMessage);
  }

  public ObjectNotFoundException(long id) {
    this();
    objectId = id;
  }

  public ObjectNotFoundException(String key, Object[] args) {
    super(key, args);
  }

  public ObjectNotFoundException() {
    super("Object not found");
  }
}
