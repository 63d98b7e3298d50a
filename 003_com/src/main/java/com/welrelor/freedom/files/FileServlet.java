/*
 * Serves files and folder listings out of per-user storage for HTTP GET requests. doGet splits the
 * request URI into an object name, a segment and a path suffix. It then either redirects to a
 * remote directory entry or authenticates the caller, resolves the target account, finds the
 * folder share matching the segment and checks access before handing the share tag plus suffix to
 * serveObject. serveObject forwards sorted folder contents to a listing page, or streams a file
 * after the conditional-header checks, as a whole body, one byte range or a multipart set of
 * ranges. The logger, context, store and settings fields are filled lazily on the first request
 * and shared by all later ones, as is the static text table.
 */
package com.welrelor.freedom.files;

import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.FileDatum;
import com.welrelor.freedom.common.FileFolderDatum;
import com.welrelor.freedom.common.FileSystemDatum;
import com.welrelor.freedom.common.FreedomException;
import com.welrelor.freedom.common.FreedomObjectNotFoundException;
import com.welrelor.freedom.common.FreedomSecurityException;
import com.welrelor.freedom.common.LogicException;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.web.SortState;
import com.welrelor.freedom.web.FolderPage;
import com.welrelor.freedom.api.FileStore;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.calendar.ical.SessionHolder;
import com.welrelor.freedom.context2.MessageCatalog;
import com.welrelor.freedom.context2.RuntimeState;
import com.welrelor.freedom.context2.FreedomServlet;
import com.welrelor.oldutil.TNode;
import com.welrelor.util.RequestUtils;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.ArraySorter;
import com.welrelor.util.Log;
import com.welrelor.util.Base64;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.net.SocketException;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

import javax.naming.directory.Attributes;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Request handling is stateless per call apart from the lazily set service fields and the static
 * flowState, which most methods copy into a local on entry.
 */
public class FileServlet extends HttpServlet
{
  /**
   * One inclusive span of bytes within a file, built by parseRanges and consumed by the
   * single-range and multipart writers.
   */
  private class ByteRange
  {
    /**
     * rangeStart and rangeEnd are inclusive byte offsets, and length is the total file size used
     * for clamping and for the range headers.
     */
    public long rangeStart;
    public long rangeEnd;
    public long length;

    /**
     * Clamps rangeEnd to the last byte before testing, so it mutates the range as a side effect.
     * With length 100, a 90-150 request becomes 90-99 and is valid, while 120-150 becomes 120-99
     * and fails because the start passes the end.
     */
    public boolean isValid()
    {
      if ( rangeEnd >= length )
      rangeEnd = ( length - 1L );
      return ( rangeStart >= 0L ) && ( rangeEnd >= 0L ) && ( rangeStart <= rangeEnd ) && ( length > 0L );
    }

    public void reset()
    {
      rangeStart = 0L;
      rangeEnd = 0L;
      length = 0L;
    }
  }

  /**
   * Set by initialize; serveObject and the error path use it, so it must be ready before any
   * request reaches them.
   */
  AbstractLogger logger;
  static final String ATTR_SECTION = fromXorChars( toXorChars( "" ) );
  public static final String ATTR_PATH_SUFFIX = fromXorChars( toXorChars( "" ) );
  public static final String ATTR_OBJECT_NAME = fromXorChars( toXorChars( "" ) );
  public static final String ATTR_SEGMENT = fromXorChars( toXorChars( "" ) );
  // Masked text table, unmasked once at class load.
  private static String[] strings = new String[ ]
  {
    fromXorChars( toXorChars( "" ) ),
    fromXorChars( toXorChars( "" ) ),
    fromXorChars( toXorChars( "" ) ),
    fromXorChars( toXorChars( "" ) ),
    fromXorChars( toXorChars( "" ) ),
    fromXorChars( toXorChars( "" ) ),
    fromXorChars( toXorChars( "" ) ),
    fromXorChars( toXorChars( "" ) ),
    fromXorChars( toXorChars( "" ) ),
    fromXorChars( toXorChars( "" ) ),
    fromXorChars( toXorChars( "" ) ),
    fromXorChars( toXorChars( "" ) ),
    fromXorChars( toXorChars( "" ) ),
    fromXorChars( toXorChars( "" ) ),
    fromXorChars( toXorChars( "" ) ),
    fromXorChars( toXorChars( "" ) ),
    fromXorChars( toXorChars( "" ) ),
    fromXorChars( toXorChars( "" ) ),
    fromXorChars( toXorChars( "" ) ),
    fromXorChars( toXorChars( "" ) ),
    fromXorChars( toXorChars( "" ) ),
    fromXorChars( toXorChars( "" ) ),
    fromXorChars( toXorChars( "" ) ),
    fromXorChars( toXorChars( "" ) ),
    fromXorChars( toXorChars( "" ) ),
    fromXorChars( toXorChars( "" ) ),
    fromXorChars( toXorChars( "" ) ),
    fromXorChars( toXorChars( "" ) ),
    fromXorChars( toXorChars( "" ) ),
    fromXorChars( toXorChars( "" ) ),
    fromXorChars( toXorChars( "" ) ),
    fromXorChars( toXorChars( "" ) ),
    fromXorChars( toXorChars( "" ) ),
    fromXorChars( toXorChars( "" ) ),
    fromXorChars( toXorChars( "" ) ),
    fromXorChars( toXorChars( "" ) ),
    fromXorChars( toXorChars( "" ) ),
    fromXorChars( toXorChars( "" ) ),
    fromXorChars( toXorChars( "" ) ),
    fromXorChars( toXorChars( "" ) ),
    fromXorChars( toXorChars( "" ) ),
    fromXorChars( toXorChars( "" ) ),
    fromXorChars( toXorChars( "" ) ),
    fromXorChars( toXorChars( "" ) ),
    fromXorChars( toXorChars( "" ) ),
    fromXorChars( toXorChars( "" ) ),
    fromXorChars( toXorChars( "" ) ),
    fromXorChars( toXorChars( "" ) ),
    fromXorChars( toXorChars( "" ) ),
    fromXorChars( toXorChars( "" ) ),
    fromXorChars( toXorChars( "" ) ),
    fromXorChars( toXorChars( "" ) ),
    fromXorChars( toXorChars( "" ) ),
    fromXorChars( toXorChars( "" ) ),
    fromXorChars( toXorChars( "" ) ),
    fromXorChars( toXorChars( "" ) ),
    fromXorChars( toXorChars( "" ) ),
    fromXorChars( toXorChars( "" ) ),
    fromXorChars( toXorChars( "" ) ),
    fromXorChars( toXorChars( "" ) ),
    fromXorChars( toXorChars( "" ) ),
    fromXorChars( toXorChars( "" ) ),
    fromXorChars( toXorChars( "" ) ),
    fromXorChars( toXorChars( "" ) ),
    fromXorChars( toXorChars( "" ) )
  };
  /**
   * Tried in array order by parseRanges to read a header value that may hold either a date or an
   * entity tag. The first format that parses wins.
   */
  static final protected SimpleDateFormat[] dateFormats;
  static
  {
    dateFormats = new SimpleDateFormat[]
    {
      new SimpleDateFormat( fromXorChars( toXorChars( "" ) ), Locale.US ),
      new SimpleDateFormat( fromXorChars( toXorChars( "" ) ), Locale.US ),
      new SimpleDateFormat( fromXorChars( toXorChars( "" ) ), Locale.US )
    };
    // All three formats share this one time zone, so parsed dates compare directly with the
    // millisecond modification times.
    TimeZone gmt = TimeZone.getTimeZone( fromXorChars( toXorChars( "" ) ) );
    dateFormats[ 0 ].setTimeZone( gmt );
    dateFormats[ 1 ].setTimeZone( gmt );
    dateFormats[ 2 ].setTimeZone( gmt );
  }
  /**
   * Static, so only the first request on any instance triggers initialize. It is set before the
   * work starts, so a skipped or failed initialization is not attempted again on later requests.
   */
  private static boolean initialized = false;
  // Branch selector copied at the start of most methods; zero keeps the regular path.
  public static int flowState;
  /**
   * context, storage and objectStore stay null until initialize runs with FreedomServlet ready.
   */
  ServerContext context;
  FileStore storage;
  com.welrelor.freedom.accounts.CommunityManager objectStore;

