/*
 * Icon root path and icon level numbers; ApplicationCollection defaults its mode to
 * ICON_LEVEL_ONE.
 */
package com.welrelor.freedom.model;

public interface IconConstants {
  String ICON_ROOT = "/ServerIcons//";
  int ICON_LEVEL_ZERO = 0;
  int ICON_LEVEL_TWO = 2;
  int ICON_LEVEL_ONE = 1;
}
