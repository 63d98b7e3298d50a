/*
 * Relays a chat message from a connection in state 4 to the addressed user's session. The message
 * is logged and dropped if the state is wrong, if it has no recipient or if it is addressed to the
 * connection's own resource. A non-empty body first goes to the host's getLicenseMessage and then
 * to processMessage, which may replace it or veto it by returning null. The element is then
 * offered to PageRegistry and checked against a refused id. Finally it is delivered; if the
 * recipient has no session, a reply is registered back to the sender and 404 is thrown.
 */
package com.welrelor.freedom.handler;

import com.welrelor.freedom.server.Connection2;
import com.welrelor.freedom.server.Jid;
import com.welrelor.freedom.server.ServiceException;
import com.welrelor.freedom.server.UserSession;
import com.welrelor.freedom.server.XmppComponent;
import com.welrelor.freedom.packet.ElementVisitor;
import com.welrelor.freedom.packet.XmlElement;
import com.welrelor.util.AbstractLogger;

public class RelayHandler implements ElementVisitor {
    /**
     * Holds whatever PageRegistry.getInstance returns when this handler is built.
     */
    PageRegistry guard = PageRegistry.getInstance();
    private static String [] strings = {
      xorString(xorChars("")),
      xorString(xorChars("")),
      xorString(xorChars("")),
      xorString(xorChars("")),
      xorString(xorChars("")),
      xorString(xorChars("")),
      xorString(xorChars("")),
      xorString(xorChars("")),
      xorString(xorChars("")),
      xorString(xorChars("")),
      xorString(xorChars("")),
    };

    public void visit(XmlElement elem) throws Exception {
        // Read once, so every depth check in this visit sees the same value.
        int mode = PageRegistry.depth;
        Connection2 con=elem.getDocument();
        if( con.getState()!=  4) {
            AbstractLogger.getInstance().logMessage(  16 , strings[3] + elem.toString() );
            return;
        }
        String recipient= elem.getPrimaryAttr();
        if(recipient==null) {
            AbstractLogger.getInstance().logMessage(  16 , strings[6] + elem.toString() );
            return;
        }
        // Compared without regard to case: a message whose target equals the sender's own resource
        // is dropped.
        if(recipient.equalsIgnoreCase( con.getResource())) {
            AbstractLogger.getInstance().logMessage(  16 , strings[6] + elem.toString() );
            return;
        }
        // Overwrites the secondary attribute with the sender's user key before any later check, so
        // the forwarded element carries the server-side value.
        elem.setSecondaryAttr( con.getUserKey().toString() );
        Jid dest=new Jid(recipient);
        // Read before the body is changed; it is used for the refusal check and as the id of the
        // 404 reply.
        String oid= elem.getAttribute(strings[0]);
        UserSession sender=elem.getDocument().getUser();
        // Non-null only when the host returned license text; it then also causes a second message
        // to the sender after delivery.
        String ok_to_send=null;
        XmlElement xe_body=elem.findChild(strings[2]);
        // A labeled block, so the license path can skip processMessage with a break when depth is
        // zero.
        bodyCheck: {
            if(xe_body!=null) {
                String originalBody=xe_body.getText();
                if(originalBody!=null && originalBody.length()>0) {
                    // Text returned by the host replaces the body; with depth zero, processMessage
                    // is then skipped.
                    ok_to_send= XmppComponent.getInstance().getHost().getLicenseMessage(sender.getUsername(),  sender.getDomain(), originalBody );
                    if(ok_to_send!=null) {
                        xe_body.setText( ok_to_send  );
                        if(mode==0) break bodyCheck;
                    }
                    String ipAddress=elem.getDocument().getRemoteAddress();
                    // Receives the original body, not any license text set above, along with the
                    // sender, the recipient's node and domain, and the remote address.
                    String other_body=XmppComponent.getInstance().getHost().processMessage(sender.getUsername(),
                      sender.getDomain(),
                      dest.getNode(),
                      dest.getDomain(),
                      ipAddress,
                      originalBody );
                    // A null result vetoes the message: it is logged and dropped, and no error
                    // goes to the sender.
                    if(other_body==null) {
                        AbstractLogger.getInstance().logMessage(  16 , strings[6] + elem.toString() );
                        return;
                    }
                    // The body is only rewritten when the host changed it; a differing result also
                    // replaces any license text set above.
                    if(!other_body.equals(originalBody))  xe_body.setText(other_body);
                }
            }
        }
        if( guard.isPageRequest (elem))  {
            guard.fetchPage(elem);
            if(mode==0) return;
        }
        // An id equal to entry 7 is refused with 406, but only after body processing and page
        // handling have run.
        if(oid!=null&&oid.equals(strings [7]))  {
            ServiceException se=
                    new ServiceException(406 ,strings [1]);
            throw se;
        }
        UserSession session=XmppComponent.getInstance().contacts.findSession(dest );
        if(session==null) {
            // The same text becomes the reply's body child and the exception message.
            String encodedBody=strings[10]+ dest.getNode()+strings[8];
            XmlElement response=new XmlElement( strings [4]);
            // The reply reuses the incoming id, or entry 5 when none was sent.
            response.setAttribute( strings [0], oid!=null?oid : strings [5]);
            response.setSecondaryAttr(recipient );
            String comment=elem.getChildText(strings[9]);
            // The optional child named by entry 9 is copied only when the incoming element has
            // text for it.
            if(comment!=null) response.getChildren().add(new XmlElement(strings[9], comment ));
            response.getChildren().add(new XmlElement( strings [2] ,encodedBody  ));
            response.setDocument(con);
            // The reply is registered before the throw, so it is sent even though visit ends with
            // 404.
            response.register();
            throw new ServiceException(404,encodedBody  );
        }
        session.sendMessage(elem );
        // After delivery the license text is sent back to the sender, from the recipient's user
        // name.
        if(ok_to_send!=null)  XmppComponent.getInstance().sendMessageFrom(
          session.getUsername(),sender.getUsername(), sender.getDomain(), strings[5],ok_to_send);
    }

    // decodes the entries of the string table
    private static char[] xorChars(String string) {
        char[] cast=string.toCharArray();
        // Only a one-character string is XORed with 88.
        if(cast.length<2) cast[0]^=88;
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
                    xored[i] = (char)(uncast[i]^'8');
                    break;
                case 1:
                    xored[i] = (char)(uncast[i]^'0');
                    break;
                case 2:
                    xored[i] = (char)(uncast[i]^'K');
                    break;
                case 3:
                    xored[i] = (char)(uncast[i]^22);
                    break;
                default:
                    xored[i] = (char)(uncast[i]^'X');
            }
        }
        return new String(xored).intern();
    }



}