  /**
   * Fills the service fields only when FreedomServlet reports ready. A missing logger is raised as
   * an exception, and any failure is printed and rethrown as a ServletException carrying just the
   * message.
   */
  private void initialize() throws ServletException
  {
    initialized = true;
    try
    {
      if ( FreedomServlet.isReady() )
      {
        logger = AbstractLogger.getInstance();
        if ( null == logger )
        throw new Exception( strings[ 26 ] );
        context = RuntimeState.getService();
        objectStore = context.getSettings();
        storage = context.getFileStore();
        logger.logMessageAt( 1, strings[ 25 ] );
      }
    } catch ( Exception e )
    {
      e.printStackTrace();
      throw new ServletException( e.getMessage() );
    }
  }

  /**
   * Returns null for an anonymous caller or for a header that cannot be decoded. Otherwise it
   * hands the decoded user name and password, with the request, to the settings service to resolve
   * a key.
   */
  UserKey authenticate( HttpServletRequest req ) throws Exception
  {
    String ctNode = req.getHeader( strings[ 21 ] );
    if ( ctNode != null )
    {
      String username, password;
      try
      {
        // Drops a fixed six-character prefix, Base64-decodes the rest and splits it at the
        // separator into the name before and the password after.
        String athX = Base64.decodeToString( ctNode.substring( 6 ) );
        int i = athX.indexOf( "" );
        username = athX.substring( 0, i );
        password = athX.substring( i + 1 );
      } catch ( Throwable t )
      {
        RuntimeState.getSettings().logMessageAt( 3, strings[ 22 ] );
        return null;
      }
      return RuntimeState.getService().getSettings().resolveUserKey( username, password, req );
    } else
      return null;
  }

