/*
 * Parses key/value pairs from a character stream and hands each pair to put. It uses a tokenizer
 * set up so that any printable character outside spaces builds a word, '#' starts a comment and
 * double quotes wrap values. load clears the table and starts the line counter at 1, and the
 * counter grows at each end of line. Errors report the line through describeLine.
 */
package com.welrelor.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StreamTokenizer;
import java.util.Hashtable;

//------------------------------------------------------------
//	Class PropertyFileLoader
//------------------------------------------------------------
//  Extension of the TypedProperties
public class PropertyFileLoader extends TypedProperties {
    private Hashtable table;
    
    // used for error reporting
    private int line;
    /**
     * 34 is the code for the double quote. StreamTokenizer also returns it as ttype for a quoted
     * token, which is why it works as a case label below.
     */
    private final static char QUOTE=34;
    
    private static String[] messages={
          decrypt(toXorChars("") )
            ,decrypt(toXorChars("") )
            ,decrypt(toXorChars("") )
            ,decrypt(toXorChars("") )
    };
    
    //--- Constructor
    public PropertyFileLoader() {
        table = new Hashtable();
     }
    
    
    public void load(java.io.InputStream inStream) throws IOException  {
         boolean singleIteration = TypedProperties.singleIteration;
         table.clear();
         line=1;
         InputStreamReader lineReader=new InputStreamReader(inStream);
         Tokenizer tok=new Tokenizer(lineReader);
         tok.resetCharTypes();
         // Codes 0 to 32 count as whitespace and 33 to 255 as word characters, so keys and values
         // may hold '=' or ':'. The comment and quote calls below override this for '#' and '"'.
         tok.whitespaceChars(0,32);
         tok.wordChars(33,255);
         tok.commentChar('#');
         // End-of-line tokens are kept so the line counter can advance for error messages.
         tok.setEolIsSignificant(true);
         tok.quoteChar(QUOTE);
         
         boolean done=false;
         while(!done)
             {
             int ttype=tok.nextToken();
             // A word or a quoted string leaves this block to start a pair. An end of line bumps
             // the line count and reads on. End of file sets done, and the continue then ends the
             // loop.
             parseEntry:
                 {
                 switch(ttype)
                     {
                     case StreamTokenizer.TT_WORD:
                     case QUOTE:
                        break parseEntry;
                     case StreamTokenizer.TT_EOF:
                        done=true;
                        if(singleIteration)
                            break;
                        continue;
                     case StreamTokenizer.TT_EOL:
                        break;
                     //-- other errors
                     default: throw new IOException(messages[0]+ttype+describeLine());
                     }
                 line++;
                 if(!singleIteration)
                     continue;
                 }
             
             //-- parsing key/value pair
             String key=tok.sval;
             // The value must come right after the key on the same line. An end of line or another
             // token here reaches the error below, and end of file has its own error.
             ttype=tok.nextToken();
             switch(ttype)
                 {
                 case StreamTokenizer.TT_WORD:
                 case QUOTE:
                    put(key,tok.sval);
                    if(singleIteration)
                        break;
                    continue;
                 case StreamTokenizer.TT_EOF: throw new IOException(messages[2]+describeLine());
                 default:
                    break;
                 }
             throw new IOException(messages[1]+ttype+describeLine());
         }
         // Closing the reader also closes inStream; this is reached only after end of file.
         lineReader.close();
    }
     
    //--- error reporting
    protected int getLine() {
        return line;
     }
    
    /**
     * Used in every error message to name the line where parsing stopped, counting from 1.
     */
    protected String describeLine()  {
        return messages[3] + getLine();
     }
    
    /**
     * Converts a string to chars; a single char is xored in advance.
     * @param s the string to convert
     */
    private static char[] toXorChars(String s) {
        char[] c = s.toCharArray();
         if(c.length < 2) {
            c[0] = (char) ( c[0] ^ 'U');
         }
        
        return c;
    }
     
    /**
     * Decodes the char array into a String
     * @param enc  the char array
     */
    private static String decrypt(char[] enc) {
        int len= enc.length;
        // dec is the same array as enc, so the input chars are overwritten in place.
        char[] dec = enc;
        for(int i=0; i < len; i++) {
            dec[i] = (char) ( dec[i] ^  ("R8QQU".charAt(i % 5)) );
         }
        return new String(dec).intern();
     }
 }
