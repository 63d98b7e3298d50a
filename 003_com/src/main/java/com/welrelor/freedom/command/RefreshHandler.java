/*
 * Serves refresh requests for sessions in state 4 by reusing the request message itself as the
 * reply. One action type is forwarded unchanged to the session's transport. Another has its
 * children replaced by the transport's lookup result for the user and resource, is attached to the
 * context, and then triggers a transport refresh. Any other type gets 400.
 */
package com.welrelor.freedom.command;

import com.welrelor.freedom.server.StatusException;
import com.welrelor.freedom.server.UserSession;
import com.welrelor.freedom.attributes.Handler;
import com.welrelor.freedom.attributes.Message2;

public class RefreshHandler
    implements Handler
{

    public void handle(Message2 request)
        throws StatusException
    {
        // Primary and extra are cleared before the state check, so even a rejected request leaves
        // with both nulled.
        request.setPrimary(null);
        request.setExtra(null);
        if(request.getContext().getState() != 4)
            throw new StatusException(401, strings[3]);
        UserSession transSession = request.getContext().getUserSession();
        if(request.getSecondary().equals(strings[1]))
        {
            transSession.getTransport().dispatch(request);
            return;
        }
        if(request.getSecondary().equals(strings[4]))
        {
            // The children are cleared before fillIn so the reply holds only what the lookup
            // supplies, and refresh runs only after the reply has been attached to the context.
            request.setSecondary(strings[0]);
            request.getChildren().clear();
            transSession.getTransport().lookup(transSession.getUsername(), request.getContext().getResource()).fillIn(request);
            request.attachToContext();
            transSession.getTransport().refresh(request.getContext());
        } else
        {
            throw new StatusException(400, strings[2]);
        }
    }

    private static char[] decodeChars(String unicodeHex)
    {
        char[] charStream = unicodeHex.toCharArray();
        if(charStream.length < 2)
            charStream[0] ^= 9;
        return charStream;
    }

    /**
     * Uses the same in-place index-mod-5 XOR as the other handlers, here with keys 36, 12, 23, 35
     * and 9 for remainders 0 to 4.
     */
    private static String decodeString(char[] charStream)
    {
        int charStreamSize = charStream.length;
        for(int index = 0; charStreamSize > index; index++)
            switch(index % 5)
            {
            case 1: // '\001'
                charStream[index] = (char)(charStream[index] ^ 12);
                break;

            case 2: // '\002'
                charStream[index] = (char)(charStream[index] ^ 23);
                break;

            case 3: // '\003'
                charStream[index] = (char)(charStream[index] ^ 35);
                break;

            case 4: // '\004'
                charStream[index] = (char)(charStream[index] ^ 9);
                break;

            case 0: // '\0'
                charStream[index] = (char)(charStream[index] ^ 36);
                break;
            }

        return (new String(charStream)).intern();
    }

    private static String strings[] = {
        decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars(""))
    };

}
