/*
 * Checked exception for failed value queries, carrying the cause's message.
 */
package com.tortezo;

public class LookupFailedException extends Exception
{
public LookupFailedException()
 {
  super();
 }

public LookupFailedException( String message )
 {
  super( message );
 }


}
