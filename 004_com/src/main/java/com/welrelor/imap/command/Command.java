/*
 * Base for the IMAP command handlers: it holds the command's text and its ordered list of
 * TokenParser arguments, and it offers shared helpers. toLine joins the text and each parser's
 * describe output into the usage line that ArgumentCommand appends to its error replies. readToken
 * and unquote handle quoted values, and resolveTarget chooses between the selected folder and a
 * newly opened one. accepts allows every connection state by default for subclasses to narrow, and
 * logging goes through the single Log instance returned by getOutput.
 */
package com.welrelor.imap.command;

import com.welrelor.folders.Checks;
import com.welrelor.folders.ClientSession2;
import com.welrelor.folders.CommandContext;
import com.welrelor.folders.ConnectionState;
import com.welrelor.folders.ImapConstants;
import com.welrelor.folders.Log;
import com.welrelor.folders.MailFolder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

/**Base class for all responders for each command.*/
abstract class Command implements Command2, ImapConstants
{
    /**
     * Command name set through setText; toLine appends it right after a fixed prefix.
     */
    protected String text;
    /**
     * Subclasses add parsers to this list in their constructors, and its order is the order in
     * which ArgumentCommand parses arguments.
     */
    private List arguments = new ArrayList();

    public void setText(String text)
    {
        this.text = text;
    }

    public String getText()
    {
        return this.text;
    }

    protected List getArguments()
    {
        return this.arguments;
    }

    /**
     * For text T and two parsers whose describe returns a and b, the result is the fixed prefix
     * followed by "T a b", with one space before each parser's description.
     */
    protected String toLine()
    {
        StringBuffer line = new StringBuffer(strings[3]);
        line.append(getText());
        Iterator iterator = getArguments().iterator();
        while (iterator.hasNext()) {
            TokenParser parser = (TokenParser) iterator.next();
            line.append(" ").append(parser.describe());
        }
        return line.toString();
    }

    public abstract boolean execute(CommandContext context, ClientSession2 session) throws Exception;

    /**
     * Allows every state; StateCommand and MultiStateCommand override this to restrict it.
     */
    public boolean accepts(ConnectionState state)
    {
        return true;
    }

    /**
     * Logs the context's command together with the client's remote host at info level; nothing is
     * sent to the client.
     */
    protected void reportError(CommandContext context, ClientSession2 session)
    {
        String message = context.getCommand() + strings[0] + session.getRemoteHost();
        getOutput().info(message);
    }

    /**
     * Reuses the selected folder when the session is in SELECTED state and its last tag equals the
     * requested name; otherwise opens the named folder through the store.
     */
    protected MailFolder resolveTarget(ClientSession2 session, String name, String tag) throws Exception
    {
        MailFolder folder = null;
        if (session.getState() == ConnectionState.SELECTED
                && session.getLastTag().equals(name)) {
            folder = session.getSelectedFolder();
        }
        else {
            folder = session.getStore().openFolder2(session.getLastLine(), name);
        }
        return folder;
    }

    public Log getOutput()
    {
        return Log.INSTANCE;
    }

    /**
     * Replaces the whole list, so parsers added through getArguments before this call no longer
     * belong to this command.
     */
    public void setArguments(List arguments)
    {
        this.arguments = arguments;
    }

    public boolean isRecordable()
    {
        return true;
    }

    /**
     * Reads one argument and rejoins a quoted value that the tokenizer split. Tokens are appended
     * with no separator between them, so with a tokenizer that splits on spaces the tokens "a and
     * b" return ab.
     */
    public static String readToken(StringTokenizer tokens)
    {
        // An empty tokenizer raises a RuntimeException here rather than returning null.
        if (!tokens.hasMoreTokens()) {
            throw new RuntimeException(strings[2]);
        }
        String token = tokens.nextToken();
        Checks.require(token.length() > 0);

        StringBuffer buffer = new StringBuffer(token);
        if (buffer.charAt(0) == '\"') {
            // The length-1 test stops a lone quote from counting as both the opening and the
            // closing quote; a first token that already ends in a quote needs no more tokens.
            while (buffer.length() == 1
                    || buffer.charAt(buffer.length() - 1) != '\"') {
                if (tokens.hasMoreTokens()) {
                    buffer.append(tokens.nextToken());
                }
                else {
                    // An opening quote with no closing quote before the tokens run out raises a
                    // RuntimeException.
                    throw new RuntimeException(strings[1]);
                }
            }
            // Only the two outer quotes are removed; a token with no leading quote is returned
            // unchanged.
            buffer.deleteCharAt(0);
            buffer.deleteCharAt(buffer.length() - 1);
        }
        return buffer.toString();
    }

    public String unquote(String value)
    {
        String result = value;
        // Empty input is returned as it is.
        if (value.length() == 0)
            return result;
        if (value.startsWith("")) {
            if (value.endsWith("")) {
                // A two-character value becomes a new empty string.
                if (value.length() == 2) {
                    result = new String();
                }
                else {
                    result = value.substring(1, value.length() - 1);
                }
            }
            else {
                getOutput().debug(strings[4]);
                // Null marks a value that failed the end check, after a debug log entry.
                result = null;
            }
        }
        return result;
    }

    static private String[] strings = new String[] {
            decode(toKeyChars("")),
            decode(toKeyChars("")),
            decode(toKeyChars("")),
            decode(toKeyChars("")),
            decode(toKeyChars("")) };

    static private char[] toKeyChars(String hex)
    {
        char[] data = hex.toCharArray();
        if (data.length < 2)
            data[0] ^= 0x62;
        return data;
    }

    /**Decodes a string constant by XOR with a repeating five-value key.*/
    static private String decode(char[] data)
    {
        int count = data.length;
        for (int i = 0; i < count; i++) {
            int key;
            // The key depends only on the position mod 5, so positions 3 and 8 share a key.
            switch (i % 5) {
                case 0:
                    key = 58;
                    break;
                case 1:
                    key = 60;
                    break;
                case 2:
                    key = 94;
                    break;
                case 3:
                    key = 70;
                    break;
                default:
                    key = 98;
                    break;
            }
            data[i] ^= key;
        }
        // Interning lets equal decoded constants share one String instance.
        return new String(data).intern();
    }
}
