/*
 * Answers system information requests. The constructor builds an identity string once from the
 * service connection's licensee. handle builds a reply carrying the request's tertiary value and
 * context and attaches the request's payload child to it. For one action type it then fills that
 * payload with the identity, the service version and runtime details, and attaches the reply to
 * the context. Requests of other types, and every request while CommandFlags.counter is nonzero,
 * are logged at level 16.
 */
package com.welrelor.freedom.command;

import com.welrelor.freedom.server.XmppService;
import com.welrelor.freedom.attributes.Handler;
import com.welrelor.freedom.attributes.Message2;
import com.welrelor.util.AbstractLogger;

public class SystemInfoHandler
    implements Handler
{


    /**
     * With a licensee, the identity is strings[2] plus strings[1] and the licensee. Without one,
     * strings[0] is appended instead. strings[0] is also appended after the licensee whenever
     * CommandFlags.counter is nonzero.
     */
    public SystemInfoHandler()
        throws Exception
    {
        String licensee = XmppService.getInstance().getConnection().getLicensee();
        identity = strings[2];
        if(licensee != null)
        {
            identity += strings[1] + licensee;
            if(CommandFlags.counter == 0)
                return;
        }
        identity += strings[0];
    }

    public void handle(Message2 request)
        throws Exception
    {
        String actionType = request.getSecondary();
        Message2 payload = request.findChild(strings[12]);
        Message2 resultMessage = new Message2(strings[13]);
        resultMessage.setTertiary(request.getTertiary());
        resultMessage.setContext(request.getContext());
        resultMessage.setSecondary(strings[10]);
        // The payload is attached to the reply before addSystemInfo fills it, so the filling must
        // come after this line.
        resultMessage.attachTo(payload);
        if(actionType.equals(strings[9]))
        {
            addSystemInfo(payload);
            resultMessage.attachToContext();
            if(CommandFlags.counter == 0)
                return;
        }
        AbstractLogger.getInstance().logMessageAt(16, strings[11] + request.toString());
    }

    private void addSystemInfo(Message2 payload)
        throws Exception
    {
        payload.getChildren().clear();
        payload.attachTo(new Message2(strings[5], identity));
        payload.attachTo(new Message2(strings[3], XmppService.getVersion()));
        try
        {
            // Joins three system properties with single spaces, so an unset property shows as the
            // text null. Any exception here is printed and swallowed, so the identity and version
            // entries stay in place.
            payload.attachTo(new Message2(strings[6], System.getProperty(strings[8]) + ' ' + System.getProperty(strings[7]) + ' ' + System.getProperty(strings[4])));
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    private String identity;
    private static String strings[] = {
        decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), 
        decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars(""))
    };

    private static char[] decodeChars(String unicodeHex)
    {
        char[] charStream = unicodeHex.toCharArray();
        if(charStream.length < 2)
            charStream[0] ^= 80;
        return charStream;
    }

    /**
     * Keys are 92, 72, 54, 100 and 80 for index mod 5 = 0 to 4.
     */
    private static String decodeString(char[] charStream)
    {
        int charStreamSize = charStream.length;
        for(int index = 0; charStreamSize > index; index++)
            switch(index % 5)
            {
            case 1: // '\001'
                charStream[index] = (char)(charStream[index] ^ 72);
                break;

            case 2: // '\002'
                charStream[index] = (char)(charStream[index] ^ 54);
                break;

            case 3: // '\003'
                charStream[index] = (char)(charStream[index] ^ 100);
                break;

            case 4: // '\004'
                charStream[index] = (char)(charStream[index] ^ 80);
                break;

            case 0: // '\0'
                charStream[index] = (char)(charStream[index] ^ 92);
                break;
            }

        return (new String(charStream)).intern();
    }

}
