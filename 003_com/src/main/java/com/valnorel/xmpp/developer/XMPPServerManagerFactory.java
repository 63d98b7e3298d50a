/*
 * Builds the XMPPServerManager by loading an implementation class, instantiating it and calling
 * init with the plugin and properties. The class name is this factory's package plus two decoded
 * strings. The instance is kept in the package-visible static impl, which XMPPServlet reads, so
 * createXMPPServerManager must run before any request uses impl. Each call creates and stores a
 * new instance, replacing the previous one.
 */
package com.valnorel.xmpp.developer;

import com.valnorel.xmpp.developer.tools.ServerManagerImplInterface;
import com.welrelor.util.loader.DecryptingClassLoader;

import java.util.Properties;

public class XMPPServerManagerFactory {

	static ServerManagerImplInterface impl;
	
	private static XMPPServerManagerFactory singleton;
	
	private XMPPServerManagerFactory() {
	}
	
	/**
	 * Loads the implementation class next to this factory, falling back to a
	 * separate class loader when it is not on the class path.
	 */
	private XMPPServerManager createXMPPServerManagerInternal(XMPPPlugin xmppPlugin, Properties properties)
		throws Exception {

    String className = getClass().getName();
    // Position of the last dot; the prefix up to and including it is this package,
    // "com.valnorel.xmpp.developer.".
    int index = className.lastIndexOf('.');
    // strings[0] serves both as the middle of the class name and as the jar name given to the
    // loader.
    String jarFile = strings[0];
		String implClassName = className.substring(0, index+1) + jarFile + strings[1];

		Class implClass = null;
    DecryptingClassLoader jarLoader = null;
    try {
      // The current class path is tried first. Only on ClassNotFoundException is a
      // DecryptingClassLoader built, with this class's loader as parent, and the class then loaded
      // and initialised through it.
      implClass = Class.forName(implClassName);
    } catch (ClassNotFoundException e) {
      jarLoader = new DecryptingClassLoader(getClass().getClassLoader(), implClassName, jarFile);
    }
    if (jarLoader != null) {
      implClass = Class.forName(implClassName, true, jarLoader);
    }
		// newInstance needs an accessible no-argument constructor, and the cast throws
		// ClassCastException if the class does not implement ServerManagerImplInterface.
		impl = (ServerManagerImplInterface) implClass.newInstance();
		impl.init(xmppPlugin, properties);
		
		return impl;
	}
	
	/**
	 * Creates an XMPPServerManager.
	 * @param xmppPlugin
	 * @param properties
	 * @return A fully fledged XMPPServerManager.
	 * @throws Exception 
	 */
	public static XMPPServerManager createXMPPServerManager(XMPPPlugin xmppPlugin, Properties properties) throws Exception {
		// The singleton carries only the instance method; the shared state lives in the static
		// impl.
		if (singleton == null) {
			singleton = new XMPPServerManagerFactory();
		}
		
		return singleton.createXMPPServerManagerInternal(xmppPlugin, properties);
	}

  private static char[] stringToChars(String str) {
    char[] chars = str.toCharArray();
    if (chars.length < 2)
      chars[0] = (char) (chars[0] ^ 0x17);
    return chars;
  }

  private static String xorDecode(char[] str) {
    // XOR each character with a key repeating every five positions
    for (int i = 0, length = str.length; i < length; i++) {
      // The key for position i is entry i mod 5 of 0x41, 0x14, 0x61, 0x3d, 0x17; for example,
      // index 5 wraps back to 0x41.
      switch (i % 5) {
        case 0:
          str[i] = (char) (str[i] ^ 0x41);
          break;
        case 1:
          str[i] = (char) (str[i] ^ 0x14);
          break;
        case 2:
          str[i] = (char) (str[i] ^ 0x61);
          break;
        case 3:
          str[i] = (char) (str[i] ^ 0x3d);
          break;
        default:
          str[i] = (char) (str[i] ^ 0x17);
      }
    }
    return new String(str).intern();
  }

  /**
   * Static initialisers run in source order, so this table is filled after impl and singleton are
   * declared but before any method can be called from outside.
   */
  private static String[] strings = {
    xorDecode(stringToChars("")),
    xorDecode(stringToChars(""))
  };
}