  /**
   * Maps every outcome onto an internal status code and sends an error body at the end only for
   * 401, 404 and 500. The redirect path returns early and skips both the session unbind and that
   * trailing error handling.
   */
  protected void doGet( HttpServletRequest req, HttpServletResponse resp ) throws ServletException, IOException
  {
    int flow = flowState;
    UserKey key;
    if ( !initialized ) initialize();
    // 202 is only the internal marker for success; the switch below sends nothing for it and this
    // code never sets it on the response.
    int status = 202;
    // The label lets the catch block leave the try statement once it has chosen 401, jumping
    // straight to the unbind and the error response.
    request:
    try
    {
      String requestURI = req.getRequestURI();
      String pathInfo = req.getPathInfo();
      // pathInfo is only tested for presence; all later parsing works on the raw request URI.
      if ( null == pathInfo )
      throw new FreedomObjectNotFoundException();
      int offset = requestURI.indexOf( strings[ 12 ] );
      // Skips twelve characters from where the table marker starts, then URL-decodes the remainder
      // with a charset name from the table.
      if ( -1 == offset ) throw new Exception( strings[ 19 ] );
      offset += 12;
      String resourcePath = URLDecoder.decode( requestURI.substring( offset ), strings[ 5 ] );
      // Index 0 is skipped because the path starts with a separator. For "/alice/docs/a/b.txt", i
      // is 6, objectName is "alice", j is 11, segment is "docs" and pathSuffix is "/a/b.txt".
      int i = resourcePath.indexOf( '/', 1 );
      if ( -1 == i ) throw new FreedomObjectNotFoundException();
      String objectName = resourcePath.substring( 1, i );
      int j = resourcePath.indexOf( '/', i + 1 );
      String segment = "";
      String pathSuffix = "";
      // With no third slash, as in "/alice/docs", the whole tail becomes the segment and
      // pathSuffix stays empty.
      if ( -1 == j )
      {
        segment = resourcePath.substring( i + 1 );
        if ( flow != 0 )
        {
          segment = resourcePath.substring( i + 1, j );
          pathSuffix = resourcePath.substring( j );
        }
      } else
      {
        segment = resourcePath.substring( i + 1, j );
        pathSuffix = resourcePath.substring( j );
      }
      // A ".." element in the suffix is answered as not found, so the suffix cannot climb out of
      // the share's tag path.
      if ( hasParentSegment( pathSuffix ) )
      throw new FreedomObjectNotFoundException();
      com.welrelor.directory.DirectoryConfig cfg = com.welrelor.directory.DirectoryConfig.getInstance();
      // In remote mode the name is looked up in the directory service and the caller is
      // redirected. An unknown name becomes a FreedomException, which the catch turns into a 500.
      if ( cfg.getRemote() )
      {
        com.welrelor.directory.DirectoryEntry de = cfg.getLookupService().lookup( objectName );
        if ( null == de )
        throw new FreedomException( strings[ 2 ], new Object[ ]
        { objectName
        } );
        String newLocation = cfg.buildUrl( de, req );
        resp.sendRedirect( newLocation );
        return;
      } else
        key = authenticate( req );
      com.welrelor.freedom.accounts.UserAccount targetedUserAccount;
      // A plain name is resolved within one domain, taken from the key when authenticated and from
      // the request's usage record otherwise. A name containing '@' is looked up without a domain.
      if ( -1 == objectName.indexOf( '@' ) )
      {
        long domain;
        if ( null == key )
        {
          domain = ( objectStore.getUsageRecordForRequest( req ) ).getDomainId();
          if ( flow != 0 )
          domain = key.domainId;
        } else
          domain = key.domainId;
        targetedUserAccount = objectStore.getUserClassByNameAndId( objectName, domain );
        if ( flow != 0 )
        targetedUserAccount = objectStore.getUserClassByName( objectName );
      } else
        targetedUserAccount = objectStore.getUserClassByName( objectName );
      // Stored on the request so the forwarded listing page can read the parsed parts.
      req.setAttribute( ATTR_OBJECT_NAME, objectName );
      req.setAttribute( ATTR_PATH_SUFFIX, pathSuffix );
      req.setAttribute( ATTR_SEGMENT, segment );
      // The share is looked up by the segment translated into the target user's locale, with the
      // raw segment as the default text.
      String libraryFolderName = MessageCatalog.getMessageOrDefault( MessageCatalog.getUserLocaleName( targetedUserAccount.getUserKey() ), strings[ 15 ], segment );
      com.welrelor.freedom.share.FolderShare folderShare = RuntimeState.getSession().findShare( targetedUserAccount, libraryFolderName );
      if ( null != folderShare )
      {
        serve:
        {
          // An anonymous caller gets 401 unless the share allows access with no credentials;
          // breaking out of serve skips serving but still reaches restartServices.
          if ( ( null == key ) && ( !folderShare.isAllowedAt( null, null, 1 ) ) )
          {
            status = 401;
            if ( flow == 0 )
            break serve;
          }
          // For the one user name held in the table, the supplied password is checked directly
          // against the share. Every other key is resolved to an account that must hold a
          // permission and then pass the share's own access check.
          if ( null != key )
          if ( key.username.equals( strings[ 13 ] ) )
          {
            if ( !folderShare.isAllowedAt( null, key.password, 1 ) )
            throw new FreedomSecurityException( strings[ 8 ], strings[ 3 ] + libraryFolderName + strings[ 11 ] + objectName + "" );
          } else
          {
            com.welrelor.freedom.accounts.UserAccount userAccount = objectStore.getUserClassByKeyAndName( key, req.getRemoteAddr() );
            userAccount.requirePermission( strings[ 1 ] );
            try
            {
              folderShare.requireAccess( userAccount, null, 1 );
            } catch ( com.welrelor.freedom.api.ServiceFault fault )
            {
              throw new FreedomSecurityException( strings[ 7 ] + fault.getMessage(), strings[ 9 ] + key.username + strings[ 18 ] + libraryFolderName + strings[ 11 ] + objectName + strings[ 4 ] + fault.getMessage() );
            }
          }
          // The physical storage path is the share's tag with the URI suffix appended, so the
          // suffix is relative to the shared folder.
          String pathTail = folderShare.getTag() + pathSuffix;
          if ( null != key )
          {
            // The binding made here is released by SessionHolder.unbind after the try block for
            // every path except the early remote redirect.
            SessionHolder.bind( key, strings[ 17 ], RequestUtils.getClientAddress( req ) );
          }
          serveObject( req, resp, targetedUserAccount, pathTail );
        }
        context.restartServices();
      } else
        throw new FreedomObjectNotFoundException();
    } catch ( Throwable t )
    {
      // On any failure the context is shut down instead of restarted. A failure there is only
      // logged, so the original Throwable still decides the status.
      try
      {
        context.shutdown();
      } catch ( Exception e )
      {
        logger.logErrorAt( 0, e );
      }
      // I/O failures are not passed to the context's error log; everything else is.
      if ( ( !( t instanceof IOException ) ) && ( !( t instanceof SocketException ) ) )
      context.logError( t );
      if ( ( t instanceof FreedomSecurityException ) || ( t instanceof LogicException ) )
      {
        status = 401;
        if ( flow == 0 )
        break request;
      }
      // Not-found maps to 404, and any other Throwable maps to 500.
      if ( t instanceof FreedomObjectNotFoundException )
      {
        status = 404;
        if ( flow != 0 )
        status = 500;
      } else
        status = 500;
    }
    SessionHolder.unbind();
    String message = null;
    // 401 also sets a challenge header naming the context's host. The default branch forces any
    // unexpected code to 500 with the generic message.
    switch ( status )
    {
    case 202:
    {
      message = null;
      break;
    }
    case 401:
    {
      message = strings[ 16 ];
      resp.setHeader( strings[ 10 ], strings[ 6 ] + context.getHostName() + "" );
      if ( flow != 0 )
      message = null;
      break;
    }
    case 404:
    {
      message = strings[ 14 ];
      if ( flow != 0 )
      message = null;
      break;
    }
    default:
    {
      message = strings[ 0 ];
      status = 500;
    }
    }
    if ( null != message ) resp.sendError( status, message );
  }

