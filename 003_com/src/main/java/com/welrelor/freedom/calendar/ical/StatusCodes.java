/*
 * Declares numeric status codes as int constants in an interface for classes in this package to
 * share.
 */
package com.welrelor.freedom.calendar.ical;

/**
 * The fields are implicitly public static final compile-time constants. The Java compiler inlines
 * them into the classes that use them, so a changed value takes effect only after those classes
 * are recompiled.
 */
public abstract interface StatusCodes
{
  public static final int CODE_1 = 1;
  public static final int CODE_2 = 2;
  public static final int CODE_3 = 3;
  public static final int CODE_4 = 4;
  public static final int CODE_5 = 5;
  public static final int CODE_6 = 6;
  public static final int CODE_7 = 7;
  /**
   * The numbering skips 8 through 11 and 13 through 15, so the values are not a contiguous range.
   */
  public static final int CODE_12 = 12;
  public static final int CODE_16 = 16;
  public static final int CODE_17 = 17;
  public static final int CODE_18 = 18;
  public static final int CODE_19 = 19;
  public static final int CODE_20 = 20;
  public static final int CODE_21 = 21;
  public static final int CODE_22 = 22;
  public static final int CODE_23 = 23;
  public static final int CODE_24 = 24;
  public static final int CODE_25 = 25;
  public static final int CODE_26 = 26;
  public static final int CODE_27 = 27;
  public static final int CODE_28 = 28;
  public static final int CODE_29 = 29;
  public static final int CODE_30 = 30;
  public static final int CODE_31 = 31;
}
