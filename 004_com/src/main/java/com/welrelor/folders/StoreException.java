package com.welrelor.folders;

/**
 * Thrown when the storage behind a folder cannot be found
 */
public class StoreException extends Exception {
    public StoreException(String s){
        super(s);
    }
}
