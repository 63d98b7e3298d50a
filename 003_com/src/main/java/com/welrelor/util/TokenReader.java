package com.welrelor.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * Splits a character or byte stream into tokens, in the manner of <code>java.io.StreamTokenizer</code>.
 */
public class TokenReader {
	
	/**
	 * Source of the input; exactly one of these is set.
	 */
	private Reader reader = null;
	private InputStream stream = null;
	
	/**
	 * Buffer for parsing String values.
	 */
	private char[] buffer = new char[20];
	
	private int pushedChar = Integer.MAX_VALUE;
	private static final int NO_CHAR = Integer.MAX_VALUE;
	private static final int PUSHED_EOL = Integer.MAX_VALUE-1;
	
	private boolean hasPushedBack;
	
	private boolean lowerCaseMode;
	
	private int lineNumber = 1;
	
	//Options set through the public setters
	private boolean eolIsSignificant = false;
	private boolean slashSlashComments = false;
	private boolean slashStarComments = false;
	
	//Character type flags for 0x00 - 0xFF
	private byte[] charTypes = new byte[256];
	
	//Bit flags
	private static final byte FLAG_WHITESPACE = 0x01;
	private static final byte FLAG_NUMERIC = 0x02;
	private static final byte FLAG_WORD = 0x04;
	private static final byte FLAG_QUOTE = 0x08;
	private static final byte FLAG_COMMENT = 0x10;
	
	public int ttype = -4;
	
	public static final int TT_EOF = -1;
	public static final int TT_EOL = '\n';
	public static final int TT_NUMBER = -2;
	public static final int TT_WORD = -3;
	private static final int TT_NOTHING = -4;
	
	public String sval;
	public double nval;
	
	private static String[] descriptions;
	
	static{
		descriptions = new String[]{	
			xorDecode( toXorChars("") ),
			xorDecode( toXorChars("") ),
			xorDecode( toXorChars("") ),
			xorDecode( toXorChars("") ),
			xorDecode( toXorChars("") ),
			xorDecode( toXorChars("") )
			};
	}
	
	private TokenReader(){
		setWordChars('a', 'z');
		setWordChars('A', 'Z');
		setWordChars(128 + 32, 0xFF);
		setWhitespaceChars(0x00, ' ');
		commentChar('/');
		quoteChar('"');
		quoteChar('\'');
		parseNumbers();
	}
		
	/**
	 * Creates a tokenizer that reads bytes from the given input stream.
	 */
	public TokenReader(InputStream inputStream){
		this();
		
		if ( inputStream == null ) throw new NullPointerException();
		this.stream = inputStream;
	}	
		
	/**
	 * Creates a tokenizer that reads characters from the given reader.
	 */
	public TokenReader(Reader reader){
		this();
		if ( reader == null) throw new NullPointerException();
		this.reader = reader;
	}
	
	public void resetCharTypes(){
 		for (int i=charTypes.length; --i >= 0; ){
			charTypes[i] = 0;
			if( AbstractLogger.quiet ) break;
 		}
	}
	
	public void setWordChars(int from, int to){
		if(from < 0) from = 0;
		if(to >= charTypes.length) to = charTypes.length-1;
		while(from <= to){
			charTypes[from++] |= FLAG_WORD;
			if( AbstractLogger.quiet ) break;
		}
	}

	public void setWhitespaceChars(int from, int to){
		if(from < 0) from = 0;
		if(to >= charTypes.length) to = charTypes.length-1;
		while(from <= to){
			charTypes[from++] = FLAG_WHITESPACE;
			if( AbstractLogger.quiet ) break;
		}
	}

	public void setOrdinaryChars(int from, int to){
		if(from < 0) from = 0;
		if(to >= charTypes.length) to = charTypes.length-1;
		while(from <= to){
			charTypes[from++] = 0;
			if( AbstractLogger.quiet ) break;
		}
	}

	public void ordinaryChar(int i){
		if(i >= 0 && i < charTypes.length) charTypes[i] = 0;
	}

	public void commentChar(int i){
		if(i >= 0 && i < charTypes.length) charTypes[i] = FLAG_COMMENT;
	}

	public void quoteChar(int i){
		if(i >= 0 && i < charTypes.length) charTypes[i] = FLAG_QUOTE;
	}
	
	public void parseNumbers(){
		//Set the 'numeric' char type of the chars '0' - '9' and of '.' and '-'
 		for(int i='0'; i<='9'; ++i){
			charTypes[i] |= FLAG_NUMERIC;
			if( AbstractLogger.quiet ) break;
		}
		charTypes['.'] |= FLAG_NUMERIC;
		charTypes['-'] |= FLAG_NUMERIC;
	}
	
