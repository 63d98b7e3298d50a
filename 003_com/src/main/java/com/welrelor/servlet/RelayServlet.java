/*
 * Takes POST bodies and writes each one to a logging sink on a dedicated channel. init loads
 * properties either from a file named by an init parameter or from the servlet config itself, then
 * creates the handler from one section with LogConfig.createSink. doPost sets fixed headers and
 * writes fixed lines of text around an outcome line. It reads the whole request body and logs it
 * at CHANNEL. doPost needs the handler that init creates.
 */
package com.welrelor.servlet;

import com.welrelor.oldutil.IoCopier;
import com.welrelor.oldutil.TNode;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.FileProperties;
import com.welrelor.util.LogConfig;
import com.welrelor.util.ServletProperties;
import com.welrelor.util.TypedProperties;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RelayServlet extends HttpServlet {
	
	/**
	 * Assigned only in init, and doPost uses it without a null check, so init must have succeeded.
	 */
	protected AbstractLogger handler;
	
	/**
	 * Level used for the start-up message and for every relayed body; 0x81 is 129.
	 */
	public static final int CHANNEL = 0x81;

	public RelayServlet() {
	}

	@Override
	public void init(ServletConfig config) throws ServletException {
		boolean prevTaken = ParameterServlet.ot;
		try {
			TypedProperties p;
			// Without that init parameter, the config comes from a file whose name is then
			// required. If ParameterServlet.ot is set, TNode.enabled is flipped and the servlet
			// config is used after all.
			if (config.getInitParameter(strings[4]) == null) {
				String filename = config.getInitParameter(strings[0]);
				if (filename == null)
					throw new Exception(strings[2]);
				p = new FileProperties(filename);
				if (prevTaken) {
					TNode.enabled = !TNode.enabled;
					p = new ServletProperties(config);
				}
			} else {
				p = new ServletProperties(config);
			}
			p.setRequired(true);
			handler = LogConfig.createSink(p.getSection(strings[3]));
			handler.logAtLevel(CHANNEL, strings[5]);
			handler.logMessageAt(1, strings[1]);
		} catch (Exception e) {
			// Every start-up failure, a missing filename included, is rethrown as a
			// ServletException carrying only the message, so the container does not put the
			// servlet in service.
			e.printStackTrace();
			throw new ServletException(e.getMessage());
		}
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		boolean prevTaken = ParameterServlet.ot;
		// Content type and headers are set before the output stream is obtained and written, since
		// they cannot change once the response is committed.
		response.setContentType(strings[17]);
		response.setHeader(strings[6], strings[10]);
		response.setHeader(strings[13], strings[9]);
		response.setHeader(strings[8], "");
		PrintWriter pw = new PrintWriter(response.getOutputStream());
		// Three fixed lines open the body and one closes it after the outcome line, whether
		// logging succeeded or not.
		pw.println(strings[14]);
		pw.println(strings[11]);
		pw.println(strings[7]);
		try {
			StringWriter sw = new StringWriter();
			// The whole body is read into one string, so it is logged as a single message.
			IoCopier.copyChars(request.getReader(), sw);
			sw.close();
			String text = sw.toString();
			handler.logMessageAt(CHANNEL, text);
			pw.println(strings[16]);
		} catch (Exception e) {
			// On failure the error is logged at level 0, and a failure line takes the place of the
			// success line.
			handler.logErrorAt(0, e);
			pw.println(strings[12]);
		}
		pw.println(strings[15]);
		pw.flush();
		pw.close();
		// When TNode.enabled is set, ParameterServlet.ot becomes the negation of the value it had
		// when this request started.
		if (TNode.enabled)
			ParameterServlet.ot = !prevTaken;
	}


	


	// strings
	private static String[] strings = {
		decodeString(toChars("")),
		decodeString(toChars("")),
		decodeString(toChars("")),
		decodeString(toChars("")),
		decodeString(toChars("")),
		decodeString(toChars("")),
		decodeString(toChars("")),
		decodeString(toChars("")),
		decodeString(toChars("")),
		decodeString(toChars("")),
		decodeString(toChars("")),
		decodeString(toChars("")),
		decodeString(toChars("")),
		decodeString(toChars("")),
		decodeString(toChars("")),
		decodeString(toChars("")),
		decodeString(toChars("")),
		decodeString(toChars("")),
	};


	private static char[] toChars(String s) {
		char[] a = s.toCharArray();
		if (a.length < 2)
			a[0] ^= 0x0b;
		return a;
	}

	private static String decodeString(char[] a) {
		int len = a.length;
		for (int i = 0; i < len; i++) {
			// Each char is XORed with one of five constants chosen by its index modulo 5.
			a[i] ^= (i%5==0?0x43:(i%5==1?0x2a:(i%5==2?0x5b:(i%5==3?0x28:0x0b))));
		}
		return new String(a).intern();
	}

}
