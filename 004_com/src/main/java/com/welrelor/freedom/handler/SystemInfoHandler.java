/*
 * Answers a system information query. The constructor builds a license line once per handler from
 * table entries and the host's licensee. Visit prepares a reply around the query's container
 * child. For action entry 0, it replaces the container's children with three elements: the license
 * line, the component version, and three JVM system properties joined by spaces. Other actions are
 * logged at level 16.
 */
package com.welrelor.freedom.handler;

import com.welrelor.freedom.server.XmppComponent;
import com.welrelor.freedom.packet.ElementVisitor;
import com.welrelor.freedom.packet.XmlElement;
import com.welrelor.util.AbstractLogger;

public class SystemInfoHandler implements ElementVisitor {

	/**
	 * With a licensee and depth zero this is entry 11, entry 13 and the licensee. Otherwise entry
	 * 12 is also appended at the end.
	 */
	private String licenseText;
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
      ,xorString(xorChars(""))
      ,xorString(xorChars(""))
    }
    ;

	public SystemInfoHandler() throws Exception {
		// The constructor throws if this lookup fails, so the handler cannot be built without a
		// host.
		String licensee = XmppComponent.getInstance().getHost().getLicensee() ;
		licenseText= strings [ 11 ];
		if( licensee!= null  )  { licenseText+= strings [ 13 ]  +  licensee;
		   	if(PageRegistry.depth==0) return;

		}
		licenseText+=	  strings [ 12 ]     ;
	}

	/**
	 * visit does not check the connection state.
	 */
	public void visit(XmlElement elem ) throws Exception {
		String action=elem.getQuaternaryAttr();
		XmlElement       ar=elem.findChild(strings [4]);
		XmlElement       response=new XmlElement(strings[2]);
		  response.setQuaternaryAttr(elem.toXml(null) );

		  response.setDocument( elem.getDocument());
		  response.setTertiaryAttr(strings[1]);
		  // The container is shared: fillSystemInfo changes it after this addChild, and the reply
		  // shows those changes.
		  response.addChild(     ar   );

		if(action.equals( strings[0] ) )
		{
	    	fillSystemInfo(     ar   );
	    	response.register();
	    	// With depth zero the query is answered without the log line.
	    	if(PageRegistry.depth==0) return;
		}
		AbstractLogger.getInstance().logMessage(  16 , strings[3] + elem.toString() );
	}
	 private void fillSystemInfo(   XmlElement docElem   ) throws Exception {
	    // Clearing first means the reply holds only the generated children, whatever the query
	    // carried.
	    docElem.getChildren().clear();
	    docElem.addChild(new XmlElement( strings[10], licenseText));
	    docElem.addChild(new XmlElement( strings[5], XmppComponent.getVersion()));
                    	// A failure here is printed and leaves only two children. An unset
                    	// property concatenates as the text "null".
                    	try {

	              docElem.addChild(
                            new XmlElement( strings [6]  ,
                                     System.getProperty( strings[8] )
                                     +' ' + System.getProperty(strings[7])
                                     +' '+ System.getProperty( strings[9] )
                                                         ));
			} catch(Exception exc ) { exc.printStackTrace(); }
	}

     private static char[] xorChars(String string) {
    	char[] cast=string.toCharArray();
       // Only a one-character string is XORed with '<'.
       if(cast.length<2) cast[0]^='<';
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
    				 xored[i] = (char)(uncast[i]^'+');
    			 break;
    			 case 1:
    				 xored[i] = (char)(uncast[i]^'&');
    			 break;
    			 case 2:
    				xored[i] = (char)(uncast[i]^127);
    			 break;
    			 case 3:
    				 xored[i] = (char)(uncast[i]^17);
    			 break;
    			 default:
    				 xored[i] = (char)(uncast[i]^'<');
    		}
     	}
      return new String(xored).intern();
    }
}
