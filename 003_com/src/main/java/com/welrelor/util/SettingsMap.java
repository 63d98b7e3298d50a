/*
 * A HashMap that is also an OpaqueValue, and it declares no members of its own.
 */
package com.welrelor.util;

import java.util.HashMap;

public class SettingsMap extends HashMap
  implements OpaqueValue
{

}
