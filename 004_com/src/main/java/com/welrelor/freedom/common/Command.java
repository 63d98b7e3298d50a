/*
 * Declares no members, so a class that implements it only gains the Command type and takes on no
 * obligations.
 */
package com.welrelor.freedom.common;

public interface Command
{
}
