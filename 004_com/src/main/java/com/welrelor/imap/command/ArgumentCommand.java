/*
 * Parses a command's declared arguments from the context's tokenizer and passes them to the
 * subclass's run method. Each TokenParser in the argument list consumes tokens in list order and
 * yields one value, and the values are collected in that same order so run can read them by index.
 * A parse failure, or tokens left over after the last parser, produces a reply line ending with
 * the usage text from toLine, and run is then not called.
 */
package com.welrelor.imap.command;

import com.welrelor.folders.ClientSession2;
import com.welrelor.folders.CommandContext;
import com.welrelor.folders.ImapConstants;
import com.welrelor.util.LogFacade;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

/**Superclass for commands accepting arguments.*/
abstract class ArgumentCommand extends Command implements Command2, ImapConstants
{
    /**
     * Returns true after replying to a malformed command, so the caller sees the same result as
     * for a handled one; otherwise returns whatever run returns.
     */
    public boolean execute(CommandContext context, ClientSession2 session) throws Exception
    {
        StringTokenizer tokens = context.getTokenizer();
        List params = getArguments();
        List values = new ArrayList();
        Iterator iterator = params.iterator();

        // The parser order sets both the token order expected on the line and the index each value
        // gets in the list passed to run.
        while (iterator.hasNext()) {
            TokenParser arg = (TokenParser) iterator.next();
            try {
                Object value = arg.parse(tokens);
                values.add(value);
            }
            catch (Throwable t) {
                // Any Throwable from a parser, not only an Exception, stops parsing at the first
                // bad argument; its message is logged and echoed to the client followed by the
                // usage line.
                String message = t.getMessage() + strings[1] + toLine();
                LogFacade.logError(31, message, t);
                session.writeLine(message);
                return true;
            }
        }

        // Tokens left after the last parser mean too many arguments, and the command is rejected
        // rather than the extra tokens being ignored.
        if (tokens.hasMoreTokens()) {
            session.writeLine(strings[0] + toLine());
            return true;
        }
        else {
            return run(context, session, values);
        }
    }

    /**
     * Receives the parsed values in the order of getArguments; implementations cast each element
     * to the type its parser returns.
     */
    protected abstract boolean run(CommandContext context, ClientSession2 session, List args) throws Exception;

    static private String[] strings = new String[] {
            decode(toKeyChars("")),
            decode(toKeyChars("")) };

    /**
     * Returns the characters of the given string, XOR-ing the first character with a fixed mask
     * only when the string has fewer than two characters.
     */
    static private char[] toKeyChars(String hex)
    {
        char[] data = hex.toCharArray();
        if (data.length < 2)
            data[0] ^= 0x7d;
        return data;
    }

    /**Decodes a string constant by XOR with a repeating five-value key.*/
    static private String decode(char[] data)
    {
        int count = data.length;
        for (int i = 0; i < count; i++) {
            int key;
            // The key repeats with period five, so indexes 2 and 7 both use the third key because
            // 2 % 5 and 7 % 5 are both 2.
            switch (i % 5) {
                case 0:
                    key = 60;
                    break;
                case 1:
                    key = 63;
                    break;
                case 2:
                    key = 106;
                    break;
                case 3:
                    key = 61;
                    break;
                default:
                    key = 125;
                    break;
            }
            data[i] ^= key;
        }
        // Interning lets equal decoded constants share one String instance.
        return new String(data).intern();
    }
}
