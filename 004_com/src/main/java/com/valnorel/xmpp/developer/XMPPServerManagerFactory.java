/*
 * Builds the server-manager implementation by reflection. It composes a class name in this package
 * from two decoded parts, loads that class normally or, if it is not found, through
 * EncryptedClassLoader, instantiates it and calls init with the plugin and properties. The result
 * is stored in the static impl field, which XMPPServlet uses for address checks.
 * createXMPPServerManager lazily creates a private singleton; each call then loads and initializes
 * a fresh implementation and replaces impl.
 */
package com.valnorel.xmpp.developer;

import com.valnorel.xmpp.developer.tools.ServerManagerImplInterface;
import com.welrelor.util.loader.EncryptedClassLoader;

import java.util.Properties;

public class XMPPServerManagerFactory {

    private static XMPPServerManagerFactory singleton;
    /**
     * Package-private and static: it holds the implementation from the latest factory call and
     * stays null until the first call succeeds.
     */
    static ServerManagerImplInterface impl;

    private static String [] implNames = {xorToString(xorChars("")),
                                                   xorToString(xorChars(""))};

    private XMPPServerManagerFactory() { }

    private XMPPServerManager createXMPPServerManagerInternal(XMPPPlugin plugin, Properties props) throws Exception {
        String implClass = null;
        // construct a full class tree and get class
        String p = XMPPServerManagerFactory.class.getName();
        int lastdot = p.lastIndexOf('.');
        String name = implNames[0];

        // For example, if this class were a.b.XMPPServerManagerFactory, lastdot is 3 and the
        // prefix is "a.b.", which is followed by both decoded parts.
        implClass = p.substring(0,lastdot + 1) + name + implNames[1];

        Class<?> clazz = null;
        try {
            clazz = Class.forName(implClass);
        }
        catch (ClassNotFoundException ex1)
        {
            // try using encrypted classloader
            clazz = Class.forName(implClass, true, new EncryptedClassLoader(XMPPServerManagerFactory.class.getClassLoader(), implClass,name));
        }
        // instantiate the class
        impl = (ServerManagerImplInterface)clazz.newInstance();

        // initialize
        impl.init(plugin, props);

        return impl;
    }

    /**
     * The singleton check is not synchronized; the factory has no instance fields, so concurrent
     * first calls differ only in which one last writes impl.
     */
    public static XMPPServerManager createXMPPServerManager(XMPPPlugin plugin, Properties props) throws Exception {
        if (singleton == null)
            singleton = new XMPPServerManagerFactory();
        return singleton.createXMPPServerManagerInternal(plugin, props);
    }

    /**
     * A one-character input is XORed with the key's last character before xorToString runs.
     */
    private static char[] xorChars(String in)
    {
        char[] xorChars = in.toCharArray();
        if (xorChars.length < 2)
            xorChars[0] ^= ']';
        return xorChars;
    }

    /**
     * XORs each char in place with a five-character key selected by index modulo 5, then interns
     * the result.
     */
    private static String xorToString(char[] xorChars)
    {
        // use 40 bit key
        for (int i=0; i< xorChars.length;i++)
        {
            switch (i%5)
            {
                case 0: xorChars[i] ^= 'U';break;
                case 1: xorChars[i] ^= '"';break;
                case 2: xorChars[i] ^= 'h';break;
                case 3: xorChars[i] ^= 's';break;
                default: xorChars[i] ^= ']'; break;
            }
        }
        // intern string
        return new String(xorChars).intern();
    }
}
