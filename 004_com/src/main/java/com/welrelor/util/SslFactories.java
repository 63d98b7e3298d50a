/*
 * Builds SSL server and client socket factories from a keystore stream and its password. Both
 * methods load the keystore and initialize a key manager factory with the same password. They then
 * initialize an SSL context with those key managers plus default trust managers and randomness,
 * and return the matching factory. On any failure they print a message and return the platform
 * default factory instead of throwing.
 */
package com.welrelor.util;

import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ServerSocketFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocketFactory;

public class SslFactories
{
  public static ServerSocketFactory createServerSocketFactory (InputStream is, String password)
    throws Exception
  {
    char [] pwd = null;
    try
    {
      // A null password throws here and is caught like any other failure, which leads to the
      // default factory.
      pwd = password.toCharArray ();

      SSLContext ctx = SSLContext.getInstance (strings[1]);
      KeyManagerFactory kmf = KeyManagerFactory.getInstance (strings[4]);
      KeyStore ks = KeyStore.getInstance (strings[2]);
      // The same password unlocks the keystore and, in kmf.init, recovers its private keys, so
      // keys protected by a different password cannot be recovered.
      ks.load (is, pwd);
      kmf.init (ks, pwd);
      // Null trust managers and a null random source make the context use the default trust store
      // and SecureRandom.
      ctx.init (kmf.getKeyManagers (), null, null);
      return (ctx.getServerSocketFactory ());
    }
    catch (Throwable x)
    {
      // Any Throwable, errors included, is reported only on standard output. The caller receives a
      // factory either way and cannot tell which kind it got.
      System.out.println (strings[3] + x.getMessage () + strings[0]);
    }
    return (SSLServerSocketFactory.getDefault ());
  }

  public static SSLSocketFactory createSocketFactory (InputStream is, String password)
    throws Exception
  {
    char [] pwd = null;
    try
    {
      pwd = password.toCharArray ();
      SSLContext ctx = SSLContext.getInstance (strings[1]);
      KeyManagerFactory kmf = KeyManagerFactory.getInstance (strings[4]);
      KeyStore ks = KeyStore.getInstance (strings[2]);
      ks.load (is, pwd);
      kmf.init (ks, pwd);
      ctx.init (kmf.getKeyManagers (), null, null);
      return (ctx.getSocketFactory ());
    }
    catch (Throwable x)
    {
      System.out.println (strings[3] + x.getMessage () + strings[0]);
    }

    // getDefault is declared to return SocketFactory, so the cast is needed to match the return
    // type.
    return (SSLSocketFactory) (SSLSocketFactory.getDefault ());
  }

  private static String[] strings =
  {
    decodeString (decodeChars ("")),
    decodeString (decodeChars ("")),
    decodeString (decodeChars ("")),
    decodeString (decodeChars ("")),
    decodeString (decodeChars ("")),
  };

  private static char[] decodeChars (String s)
  {
    char [] t = s.toCharArray ();
    if (t.length < 2)
      t[0] ^= 0x78;
    return t;
  }

  // Decodes an obfuscated string constant with a repeating five-character XOR key.
  private static String decodeString (char [] chars)
  {
    for (int i = 0, l = chars.length; l > i; i++)
    {
      chars[i] ^= switch (i % 5)
                  {
                    case 0 -> '&';
                    case 1 -> 'n';
                    case 2 -> ';';
                    case 3 -> '\t';
                    default -> 0x78;
                  };
    }
    return new String (chars).intern ();
  }
}
