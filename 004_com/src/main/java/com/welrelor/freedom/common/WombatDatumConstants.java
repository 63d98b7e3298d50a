/*
 * Icon type codes 0 to 2 and a server icons vpath, shared by the classes that implement this
 * interface.
 */
package com.welrelor.freedom.common;

public interface WombatDatumConstants
{

    public static final int ICON_TYPE_UNKNOWN = 0, ICON_TYPE_DEFAULT = 1, ICON_TYPE_ON_SERVER = 2;
    public static final String servericonsVpath = "/ServerIcons//"; // notice two slashes at end.

}
