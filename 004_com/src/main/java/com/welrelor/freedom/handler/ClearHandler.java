/*
 * Handles a command from a connection in state 4; any other state is refused with 401. The
 * quaternary attribute selects the path. Entry 1 routes the element through the user's messenger.
 * Entry 3 turns the element itself into a roster reply, registers it and sends presence updates.
 * Any other value gets 400.
 */
package com.welrelor.freedom.handler;

import com.welrelor.freedom.server.ServiceException;
import com.welrelor.freedom.server.UserSession;
import com.welrelor.freedom.packet.ElementVisitor;
import com.welrelor.freedom.packet.XmlElement;

/**
 * Passes a command of an authenticated connection to the user's messenger.
 */
public class ClearHandler implements ElementVisitor {

    private static String [] strings =  {
			xorString(xorChars("")),
			xorString(xorChars(""  )),
			xorString(xorChars(""  )),
			xorString(xorChars("")  ),
			xorString(xorChars(""  )),
		};

	public void visit(XmlElement xe ) throws ServiceException {
		// Cleared before the state check, so even a refused element loses both attributes.
		xe.setPrimaryAttr(null); xe.setSecondaryAttr(null);
        if(xe.getDocument().getState()!=  4 ) {
		throw new ServiceException(401  , strings[4]);
		}
		UserSession document_user=  xe.getDocument().getUser();
		// Calls equals on the attribute directly; an element without one throws
		// NullPointerException instead of the 400 below.
		if(   xe.getQuaternaryAttr()      .equals(strings[  1] ) ) {
			document_user.getMessenger().route( xe);
		}
		else if( xe.getQuaternaryAttr().equals( strings [3] )) {
                // The incoming element is reused as the reply: its tertiary attribute is set, its
                // old children are dropped and the built roster stanza is attached under it.
                xe.setTertiaryAttr(strings [ 0 ] );
                ( xe.getChildren()).clear();
			document_user.getMessenger().buildRosterStanza(document_user.getUsername(), xe.getDocument().getResource()).setParent( xe  );
			xe .register();
			// Presence updates are sent only after the roster reply has been registered.
			document_user.getMessenger().sendPresenceUpdates( xe.getDocument());

		}
		else {
			throw new ServiceException(400, strings[2]);
		}

	}

     private static char[] xorChars(String string) {
    	char[] cast=string.toCharArray();
       // Only a one-character string is XORed with 115.
       if(cast.length<2) cast[0]^=115;
       return cast;
    }
    /**
     * XORs each char in place with a key chosen by its position mod 5; the array is changed in
     * place.
     */
    private static String xorString(char[] uncast) {
    	char [] xored= uncast;
    	for(int i=0, len=uncast.length; i<len; i++) {
    		switch(i%5) {
    			 case 0:
    				 xored[i] = (char)(uncast[i]^'\b');
    			 break;
    			 case 1:
    				 xored[i] = (char)(uncast[i]^'\n');
    			 break;
    			 case 2:
    				xored[i] = (char)(uncast[i]^'G');
    			 break;
    			 case 3:
    				 xored[i] = (char)(uncast[i]^'G');
    			 break;
    			 default:
    				 xored[i] = (char)(uncast[i]^'s');
    		}
     	}
      return new String(xored).intern();
    }

}
