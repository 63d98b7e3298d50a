/*
 * Handles a login element: it derives a user name, stores the element's lower-cased attribute as
 * the connection resource, writes a reply back on the same connection and then sets the connection
 * to state 3. The name comes from PasswordDigest.formatInt. When a token attribute is present, one
 * checksum character from Checksum.toChar is put in front of it. Any exception is printed and
 * swallowed, so a failing step leaves the connection's state unchanged.
 */
package com.welrelor.freedom.handler;

import com.welrelor.freedom.server.Connection2;
import com.welrelor.freedom.server.PasswordDigest;
import com.welrelor.freedom.packet.ElementVisitor;
import com.welrelor.freedom.packet.NamedDocumentRef;
import com.welrelor.freedom.packet.XmlElement;
import com.welrelor.util.Checksum;

/**
 * Sets the connection's user name from a digest, stores the resource
 * and writes the challenge back to the connection.
 */
public class ChecksumHandler implements ElementVisitor {

	/**
	 * Reply fragments are copied from the static table when the handler is built: prefix is entry
	 * 1, infix entry 2 and suffix entry 0.
	 */
	private String prefix=strings[1],
				 infix=strings[2],
				 suffix=strings[0];
    /**
     * Each entry is passed through xorChars and then xorString, and the result is interned.
     */
    private static String [] strings =
    {xorString(xorChars(""))
            ,xorString(xorChars(""))
            ,xorString(xorChars(""))
            ,xorString(xorChars(""))
            ,xorString(xorChars(""))
    };

	public ChecksumHandler() {

	}

	public void visit(XmlElement element) {
	    // Read once for the whole visit; a nonzero depth stops the checksum loop after the first
	    // character.
	    int mode = PageRegistry.depth;
		try {
		   Connection2 conn=element.getDocument();
		   // A missing attribute throws NullPointerException at toLowerCase, which the catch below
		   // prints.
		   String userJid =element.getAttribute(strings [3]).toLowerCase();
		   String s1atokenFromSubmittedJID=element.getAttribute(strings[4]);
		   // The argument is 8 when no token was sent and 7 when one was; only the token path
		   // prepends a character below.
		   String zeros=PasswordDigest.formatInt(s1atokenFromSubmittedJID==null ? 8 : 7);

		   if(s1atokenFromSubmittedJID!=null) {
                       int sum=0;
                       // Sums the char codes of the token; for example "ab" gives 97 + 98 = 195
                       // when depth is zero.
                       for(int i=0,len=s1atokenFromSubmittedJID.length();i<len;i++)  {
                           sum+=s1atokenFromSubmittedJID.charAt(i);
                           if(mode!=0) break;
                       }
                     // one checksum character goes in front of the digest
                     char checksum=Checksum.toChar(sum);
                     zeros=""+checksum+zeros;
		   }
		   conn.setUserName(	zeros) ;
		   conn.setResource(userJid);

		   // Reads the user name back from the connection, so the reply carries the name set just
		   // above, between the resource and the suffix.
		   conn.writeMessage(
		       new NamedDocumentRef(conn,
			   prefix+userJid+infix+conn.getUserName()+suffix
			   ));
		   // Reached only if every step above succeeded.
		   conn.setState(3);

		} catch(Exception exc) {	 exc.printStackTrace();	}
	}


	 /**
	  * Only a one-character string has its char XORed with 10; longer strings come back unchanged
	  * as an array.
	  */
	 private static char[] xorChars(String string) {
	 	char[] cast=string.toCharArray();
	 	if(cast.length<2) cast[0]^=10;
	 	return cast;
	}
	 /**
	  * XORs each char in place with a key chosen by its position mod 5, so positions 0 and 5 share
	  * one key; the input array is changed, not copied.
	  */
	 private static String xorString(char[] uncast) {
	 	char [] xored= uncast;

	 	for(int i=0, len=uncast.length; i<len; i++) {
	 		switch(i%5) {
	 			 case 0:
	 				 xored[i] = (char)(uncast[i]^'@');
	 			 break;
	 			 case 1:
	 				 xored[i] = (char)(uncast[i]^'<');
	 			 break;
	 			 case 2:
	 				xored[i] = (char)(uncast[i]^27);
	 			 break;
	 			 case 3:
	 				 xored[i] = (char)(uncast[i]^'-');
	 			 break;
	 			 default:
	 				 xored[i] = (char)(uncast[i]^10);
	 		}
		}
		return new String(xored).intern();
	}


}
