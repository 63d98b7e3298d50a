package com.welrelor.util.crypto;

/**
 * Hands out unique ids.
 */
public interface IdSource {
    long nextId() throws Exception;
}
