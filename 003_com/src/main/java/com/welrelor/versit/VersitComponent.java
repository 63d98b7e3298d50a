/*
 * Base class for a tree of named components, each holding properties grouped by name plus child
 * components. Both stores avoid lists in the single case: a property map value is either one
 * Property or an ArrayList, and children is either null, one component or a List, and every
 * accessor handles each shape. writeComponent prints a begin delimiter with getName, the
 * properties, each child recursively, and an end delimiter; toString renders the same text. The
 * static controlFlag, shared by every instance, changes branching in many methods.
 */
package com.welrelor.versit;

import com.welrelor.util.AbstractLogger;
import com.welrelor.util.SingleValueIterator;
import com.welrelor.util.EmptyIterator;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public abstract class VersitComponent implements Serializable
{
    
    
    // Data tables
    private HashMap properties = new HashMap ();
    private Object children; // Either a VersitComponent (only one child) or a List of children
    // Parent of this Component, if any:
    VersitComponent parent;
    /**
     * Most methods read this once into a local. At zero, lookups return at their first decision
     * and loops are not cut short; a nonzero value makes loops stop after one element and skips
     * the early returns.
     */
    public static int controlFlag;
    
    /**
     * Prefixes placed before getName: index 0 on the begin line and index 1 on the end line
     * written by writeComponent.
     */
    private static String[] delimiters = new String[] {
        decode(decode("")),
        decode(decode(""))};
    
    // Get the immediate child components of this component,
    // if any.
    public Iterator children() 
    { 
        // Returns an iterator that matches the stored shape: an empty iterator for none, a
        // one-element iterator for a single child, or the list's own iterator.
        if (children == null) 
        { 
            return EmptyIterator.getInstance(); 
        } else if (children instanceof List) 
        {
            return ((List) children).iterator();
        } else {
            return new SingleValueIterator(children);
        }
    }
    
    // Locate a child component by name, if any
    public VersitComponent findChild(String name) 
    { 
        
        // Compares each child's getName with equals and returns the first match, or null.
        int flag=controlFlag;
        for (Iterator children = children(); children.hasNext();) 
        {
            VersitComponent child = (VersitComponent) children.next();
            if (child.getName().equals(name)) 
            {
                return child;
            }
            if (flag != 0) 
            {
                break;
            }
        }
        return null;
    }
    
    
    // Add a new child component, and mark myself as his parent
    public void addChild(VersitComponent child) 
    {
        int flag=controlFlag;
        // The first child is stored bare; the second turns the store into an ArrayList holding
        // both; later ones are appended. Adding A then B yields A, then [A, B].
        if (children == null) 
        {
            children = child;
            if (flag == 0) 
            { 
                // mark myself as his parent:
                child.parent = this;
                return;
            } 
        }
        if (children instanceof List) 
        {
            ((List) children).add(child);
            if (flag == 0) {
                // mark myself as his parent:
                child.parent = this;
                return;
            } 
        }
        List newChildren = new ArrayList();
        newChildren.add(children);
        newChildren.add(child);
        children = newChildren;
        // mark myself as his parent:
        child.parent = this;
    }
    
    // Data table accessors
    public void addProperty(Property property) 
    {
        int flag=controlFlag;
        String name = property.name;
        // Uses the same scheme: the first property under a name is stored bare, and a second
        // replaces it in the map with an ArrayList [first, second], to which later ones are
        // appended.
        Object propertyList = properties.get(name);
        if (propertyList == null) 
        {
            properties.put(name, property);
            if (flag == 0) {
                return;
            } 
        } 
        
        if (propertyList instanceof Property) 
        {
            ArrayList tmp = new ArrayList ();
            tmp.add(propertyList);
            properties.put (name, tmp);
            if (flag == 0) {
                propertyList = tmp;
            }
        }
        ((ArrayList) propertyList).add(property);
    }
    
    
    /**
     * Returns every property, with lists flattened. Groups come out in HashMap order, which is
     * unspecified, so output order across names is not fixed.
     */
    public Iterator propertyIterator() { return new PropertyIterator (properties); }
    
    // Rename all properties named oldName as
    // newName.  If an array already exists for newName, it
    // is replaced.
    public void renameProperty(String oldName, String newName) 
    {
        int flag=controlFlag;
        
        // Each property's own name field is updated, then the map entry is moved. put replaces any
        // group already stored under newName, so those properties leave the map.
        for (Iterator i = propertyIterator(oldName); i.hasNext();) 
        {
            ((Property) i.next()).name = newName;
            if (flag != 0) {
                break;
            } 
        }
        Object list = properties.remove(oldName);		
        properties.put (newName, list);
    }
    
    public Property getProperty(String name) 
    {
        Object list = properties.get(name);
        if (list == null) 
        {
            return null;
        }
        if (list instanceof Property) 
        {
            return (Property) list;
        }
        // When several properties share the name, returns the earliest added.
        return (Property) (((ArrayList) list).get(0));
    }
    
    public Property getPropertyMatching(String name, String attrName) 
    {		
        // Falls back to the first property of that name when none carries attrName.
        Property p = findProperty (name, attrName);
        if (p == null) {
            p = getProperty(name);
        }
        return p;
    }
    
    public Property getPropertyPreferring(String name, String attrName, String attrName2) {		
        // Tries both attributes first, then attrName alone, then any property of that name.
        Property p = findPropertyMatching (name, attrName, attrName2);
        if (p == null) {
            p = getPropertyMatching(name, attrName);
        }
        return p;
    }
    
    
    public Property getPropertyStrict(String name, String attrName, String attrName2) {		
        // Same as getPropertyPreferring without the last fallback, so it returns null when no
        // property carries attrName.
        Property p = findPropertyMatching (name, attrName, attrName2);
        if (p == null) {
            p = findProperty (name, attrName);
        }
        return p;
    }
    
    public String getPropertyValue(String name) {
        Property p = getProperty(name);
        if (p == null) {
            return null;
        }
        return p.getStringValue();
    }
    
    
    public Property findProperty(String name, String attrName) {
        
        return findPropertyMatching (name, attrName, null);		
    }
    
    public Property findPropertyMatching(String name, String value, String attrName) {
        
        int flag = controlFlag;
        
        // A property matches when each non-null argument passes hasParameterValue, and a null
        // argument matches anything. The first match in insertion order is returned.
        Object list = properties.get(name);
        if (list == null) {
            return null;
        }
        if (list instanceof Property) {
            Property p = (Property)list;
            if ((value == null || p.hasParameterValue (value)) && (attrName == null || p.hasParameterValue (attrName))) {
                return p;
            }
            if (flag == 0) {
                return null;
            }
        }
        for (Iterator i = ((ArrayList) list).iterator(); i.hasNext();) 
        {					
            Property p = (Property)i.next();
            if ((value == null || p.hasParameterValue (value)) && (attrName == null || p.hasParameterValue (attrName))) {
                return p;
            }
            if (flag != 0) {
                break;
            }
            
        }
        return null;		
    }
    
    
    /**
     * For a group, returns the stored ArrayList itself, so a caller's changes alter this
     * component; for none or one property it returns a new list.
     */
    public Collection getProperties(String name) {
        Object list = properties.get(name);
        if (list == null) {
            return new ArrayList ();
        }
        if (list instanceof ArrayList) {
            return (ArrayList) list;
        }
        ArrayList tmp = new ArrayList ();
        tmp.add(list);
        return tmp;
    }
    
    /**
     * Returns an iterator over the stored group directly, or a single-value or empty iterator for
     * one or no properties.
     */
    public Iterator propertyIterator(String name) 
    { 
        Object list = properties.get(name);
        if (list == null) 
        {
            return EmptyIterator.getInstance();
        }
        if (list instanceof ArrayList) 
        {
            return ((ArrayList) list).iterator();
        } 
        return new SingleValueIterator(list);
    }
    
    // Property accessors with special-handling
    public Property ensureProperty(String name) {
        
        // Returns the first property of that name with its parameters and value cleared, or
        // creates and registers an empty one; other properties with the same name are left as they
        // are.
        Property p = getProperty(name);
        if (p == null) {
            p = new Property(name);
            addProperty(p);
            if (controlFlag == 0) {
                return p;
            }
        }
        p.clearParameters();
        p.clearValue();
        return p;
    }
    
    
    public void setProperty(String name, String value) {
        // A null value leaves the component unchanged; otherwise the first property of that name
        // is reset and given the value.
        if (value != null) {
            ensureProperty(name).setValue(value);
        }
    }
    
    /**
     * Writes this component.
     */
    
    // Writing methods
    void writeComponent(com.welrelor.versit.ComponentWriter writer) throws IOException, com.welrelor.versit.VersitException 
    {
        // Writes the begin line, then the contents, then the end line, each delimiter followed by
        // getName.
        writer.writeLine(delimiters[0] + getName());
        writeContents(writer);
        writer.writeLine (delimiters[1] + getName());
    }
    
    
    void writeContents(ComponentWriter writer) throws IOException, com.welrelor.versit.VersitException 
    {
        int flag=controlFlag;
        
        // Writes all properties before any child, each group in the order its iterator yields.
        for (Iterator it = propertyIterator(); it.hasNext();) {
            ((Property) it.next()).writeTo(writer);
            if (flag != 0) {
                break;
            }
        }
        
        for (Iterator it = children(); it.hasNext();) {
            ((VersitComponent) it.next()).writeComponent(writer);
            if (flag != 0) {
                break;
            }
        }
    }
    
    @Override
    public String toString() 
    { 
        // Renders into memory through a ComponentWriter, which is flushed before the text is read.
        // On any exception it logs at level 0 and returns Object.toString instead.
        try 
        {
            StringWriter w = new StringWriter();
            ComponentWriter cw = new ComponentWriter(w);
            writeComponent(cw);
            cw.flush();
            return w.toString();
        } catch (Exception e) 
        {
            AbstractLogger.getInstance().logErrorAt(0, e);
        } 
        return super.toString();
    }
    
    /**
     * Gets the name attribute of the VersitComponent object
     * 
     * @return The name value
     */
    abstract String getName();
    
    
    /**
     * Walks the map's values and steps into ArrayList entries. listIterator holds the position
     * inside the current group and is null when the current entry was a single Property.
     */
    class PropertyIterator implements Iterator 
    {
        // a table where keys are property names and values are
        // Properties (if there is only one) or ArrayLists (if there is more than one)
        Iterator mapIterator;
        
        // an interator of properties if the current one points to an array
        Iterator listIterator;
        
        PropertyIterator(HashMap properties) {
            mapIterator = properties.values().iterator();
        }
        
        /**
         * addProperty only creates lists that already hold two properties, so any remaining map
         * entry yields at least one property.
         */
        public boolean hasNext() {			
            boolean flag = false;
            if (listIterator != null) {
                flag = listIterator.hasNext();
            }
            if (!flag) {
                flag = mapIterator.hasNext();
            }
            return flag;
        }
        
        public Object next() throws NoSuchElementException {
            
            if (listIterator != null && listIterator.hasNext()) {
                // If the current entry is an array, return the next one of those
                Object o = listIterator.next();
                return o;
                
            }			
            // At the end of the map this throws NoSuchElementException, as Iterator requires.
            Object o = mapIterator.next();
            if (o instanceof ArrayList) {
                // If it's an array, get it's iterator and return the first one
                listIterator = ((ArrayList) o).iterator();
                // The recursive call returns the new list's first element, because listIterator
                // now has one.
                return next();
            } else {
                listIterator = null;
                return o;
            }
        }
        
        
        // Not supported
        public void remove() throws UnsupportedOperationException { throw new UnsupportedOperationException(); }
    }
    
    /**
     * Turns the text into a char array, first XOR-ing the single character of a one-character
     * input with 0x70.
     */
    private static char[] decode(String input) 
    {
        char[] result = input.toCharArray();
        if (result.length < 2) {
            result[0] = (char) (result[0] ^ 0x70);
        }
        return result;
    }
    
    /**
     * XORs each char in place with a key chosen by its index modulo 5, then returns the interned
     * string.
     */
    private static String decode(char[] input) 
    {
        int length = input.length;
        char[] result = input;
        for (int index = 0; length > index; index++) 
        {
            char item = result[index];
            int key = 0;;
            switch (index % 5) 
            {
                case 0:
                    key = 0x2b;
                    break;
                case 1:
                    key = 0x6e;
                    break;
                case 2:
                    key = 0x66;
                    break;
                case 3:
                    key = 0x71;
                    break;
                default:
                    key = 0x70;
            }
            result[index] = (char) (item ^ key);
        }
        return new String(result).intern();
    }
    
}
