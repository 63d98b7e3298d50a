package com.valnorel.a;

import java.beans.AppletInitializer;
import java.beans.Beans;
import java.beans.beancontext.BeanContext;
import java.io.IOException;
import java.util.Hashtable;

import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

/*
 * Static helpers that retry look-and-feel setup, bean instantiation and class loading
 * under an alternate class name, looked up by the rotated original name, when the
 * original name cannot be found.
 */
public class csg3ReflImpl {

    /**
     * Maps the rotated form of a class name to the name to try instead, so keys must be stored
     * already rotated while values are used as given. It must be filled before any fallback runs,
     * since every lookup dereferences it.
     */
    private static Hashtable _myTable;
    
	public static void setLookAndFeel(String name) throws UnsupportedLookAndFeelException, IllegalAccessException, InstantiationException, ClassNotFoundException {
        try {
            UIManager.setLookAndFeel(name);
	        return;
        } 
        catch(ClassNotFoundException classNotFoundException) {
            // Only a missing class triggers the retry. Other failures from the first call
            // propagate untouched, and a failure of the retry itself is not caught.
            String alternate = (String)_myTable.get(rotate(name));
            if(alternate != null) {
                UIManager.setLookAndFeel(alternate);
                return;
            }
            // With no mapping, the original exception is rethrown so the caller sees the name it
            // asked for.
            throw classNotFoundException;
        }
    }

    // Shifts every character in the range 12..127 by 11, wrapping within 7 bits.
    private static final String rotate(String name) {
        char chars[] = name.toCharArray();
        for(int i = chars.length - 1; i >= 0; i--) {
            char c = chars[i];
            // For example, 'a' (97) becomes 'l' (108), and 'z' (122) gives 133 & 0x7f = 5.
            // Characters 0..11 and those above 127 pass through unchanged.
            if(c > '\013' && (c | 0x7f) == 127)
                chars[i] = (char)(c + 11 & 0x7f);
        }

        return new String(chars);
    }
	
	public static Object instantiate(ClassLoader classLoader, String beanName, BeanContext beanContext, AppletInitializer appletInitializer)	throws ClassNotFoundException, IOException {
		try {
            return Beans.instantiate(classLoader, beanName, beanContext, appletInitializer);
        }
        catch(ClassNotFoundException classNotFoundException) {
            String alternate = (String)_myTable.get(rotate(beanName));
            if(alternate != null)
                return Beans.instantiate(classLoader, alternate, beanContext, appletInitializer);
            throw classNotFoundException;
        }
	}

    public static Object instantiate(ClassLoader classLoader, String beanName, BeanContext beanContext) throws ClassNotFoundException, IOException {
        try {
            return Beans.instantiate(classLoader, beanName, beanContext);
        }
        catch(ClassNotFoundException classNotFoundException) {
            String alternate = (String)_myTable.get(rotate(beanName));
            if(alternate != null)
                return Beans.instantiate(classLoader, alternate, beanContext);
            throw classNotFoundException;
        }
    }

    public static Object instantiate(ClassLoader classLoader, String beanName) throws ClassNotFoundException, IOException {
        try {
            return Beans.instantiate(classLoader, beanName);
        }
        catch(ClassNotFoundException classNotFoundException) {
            String alternate = (String)_myTable.get(rotate(beanName));
            if(alternate != null)
                return Beans.instantiate(classLoader, alternate);
            throw classNotFoundException;
        }
    }

    /**
     * The initialize flag and the loader apply unchanged to the alternate name.
     */
    public static Class forName(String name, boolean initialize, ClassLoader classLoader) throws ClassNotFoundException {
        try {
            return Class.forName(name, initialize, classLoader);
        }
        catch(ClassNotFoundException classNotFoundException) {
            String alternate = (String)_myTable.get(rotate(name));
            if(alternate != null)
                return Class.forName(alternate, initialize, classLoader);
            throw classNotFoundException;
        }
    }

    public static Class forName(String name) throws ClassNotFoundException {
        try {
            return Class.forName(name);
        }
        catch(ClassNotFoundException classNotFoundException) {
            String alternate = (String)_myTable.get(rotate(name));
            if(alternate != null)
                return Class.forName(alternate);
            throw classNotFoundException;
        }
    }
	
}
