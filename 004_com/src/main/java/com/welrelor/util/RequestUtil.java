package com.welrelor.util;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * @brief Helpers for inspecting servlet requests and sessions.
 */
public class RequestUtil {

  public static final int NONE = 0;

  public static final int FIRST = 1;

  public static final int SECOND = 2;

  public static final int THIRD = 3;

  /**
   * Name of the header with the client's IP address. If the request has no
   * such header, the remote address is used instead.
   */
  public static String clientIpHeaderName;

  static private String[] strings = new String[] {
      xorToString(toXorChars("")),
      xorToString(toXorChars("")), xorToString(toXorChars("")),
      xorToString(toXorChars("")), xorToString(toXorChars("")),
      xorToString(toXorChars("")), xorToString(toXorChars("")),
      xorToString(toXorChars("")), xorToString(toXorChars("")),
      xorToString(toXorChars("")), xorToString(toXorChars("")),
      xorToString(toXorChars("")), xorToString(toXorChars("")),
      xorToString(toXorChars("")), xorToString(toXorChars("")),
      xorToString(toXorChars("")), xorToString(toXorChars("")),
      xorToString(toXorChars("")), xorToString(toXorChars("")),
      xorToString(toXorChars("")), xorToString(toXorChars(""))
  };

  static {
    clientIpHeaderName = xorToString(toXorChars(""));
  }

  /**
   * @brief Render the content of a request as a string.
   * @param request
   *          The request to be rendered
   * @return The request, as a string
   */
  public static String dumpRequest(
      HttpServletRequest request)
  {
    return dumpRequestExcept(request, null);
  }

  /**
   * @brief Render all attributes of a session, one per line.
   * @param session
   *          The session to be rendered
   * @return The session attributes, as a string
   */
  public static String dumpSession(
      HttpSession session)
  {
    StringBuffer msg = new StringBuffer();
    Enumeration keys = session.getAttributeNames();
    while (keys.hasMoreElements()) {
      String key = (String) keys.nextElement();
      Object val = session.getAttribute(key);
      msg.append(key + strings[10] + val + "\n");
    }
    return msg.toString();
  }

  /**
   * @brief Render all headers of a request with their values.
   * @param request
   *          The request whose headers are rendered
   * @return The headers, as a string
   */
  public static String dumpHeaders(
      HttpServletRequest request)
  {
    StringBuffer msg = new StringBuffer();
    Enumeration headerNames = request.getHeaderNames();
    while (headerNames.hasMoreElements()) {
      String name = (String) headerNames.nextElement();
      msg.append('[');
      msg.append(name);
      msg.append(strings[8]);
      Enumeration e = request.getHeaders(name);
      while (e.hasMoreElements()) {
        msg.append((String) e.nextElement());
        msg.append(strings[9]);
      }
    }
    return msg.toString();
  }

  /**
   * @brief Render the content of a request as a string, optionally not logging
   *        certain fields. This let you make sure secret fields and the like
   *        don't get sent to the log.
   * @param request
   *          The request to be rendered
   * @param exceptList
   *          A list of param names to leave out.
   * @return The request, as a string
   */
  public static String dumpRequestExcept(
      HttpServletRequest request, String[] exceptList)
  {
    StringBuffer msg = new StringBuffer();
    msg.append(strings[5] + request.getRemoteAddr());
    msg.append(strings[1]);
    msg.append(request.getRequestURI());
    msg.append(strings[0]);

    Enumeration e = request.getParameterNames();
    while (e.hasMoreElements()) {
      String name = (String) e.nextElement();
      msg.append(name);
      msg.append(strings[3]);

      boolean chkDone = false;
      if (exceptList != null) {
        for (int i = 0; i < exceptList.length; i++) {
          if (name.equals(exceptList[i])) {
            msg.append(strings[2]);
            chkDone = true;
          }
        }
      }
      if (!chkDone) {

        String[] paramVals = request.getParameterValues(name);
        for (int j = 0; j < paramVals.length; j++) {
          if (j > 0) {
            msg.append(strings[4]);
          }
          msg.append(paramVals[j]);
        }
      }
      msg.append('\n');
    }
    return msg.toString();
  }

