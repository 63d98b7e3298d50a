/*
 * An Iterator that also offers a close method, which may throw.
 */
package com.welrelor.data;

import java.util.Iterator;

public interface CloseableIterator extends Iterator {
   void close() throws Exception;
}
