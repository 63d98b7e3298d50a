/*
 * Serializable record of one share with public rights, state and role ints, an expiry, an address,
 * a user name and user classes.
 */
package com.welrelor.freedom.model;

import java.io.Serializable;

/**
 * Represents a single share record.
 */
public class ShareEntry implements Serializable
{
  public int rights;
  public int state;
  public int role;
  public static final int ROLE_1 = 1;
  public static final int ROLE_2 = 2;
  public static final int ROLE_3 = 3;
  public static final int ROLE_4 = 4;
  
  public long expires;
  public String address;
  public String userName;
  public String[] userClasses;
}
