package com.welrelor.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

/**
 * Base implementation for a <code>ExtProperties</code> that loads
 * the data from an <code>InputStream</code>.
 */
public class BaseInputStreamProperties extends ExtProperties
{
	// variable data, cleared on each load
	private Hashtable variables = new Hashtable();
	// the current line no.
	private int currentLine;
	
	/**
	 * Load the content of the <code>InputStream</code> into this instance.
	 */
	public void load(InputStream stream) throws IOException
	{
		// Lines count from 1 and advance only on end-of-line tokens, so getCoordinates reports the
		// line of the token that failed.
		variables.clear();
		currentLine = 1;
		InputStreamReader reader = new InputStreamReader(stream);
		NoEscapeStreamTokenizer t = new NoEscapeStreamTokenizer(reader);
		// reset the syntax, so we may handle EOL's
		t.resetSyntax();
		// whitespaces are up to the ' ' sign (included)
		t.whitespaceChars(0, ' ');
		// consider the other characters as part of words
		t.wordChars('!', 255);
		// comments start with #
		t.commentChar('#');
		// allow for the understanding of the '\n' characters
		t.eolIsSignificant(true);
		final char QUOTE_CHAR = '"';
		t.quoteChar(QUOTE_CHAR);

		boolean eof = false;
		while ( ! eof )
		{
			int ttype = t.nextToken();
			switch ( ttype )
			{
				case NoEscapeStreamTokenizer.TT_WORD :
				// A quoted string reports the quote character as its type, with the text between
				// the quotes in sval.
				case QUOTE_CHAR :
					// a word is the property key
					String key = t.sval;
					// The value must follow its key on the same line, because an end of line here
					// is rejected as an unexpected value. So "a b c" on one line fails, while "a b
					// c d" yields two pairs.
					ttype = t.nextToken();
					switch ( ttype )
					{
						case NoEscapeStreamTokenizer.TT_WORD :
						case QUOTE_CHAR :
							// right side value
							String value = t.sval;
							put(key, value);
							break;
						case NoEscapeStreamTokenizer.TT_EOF :
							throw new IOException("Unexpected EOF" + getCoordinates());
						default :
							throw new IOException("Unexpected value ttype: " + ttype + getCoordinates());
					}
					break;
				case NoEscapeStreamTokenizer.TT_EOF :
					eof = true;
					break;
				case NoEscapeStreamTokenizer.TT_EOL :
					currentLine ++;
					break;
				default :
					throw new IOException("Unexpected key ttype: " + ttype + getCoordinates());
			}
		}
		// Closing the reader also closes the given stream.
		reader.close();
	}

	protected int getCurrentLine()
	{
		return currentLine;
	}
	
	/**
	 * Override this method to add some information to the exception messages.
	 * <p>&nbsp;<br>
	 * The default implementation returns the current line.
	 * </p>
	 */
	protected String getCoordinates()
	{
		return "line: " + getCurrentLine();
	}
}
