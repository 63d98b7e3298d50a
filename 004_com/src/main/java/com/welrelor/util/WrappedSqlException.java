/*
 * An SQLException wrapper that forwards its message, string form and stack traces to the wrapped
 * throwable, so it prints as that throwable.
 */
package com.welrelor.util;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.sql.SQLException;

public class WrappedSqlException extends SQLException implements ErrorSource
{
   private Throwable cause;
   
   /**
    * The no-argument super constructor leaves the SQL state and error code unset. cause must be
    * non-null, or every delegating method throws.
    */
   public WrappedSqlException(Throwable cause)
   {
      this.cause = cause;
   }
   
   public String getMessage()
   {
      return cause.getMessage();
   }
   
   public String getLocalizedMessage()
   {
      return cause.getLocalizedMessage();
   }
   
   public String toString()
   {
      return cause.toString();
   }
   
   public void printStackTrace()
   {
      cause.printStackTrace();
   }
   
   public void printStackTrace(PrintStream s)
   {
      cause.printStackTrace(s);
   }
   
   public void printStackTrace(PrintWriter s)
   {
      cause.printStackTrace(s);
   }
   
   public Throwable getThrowable()
   {
      return cause;
   } 
}