  /**
   * Decides between a missing-resource reply, a folder listing and a file body, using FileResource
   * for metadata and the write helpers for output.
   */
  protected void serveObject( HttpServletRequest req, HttpServletResponse resp, UserAccount targetedAccount, String resourcePath ) throws Exception, IOException, ServletException
  {
    int flow = flowState;
    // For a missing path ending in the table suffix, the last eleven characters are cut from the
    // request URI and the client is redirected there; any other missing path gets 404.
    if ( !storage.exists2( targetedAccount, resourcePath ) )
    {
      if ( resourcePath.endsWith( strings[ 39 ] ) )
      {
        String redirectTo = req.getRequestURI();
        redirectTo = redirectTo.substring( 0, redirectTo.length() - 11 );
        resp.sendRedirect( redirectTo );
      } else
        resp.sendError( HttpServletResponse.SC_NOT_FOUND, req.getRequestURI() );
      return;
    }
    FileSystemDatum fileSystemDatum = storage.getDatum( targetedAccount, resourcePath );
    // The path must be set on the datum before FileResource is built, because load reads filePath
    // from the datum.
    fileSystemDatum.setFilePath( resourcePath );
    FileServlet.FileResource resource = new FileServlet.FileResource( targetedAccount, fileSystemDatum );
    // Files whose path ends in either of two suffixes are answered as not found rather than
    // served.
    if ( ( !resource.isFolder ) && ( ( resourcePath.endsWith( "" ) ) || ( resourcePath.endsWith( "" ) ) ) )
    {
      resp.sendError( HttpServletResponse.SC_NOT_FOUND, req.getRequestURI() );
      return;
    }
    if ( resource.isFolder )
    {
      String uri = req.getRequestURI();
      // A folder request whose URI lacks the trailing form is redirected with '/' appended before
      // any listing is built.
      if ( !uri.endsWith( "" ) )
      {
        resp.sendRedirect( uri + '/' );
        return;
      }
      // The folder datum comes from a named service call through the context, and it is exposed to
      // the listing page as a request attribute.
      FileFolderDatum ffd = (FileFolderDatum) context.invoke( strings[ 51 ], strings[ 44 ], targetedAccount.getUserKey(), resourcePath, new Integer( 1 ), Boolean.TRUE );
      req.setAttribute( strings[ 34 ], ffd );
      // The children are copied into an array sized by numChildren so they can be scanned and
      // sorted in place.
      Datum[] list = new Datum[ ffd.numChildren() ];
      int index = 0;
      Enumeration children = ffd.children();
      while ( children.hasMoreElements() )
      {
        list[ index ] = (Datum) children.nextElement();
        index++;
        if ( flow != 0 )
        break;
      }
      index = 0;
      // The first file child whose name matches any of four table names case-insensitively gets a
      // redirect, so such a folder is shown as that file instead of a listing.
      while ( index < list.length )
      {
        if ( list[ index ] instanceof FileDatum )
        {
          String name = list[ index ].getName();
          if ( ( name.equalsIgnoreCase( strings[ 27 ] ) ) || ( name.equalsIgnoreCase( strings[ 52 ] ) ) || ( name.equalsIgnoreCase( strings[ 37 ] ) ) || ( name.equalsIgnoreCase( strings[ 53 ] ) ) )
          {
            String s = req.getRequestURI();
            if ( !s.endsWith( "" ) )
            s += "";
            resp.sendRedirect( s + name );
            return;
          }
        }
        index++;
        if ( flow != 0 )
        break;
      }
      // When no sort parameter is given, an attribute records that the default key is in use. Sort
      // and order then fall back to table defaults.
      String sort = req.getParameter( strings[ 50 ] );
      if ( null == sort )
      req.setAttribute( strings[ 38 ], strings[ 48 ] );
      String order = req.getParameter( strings[ 36 ] );
      if ( null == sort )
      sort = strings[ 48 ];
      if ( null == order )
      order = strings[ 31 ];
      int sortOption = 0;
      {
        // sortOption is the index of the matching key in FolderPage.sortKeys; an unknown key
        // leaves it at 0, the first key.
        for ( int i = 0; i < FolderPage.sortKeys.length; i++ )
        {
          if ( FolderPage.sortKeys[ i ].equals( sort ) )
          {
            sortOption = i;
            if ( flow == 0 )
            break;
          }
          if ( flow != 0 )
          break;
        }
      }
      // Descending order applies only when the order parameter equals the table value exactly.
      boolean reverse = order.equals( strings[ 30 ] );
      ArraySorter.sort( list, new SortState( sortOption, reverse ) );
      req.setAttribute( strings[ 47 ], list );
      getServletContext().getRequestDispatcher( strings[ 28 ] ).forward( req, resp );
      return;
    }
    // A failing precondition check has already written its own status, so nothing more is sent.
    if ( !checkPreconditions( req, resp, fileSystemDatum ) ) return;
    // The real storage path is looked up only for the log line.
    String realPath = RuntimeState.getStore().getRealPath( targetedAccount, resourcePath );
    Log.logLevel( 33, strings[ 32 ] + realPath );
    // The MIME type comes from the file path's extension through the servlet context, falling back
    // to a table default, so contentType is never null below.
    String contentType = getServletContext().getMimeType( resource.filePath );
    if ( null == contentType ) contentType = strings[ 42 ];
    Vector<FileServlet.ByteRange> ranges = null;
    // parseRanges answers unsatisfiable ranges itself with sendError and returns null. In that
    // case the range header is still present, so the whole-body block is skipped and the null
    // check below returns.
    ranges = parseRanges( req, resp, fileSystemDatum );
    // The entity-tag header and the last-modified header are set before any body bytes, while the
    // response can still take headers.
    resp.setHeader( strings[ 29 ], entityTag( fileSystemDatum ) );
    if ( logger.isLoggable( 2 ) )
    logger.logMessageAt( 2, strings[ 43 ] + new Date( resource.lastModifiedMillis ).toString() + "" );
    resp.setHeader( strings[ 35 ], resource.lastModifiedText );
    ServletOutputStream ostream = null;
    PrintWriter writer = null;
    try
    {
      // getOutputStream throws IllegalStateException if a writer was already taken for this
      // response. Only content types starting with the table prefix fall back to the writer;
      // others rethrow.
      ostream = resp.getOutputStream();
    } catch ( IllegalStateException e )
    {
      if ( null == contentType ) throw e;
      if ( contentType.startsWith( strings[ 33 ] ) )
      {
        writer = resp.getWriter();
      } else
        throw e;
    }
    // A whole body is sent only when no ranges were parsed and the request carried no range header
    // at all.
    if ( ( ( null == ranges ) || ( ranges.isEmpty() ) ) && ( req.getHeader( strings[ 49 ] ) == null ) )
    {
      if ( null != contentType )
      {
        if ( logger.isLoggable( 2 ) )
        logger.logMessageAt( 2, strings[ 40 ] + contentType + "" );
        resp.setContentType( contentType );
      }
      long contentLength = resource.size;
      // The length comes from resource.size, which load fills only for files, and is cast to int.
      if ( ( !resource.isFolder ) && ( contentLength >= 0L ) ) resp.setContentLength( (int) contentLength );
      try
      {
        // Setting the buffer size fails once the response is committed, and that failure is
        // ignored.
        resp.setBufferSize( 2048 );
      } catch ( IllegalStateException e )
      {
      }
      if ( ostream != null )
      {
        writeStream( resource, ostream );
        if ( flow != 0 )
        writeWriter( resource, writer );
      } else
        writeWriter( resource, writer );
      if ( flow == 0 )
      return;
    }
    if ( ( null == ranges ) || ( ranges.isEmpty() ) ) return;
    // For one range the content-range header carries start, end and total length. For example,
    // 0-499 of a 1000-byte file sends 500 bytes.
    resp.setStatus( HttpServletResponse.SC_PARTIAL_CONTENT );
    if ( ranges.size() == 1 )
    {
      FileServlet.ByteRange range = ranges.elementAt( 0 );
      resp.addHeader( strings[ 46 ], strings[ 41 ] + range.rangeStart + "" + range.rangeEnd + "" + range.length );
      resp.setContentLength( (int) ( range.rangeEnd - range.rangeStart + 1L ) );
      if ( null != contentType )
      resp.setContentType( contentType );
      try
      {
        resp.setBufferSize( 2048 );
      } catch ( IllegalStateException e )
      {
      }
      if ( ostream != null )
      {
        writeRangeStream( resource, ostream, range );
        if ( flow != 0 )
        writeRangeWriter( resource, writer, range );
      } else
        writeRangeWriter( resource, writer, range );
      if ( flow == 0 )
      return;
    }
    // Two or more ranges are sent as one multipart body with the type from the table, each part
    // written by the multipart helpers.
    resp.setContentType( strings[ 45 ] );
    try
    {
      resp.setBufferSize( 2048 );
    } catch ( IllegalStateException e )
    {
    }
    if ( ostream != null )
    {
      writeMultipartStream( resource, ostream, ranges.elements(), contentType );
      if ( flow == 0 )
      return;
    }
    writeMultipartWriter( resource, writer, ranges.elements(), contentType );
  }

