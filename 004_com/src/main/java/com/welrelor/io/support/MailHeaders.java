/*
 * Wraps the JavaMail header store so a header block can be parsed from a stream, written out as
 * text lines, turned into bytes and checked for given names. The PrintStream overload of
 * printHeaders does all the writing, and the OutputStream overload and toBytes both route through
 * it. hasRequiredHeaders tests the three names held in requiredHeaders, which is filled once at
 * class load by passing each entry through toXorChars and then xorDecode.
 */
package com.welrelor.io.support;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Enumeration;

import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;

public class MailHeaders extends InternetHeaders implements java.io.Serializable,Cloneable {
  private static String[] requiredHeaders = {xorDecode(toXorChars("")),xorDecode(toXorChars("")),xorDecode(toXorChars(""))};
  
	public MailHeaders() throws MessagingException{
		super();
	}
	
	public MailHeaders(InputStream theStream) throws MessagingException{
		super(theStream);
	}
	
	public void printHeaders(PrintStream theOutput){ 
		Enumeration headers = super.getAllHeaderLines();
    // When MailAddress.strictMode is set, only the first header line is written before the closing
    // blank line.
    boolean breakFlag = MailAddress.strictMode;
		while (headers.hasMoreElements()){
			String theHeader = (String)headers.nextElement();
			theOutput.println(theHeader);
      if (breakFlag) break;
		}
		// The empty line ends the header block, so a reader can tell where the headers stop.
		theOutput.println("");
	}//end method 
	
	public void printHeaders(OutputStream theOutput){
		printHeaders(new PrintStream(theOutput));
	}
	
	public byte[] toBytes(){
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		printHeaders(out);
		return out.toByteArray();
	}
	

	public boolean hasHeader(String headerName){
		String[] header = super.getHeader(headerName);
		// A missing name gives null and an empty array gives length zero, and both count as
		// absent.
		return header != null && header.length != 0;
	}//end method
  
  public boolean hasRequiredHeaders(){
    // All three names must be present, so the order of the checks does not change the result.
    return hasHeader(requiredHeaders[2]) && hasHeader(requiredHeaders[1]) && hasHeader(requiredHeaders[0]);
  }//end method
  
   /**
    * A one-char input has its first char XORed with 16, and longer inputs come back as their plain
    * char array.
    */
   private static char[] toXorChars(String stringToConvert){
   
        char[] theChars = stringToConvert.toCharArray();
        if (theChars.length < 2){
          theChars[0] = (char)(theChars[0] ^ 16);
        }
        return theChars;
   }//end method
   /**
    * Rewrites the array in place, XORing each char with one of five keys chosen by its index
    * modulo 5, and returns the result as an interned String.
    */
   private static String xorDecode(char[] theString){
     
    for (int i = 0; i < theString.length; i++){
      switch (i % 5){
        case 0:
          theString[i] = (char)(theString[i] ^ (char)44);
          break;
         case 1:
           theString[i] = (char)(theString[i] ^ (char)100);
          break;
         case 2:
           theString[i] = (char)(theString[i] ^ (char)58);
          break;
         case 3:
           theString[i] = (char)(theString[i] ^ (char)35);
          break;
         default:
           theString[i] = (char)(theString[i] ^ (char)16);
          break;
             
      
      }//end switch
     
    }//end for loop
    
    return new String(theString).intern();
   
   }//end method
  
  
  
  
  
  
	
}