  /**
   * @brief Given a request, parse out the component numbers of the version
   *        found in one of its headers.
   * @param request
   *          The request to be examined
   * @return The parsed version, or 0.0.0.0 if none could be found.
   */
  public static Version parseVersionHeader(
      HttpServletRequest request)
  {
    try {
      String header = request.getHeader(strings[7]);
      int idx = header.indexOf(strings[6]);
      if (idx == -1)
        return new Version(0, 0, 0, 0);
      // The version starts 4 characters after the marker and ends at ';'
      String verStr = header.substring(
          idx + 4,
          header.indexOf(';', idx));
      return new Version(verStr);
    }
    catch (Throwable t) {
      AbstractLogger.getInstance()
          .logException(2, t);
    }
    return new Version(0, 0, 0, 0);
  }

  /**
   * @brief Classify the client by looking for known markers in a request
   *        header.
   * @param request The current request
   * @return FIRST, THIRD or SECOND for the first matching marker, otherwise
   *         NONE
   */
  public static int detectClientType(
      HttpServletRequest request)
  {
    String header = request.getHeader(strings[7]);

    if (header.indexOf(strings[6]) != -1)
      return FIRST;
    if (header.indexOf(strings[12]) != -1)
      return THIRD;
    if (header.indexOf(strings[11]) != -1)
      return SECOND;
    return NONE;
  }

  /**
   * @brief Set fixed headers on the given response. The set of headers
   *        depends on a request header when requested.
   * @param request
   *          The request object whose headers we inspect.
   * @param response
   *          The response object whose headers we set.
   * @param checkRequestHeader
   *          If set, the request header is checked to choose the headers.
   */
  public static void setResponseHeaders(
      HttpServletRequest request,
      HttpServletResponse response,
      boolean checkRequestHeader)
  {
    response.setHeader(strings[16], "");
    boolean added = false;
    if (checkRequestHeader) {
      String header = request.getHeader(strings[7]);
      if (header != null && header.indexOf(strings[6]) != -1) {
        added = true;
        response.setHeader(strings[20], strings[15]);
      }
    }
    if (!added) {
      response.setHeader(strings[20], strings[17]);
      response.setHeader(strings[19], strings[18]);
    }
  }

  /**
   * @brief Get remote IP address.
   * @param request
   *          Current request
   * @return The remote IP address
   */
  public static String getClientIp(
      HttpServletRequest request)
  {
    return getHeaderOrAddress(request, clientIpHeaderName);
  }

  /**
   * @brief Get the value from a given header. If it doesn't exist, get the IP
   *        instead.
   * @param request
   *          The current request
   * @param headerName
   *          The name of the header whose value is sought.
   * @return If present, that value. If there's no such header, the remote
   *         address
   */
  public static String getHeaderOrAddress(
      HttpServletRequest request,
      String headerName)
  {
    String addr = request.getHeader(headerName);
    if (addr != null) {
      return addr;
    }
    return request.getRemoteAddr();
  }

  /**
   * @brief Re-encode a request parameter.
   * @param request
   *          the request whose character encoding is used
   * @param param
   *          the string to re-encode
   * @return reencoded string, or the given string if re-encoding cannot be
   *         done
   */
  public static String reencodeParam(
      HttpServletRequest request,
      String param)
  {
    String reencodedStr = param;
    if (param != null) {
      try {
        String httpEncoding = request.getCharacterEncoding();
        if (httpEncoding == null)
          httpEncoding = strings[13];
        reencodedStr = new String(param
            .getBytes(httpEncoding), strings[14]);
      }
      catch (UnsupportedEncodingException e) {
        LogFacade.logError(2, e);
      }
    }
    return reencodedStr;
  }

  private static char[] toXorChars(
      String str)
  {
    final char XOR_KEY = 60;
    char[] chars = str.toCharArray();
    // fix one-character broken array
    if (chars.length < 2)
      chars[0] ^= XOR_KEY;
    return chars;
  }

  private static String xorToString(
      char[] cArr)
  {
    final char[] XOR_KEY = new char[] {
        114, 97, 20, 101, 60
    };
    int count = 0;
    for (int i = 0, limit = cArr.length; i < limit; i++) {
      cArr[i] ^= XOR_KEY[(count++) % XOR_KEY.length];
    }
    return new String(cArr).intern();
  }

}
