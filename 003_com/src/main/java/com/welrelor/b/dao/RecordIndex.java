/*
 * Plain Map type; RecordSet sends its iterator removals through it.
 */
package com.welrelor.b.dao;

import java.util.Map;

public interface RecordIndex extends Map
{
}
