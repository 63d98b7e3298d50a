package com.welrelor.freedom.mail2;

/**
 * The flag that UserManager.getClassDatum tests before its coded error 24. Nothing sets it: it
 * stays false.
 */
public class HandlerConstants {
    public static boolean GZIPEXISTS;
}