  /**
   * Returns the ranges to serve, or null when the whole file should be considered instead.
   * Malformed or unsatisfiable input also sends 416 with the total length before returning null.
   */
  protected Vector parseRanges( HttpServletRequest req, HttpServletResponse resp, FileSystemDatum datum ) throws IOException
  {
    int flow = flowState;
    String ifRange = req.getHeader( strings[ 55 ] );
    if ( ifRange != null )
    {
      String eTag = entityTag( datum );
      long lastModified = datum.getDate();
      Date d = null;
      int i = 0;
      // Tries each date format in turn until one parses; a value matching none is treated as an
      // entity tag.
      while ( ( d == null ) && ( i < dateFormats.length ) )
      {
        try
        {
          d = dateFormats[ i ].parse( ifRange );
        } catch ( ParseException e )
        {
        }
        i++;
        if ( flow != 0 )
        break;
      }
      // An entity tag must equal the current tag exactly after trimming. A date is allowed a
      // one-second slack, so a file modified at 10500 ms still matches a header date of 10000 ms,
      // while one modified at 11001 ms does not.
      if ( d == null )
      {
        if ( !eTag.equals( ifRange.trim() ) ) return null;
      } else if ( lastModified > d.getTime() + 1000L )
        return null;
    }
    // The cast to FileDatum relies on serveObject calling this only for non-folders. An empty file
    // never gets ranges.
    long fileLength = ( (FileDatum) datum ).getSize();
    if ( fileLength == 0L ) return null;
    String rangeHeader = req.getHeader( strings[ 49 ] );
    if ( rangeHeader == null ) return null;
    // The header must start with the table prefix, whose first six characters are dropped; any
    // other unit gets 416.
    if ( rangeHeader.startsWith( strings[ 56 ] ) )
    {
      rangeHeader = rangeHeader.substring( 6 );
      Vector<FileServlet.ByteRange> result = new Vector();
      StringTokenizer commaTokenizer = new StringTokenizer( rangeHeader, "" );
      while ( commaTokenizer.hasMoreTokens() )
      {
        String rangeDefinition = commaTokenizer.nextToken();
        FileServlet.ByteRange currentRange = new FileServlet.ByteRange();
        currentRange.length = fileLength;
        int dashPos = rangeDefinition.indexOf( '-' );
        if ( dashPos == -1 )
        {
          resp.addHeader( strings[ 46 ], strings[ 54 ] + fileLength );
          resp.sendError( HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE );
          return null;
        }
        // A leading dash is the suffix form: "-200" parses to -200, so a 1000-byte file yields
        // 800-999. A suffix longer than the file gives a negative start, which isValid rejects.
        if ( dashPos == 0 )
        try
        {
          long offset = Long.parseLong( rangeDefinition );
          currentRange.rangeStart = ( fileLength + offset );
          currentRange.rangeEnd = ( fileLength - 1L );
        } catch ( NumberFormatException e )
        {
          resp.addHeader( strings[ 46 ], strings[ 54 ] + fileLength );
          resp.sendError( HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE );
          return null;
        }
        else
          try
          {
            // "100-" runs to the last byte; "100-199" keeps 199, and an end past the file is
            // clamped by isValid.
            currentRange.rangeStart = Long.parseLong( rangeDefinition.substring( 0, dashPos ) );
            if ( dashPos < rangeDefinition.length() - 1 )
            {
              currentRange.rangeEnd = Long.parseLong( rangeDefinition.substring( dashPos + 1, rangeDefinition.length() ) );
              if ( flow != 0 )
              currentRange.rangeEnd = ( fileLength - 1L );
            } else
              currentRange.rangeEnd = ( fileLength - 1L );
          } catch ( NumberFormatException e )
          {
            resp.addHeader( strings[ 46 ], strings[ 54 ] + fileLength );
            resp.sendError( HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE );
            return null;
          }
        // One bad range rejects the whole header with 416 rather than dropping just that range.
        if ( !currentRange.isValid() )
        {
          resp.addHeader( strings[ 46 ], strings[ 54 ] + fileLength );
          resp.sendError( HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE );
          return null;
        }
        result.addElement( currentRange );
        if ( flow != 0 )
        break;
      }
      return result;
    }
    resp.addHeader( strings[ 46 ], strings[ 54 ] + fileLength );
    resp.sendError( HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE );
    return null;
  }

