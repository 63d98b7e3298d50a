package com.welrelor.mail.delivery;

import com.welrelor.util.LogFacade;
import com.welrelor.util.Semaphor;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;

// Logs the negotiated cipher suite and signals the semaphore once the handshake completes.
class HandshakeListener
implements HandshakeCompletedListener
{

  // Set to green when the handshake has completed.
  private Semaphor semaphore;

  HandshakeListener(Semaphor semaphore)
  {
    this.semaphore=semaphore;
  }

  public void handshakeCompleted(HandshakeCompletedEvent hce)
  {
    LogFacade.log(
        150,
        prefix+hce.getCipherSuite()+""
    );
    // Signal that the handshake has completed.
    semaphore.setGreen();
  }

  private static char[] decodeToChars(String s) {
    char[] c=s.toCharArray();
    if (c.length<2) c[0]^=(char)35;
    return c;
  }
  
  private static String decodeToString(char[] c) {
    char[] e={'$','?','-','\004',(char)35};
    for(int i=0,l;i<(l=c.length);i++) c[i]^=e[i%5];
    return new String(c).intern();
  }
  // Encoded string constants
  private static String prefix =
    decodeToString(decodeToChars(""));

}