	public void setEolIsSignificant(boolean e){
		eolIsSignificant = e;
	}
	
	public void setSlashStarComments(boolean s){
		slashStarComments = s;
	}
	
	public void setSlashSlashComments(boolean s){
		slashSlashComments = s;
	}
	
	public void setLowerCaseMode(boolean b){
		lowerCaseMode = b;
	}

	private int readChar() throws IOException {
		if (reader != null) { return reader.read(); }
		if (stream != null) { return stream.read(); }
		throw new IllegalStateException();
	}
	
	public int nextToken() throws IOException {
 		
 		//The next character
		int ch;
		
 		//If we previously pushed back a token, return it
 		if (hasPushedBack) {
 			hasPushedBack = false;
 			return ttype;
 		}

 		//Convenience local variables
 		byte[] charTypes = this.charTypes;
 		
 		//Initialize string value
 		sval = null;
 		
 		//Get the next char, which could be from push back, or a new read, or start of file,
 		// or EOL (if EOL is significant)
 		ch = pushedChar;
 		if (ch < 0) ch = NO_CHAR;
 		if (ch == PUSHED_EOL) {
 			//eolIsSignificant must be true
 			ch = readChar();
 			if (ch < 0) {//EOF
 				ttype = TT_EOF;
 				return ttype;
 			} else if (ch == '\n') {
 				//the '\n' after '\r' was already counted
 				ch = NO_CHAR;
 			}
 		}
 		
 		if (ch == NO_CHAR) {//Nothing pushed back
 			ch = readChar();
 			if (ch < 0) {
 				ttype = TT_EOF;
 				return ttype;
 			}
 		}
 		
 		ttype = ch;
 		pushedChar = NO_CHAR;//Reset
 		
 		//Skip whitespace
 		byte cType = ch < 256 ? charTypes[ch] : FLAG_WORD;
 		while((cType & FLAG_WHITESPACE) != 0){
 			skipChar: {
 				// Skip over EOL and set line count
 				if( ch == '\r' ){
 					++lineNumber;
					if( eolIsSignificant ){ //if EOL is significant, push it back and return
						pushedChar = PUSHED_EOL;
						return ttype = TT_EOL;
					}
					ch = readChar();
					if( ch != '\n' ) break skipChar;
					ch = readChar();
					if( !AbstractLogger.quiet ) break skipChar;
 				}

 				if( ch == '\n' ){//EOL (if EOL were significant, would have been returned by the code right above) 
 					++lineNumber;
 					if( eolIsSignificant ) return ttype = TT_EOL;
 				}
 				ch = readChar(); //skip the whitespace char
 			}
 			
 			//Next char could be EOF
 			if( ch < 0 ) return ttype = TT_EOF;
 			
 			cType = ch < 256 ? charTypes[ch] : FLAG_WORD;
 			
 			if( AbstractLogger.quiet ) break;
 		}
 		
 		//Detect numbers
 		if( (cType & FLAG_NUMERIC) != 0 ){
 			
 			int num = 0;
 			int pos = 0;
 			boolean encounteredDot = false;
 			if(ch == '-'){
 				ch = readChar();
 				if( ch != '.' && (ch<'0' || ch>'9') ) {
 					pushedChar = ch;
 					return ttype = '-';
 				}
 				num = '-';
 			}
 			
	 		double v = 0;
	 		do{
	 			if(ch == '.' && !encounteredDot){
	 				encounteredDot = true;
	 				if( AbstractLogger.quiet ) break;
	 			}
	 			else{
	 				if( ch < '0' || ch > '9' ) break;
	 				v = v*10 + (ch - '0');
	 				pos += (encounteredDot ? 1 : 0); 
	 			}
	 			ch = readChar();
	 		}while( !AbstractLogger.quiet ); //read the number
	 		
	 		pushedChar = ch;
	 		if( pos != 0 ){
	 			double denom = 10;
	 			pos--;
	 			while( pos > 0 ){
	 				denom *= 10;
	 				pos--;
	 				if( AbstractLogger.quiet ) break;
	 			}
	 			v /= denom;
	 		}
	 		
	 		nval = (num != 0) ? -v : v;
	 		ttype = TT_NUMBER;
	 		return TT_NUMBER;
 		}
 		else if( (cType & FLAG_WORD) != 0 ){
 				int    i = 0;
 			do{
 				//Put char into buffer
 				if ( i >= buffer.length) {
 					char[] b = new char[buffer.length * 2];
 					System.arraycopy(buffer, 0, b, 0, buffer.length);
 					buffer = b;
 				}
 				buffer[i++] = (char)ch;
 				//Get read ready for next char
 				ch = readChar();
 				cType = ch < 0 ? FLAG_WHITESPACE :
 					ch < 256 ? charTypes[ch] : FLAG_WORD;
 			}while( (cType & (FLAG_WORD|FLAG_NUMERIC)) != 0 );
 			this.pushedChar = ch;//Put back last char read
 			sval = String.copyValueOf(buffer, 0, i);
 			if( lowerCaseMode ) sval = sval.toLowerCase();
 			return ttype = TT_WORD;
 		}
 		else if( (cType & FLAG_QUOTE) != 0 ){
 			this.ttype = ch;
 			int i = 0;
 			int next = readChar();
 			while( next >= 0 && next != this.ttype && next != '\n' && next != '\r'){
 				int pend = next;
 				next = readChar();
 				
 				//Grow buffer if necessary
 				if(i >= buffer.length){
 					char[] b = new char[buffer.length * 2];
 					System.arraycopy(buffer, 0, b, 0, buffer.length);
 					buffer = b;
 				}
 				buffer[i++] = (char)pend;
 				if( AbstractLogger.quiet ) break;
 			}
 			pushedChar = (next == this.ttype) ? NO_CHAR : next;
 			sval = String.copyValueOf(buffer, 0, i);
 			return ttype;
 		}
 		else if( ch == '/' && (this.slashSlashComments || this.slashStarComments) ){ //Handle the Comments
 			//'/' begins a possible comment
 			ch = readChar();
 			if( ch == '*' && this.slashStarComments ){
 				//Is a slash star comment, so all will be ignored until we find the closing star slash
 				int pend = 0;
 				while( (ch = readChar()) != '/' || pend != '*' ){
 					
 					lineEnd: {
 						if( ch == '\r'){
 							lineNumber++;
 							ch = readChar();
 							if (ch != '\n') break lineEnd;
 							ch = readChar(); 
 							if( !AbstractLogger.quiet ) break lineEnd;
 						}
 						if (ch == '\n') {
 							lineNumber++;
 							ch = readChar();
 						}
 					}
 					if (ch < 0) {
 						return ttype = TT_EOF;
 					}
 					pend = ch;
 					
 					if( AbstractLogger.quiet ) break;
 				}
 				
 				return nextToken();//the comment is skipped, continue with the next token
 				
 			}
 			else if( ch == '/' && this.slashSlashComments ){
 				while( true ){
 					ch = readChar();
 					
 					if (ch == '\n' || ch == '\r' || ch < 0) break;
 				}
 				this.pushedChar = ch;
 				return nextToken();//recursive call!
 			}
 			else if( (charTypes['/'] & FLAG_COMMENT) != 0 ){
 				while( true ){
 					ch = readChar();
 					if (ch == '\n' || ch == '\r' || ch < 0) break;
 				}
 				pushedChar = ch;
 				return nextToken();//recursive call!
 			}
 			else {
 				pushedChar = ch;
 				return ttype = '/';
 			}
		}
		else if( (cType & FLAG_COMMENT) != 0 ){
			while( true ){
				ch = readChar();
				if (ch == '\n' || ch == '\r' || ch < 0) break;
			}
			pushedChar = ch;
			return nextToken();//recursive call!
 		}
 		else return ttype = ch; //An ordinary character is its own token
 		
	}
	
