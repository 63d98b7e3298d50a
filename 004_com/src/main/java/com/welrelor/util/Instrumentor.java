package com.welrelor.util;

/**
 * The pass counter that the class loader and the file encryptor share.
 */
public class Instrumentor {

    public static int level;
}
