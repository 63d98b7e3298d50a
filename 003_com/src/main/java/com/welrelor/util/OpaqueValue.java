package com.welrelor.util;

/**
 * An object implementing this interface tells the property resolver not to
 * look up bean properties, public methods or fields on it.
 */
public interface OpaqueValue {

}
