/*
 * Checked exception for directory lookups, with an optional message.
 */
package com.tortezo;

public class LookupException extends Exception
{
public LookupException()
 {
  super();
 }

public LookupException( String message )
 {
  super(message);
 }


}