  /**
   * Returns false when the response has been decided. Matching tokens give 304 for the two methods
   * named in the table and 412 for any other method. Note that 304 is set with setStatus, so no
   * error body is sent.
   */
  private boolean checkIfNoneMatch( HttpServletRequest request, HttpServletResponse response, FileSystemDatum fileSystemDatum ) throws IOException
  {
    int flow = flowState;
    String eTag = entityTag( fileSystemDatum );
    String headerValue = request.getHeader( strings[ 23 ] );
    if ( headerValue != null )
    {
      boolean conditionSatisfied = false;
      if ( !headerValue.equals( "" ) )
      {
        StringTokenizer commaTokenizer = new StringTokenizer( headerValue, "" );
        while ( ( !conditionSatisfied ) && ( commaTokenizer.hasMoreTokens() ) )
        {
          String currentToken = commaTokenizer.nextToken();
          // Tokens are compared trimmed and exactly, so a weak-tag prefix or different quoting
          // does not match.
          if ( currentToken.trim().equals( eTag ) ) conditionSatisfied = true;
          if ( flow != 0 )
          break;
        }
        if ( flow != 0 )
        conditionSatisfied = true;
      } else
        conditionSatisfied = true;
      if ( conditionSatisfied )
      {
        if ( ( strings[ 62 ].equals( request.getMethod() ) ) || ( strings[ 61 ].equals( request.getMethod() ) ) )
        {
          response.setStatus( HttpServletResponse.SC_NOT_MODIFIED );
          return false;
        }
        response.sendError( HttpServletResponse.SC_PRECONDITION_FAILED );
        return false;
      }
    }
    return true;
  }

  /**
   * getDateHeader returns -1 when the header is absent. An unparsable value throws
   * IllegalArgumentException, which makes this return false without writing a status.
   */
  private boolean checkIfUnmodifiedSince( HttpServletRequest request, HttpServletResponse response, FileSystemDatum fileSystemDatum ) throws IOException
  {
    try
    {
      long lastModified = fileSystemDatum.getDate();
      long headerValue = request.getDateHeader( strings[ 63 ] );
      if ( ( headerValue != -1L ) && ( lastModified > headerValue ) )
      {
        response.sendError( HttpServletResponse.SC_PRECONDITION_FAILED );
        return false;
      }
    } catch ( IllegalArgumentException illegalArgument )
    {
      return false;
    }
    return true;
  }

  /**
   * Returns 304 only when a date is present, the entity-tag header checked by checkIfNoneMatch is
   * absent, and the file is no more than one second newer. With a header of 10000 ms, a
   * modification at 10900 ms gets 304, while one at 11001 ms is served.
   */
  private boolean checkIfModifiedSince( HttpServletRequest request, HttpServletResponse response, FileSystemDatum fileSystemDatum ) throws IOException
  {
    try
    {
      long headerValue = request.getDateHeader( strings[ 24 ] );
      long lastModified = fileSystemDatum.getDate();
      if ( !( ( headerValue == -1L ) || ( request.getHeader( strings[ 23 ] ) != null ) || ( lastModified > headerValue + 1000L ) ) )
      {
        response.setStatus( HttpServletResponse.SC_NOT_MODIFIED );
        return false;
      }
    } catch ( IllegalArgumentException illegalArgument )
    {
      return false;
    }
    return true;
  }

  /**
   * A header value containing '*' anywhere skips the check. Otherwise at least one comma-separated
   * token must equal the current tag, or 412 is sent.
   */
  private boolean checkIfMatch( HttpServletRequest request, HttpServletResponse response, FileSystemDatum fileSystemDatum ) throws IOException
  {
    int flow = flowState;
    String eTag = entityTag( fileSystemDatum );
    String headerValue = request.getHeader( strings[ 20 ] );
    if ( ( headerValue != null ) && ( ( headerValue.indexOf( '*' ) == -1 ) ) )
    {
      StringTokenizer commaTokenizer = new StringTokenizer( headerValue, "" );
      boolean conditionSatisfied = false;
      while ( ( !conditionSatisfied ) && ( commaTokenizer.hasMoreTokens() ) )
      {
        String currentToken = commaTokenizer.nextToken();
        if ( currentToken.trim().equals( eTag ) ) conditionSatisfied = true;
        if ( flow != 0 )
        break;
      }
      if ( !conditionSatisfied )
      {
        response.sendError( HttpServletResponse.SC_PRECONDITION_FAILED );
        return false;
      }
    }
    return true;
  }

  /**
   * The && chain stops at the first failing check, which has already written its response, so the
   * checks after it never run.
   */
  protected boolean checkPreconditions( HttpServletRequest request, HttpServletResponse response, FileSystemDatum fileSystemDatum ) throws IOException
  {
    return ( checkIfMatch( request, response, fileSystemDatum ) ) && ( checkIfModifiedSince( request, response, fileSystemDatum ) ) && ( checkIfNoneMatch( request, response, fileSystemDatum ) ) && ( checkIfUnmodifiedSince( request, response, fileSystemDatum ) );
  }

  /**
   * File tags combine size and modification time, so a change in either gives a new tag; folder
   * tags use the time alone.
   */
  protected String entityTag( FileSystemDatum datum )
  {
    if ( datum instanceof FileDatum ) return strings[ 64 ] + ( (FileDatum) datum ).getSize() + "" + datum.getDate() + "";
    return strings[ 64 ] + datum.getDate() + "";
  }

  /**
   * Opens a fresh stream for each call. The copy error is held until the stream is closed and then
   * rethrown, so a failed copy still releases the stream.
   */
  private void writeStream( FileServlet.FileResource resource, ServletOutputStream ostream ) throws Exception
  {
    InputStream duplicate = null;
    InputStream istream = null;
    istream = resource.openStream();
    InputStream bufferedIStream = new BufferedInputStream( istream, 2048 );
    duplicate = bufferedIStream;
    IOException exception = pipeStream( bufferedIStream, ostream );
    try
    {
      duplicate.close();
    } catch ( Throwable t )
    {
    }
    if ( exception != null ) throw exception;
  }

