/*
 * Reads or writes one per-user property for a connection in state 4; any other state gets 401. The
 * key is built from the first child of the container: its name, then '$', then its attribute
 * value. For example, name a and value b give "a$b". Store saves that child's toString text under
 * the key. Retrieve puts the stored text into the container, which is attached to the reply and
 * registered. Unmatched actions are logged at level 16, and so are the matched ones when depth is
 * nonzero.
 */
package com.welrelor.freedom.handler;

import com.welrelor.freedom.server.ServiceException;
import com.welrelor.freedom.server.UserSession;
import com.welrelor.freedom.server.XmppComponent;
import com.welrelor.freedom.packet.ElementVisitor;
import com.welrelor.freedom.packet.XmlElement;
import com.welrelor.util.AbstractLogger;

public class PropertyHandler implements ElementVisitor {

    private static String [] strings =
    {
        xorString(xorChars("" ))
            ,xorString(xorChars(""))
            ,xorString(xorChars(""))
            ,xorString(xorChars("" ))
            ,xorString(xorChars(""))
            ,xorString(xorChars(""))
            ,xorString(xorChars(""))
    };

	public void visit(XmlElement elem) throws Exception {
	    // Read once for the whole visit.
	    int mode = PageRegistry.depth;
		if( elem.getDocument().getState()!=
			  4) {
				throw new ServiceException( 401,strings[2]);
		}
		String action=elem.getQuaternaryAttr();
		// The container is attached to the reply itself, so text set on it later by retrieve shows
		// up in the registered reply.
		XmlElement actions= elem.findChild(strings[5]);
		XmlElement response=new XmlElement(strings[0]);
		response.setQuaternaryAttr(elem.toXml(null) );


		response.setDocument( elem.getDocument());
		response.setTertiaryAttr(strings[1]);
		response.addChild( actions);

		// Only the retrieve path registers the reply; store sends nothing back.
		if(	action.equals( strings[4])) {
			retrieve(actions);
			response.register();
            if(mode==0) return ;
		}
		if( action.equals(strings[6])) {
			store(actions);
            if(mode==0) return ;
		}
		AbstractLogger.getInstance().logMessage(  16 , strings[3] + elem.toString() );
	}

	 private void store( XmlElement actions) throws Exception {
		 // The row is used without a null check here, unlike in retrieve.
		 XmlElement row=actions.getFirstChild();

		 String key= row.getName();
		String keyid=row.getAttrValue();
		// Joins the name and the attribute value with '$', for example "a" and "b" give "a$b".
		String qualkey=key+'$'+keyid;
		String text=
		  row.toString();

		  // The user is taken from the container's document, not from the visited element's
		  // document.
		  UserSession us = actions.getDocument().getUser();
		XmppComponent.getInstance().getHost().

		   	storeProperty(us.getUsername(),
		    				us.getDomain(),
		    				qualkey,
		    				text);
	 }
	 private void retrieve( XmlElement actions   ) throws Exception {

		 XmlElement row=actions.getFirstChild();
		 // A missing first child is refused with 406 and no message.
		 if( row==null || !(row instanceof XmlElement) )
		 throw new ServiceException(406);
		 String key= row.getName();
		String keyid=row.getAttrValue();

		String qualkey=key+'$'+keyid;

		row.toString();
		UserSession us=actions.getDocument().getUser();
		String text_or=XmppComponent.getInstance().getHost().
				retrieveProperty(
		    				us.getUsername(),
		    				us.getDomain(),
		    				qualkey);

		 // When nothing is stored, the container keeps its current content.
		 if(text_or!=null)  actions.setText( text_or );
	 }

     private static char[] xorChars(String string) {
    	char[] cast=string.toCharArray();
       // Only a one-character string is XORed with 115.
       if(cast.length<2) cast[0]^=115;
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
    				 xored[i] = (char)(uncast[i]^'{');
    			 break;
    			 case 1:
    				 xored[i] = (char)(uncast[i]^6);
    			 break;
    			 case 2:
    				xored[i] = (char)(uncast[i]^'}');
    			 break;
    			 case 3:
    				 xored[i] = (char)(uncast[i]^'K');
    			 break;
    			 default:
    				 xored[i] = (char)(uncast[i]^'s');
    		}
     	}
      return new String(xored).intern();
    }
}
