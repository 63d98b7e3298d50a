/*
 * Servlet filter that, when the runtime configuration enables it, records each request and
 * response to a trace file per client address. On first use initialize reads the configuration
 * once. doFilter then wraps the request input and response output in tee streams, captures
 * response headers, runs the chain, and appends request headers, request body, captured response
 * headers and response body to the file from openEntry. An entry unused for longer than maxAge is
 * replaced by a new timestamped file. Each call clears the request context, the thread-local slot
 * and the connection engine in its finally block.
 */
package com.welrelor.freedom.folder;

import com.welrelor.freedom.user.ConnectionManager;
import com.welrelor.freedom.files.RuntimeContext;
import com.welrelor.util.LogFacade;
import com.welrelor.util.RequestUtil;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.StreamCopier;
import com.welrelor.util.TeeInputStream;
import com.welrelor.util.TeeOutputStream;
import com.welrelor.util.ThreadLocalMap;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

public class TraceFilter
    extends HttpServlet
    implements Filter {
  
  /**
   * Only stores the config; the runtime configuration is read lazily in initialize.
   */
  public void init(FilterConfig config) {
    filterConfig = config;
  }
  
  /**
   * The flag is set before the config is read, so if reading throws, later calls skip setup,
   * cacheDir stays null and tracing stays off.
   */
  private void initialize()
      throws Exception {
    if (initialized) return;
    initialized = true;
    
    // Tracing is on only when this boolean is true, and doFilter tests cacheDir for that. The
    // configured age is in seconds, so 30 becomes 30000 ms.
    if (RuntimeContext.getContext().getConfig().getBoolean(strings[11], false)) {
      cacheDir = RuntimeContext.getContext().getConfig().getString(strings[12]);
      new File(cacheDir).mkdirs();
      entries = new Hashtable();
      maxAge = RuntimeContext.getContext().getConfig().getLong(strings[13]) * 1000L;
    }
  }
  
  private TraceEntry openEntry(String host) {
    TraceEntry entry = (TraceEntry) entries.get(host);
    if (entry != null && entry.lastUsed < System.currentTimeMillis() -
        maxAge)
      entry = null;
    if (entry == null) {
      entry = new TraceEntry();
      entry.file = new File(cacheDir, strings[8] +
                            host.replace('.', '-') + '_' + new SimpleDateFormat(strings[9]).
                            format(new Date()) + strings[10]);
      entries.put(host, entry);
    }
    return entry;
  }

  public void doFilter(ServletRequest request,
                       ServletResponse response,
                       FilterChain chain) {
    // A nonzero breakFlag stops each header loop after its first header.
    int action = BaseDataFolder.breakFlag;
    try {
      com.welrelor.freedom.contactimport.RequestContext.clearContext();
      HttpServletRequest req = (HttpServletRequest) request;
      HttpServletResponse res = (HttpServletResponse) response;
      
      initialize();
      
      RequestContext cx = new RequestContext();
      cx.requestPath = RequestUtil.getClientIp(req);
      cx.handled = req.isSecure();
      
      // create trace i/o streams
      ByteArrayOutputStream baos = null;
      ByteArrayOutputStream traceOutputStream = null;
      Hashtable traceHeaderTable = null;
      TraceEntry entry = null;
      if (cacheDir != null) {
        entry = openEntry(cx.requestPath);
        baos = new ByteArrayOutputStream();
        // The tee copies into baos only the bytes that the downstream chain actually reads.
        final TeeInputStream traceIn =
            new TeeInputStream(req.getInputStream(), baos);
        req = new HttpServletRequestWrapper(req) {
          public ServletInputStream getInputStream() throws IOException {
            // Only the single-byte read is overridden, and InputStream's bulk reads fall back to
            // calling read() per byte, so every byte passes through the tee.
            return new ServletInputStream() {
              public int read()
                  throws IOException {
                return traceIn.read();
              }
            };
          }
        };
        traceOutputStream = new ByteArrayOutputStream();
        final TeeOutputStream traceOut =
            new TeeOutputStream(res.getOutputStream(),
                                traceOutputStream);
        // The anonymous wrapper below can capture only final locals, so this final alias and
        // traceHeaderTable refer to one table.
        final Hashtable traceHeaderTable2 = (traceHeaderTable =
            new Hashtable());
        res = new HttpServletResponseWrapper(res) {
          public ServletOutputStream getOutputStream()
              throws IOException {
            return new ServletOutputStream() {
              public void write(int b)
                  throws IOException {
                traceOut.write(b);
              } // write
            };
          } // getOutputStream

          // Method to save values from all of the add headers.
          public void addHeader(String name, String value) {
            super.addHeader(name, value);
            traceHeaderTable2.put(name, value);
          }

          // Method to save values from all of the set headers.
          public void setHeader(String name, String value) {
            super.setHeader(name, value);
            traceHeaderTable2.put(name, value);
          }

        };
      } // if
      
      cx.request = req;
      cx.response = res;
      // The context is published before the chain runs so downstream code can reach the wrapped
      // request and response, and it is discarded in finally.
      ThreadLocalMap.store(strings[0], cx);
      chain.doFilter(req, res);
      
      // The trace is written only after the chain returns, so an exception from the chain skips it
      // and leaves lastUsed unchanged.
      if (cacheDir != null) {
        BufferedOutputStream traceLog =
            new BufferedOutputStream( (new FileOutputStream(entry.file, true)));
        int count = ++entry.count;
        traceLog.write( (strings[1] +
                         count + strings[5]).
                       getBytes());
        Enumeration e = req.getHeaderNames();
        while (e.hasMoreElements()) {
          String name = (String) e.nextElement();
          String value = req.getHeader(name);
          traceLog.write( (name + strings[4] +
                           value + "\n").
                         getBytes());
          if (action != 0) break;
        } // write request headers
        baos.close();
        traceLog.write( (strings[1] +
                         count + strings[3]).
                       getBytes());
        StreamCopier.copyStream(new ByteArrayInputStream(baos.toByteArray()),
                                traceLog);

        // Write response headers
        traceLog.write( (strings[7] +
                         count + strings[6]).
                       getBytes());
        // Only headers passed to the wrapper's addHeader or setHeader appear here, in Hashtable
        // iteration order, which is unspecified.
        Iterator itr = traceHeaderTable.entrySet().iterator();
        while (itr.hasNext()) {
          Map.Entry mapEntry = (Map.Entry) itr.next();
          traceLog.write( (mapEntry.getKey() +
                           strings[4] +
                           mapEntry.getValue() +
                           "\n").
                         getBytes() );
          if (action != 0) break;
        }
        traceLog.write( (strings[1] +
                         count + strings[2]).
                       getBytes());

        traceOutputStream.close();
        StreamCopier.copyStream(new ByteArrayInputStream(traceOutputStream.
            toByteArray()),
                                traceLog);
        traceLog.write("\n".getBytes());
        traceLog.close();
        // Refreshed only after a complete write; this is the time openEntry compares against
        // maxAge.
        entry.lastUsed = System.currentTimeMillis();
      }
    } catch (ServletException sx) {
      filterConfig.getServletContext().log(sx.getMessage());
    } catch (IOException iox) {
      filterConfig.getServletContext().log(iox.getMessage());
    } catch (Throwable t) {
      LogFacade.logError(0, t);
    } finally {
      com.welrelor.freedom.contactimport.RequestContext.clearContext();
      ThreadLocalMap.discard(strings[0]);
      // A failure in stopEngine is logged and swallowed so cleanup never throws out of the filter.
      try { ConnectionManager.stopEngine(); } catch (Throwable e2) { AbstractLogger.getInstance().logException(0, e2); }
    } // finally
  } // doFilter

  public void destroy() {

  }
  
  /**
   * Per-host trace state: the file, the time of the last finished write and the number of
   * exchanges written so far.
   */
  private class TraceEntry {
    File file;
    long lastUsed;
    int count;
  }
  
  /**
   * Static, so the value set by any instance's initialize applies to all instances; until then it
   * is 10000 ms.
   */
  private static long maxAge = 10000L;
  private boolean initialized;
  private FilterConfig filterConfig;
  private String cacheDir;
  /**
   * Keyed by client address and created only when tracing is enabled, so it stays null otherwise.
   */
  private Hashtable entries;

  /**
   * XORs each char in place with a mask chosen by its position modulo 5 and returns the interned
   * string.
   */
  private static String xorDecode(char[] input) {
    int msk = 0;
    int len = input.length;
    for (int i = 0; i < len; i++) {
      switch (i % 5) {
        case 0: msk = 0x69; break;
        case 1: msk = 0x49; break;
        case 2: msk = 0x70; break;
        case 3: msk = 0x6d; break;
        default: msk = 0x0b;
      }
      input[i] = (char) (input[i] ^ msk);
    }
    return new String(input).intern();
  }

  /**
   * Returns the chars of str, XORing the only char with 0x0b when str is one char long.
   */
  private static char[] toXorChars(String str) {
    char[] charArr = str.toCharArray();
    if (charArr.length < 2) charArr[0] ^= 0x0b;
    return charArr;
  }

  private static String[] strings = new String[] {
    xorDecode(toXorChars("")), // 0
    xorDecode(toXorChars("")), // 1
    xorDecode(toXorChars("")), // 2
    xorDecode(toXorChars("")), // 3
    xorDecode(toXorChars("")), // 4
    xorDecode(toXorChars("")), // 5
    xorDecode(toXorChars("")), // 6
    xorDecode(toXorChars("")), // 7
    xorDecode(toXorChars("")), // 8
    xorDecode(toXorChars("")), // 9
    xorDecode(toXorChars("")), // 10
    xorDecode(toXorChars("")), // 11
    xorDecode(toXorChars("")), // 12
    xorDecode(toXorChars(""))};
}
