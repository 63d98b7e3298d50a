/*
 * Checked exception with only a message; ClientSession logs it at debug level and answers NO.
 */
package com.welrelor.folders;

public class CommandException extends Exception {
    public CommandException(String s) {
        super(s);
    }
}
