package com.welrelor.util.text;

/**
 * Marks an object that writes its content to a ValueWriter (tree nodes with writeTo, the other
 * wire objects with write; callers call them on the concrete types).
 */
public interface Writable {
}