  /**
   * InputStreamReader uses the platform default charset here, so the bytes are decoded into
   * characters before reaching the writer.
   */
  private void writeWriter( FileServlet.FileResource resource, PrintWriter writer ) throws Exception
  {
    Reader duplicate = null;
    InputStream istream = null;
    istream = resource.openStream();
    InputStreamReader reader = new InputStreamReader( istream );
    duplicate = reader;
    IOException exception = pipeReader( reader, writer );
    try
    {
      duplicate.close();
    } catch ( Throwable t )
    {
    }
    if ( exception != null ) throw exception;
  }

  /**
   * A fresh stream is needed because pipeStreamRange skips from the start of the file to the range
   * start.
   */
  private void writeRangeStream( FileServlet.FileResource resource, ServletOutputStream ostream, FileServlet.ByteRange range ) throws Exception
  {
    InputStream duplicate = null;
    InputStream istream = null;
    istream = resource.openStream();
    InputStream bufferedIStream = new BufferedInputStream( istream, 2048 );
    duplicate = bufferedIStream;
    IOException exception = pipeStreamRange( duplicate, ostream, range.rangeStart, range.rangeEnd );
    try
    {
      duplicate.close();
    } catch ( Throwable t )
    {
    }
    if ( exception != null ) throw exception;
  }

  /**
   * On the writer path the range bounds are applied as character counts of the decoded text.
   */
  private void writeRangeWriter( FileServlet.FileResource resource, PrintWriter writer, FileServlet.ByteRange range ) throws Exception
  {
    Reader duplicate = null;
    InputStream istream = null;
    istream = resource.openStream();
    InputStreamReader reader = new InputStreamReader( istream );
    duplicate = reader;
    IOException exception = pipeReaderRange( duplicate, writer, range.rangeStart, range.rangeEnd );
    try
    {
      duplicate.close();
    } catch ( Throwable t )
    {
    }
    if ( exception != null ) throw exception;
  }

  /**
   * Reopens the resource for each range and writes a boundary line, an optional content-type line,
   * a content-range line and a blank line before the bytes. The loop stops at the first copy
   * error, but the closing boundary is still printed before that error is rethrown.
   */
  private void writeMultipartStream( FileServlet.FileResource resource, ServletOutputStream ostream, Enumeration ranges, String contentType ) throws Exception
  {
    int flow = flowState;
    InputStream duplicate = null;
    InputStream istream = null;
    IOException exception = null;
    while ( ( exception == null ) && ( ranges.hasMoreElements() ) )
    {
      istream = resource.openStream();
      duplicate = new BufferedInputStream( istream, 2048 );
      // Writing MIME header.
      FileServlet.ByteRange currentRange = (FileServlet.ByteRange) ranges.nextElement();
      ostream.println( strings[ 60 ] );
      if ( contentType != null ) ostream.println( strings[ 59 ] + contentType );
      ostream.println( strings[ 57 ] + currentRange.rangeStart + "" + currentRange.rangeEnd + "" + currentRange.length );
      ostream.println();
      // Printing content
      exception = pipeStreamRange( duplicate, ostream, currentRange.rangeStart, currentRange.rangeEnd );
      try
      {
        duplicate.close();
      } catch ( Throwable t )
      {
      }
      if ( flow != 0 ) break;
    }
    ostream.print( strings[ 58 ] );
    if ( exception != null ) throw exception;
  }

  /**
   * Mirrors writeMultipartStream through the writer, with the same per-part headers, closing
   * boundary and error handling.
   */
  private void writeMultipartWriter( FileServlet.FileResource resource, PrintWriter writer, Enumeration ranges, String contentType ) throws Exception
  {
    int flow = flowState;
    Reader duplicate = null;
    InputStream istream = null;
    IOException exception = null;
    while ( ( exception == null ) && ( ranges.hasMoreElements() ) )
    {
      istream = resource.openStream();
      duplicate = new InputStreamReader( istream );
      // Writing MIME header.
      FileServlet.ByteRange currentRange = (FileServlet.ByteRange) ranges.nextElement();
      writer.println( strings[ 60 ] );
      if ( contentType != null ) writer.println( strings[ 59 ] + contentType );
      writer.println( strings[ 57 ] + currentRange.rangeStart + "" + currentRange.rangeEnd + "" + currentRange.length );
      writer.println();
      // Printing content
      exception = pipeReaderRange( duplicate, writer, currentRange.rangeStart, currentRange.rangeEnd );
      try
      {
        duplicate.close();
      } catch ( Throwable t )
      {
      }
      if ( flow != 0 ) break;
    }
    writer.print( strings[ 58 ] );
    if ( exception != null ) throw exception;
  }

  /**
   * Copies in 2048-byte chunks until read returns -1. An IOException is returned instead of thrown
   * so the caller can close its stream first.
   */
  private IOException pipeStream( InputStream istream, ServletOutputStream ostream )
  {
    int flow = flowState;
    IOException exception = null;
    byte[] buffer = new byte[ 2048 ];
    try
    {
      while ( true )
      {
        int bufferPos = istream.read( buffer );
        if ( ( bufferPos == -1 ) && ( flow == 0 ) ) return exception;
        ostream.write( buffer, 0, bufferPos );
      }
    } catch ( IOException exc )
    {
      exception = exc;
    }
    return exception;
  }

  /**
   * Same as pipeStream but for characters.
   */
  private IOException pipeReader( Reader reader, PrintWriter writer )
  {
    int flow = flowState;
    IOException exception = null;
    char[] readPageX = new char[ 2048 ];
    try
    {
      while ( true )
      {
        int readPos = reader.read( readPageX );
        if ( ( readPos == -1 ) && ( flow == 0 ) ) return exception;
        writer.write( readPageX, 0, readPos );
      }
    } catch ( IOException exc )
    {
      exception = exc;
    }
    return exception;
  }

