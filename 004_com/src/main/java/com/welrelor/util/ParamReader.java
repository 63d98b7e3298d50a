package com.welrelor.util;

import java.util.Iterator;

/**
 * Interface for getting named parameters from a source.
 */

public interface ParamReader
{

	public String getString( String name ) throws Exception;

	public String getStringOr( String name , String defaultValue ) throws Exception;

    public String getStringWithFlag(String name, boolean isRequired) throws Exception;

	public int getInt( String key ) throws Exception;

    public int getIntWithFlag(String name, boolean isRequired) throws Exception;

    public int getIntOr( String name , int defaultValue ) throws Exception;

    public String[] getStringArray(String name) throws Exception;

    /**
     * Returns the values of the named parameter as an array of Strings.
     */
    public String[] getStringArrayWithFlags(String name, boolean leaveEmptyElements, boolean deletedOnly)  throws Exception;

    public long[] getLongArray(String name) throws Exception;

    public long[] getLongArrayWithFlag(String name, boolean deletedOnly) throws Exception;

    public int[] getIntArray(String name) throws Exception;

    public int[] getIntArrayWithFlag(String name, boolean deletedOnly) throws Exception;

    public String getStringRaw(String name) throws Exception;

    public long getLong(String name) throws Exception;

    public long getLongWithFlag(String name, boolean isRequired) throws Exception;
    
    public long getLongOr( String name, long defaultValue ) throws Exception;

    public boolean hasParam(String name);

    /**
     * Returns whether the named parameter is present.
     * @param isRequired controls how a parameter without a value is treated.
     */
    public boolean hasParamWithFlag(String name, boolean isRequired);

    /**
     * Returns an iterator of all the parameters.
     */
    public Iterator getNames();
}
