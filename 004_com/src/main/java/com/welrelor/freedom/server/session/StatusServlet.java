package com.welrelor.freedom.server.session;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Writes a fixed set of text lines in response to GET requests.
 */
public class StatusServlet extends HttpServlet { 
	private static final String contentType;
	private static String[] lines;
	
	static {
		contentType = xorToString(toXorChars("")); 
		lines = new String[] {
			xorToString(toXorChars("")), 
			xorToString(toXorChars("")), 
			xorToString(toXorChars("")),
			xorToString(toXorChars("")),
			xorToString(toXorChars(""))
		};
	}
	
    public void init()
        throws ServletException {
    }

    public void doGet(
        HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {
        response.setContentType(contentType);
        PrintWriter out = response.getWriter();
        out.println(lines[4]);
        out.println(lines[3]);
        out.println(lines[0]);
        out.println(lines[2]);
        out.println(lines[1]);
    }

    public void destroy() {
    }
    
	// Decodes an obfuscated string constant (first step).
	private static char[] toXorChars(String s) {
		char[] a = s.toCharArray();
		if (a.length < 2) a[0] = (char)(a[0] ^ 'I');
		return a;
	}
	
	// Decodes an obfuscated string constant with a repeating five-character key.
	private static String xorToString(char[] a) {
		for (int b=a.length,c=0; c<b; c++) {
			switch (c % 5) {
				case 0:
					a[c] = (char)(a[c] ^ '=');
					break;
				case 1:
					a[c] = (char)(a[c] ^ 'R');
					break;
				case 2:
					a[c] = (char)(a[c] ^ ']');
					break;
				case 3:
					a[c] = (char)(a[c] ^ '`');
					break;
				default:
					a[c] = (char)(a[c] ^ 'I');
			}
		}
		return new String(a).intern();	
	}
}
