package com.welrelor.freedom.xml;

/**
 * A callback for one parsed stanza. Any exception it throws goes back to the caller.
 */
public interface PacketListener {

  // This is passed the packet - just an XmlElement with attributes set.

  public void handle (XmlElement packet) throws Exception;
}
