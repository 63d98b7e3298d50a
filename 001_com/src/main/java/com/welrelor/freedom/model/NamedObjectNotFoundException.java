/*
 * Not-found exception that formats the missing name into its message and keeps it; the no-argument
 * form leaves the name null.
 */
package com.welrelor.freedom.model;

public class NamedObjectNotFoundException extends LocalizedException {
  private String objectName;

  public String getObjectName() {
    return objectName;
  }

  public NamedObjectNotFoundException(String name) {
    super("Object not found: {0}", new Object[]{name});
    objectName = name;
  }

  public NamedObjectNotFoundException() {
    super("Object not found");
  }
}
