/*
 * Adapts a Vector to the NamingEnumeration interface by walking an Enumeration over its elements;
 * the NamingEnumeration methods forward to that Enumeration and never throw NamingException.
 */
package com.welrelor.freedom.download;

import java.util.Enumeration;
import java.util.Vector;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

public class VectorNamingEnumeration implements NamingEnumeration {

    protected Vector vector;

    protected Enumeration enumeration;

    public VectorNamingEnumeration(Vector vector) {
        this.vector = vector;
        resetEnumeration();
    }

    public Object next() throws NamingException {
        return nextElement();
    }

    public boolean hasMore() throws NamingException {
        return enumeration.hasMoreElements();
    }

    public void close() throws NamingException {

    }

    public boolean hasMoreElements() {
        return enumeration.hasMoreElements();
    }

    public Object nextElement() {
        return enumeration.nextElement();
    }

    /**
     * Restarts at the first element; the constructor calls it so enumeration is never null.
     */
    void resetEnumeration() {
        this.enumeration = vector.elements();
    }
}
