/*
 * An Iterator over results that also offers a close step.
 */
package com.welrelor.db;

import java.util.Iterator;

public interface ResultCursor extends Iterator
{
void close() throws Exception;
}
