package com.welrelor.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Map;

public class PropertyAccessor {
    private static final Class[] stringArgTypes;
    private static final Class[] objectArgTypes;
    private static final Class[] noArgTypes;
    private static final Object[] noArgs;
    private final static boolean debug = false;
    
    static {
        stringArgTypes = new Class[] { (new String()).getClass() };
        objectArgTypes = new Class[] { (new Object()).getClass() };
        noArgTypes = new Class[] { };
        noArgs = new Object[] { };
    }
    
    /**
     * Return a single property value from an object.
     * An exception is thrown if no value can be found.
     */
    public static Object getProperty(Object object, String propName) {
        return getProperty(object, propName, true);
    }

    /**
     * Return a single property value from an object.  The property name may
     * be a dotted path, in which case everything before the last dot is
     * resolved first.  The value is looked up, in this order:
     * 
     * <ul>
     * <li>in a Map</li>
     * <li>through special names for the length of arrays and Collections and
     * for the key and value of Map entries</li>
     * <li>through a zero-parameter accessor method named after the property</li>
     * <li>in a public field</li>
     * <li>through a zero-parameter method with the same name as the property</li>
     * <li>through a single-parameter lookup method which is passed the
     * property name</li>
     * <li>through a special name which wraps a single value in an iterator</li>
     * <li>on the decorated object of a PropertyDecorator</li>
     * </ul>
     * 
     * <p>If checkValue is set, an exception is thrown when no value can be
     * found.
     */
    public static Object getProperty(Object obj, String propName, boolean checkValue) 
    {
        // If the property name is a dotted path, eg: foo.bar.boo, resolve
        // everything before the last dot recursively and look up the last
        // part on the resulting object.
        Object subObj = null;
        Class objectClass = null;
        int lastDot = propName.lastIndexOf('.');
        if (lastDot != -1) {
            subObj = getProperty(obj, propName.substring(0, lastDot));
            if (subObj == null) {
                throw new NullPointerException(decodedStrings[6]
                        + propName.substring(0, lastDot) + decodedStrings[4] 
                        + obj.getClass() + "");
            }        
            propName = propName.substring(lastDot+1); 
            obj = subObj;
            objectClass = subObj.getClass();
        }
        else {
            objectClass = obj.getClass();
        }
        
        // Get the property of an instance of a Map (hash table)
        Object propertyValue = null;
        if (obj instanceof Map) {
            propertyValue = ((Map) obj).get(propName);
        }
        
        // While a decorated object is present, null values are tolerated so
        // that the decorated object can still supply the property.
        boolean originalCheckValue = checkValue;
        if (checkValue && obj instanceof PropertyDecorator
                && ((PropertyDecorator) obj).getPropertyDecoratedObject() != null) {
            checkValue = false;
        }
        
        // Special name giving the length of arrays and the size of Collections
        if (propertyValue == null && propName.equals(decodedStrings[5])) {
            if (obj instanceof Object[]) {
                propertyValue = new Integer(((Object[]) obj).length);
            }
            if (obj instanceof int[]) {
                propertyValue = new Integer(((int[]) obj).length);
            }
            if (obj instanceof long[]) {
                propertyValue = new Integer(((long[]) obj).length);
            }
            if (obj instanceof Collection) {
                propertyValue = new Integer(((Collection) obj).size());
            }
        }
        
        if (propertyValue == null && obj instanceof Map.Entry) {
            Map.Entry entry = (Map.Entry) obj;
            
            if (propName.equals(decodedStrings[3])) {
                propertyValue = entry.getKey();
            }
            else if (propName.equals(decodedStrings[8])) {
                propertyValue = entry.getValue();
            }
            else {
                throw new IllegalArgumentException(
                        decodedStrings[10]);
            }
        }
        
        // Get the property as the return value from a zero-parameter accessor
        // method named after the property.
        if (propertyValue == null && !(obj instanceof Marker)) {
            Method m = null;
            try {
                m = objectClass.getMethod(
                        decodedStrings[11] + TextUtils.capitalize(propName), noArgTypes);
                propertyValue = m.invoke(obj, noArgs);
                if (propertyValue == null) {
                    if (checkValue) {
                        throw new NullPointerException(decodedStrings[9] + 
                                propName + decodedStrings[2] + 
                                objectClass.getName());            
                    }
                    else {
                        return null;
                    }
                }
            }         
            catch (InvocationTargetException ex) {
                throw new WrappedThrowable(ex);
            }
            catch (
                    IllegalAccessException   |
                    IllegalArgumentException | 
                    SecurityException        | 
                    NoSuchMethodException    ex) {
                // Method invocation failed.....
            }
            
            // Get the property as a value in a field
            // object.  The name of the field is exactly the property name.
            try {
                propertyValue = objectClass.getField(propName).get(obj);
                if (propertyValue == null) {
                    if (checkValue) {
                        throw new NullPointerException(decodedStrings[9] + 
                                propName + decodedStrings[2] + 
                                objectClass.getName());            
                    }
                    else {
                        return null;
                    }
                }
            }        
            catch (SecurityException         | 
                   NoSuchFieldException      |
                   IllegalAccessException    | 
                   IllegalArgumentException  ex) {
                // Field access failed.....
            }
        }
        
        // Get the property as the return value from a zero-parameter method
        // with the same name as the property.
        if (propertyValue == null && !(obj instanceof Marker)) {
            Method m = null;
            try {
                m = objectClass.getMethod(
                        propName, noArgTypes);
                propertyValue = m.invoke(obj, noArgs);
                if (propertyValue == null) {
                    if (checkValue) {
                        throw new NullPointerException(decodedStrings[9] + 
                                propName + decodedStrings[2] + 
                                objectClass.getName());            
                    }
                    else {
                        return null;
                    }
                }
            }         
            catch (InvocationTargetException ex) {
                throw new WrappedThrowable(ex);
            }
            catch (
                    IllegalAccessException   |    
                    IllegalArgumentException |             
                    SecurityException        | 
                    NoSuchMethodException    ex) {
                // Method invocation failed.....
            }
        }

        // Get the property as the return value from a single-parameter method
        // taking an Object, which is passed the property name.
        if (propertyValue == null && !(obj instanceof Marker)) {
            Method m = null;
            try {
                m = objectClass.getMethod(decodedStrings[11], objectArgTypes);
                propertyValue = m.invoke(obj, propName);
                if (propertyValue == null) {
                    if (checkValue) {
                        throw new NullPointerException(decodedStrings[9] + 
                                propName + decodedStrings[2] + 
                                objectClass.getName());            
                    }
                }
            }          
            catch (InvocationTargetException ex) {
                throw new WrappedThrowable(ex);
            }
            catch (
                    IllegalAccessException   |   
                    IllegalArgumentException |            
                    SecurityException        | 
                    NoSuchMethodException    ex) {
                // Method invocation failed.....
            }            
        }

        // Get the property as the return value from a single-parameter method
        // taking a String, which is passed the property name.
        if (propertyValue == null && !(obj instanceof Marker)) {
            Method m = null;
            try {
                m = objectClass.getMethod(decodedStrings[11], stringArgTypes);
                propertyValue = m.invoke(obj, propName);            
                if (propertyValue == null) {
                    if (checkValue) {
                        throw new NullPointerException(decodedStrings[9] + 
                                propName + decodedStrings[2] + 
                                objectClass.getName());            
                    }
                }
            }          
            catch (InvocationTargetException ex) {
                throw new WrappedThrowable(ex);
            }
            catch (
                    IllegalAccessException   |   
                    IllegalArgumentException |            
                    SecurityException        | 
                    NoSuchMethodException    ex) {
                // Method invocation failed.....
            } 
        }
        
        // If the property has no value and the object is not a collection,
        // initialize an iterator of length one so the user can coerce a single
        // value into an object which acts as a one-element list.  This is only
        // done when the special name is requested.
        if (
                propertyValue == null && 
                !(obj instanceof Collection) && 
                propName.equals(decodedStrings[1]))
        {
            propertyValue = new SingleValueIterator(obj);
        }
        
        // If we found no value for the property, check the object to see
        // if it is a PropertyDecorator, and, if it is, look the property up
        // on its decorated object.
        if (propertyValue == null && obj instanceof PropertyDecorator) {
            Object u = ((PropertyDecorator) obj).getPropertyDecoratedObject();
            
            // The decorated object may be null.
            if (u != null) {
                propertyValue = getProperty(u, propName, originalCheckValue);
            }
        }
        
        // If we still have not found the property, throw an IllegalArgument
        // exception            
        if (propertyValue == null && originalCheckValue) {
            throw new IllegalArgumentException(
                    decodedStrings[7] + propName + decodedStrings[0] + objectClass.getName());            
        }
        return propertyValue;
    }
    
    private static String fromXorChars(char[] chars) {
        
        for (int i = 0, len = chars.length; i < len; ++i) {
           chars[i] ^= (i % 5 == 0 ? 123 : (i % 5 == 1 ? 4 : 
               (i % 5 == 2 ? 65 : (i % 5 == 3 ? 11 : 88) )));
        }
        return (new String(chars)).intern();
    }
    
    private static char[] toXorChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 'X';
        }
        return chars;
    }
    
    private static String[] decodedStrings = {
        fromXorChars( toXorChars( "" )),
        fromXorChars( toXorChars( "" )),
        fromXorChars( toXorChars( "" )),
        fromXorChars( toXorChars( "" )),
        fromXorChars( toXorChars( "" )),
        fromXorChars( toXorChars( "" )),
        fromXorChars( toXorChars( "" )),
        fromXorChars( toXorChars( "" )),
        fromXorChars( toXorChars( "" )),
        fromXorChars( toXorChars( "" )),
        fromXorChars( toXorChars( "" )),
        fromXorChars( toXorChars( "" ))
    };
}