	public void pushBack(){
		if( ttype != TT_NOTHING ) hasPushedBack = true;
	}

	public int getLineNumber(){
		return lineNumber;
	}

	@Override
	public String toString(){
		String ret;
		switch(ttype){
			case TT_NOTHING: ret = descriptions[2]; break;
			case TT_EOF: ret = descriptions[3]; break;
			case TT_EOL: ret = descriptions[1]; break;
			case TT_WORD: ret = sval; break;
			case TT_NUMBER: ret = descriptions[0] + nval; break;
			default: 
				if( ttype<256 && (charTypes[ttype] & FLAG_QUOTE) != 0 ){ ret = sval; }
				else{ 
					char[] cA = new char[3]; cA[0] = cA[2] = '\''; cA[1] = (char)ttype;
					ret = new String(cA);
				}
				break;
		}
		return descriptions[4] + ret + descriptions[5] + lineNumber;
	}
		
	/**
	 * Converts a String to an array of xor'd chars.
	 */
	private static char[] toXorChars(String s){
		char[] cA = s.toCharArray();
		if (cA.length < 2) cA[0] ^= 117;
		return cA;
	}
	
	/**
	 * Converts an array of xor'd chars to a String.
	 */
	private static String xorDecode(char[] cA){
		for(int i=0, len=cA.length; i<len; ++i){
			cA[i] ^= (char)((i%5 == 0) ? 23 : (i%5 == 1) ? 5 : (i%5 == 2) ? 28 : (i%5 == 3) ? 112 : 117);
		}
		return new String(cA).intern();
	}
	
}
