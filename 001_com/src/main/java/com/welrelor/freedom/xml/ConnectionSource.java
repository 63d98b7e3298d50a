package com.welrelor.freedom.xml;

import com.welrelor.freedom.net.ClientConnection;

/***************************************************************************
 * This defines an object that knows which client connection it is
 * associated with.
 **************************************************************************/

public interface ConnectionSource {

  // Return the ClientConnection that generated us.

  public ClientConnection getConnection ();

}
