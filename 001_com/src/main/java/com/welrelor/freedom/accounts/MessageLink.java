/*
 * Holds two name strings; the constructor ignores its Registrar argument.
 */
package com.welrelor.freedom.accounts;

public class MessageLink
{
  String firstName;
  String secondName;

  protected MessageLink(Registrar aCts)
  {
  }
}
