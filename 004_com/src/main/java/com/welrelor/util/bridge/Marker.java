/*
 * Gives AppletBridge and JsBridge a shared string constant through this interface.
 */
package com.welrelor.util.bridge;

interface Marker {
  
  String MARKER = "!!!";
}
