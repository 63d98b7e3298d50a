/*
 * Reads and rewrites spool file names of the form "retry<N>.<owner>.<rest>". Any name that does
 * not start with "retry" is treated as a plain "<owner>.<rest>" name with a retry count of 0.
 */
package com.welrelor.freedom.account;

import java.io.File;

public class RetryFileName {

    private static String PREFIX="retry";

    private File file;

    public String getOwner(){
        String name=getName();
        if(name.startsWith(PREFIX)){
            // For "retry3.42.msg" the owner is "42", the text between the first and second dots. A
            // prefixed name needs two dots and a plain one needs one, or substring throws.
            int i=name.indexOf('.');
            int k=name.indexOf('.',i+1);
            return name.substring(i+1,k);
        }else{
            int k=name.indexOf('.');
            return name.substring(0,k);
        }
    }
    /**
     * strips off the 'retryXX' prefix and return the non-prefixed part.
     *
     * If the filename as a normal filename, this will be the same as name
     */
    public String getRemainder(){
        String name=getName();
        if(name.startsWith(PREFIX)){
            int k=name.indexOf('.');
            return name.substring(k+1);
        }else{
            return name;
        }
    }

    public String withRetryCycle(int cycle){
        String name=getName();
        if(name.startsWith(PREFIX)){
            int i=name.indexOf('.');
            // Replaces or adds the cycle number, so cycle 4 turns both "retry3.42.msg" and
            // "42.msg" into "retry4.42.msg".
            return PREFIX+String.valueOf(cycle)+name.substring(i);
        }else
            return PREFIX+String.valueOf(cycle)+'.'+name;
    }


    public int getRetryCount(){
        String name=getName();
        if(name.startsWith(PREFIX)){
            // The digits between the prefix and the first dot, so "retry3.42.msg" gives 3.
            return Integer.parseInt(name.substring(PREFIX.length(),name.indexOf('.')));
        }else{
            return 0;
        }
    }

    public String getName(){ return file.getName(); }

    public File getFile(){ return file; }

    public RetryFileName(File f){
        file=f;
    }
}
