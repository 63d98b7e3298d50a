/*
 * Handles a challenge-response login inside a session that has already reached an OK result. The
 * constructor names the command and registers one quoted-token item, so the parsed list given to
 * apply holds that token first. apply compares the token with a fixed keyword. On a match it
 * writes a base64 challenge, reads one reply line, splits it into a user name and a signature, and
 * compares that signature with one computed from the challenge and the user's configured key; the
 * session is connected to the user only when the two are equal. Any other token gets a BAD reply.
 */
package com.welrelor.mail.command;

import com.welrelor.freedom.common.FreedomSecurityException;
import com.welrelor.mail.imap.CommandContext;
import com.welrelor.mail.imap.ImapSession;
import com.welrelor.mail.imap.ListParseException;
import com.welrelor.mail.mime.MessageIdGenerator;
import com.welrelor.util.Base64;
import com.welrelor.util.Log;
import com.welrelor.util.StringUtils;

import java.util.List;

class AuthLoginCommand extends AuthenticatedCommand {
	
	/**
	 * Built once at class initialisation by prepareChars then decodeChars, before any constructor
	 * runs, so the constructor and apply can index it freely; the constructor uses entries 0 and
	 * 1, and apply uses entries 2 to 13 for the keyword, reply prefixes and log and error texts.
	 */
	private static String[] encodedStrings = {
		decodeChars(prepareChars("")),//codIndex:0
		decodeChars(prepareChars("")),//codIndex:1
		decodeChars(prepareChars("")),//codIndex:2
		decodeChars(prepareChars("")),//codIndex:3
		decodeChars(prepareChars("")),//codIndex:4
		decodeChars(prepareChars("")),//codIndex:5
		decodeChars(prepareChars("")),//codIndex:6
		decodeChars(prepareChars("")),//codIndex:7
		decodeChars(prepareChars("")),//codIndex:8
		decodeChars(prepareChars("")),//codIndex:9
		decodeChars(prepareChars("")),//codIndex:10
		decodeChars(prepareChars("")),//codIndex:11
		decodeChars(prepareChars("")),//codIndex:12
		decodeChars(prepareChars(""))//codIndex:13
	};
	
    /**
     * Adds a single quoted-token parser, so apply reads the parsed argument as list.get(0).
     */
    AuthLoginCommand() {
        name = encodedStrings[0];
        getItems().add( new QuotedTokenParser(encodedStrings[1]) );
    }
    
    /**
	 * Challenge-response login: sends a base64 challenge, reads back the base64
	 * encoded user name and signature, and compares that signature with the one
	 * computed from the challenge and the stored user key.
	 * @param ctx 控制上下文
	 */
    @Override
    public boolean apply( CommandContext ctx, ImapSession session, List list )
		throws Exception {
		// Copied once from the shared FetchCommand2 flag, so the whole exchange sees one value
		// even if the flag changes meanwhile.
		boolean debug = FetchCommand2.sDebug;
		// Matching ignores case; an argument that is not the keyword skips the exchange and falls
		// through to the BAD reply at the end.
		if(((String) list.get(0)).equalsIgnoreCase(encodedStrings[13])) {
			// The challenge is built from the listener's host and kept unencoded, because the
			// server signature is later computed from this same raw value.
			String challenge = MessageIdGenerator.generateMessageId( session.getListener().getHost() );//生成MessageId
			String encodedChallenge = Base64.encode(challenge);//编码
			session.getWriter().println( encodedStrings[6]
					+ encodedChallenge );
			// Blocks until the client sends one line; the raw base64 text is logged at level 32
			// before decoding and the decoded text at level 31 after.
			String decodedResponse = session.getReader().readLine();//读取客户端响应
			Log.logLevel( 32, encodedStrings[12] + decodedResponse );
			decodedResponse = Base64.decodeToString( decodedResponse );//解码
			Log.logLevel( 31, encodedStrings[3] + decodedResponse );
			
			// The decoded reply must be "user signature" and only the first space splits it, so
			// "bob a b" gives user bob and signature "a b"; with no space the second element is
			// null and a ListParseException ends the command.
			String [] split = StringUtils.splitAtFirstIndex(decodedResponse, ' ');
			if (split[1] == null) {
				throw new ListParseException(encodedStrings[7]);
			}
			
			String username = split[0];//username
			String clientSignature = split[1];//client signature
			
			// A user with no configured key cannot log in; the exception text names the user and
			// the remote host.
			String key = session.getConfig().getUserKey(username);
			if( key == null ) {
				throw new FreedomSecurityException( encodedStrings[9],
						encodedStrings[10] + username	
						+ encodedStrings[8] + session.getRemoteHost() + "" );
			}
			
			// Derived from the same challenge and the stored key, so a client reply matches only
			// if it was computed from that key.
			String serverSignature = MessageIdGenerator.computeSignature(challenge, key);//生成服务器签名
			Log.logLevel( 31, encodedStrings[2] + serverSignature + encodedStrings[5] + clientSignature);

			// Exact, case-sensitive String comparison; a mismatch skips connectServer and reaches
			// the FreedomSecurityException that names the user and host.
			if( serverSignature.equals( clientSignature ) ) {
				session.connectServer( username );
				session.sendOk(this);
				if( !debug ) {
					if( debug ) {
						session.sendBad( ctx.getCommand(), encodedStrings[4] );
						return true;
					}
					return true;
				}
			}
			throw new FreedomSecurityException( encodedStrings[9], encodedStrings[11]
					+ username + encodedStrings[8] + session.getRemoteHost() + "" );
		}
		// Reached only when the argument is not the login keyword.
		session.sendBad( ctx.getCommand(), encodedStrings[4] );
		return true;
	}
	
	/**
	 * Turns the literal into a char array; for a one-character literal the first char is xored
	 * with 0x5c here and again with 0x5 in decodeChars, so it ends up xored with 0x59.
	 */
	private static char[] prepareChars(String s) {
	    char c[] = s.toCharArray();
	    if (c.length < 2) {
	      c[0] = (char)(c[0] ^ 0x5c);
	    }
	    return c;
	  }
	  
	  /**
	   * Xors each char in place with one of five values picked by position mod 5, so positions 0,
	   * 5 and 10 use 0x5 and position 4 uses 0x5c; the passed array itself is altered, and the
	   * result is interned so equal texts share one String instance.
	   */
	  private static String decodeChars(char[] e) {
	    int i = 0;
	    char[] c = e;
	    for (int n=0,l=(c = c).length;n<l;n++) {
	      switch (i % 5) {
	        case 0:
	          c[n] ^= 0x5;
	          break;
	        case 1:
	          c[n] ^= 0x22;
	          break;
	        case 2:
	          c[n] ^= 0x26;
	          break;
	        case 3:
	          c[n] ^= 0xD;
	          break;
	        case 4:
	          c[n] ^= 0x5c;
	          break;
	      }
	      i++;
	    }
	    return new String(e).intern();
	  }
}
