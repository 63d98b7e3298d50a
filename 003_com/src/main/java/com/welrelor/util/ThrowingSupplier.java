package com.welrelor.util;

/**
 * An object that can be probed for new data, but might throw an exception
 * <br/>
 **/
public interface ThrowingSupplier {

    public Object get() throws Exception;
}
