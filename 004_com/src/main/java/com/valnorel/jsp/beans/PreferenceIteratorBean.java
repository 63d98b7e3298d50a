/*
 * Gives page code TagCodec's iterator and item count for the source string, as public fields.
 */
package com.valnorel.jsp.beans;

import com.welrelor.util.TagCodec;

import java.util.Iterator;

public class PreferenceIteratorBean
{
	public Iterator iterator;
	public int size;
	
	public PreferenceIteratorBean()
	{
	}
	
	public void setSourceBean(String sourceBean)
		throws Exception
	{
		iterator = TagCodec.iterate(sourceBean);
		size = TagCodec.readCount(sourceBean);
	}
}