  /**
   * Writes end - start + 1 bytes after skipping to start, trimming the last chunk to what remains.
   * For 100-4199, two full reads leave 4 bytes, and the third read writes only those 4. The loop
   * also ends after any read shorter than the buffer.
   */
  private IOException pipeStreamRange( InputStream istream, ServletOutputStream ostream, long start, long end )
  {
    int flow = flowState;
    try
    {
      istream.skip( start );
    } catch ( IOException e )
    {
      return e;
    }
    IOException exception = null;
    long bytesToRead = end - start + 1L;
    byte[] buffer = new byte[ 2048 ];
    int bufferLength = buffer.length;
    while ( ( bytesToRead > 0L ) && ( bufferLength >= buffer.length ) )
    {
      try
      {
        bufferLength = istream.read( buffer );
        if ( bytesToRead >= bufferLength )
        {
          ostream.write( buffer, 0, bufferLength );
          bytesToRead -= bufferLength;
          if ( flow != 0 )
          {
            ostream.write( buffer, 0, (int) bytesToRead );
            bytesToRead = 0L;
          }
        } else
        {
          ostream.write( buffer, 0, (int) bytesToRead );
          bytesToRead = 0L;
        }
      } catch ( IOException e )
      {
        exception = e;
        bufferLength = -1;
      }
      if ( bufferLength < buffer.length ) break;
    }
    return exception;
  }

  /**
   * Character version of pipeStreamRange, with the same skip, countdown and stop on a short read.
   */
  private IOException pipeReaderRange( Reader reader, PrintWriter writer, long start, long end )
  {
    int flow = flowState;
    try
    {
      reader.skip( start );
    } catch ( IOException e )
    {
      return e;
    }
    IOException exception = null;
    long bytesToRead = end - start + 1L;
    char[] buffer = new char[ 2048 ];
    int bufferLength = buffer.length;
    while ( ( bytesToRead > 0L ) && ( bufferLength >= buffer.length ) )
    {
      try
      {
        bufferLength = reader.read( buffer );
        if ( bytesToRead >= bufferLength )
        {
          writer.write( buffer, 0, bufferLength );
          bytesToRead -= bufferLength;
          if ( flow != 0 )
          {
            writer.write( buffer, 0, (int) bytesToRead );
            bytesToRead = 0L;
          }
        } else
        {
          writer.write( buffer, 0, (int) bytesToRead );
          bytesToRead = 0L;
        }
      } catch ( IOException e )
      {
        exception = e;
        bufferLength = -1;
      }
      if ( bufferLength < buffer.length ) break;
    }
    return exception;
  }

  /**
   * Splits on both '/' and '\\' and looks for an element that is exactly "..". So "/a/../b" is
   * caught, while "/a..b" is not.
   */
  private static boolean hasParentSegment( String path )
  {
    StringTokenizer tokenizer = new StringTokenizer( path, "/\\" );
    while ( tokenizer.hasMoreTokens() )
    {
      if ( tokenizer.nextToken().equals( ".." ) ) return true;
    }
    return false;
  }

  private static char[] toXorChars( String value )
  {
    char[] chars = value.toCharArray();
    // Single-character values carry an extra mask.
    if ( chars.length < 2 )
    chars[ 0 ] ^= 0x43;
    return chars;
  }

  /**
   * XORs each character in place with one of five masks chosen by its position modulo 5, then
   * interns the result so equal texts share one instance.
   */
  private static String fromXorChars( char[] chars )
  {
    for ( int i = 0; i < chars.length; i++ )
    {
      int mask;
      switch ( i % 5 )
      {
      case 0:
        mask = 64;
        break;
      case 1:
        mask = 124;
        break;
      case 2:
        mask = 110;
        break;
      case 3:
        mask = 69;
        break;
      default:
        mask = 67;
        break;
      }
      chars[ i ] = (char) ( chars[ i ] ^ mask );
    }
    return new String( chars ).intern();
  }

  /**
   * Metadata snapshot of one stored path for one account, read from storage when constructed.
   * openStream opens the content on demand.
   */
  protected class FileResource
  {
    public FileSystemDatum datum;
    public long size;
    public boolean exists;
    public Attributes attributes;
    public long lastModified;
    public String lastModifiedText;
    public long lastModifiedMillis;
    public boolean isFolder;
    public String filePath;
    public String eTag;
    public String eTagCopy;
    public UserAccount key;

    /**
     * Sets the defaults for a missing path: size -1, folder true, no dates or tags. When
     * TNode.enabled is set, each call also increments the shared static flowState.
     */
    public void reset()
    {
      int flow = flowState;
      datum = null;
      attributes = null;
      lastModified = 0L;
      lastModifiedText = null;
      lastModifiedMillis = 0L;
      size = -1L;
      isFolder = true;
      eTag = null;
      eTagCopy = null;
      exists = false;
      filePath = null;
      if ( TNode.enabled )
      {
        flow++;
        flowState = flow;
      }
    }

    /**
     * Requires fileDatum to already carry its file path. Dates and size come from storage while
     * the entity tag comes from the datum, and size is read only for non-folders.
     */
    public void load( UserAccount accessKey, FileSystemDatum fileDatum ) throws Exception
    {
      reset();
      datum = fileDatum;
      key = accessKey;
      filePath = fileDatum.getFilePath();
      exists = storage.exists2( accessKey, filePath );
      if ( exists )
      {
        // A storage attributes value of zero is what marks the path as a folder.
        isFolder = storage.getAttributes( accessKey, filePath ) == 0;
        long date = storage.getLastModified( accessKey, filePath );
        lastModified = date;
        lastModifiedText = com.welrelor.freedom.download.HttpDateFormat.formatDate( new Date( lastModified ) );
        lastModifiedMillis = date;
        eTagCopy = eTag = entityTag( fileDatum );
        if ( !isFolder )
        size = storage.getLength( accessKey, filePath );
      }
    }

    public FileResource( UserAccount accessKey, FileSystemDatum fileDatum ) throws Exception
    {
      load( accessKey, fileDatum );
    }

    public boolean isExists()
    {
      return exists;
    }

    @Override
    public String toString()
    {
      return filePath;
    }

    /**
     * Each call opens a new stream, which the caller must close, and calls restartServices on the
     * running service after opening.
     */
    public InputStream openStream() throws Exception
    {
      InputStream stream = storage.openInputStream( key, filePath );
      RuntimeState.getService().restartServices();
      return stream;
    }
  }
}
