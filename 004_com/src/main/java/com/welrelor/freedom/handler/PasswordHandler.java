/*
 * Handles a password query from a connection in state 4; any other state is refused with 403. A
 * reply element bound to the same connection is prepared first, holding the serialized query in
 * its quaternary attribute. Action entry 4 is refused with 405. Action entry 11 reads the new
 * password from a child and stores it through the host, registering the reply on success. Other
 * actions are logged at level 16, and so is the entry 11 path when depth is nonzero.
 */
package com.welrelor.freedom.handler;

import com.welrelor.freedom.server.Connection2;
import com.welrelor.freedom.server.ServiceException;
import com.welrelor.freedom.server.XmppComponent;
import com.welrelor.freedom.packet.ElementVisitor;
import com.welrelor.freedom.packet.XmlElement;
import com.welrelor.util.AbstractLogger;

/**
 * Handles a password query of an authenticated connection and stores the new password.
 */
public class PasswordHandler implements ElementVisitor {

    /**
     * Twelve decoded entries, used as element names, attribute values and messages.
     */
    private static String [] strings =
      {  xorString(xorChars(""))
      ,xorString(xorChars(""))
      ,xorString(xorChars(""))
      ,xorString(xorChars(""))
      ,xorString(xorChars(""))
      ,xorString(xorChars(""))
      ,xorString(xorChars(""))
      ,xorString(xorChars(""))
      ,xorString(xorChars(""))
      ,xorString(xorChars(""))
      ,xorString(xorChars(""))
      ,xorString(xorChars(""))
    }
    ;

	public PasswordHandler() {

    }
 	public void visit(XmlElement xom )  throws Exception {
 		if( xom.getDocument().getState()!=4) {
			ServiceException se=  new ServiceException(403, strings[9]);
			throw se;
		}

		// equals is called on this value below, so a null action throws NullPointerException after
		// the reply has been built.
		String action=xom.getQuaternaryAttr();

		// The authenticated user's name; it is passed on as the account whose password is changed.
		String body= xom.getDocument().getUser().getUsername();

		XmlElement       ar=new XmlElement( strings[8]);
		// The serialized query is stored before any action check, so the reply is ready even for a
		// refused action.
		ar.setQuaternaryAttr(xom.toXml(null) );


		ar.setDocument( xom.getDocument());
		ar.setTertiaryAttr(strings[7]);

		if(action.equals( strings[4]))
		  {
			throw new ServiceException(405,strings[6]);
		}
	    if(action.equals( strings[11]))
		{
		    applyPassword( body,
     		xom    , ar);
     		// With depth zero a successful store returns here without the log line.
     		if(PageRegistry.depth==0) return;
            }
		AbstractLogger.getInstance().logMessage(  16 , strings[10] + xom.toString() );
	 }

	/**persists a user's chosen password via the component's password store.
	 * @param symbolicAddressee
	 * @param xom
	 * @param ar
	 * @throws Exception
	 */
	void applyPassword( String symbolicAddressee, XmlElement xom, XmlElement ar) throws Exception {
		// findChild's result is used at once, so a missing child throws NullPointerException; only
		// a missing text gets the 400 below.
		String password= xom.findChild(strings[2]).
 			 getChildText(strings[0]);

		 Connection2 doc= xom.getDocument();
		// The session returned here is not kept; the call runs before the password is checked for
		// null.
		XmppComponent.getInstance().contacts.
				getSession (symbolicAddressee, doc.getResource());
            if(password==null) {
                throw new ServiceException( 400
                         ,strings[1]);
              }
		// If the host returns true, the reply is registered and, with depth zero, the method
		// returns. A false result, or true with a nonzero depth, ends in 501.
		if(XmppComponent.getInstance().host.
						setPassword(symbolicAddressee, doc.getResource(),password)) {
			ar.register();

			if(PageRegistry.depth==0) return;
		}
			 throw new ServiceException( 501 ,strings[3]);
	}

       private static char[] xorChars(String string) {
      	char[] cast=string.toCharArray();
         // Only a one-character string is XORed with 64.
         if(cast.length<2) cast[0]^=64;
         return cast;
      }
      /**
       * XORs each char in place with a key chosen by its position mod 5.
       */
      private static String xorString(char[] uncast) {
      	char [] xored= uncast;

      	for(int i=0, len=uncast.length; i<len; i++) {
      		switch(i%5) {
      			 case 0:
      				 xored[i] = (char)(uncast[i]^11);
      			 break;
      			 case 1:
      				 xored[i] = (char)(uncast[i]^'%');
      			 break;
      			 case 2:
      				xored[i] = (char)(uncast[i]^'/');
      			 break;
      			 case 3:
      				 xored[i] = (char)(uncast[i]^'X');
      			 break;
      			 default:
      				 xored[i] = (char)(uncast[i]^64);
      		}
       	}
        return new String(xored).intern();
      }
}
