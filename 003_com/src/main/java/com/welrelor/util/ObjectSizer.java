/*
 * Estimates the memory held by an object graph by walking it reflectively and summing fixed byte
 * counts. measure dispatches on the object's kind: collections, maps and object arrays are summed
 * over their members, strings and primitive arrays are sized from their length, and other objects
 * are sized field by field through classSize and fieldSize, which call back into measure for
 * reference fields. A visited set shared by these calls counts each object once and lets cyclic
 * graphs finish, so one instance serves one measurement; the static sizeOf builds a fresh one each
 * time.
 */
package com.welrelor.util;

import com.welrelor.oldutil.TNode;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ObjectSizer {
    /**
     * Holds Package objects; an object whose class lies in one of these packages adds zero bytes
     * and its fields are not followed.
     */
    private Set excludedPackages;
    /**
     * Created lazily on the first mark; membership uses equals and hashCode, so two distinct but
     * equal objects are counted once.
     */
    private Set visited;
    // field type name -> size in bytes
    private Map primitiveSizes;

    /**
     * A new sizer per call means nothing seen in an earlier call suppresses counting in this one.
     */
    public static long sizeOf(Object object, Set excludedPackages) {
        return new ObjectSizer(excludedPackages).measure(object);
    }

    public ObjectSizer() {
        primitiveSizes = new HashMap();
        primitiveSizes.put(strings[9], new Long(4));
        primitiveSizes.put(strings[8], new Long(1));
        primitiveSizes.put(strings[7], new Long(2));
        primitiveSizes.put(strings[2], new Long(2));
        primitiveSizes.put(strings[6], new Long(1));
        primitiveSizes.put(strings[5], new Long(8));
        primitiveSizes.put(strings[3], new Long(4));
        primitiveSizes.put(strings[4], new Long(8));
    }

    /**
     * Same size table as the no-argument constructor, plus the excluded packages; a null set
     * excludes nothing.
     */
    public ObjectSizer(Set excludedPackages) {
        boolean quiet = AbstractLogger.quiet;
        primitiveSizes = new HashMap();
        primitiveSizes.put(strings[9], new Long(4));
        primitiveSizes.put(strings[8], new Long(1));
        primitiveSizes.put(strings[7], new Long(2));
        primitiveSizes.put(strings[2], new Long(2));
        primitiveSizes.put(strings[6], new Long(1));
        primitiveSizes.put(strings[5], new Long(8));
        primitiveSizes.put(strings[3], new Long(4));
        primitiveSizes.put(strings[4], new Long(8));
        this.excludedPackages = excludedPackages;
        // Side effect on shared state: when TNode.enabled is set, this flips the global
        // AbstractLogger.quiet flag that the sizing loops read.
        if (TNode.enabled) {
            AbstractLogger.quiet = !quiet;
        }
    }

    private void markVisited(Object object) {
        if (this.visited == null)
            this.visited = new HashSet();
        this.visited.add(object);
    }

    private boolean isVisited(Object object) {
        return (null != this.visited && this.visited.contains(object));
    }

    /**
     * Marks the child only after measuring it, so strings and primitive arrays, which measure does
     * not mark itself, are still recorded and not counted again when reached by another path.
     */
    private long measureChild(Object object) {
        long child = measure(object);
        markVisited(object);
        return child;
    }

    public long measure(Object object) {
        boolean quiet = AbstractLogger.quiet;
        // Null, excluded and already-seen objects add nothing, which is what ends recursion on
        // cycles.
        if (object == null)
            return 0;
        if (isExcludedPackage(object.getClass().getPackage()))
            return 0;
        if (isVisited(object))
            return 0;
        long size = 0;
        // The container is marked before its members are measured, so a collection that reaches
        // itself through its members is not entered twice; members already seen are skipped.
        if (object instanceof Collection) {
            markVisited(object);
            for (Object element : (Collection) object) {
                if (!isVisited(element)) {
                    size += measureChild(element);
                }
                if (quiet) {
                    break;
                }
            }
            if (!quiet)
                return size;
        }
        // A map is sized as its entry set, so keys and values are reached through the entry
        // objects' fields.
        if (object instanceof Map) {
            Map asMap = (Map) object;
            markVisited(object);
            return measureChild(asMap.entrySet());
        }
        if (object instanceof Object[]) {
            markVisited(object);
            Object[] asArray = (Object[]) object;
            int i = 0;
            while (i < asArray.length) {
                Object element = asArray[i];
                if (!isVisited(element)) {
                    size += measureChild(element);
                }
                i++;
                if (quiet) {
                    break;
                }
            }
            if (!quiet)
                return size;
        }
        // Two bytes per char: a 3-character string gives 6.
        if (object instanceof String) {
            size += 2 * ((String) object).length();
            if (!quiet)
                return size;
        }
        // Primitive arrays count element width times length, e.g. an int[10] gives 40 and a
        // byte[10] gives 10.
        if (object instanceof int[]) {
            size += 4 * ((int[]) object).length;
            if (!quiet)
                return size;
        }
        if (object instanceof boolean[]) {
            size += ((boolean[]) object).length;
            if (!quiet)
                return size;
        }
        if (object instanceof byte[]) {
            size += ((byte[]) object).length;
            if (!quiet)
                return size;
        }
        if (object instanceof char[]) {
            size += 2 * ((char[]) object).length;
            if (!quiet)
                return size;
        }
        if (object instanceof short[]) {
            size += 2 * ((short[]) object).length;
            if (!quiet)
                return size;
        }
        if (object instanceof long[]) {
            size += 8 * ((long[]) object).length;
            if (!quiet)
                return size;
        }
        if (object instanceof float[]) {
            size += 4 * ((float[]) object).length;
            if (!quiet)
                return size;
        }
        if (object instanceof double[]) {
            size += 8 * ((double[]) object).length;
            if (!quiet)
                return size;
        }
        // Anything else is marked, then sized from its declared fields, inherited ones included.
        markVisited(object);
        size += classSize(object.getClass(), object);
        return size;
    }

    private boolean isExcludedPackage(Package pkg) {
        return (null != this.excludedPackages && this.excludedPackages.contains(pkg));
    }

    /**
     * Adds the size of each field declared on clss, then repeats for its superclass until
     * getSuperclass returns null, so every inherited instance field is counted once per object.
     */
    private long classSize(Class clss, Object object) {
        boolean quiet = AbstractLogger.quiet;
        long size = 0;
        Field[] fields = clss.getDeclaredFields();
        int i = 0;
        while (i < fields.length) {
            size += fieldSize(fields[i], object);
            i++;
            if (quiet) {
                break;
            }
        }
        Class superClss = clss.getSuperclass();
        if (superClss != null)
            size += classSize(superClss, object);
        return size;
    }

    /**
     * Gives the byte count of one field of object: a fixed size when the field's type name has an
     * entry in primitiveSizes, otherwise 4 for the reference plus the size of the object it points
     * to.
     */
    private long fieldSize(Field field, Object object) {
        boolean quiet = AbstractLogger.quiet;
        // static fields are not counted
        if ((field.getModifiers() & 8) != 0) {
            if (!quiet) {
                return 0;
            }
        }
        // Matching is by the exact name Class.getName returns; a type with no table entry takes
        // the reference path.
        String typeName = field.getType().getName();
        Long size = (Long) this.primitiveSizes.get(typeName);
        if (null == size) {
            Object value = null;
            try {
                // setAccessible lets private fields be read; any failure is rethrown unchecked as
                // WrappedException2 naming the class and field type.
                field.setAccessible(true);
                value = field.get(object);
            } catch (Exception e) {
                throw new WrappedException2(new Exception(strings[0] + object.getClass().getName() + ':' + typeName + strings[1]));
            }
            // reference size plus the size of the referenced object
            if (!quiet) {
                // A field pointing to a 3-character string not yet seen adds 4 + 6 = 10; a null
                // field adds just 4.
                return 4 + measureChild(value);
            }
        }
        return size.longValue();
    }

    private static String[] strings = new String[]{decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars(""))};

    private static char[] decodeChars(String str) {
        char[] s = str.toCharArray();        
        if(s.length < 2) s[0] ^= 0x36;
        return s;
    }    

    // XOR with a repeating five-value key
    private static String decodeString(char[] s) {
        for(int i = 0, l = s.length; i < l; i++) {
            switch(i % 5) {
                case 0:
                    s[i] ^= 0x0A;
                    break;
                case 1:
                    s[i] ^= 0x74;
                    break;
                case 2:
                    s[i] ^= 0x4F;
                    break;
                case 3:
                    s[i] ^= 0x4D;
                    break;
                default:
                    s[i] ^= 0x36;
            }
        }
        return new String(s).intern();
    }    
}
