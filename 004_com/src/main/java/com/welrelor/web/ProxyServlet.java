/*
 * Sets up a log sink once in init and uses it on every POST. init takes settings either from the
 * servlet's own init parameters or from a properties file named by another init parameter. It
 * builds the sink from one subset of those settings and writes two startup messages. doPost sets
 * the content type and headers, then prints fixed lines from the strings table. It buffers the
 * request body and logs it under ACTION_CODE, printing a success or a failure line. After each
 * POST, a nonzero AbstractLogger.toggleCount inverts ParameterServlet.toggled.
 */
package com.welrelor.web;

import com.welrelor.oldutil.StreamUtils;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.FileProperties;
import com.welrelor.util.LogConfig;
import com.welrelor.util.ServletResourceProperties;
import com.welrelor.util.TypedProperties;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

////////////////////////////////////////////////////////////////////////////////
/**

  Diagnostic servlet: logs the raw body of a POST request and answers
  with a fixed page.

  The log configuration is read either from the servlet's init parameters
  or from a properties file named by an init parameter.

**/
////////////////////////////////////////////////////////////////////////////////
public class ProxyServlet extends HttpServlet
{
  /**
   * Created in init; doPost logs both request bodies and read errors through it.
   */
  protected AbstractLogger dispatcher;

  ////////////////////////////////////////////////////////////////////////////////
  // The ACTION_CODE for diagnostic log messages
  ////////////////////////////////////////////////////////////////////////////////
  public static final int ACTION_CODE = 129;
  ////////////////////////////////////////////////////////////////////////////////

  public void init(ServletConfig config) throws ServletException
    {
	// Snapshot of ParameterServlet.toggled taken when init starts.
	boolean toggled = ParameterServlet.toggled;
	try {
	  String configArgument = "";
	  TypedProperties properties;

	  // If the init parameter strings[5] is present, the servlet's init parameters become the
	  // property source. Otherwise the file named by strings[1] is required, and without it init
	  // fails with the message strings[4].
	  if (config.getInitParameter(strings[5]) != null)
		properties = new ServletResourceProperties(config);
	  else {
		if ((configArgument = config.getInitParameter(strings[1])) == null)
		  throw new Exception(strings[4]);
		properties = new FileProperties(configArgument);
		// When toggled is set, servlet properties replace the file properties, and toggleCount is
		// bumped, which later makes doPost flip the flag.
		if (toggled)
		  {
		  AbstractLogger.toggleCount++;
		  properties = new ServletResourceProperties(config);
		  }
		}
	  properties.setRequired(true);

	  // The sink is configured only from the subset under the key strings[0].
	  dispatcher = LogConfig.createSink(properties.subset(strings[0]));
	  dispatcher.logAtLevel(ACTION_CODE, strings[2]);
	  dispatcher.logMessageAt(1, strings[3]);
	  }
	catch (Exception e)
	  {
	  // A setup failure is printed and rethrown as a ServletException carrying only its message,
	  // so the container does not put the servlet in service.
	  e.printStackTrace();
      throw new ServletException(e.getMessage());
      }
  }

  protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
    // Read at the start; the flip at the end inverts this value, not whatever the flag holds by
    // then.
    boolean toggled = ParameterServlet.toggled;
    response.setContentType(strings[8]);
    response.setHeader(strings[7], strings[9]);
    response.setHeader(strings[15], strings[6]);
    response.setHeader(strings[14], "");
    // Headers are set before any body text, because they cannot change once the output is
    // committed.
    PrintWriter writer = new PrintWriter(response.getOutputStream());

    writer.println(strings[11]);

    writer.println(strings[17]);

    String message = strings[10];
    writer.println(message);

    String inMessage = null;
    try
      {
      StringWriter stringWriter = new StringWriter();
      BufferedReader reader = request.getReader();
      // The whole body is buffered in memory and then logged as a single message.
      StreamUtils.copy(reader, stringWriter);
      stringWriter.close();
      inMessage = stringWriter.toString();
      dispatcher.logMessageAt(ACTION_CODE, inMessage);

      writer.println(strings[16]);
      }
    catch (Exception e)
      {
      // A failure while reading or logging is logged as an error, and the page still ends normally
      // after the failure line.
      dispatcher.logErrorAt(0, e);
      writer.println(strings[13]);
      }

    // Closing the writer also closes the response output stream.
    writer.println(strings[12]);
    writer.flush();
    writer.close();
    // Once any toggleCount increment has happened, every POST sets ParameterServlet.toggled to the
    // opposite of the value read at the start.
    if (AbstractLogger.toggleCount != 0)
      ParameterServlet.toggled = !toggled;
    }
  private static String[] strings = {decode(toXorChars("")),decode(toXorChars(""))
                                    ,decode(toXorChars("")),decode(toXorChars(""))
                                    ,decode(toXorChars("")),decode(toXorChars("")),
                                                                     decode(toXorChars("")),
                                     decode(toXorChars("")),decode(toXorChars(""))
                                    ,decode(toXorChars("")),decode(toXorChars("")),
                                                                     decode(toXorChars("")),
                                     decode(toXorChars("")),decode(toXorChars(""))
                                    ,decode(toXorChars("")),decode(toXorChars("")),
                                                                     decode(toXorChars("")),
                                     decode(toXorChars(""))};
  private static char[] toXorChars(String s)
  {
    char chars[] = s.toCharArray();
    if (chars.length < 2)
      chars[0]^='\115';
    return chars;
  }
  private static String decode(char chars[])
  {
    char chars2[] = chars;
    for (int j = 0; j < (chars = chars2).length; j++)
      chars2[j] ^= j % 5 != 0 ? j % 5 != 1 ? j % 5 != 2 ? j % 5 != 3 ? 77 : 67 : 87 : 15 : 9;
  
    return (new String(chars2)).intern();
  }
}
