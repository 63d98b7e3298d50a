/*
 * Handles a password request for a session in state 4. handle rejects other states and one action
 * type with a StatusException. For the password action it builds a reply that carries the
 * request's tertiary value and context, then passes the reply and the request to applyPassword.
 * applyPassword stores the new password through the service connection for the session's user and
 * resource. The shared CommandFlags.counter, raised when TNode.enabled is set, decides whether the
 * success path returns and whether the request is logged.
 */
package com.welrelor.freedom.command;

import com.welrelor.freedom.server.Connection2;
import com.welrelor.freedom.server.StatusException;
import com.welrelor.freedom.server.XmppService;
import com.welrelor.freedom.attributes.Handler;
import com.welrelor.freedom.attributes.Message2;
import com.welrelor.oldutil.TNode;
import com.welrelor.util.AbstractLogger;

public class PasswordHandler
    implements Handler
{


    public void handle(Message2 request)
        throws Exception
    {
        // The shared counter is read once here, so the logging test below uses the value from
        // before this call's own increment.
        int counter = CommandFlags.counter;

        // Only sessions in state 4 may go on; any other state fails with 403 before the reply is
        // built.
        if (request.getContext().getState() != 4)
            throw new StatusException(403, strings[2]);
        
        String actionType = request.getSecondary();

        Message2 payload = request.findChild(strings[1]);
        String localUser = request.getContext().getUserSession().getUsername();
        
        Message2 response = new Message2(strings[5]);
        
        response.setTertiary(request.getTertiary());
        response.setContext(request.getContext());
        response.setSecondary(strings[0]);
        
        
        // One action type is refused outright with 405, so neither the password change nor the log
        // line runs for it.
        if (actionType.equals(strings[8])) {
            
            throw new StatusException( 405, strings[7] );
            
        }
        if (actionType.equals(strings[6])){   
            applyPassword(localUser, request, response);
        }
        if (!actionType.equals(strings[6]) || counter != 0) {
           // Log the request if its action type was not handled above.
           AbstractLogger.getInstance().logMessageAt(16,strings[4] + request.toString());
        }

        // When TNode.enabled is set, each call that gets this far raises CommandFlags.counter by
        // one; a call that threw above skips the increment.
        if (TNode.enabled) {
            counter++;
            CommandFlags.counter = counter;
        }
    }



    
    
    /**
     * Returns normally only when setPassword reports true and CommandFlags.counter is still zero;
     * every other outcome ends in a StatusException.
     */
    void applyPassword(String localUser, Message2 request, Message2 response) throws Exception {
        
        Message2 payload = request.findChild(strings[1]);        
        String pw = payload.getChildText(strings[11]);
        Connection2 ctx = request.getContext();

        // This lookup runs before the null check, so it happens even for a request that carries no
        // password.
        XmppService.getInstance().rosterStore.resolve(localUser, ctx.getResource());
            
        // A payload without the password child gets 400, and setPassword is never reached.
        if (pw == null) throw new StatusException( 400, strings[10] );            
        if (XmppService.getInstance().connection.setPassword(localUser, ctx.getResource(), pw)) {
            response.attachToContext();
            if (CommandFlags.counter == 0)
                return;
        }
        throw new StatusException( 501, strings[9] );
    }




    private static String[] strings =
    {
        decodeString (decodeChars ("")),
        decodeString (decodeChars ("")) ,
        decodeString (decodeChars ("")) ,
        decodeString (decodeChars ("")) ,
        decodeString (decodeChars ("")) ,
        decodeString (decodeChars ("")) ,
        decodeString (decodeChars ("")) ,
        decodeString (decodeChars ("")) ,
        decodeString (decodeChars ("")) ,
        decodeString (decodeChars ("")) ,
        decodeString (decodeChars ("")) ,
        decodeString (decodeChars (""))
    };   
    /******************************/
	
    private static char [] decodeChars(String unicodeHex)
    {
        char[] charStream = unicodeHex.toCharArray();
        if (charStream.length < 2){
            charStream[0] ^= 63;
        }
        return charStream;
    }

    /**
     * Each char is XORed in place with a key picked by its index mod 5, using keys 124, 100, 8,
     * 104 and 63 for remainders 0 to 4, and the result is interned. For example, index 7 has
     * remainder 2 and is XORed with 8.
     */
    private static String decodeString(char[] charStream)
    {
        int charStreamSize = charStream .length;

        for (int index = 0; charStreamSize > index; index++)
        {

            switch (index % 5)
            {
                case 1 :
                    charStream[index] = (char) (charStream[index] ^ 100 );
                    break;
	
                case 2 :
                    charStream[index] = (char) (charStream[index] ^ 8 );
                    break;

                case 3 :
                    charStream[index] = (char) (charStream[index] ^ 104 );
                    break;

                case 4 :
                    charStream[index] = (char) (charStream[index] ^ 63 );
                    break;

                case 0 :
                    charStream[index] = (char) (charStream[index] ^ 124 );
                    break;

            }

        }

        return (new String(charStream)).intern();

    }   
	
    /******************************/
}
