package com.welrelor.oldutil;

import java.io.IOException;
import java.io.PrintStream;

import sun.net.smtp.SmtpClient;

/**
 * Sends mail.
 * 
 */

public class MailSender
{

    private static String prefix = decodeString(decodeChars(""));

    /**
     * Send mail.
     * 
     * @param hostname hostname of server
     * @param from address sending message
     * @param to recipient address
     * @param subject message subject (unused)
     * @param text text to send
     * @exception IOException on IO failure
     */

    public static void send(String hostname, String from, String to, String subject, String text) throws IOException
    {
        try
        {
            SmtpClient client = new SmtpClient(hostname);
            /* 
             * Send message
             */
            client.from(from);
            client.to(to);
            PrintStream message;
            message = client.startMessage();
            message.print(text);
            message.close();
            client.closeServer();
        }
        catch (IOException e)
        {
            throw new IOException(prefix + e.toString());
        }
    }

    // Decodes the string constants in this class.
    private static char[] decodeChars(String encoded)
    {
        char[] chars = encoded.toCharArray();
        if (chars.length < 2)
        {
            chars[0] ^= 33;
        }
        return chars;
    }
    
    private static String decodeString(char[] chars)
    {
        for (int i = 0; i < chars.length; i++)
        {
            chars[i] ^= (new int[] { 125, 9, 47, 72, 33 }[i % 5]);
        }
        
        return new String(chars).intern();
    }
}
