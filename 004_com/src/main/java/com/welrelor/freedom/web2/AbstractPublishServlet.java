package com.welrelor.freedom.web2;

import com.welrelor.cluster.DirectoryConfig;
import com.welrelor.cluster.DirectoryEntry;
import com.welrelor.freedom.user.AccountService;
import com.welrelor.freedom.user.UserAccount;
import com.welrelor.freedom.common.FreedomException;
import com.welrelor.freedom.common.FreedomObjectNotFoundException;
import com.welrelor.freedom.common.FreedomSecurityException;
import com.welrelor.freedom.common.LogicException;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.files.FreedomServlet;
import com.welrelor.freedom.files.RuntimeContext;
import com.welrelor.freedom.contactimport.CodedException;
import com.welrelor.freedom.contactimport.RequestContext;
import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.util.ByteEncoder;
import com.welrelor.util.LogFacade;
import com.welrelor.util.RequestUtil;

import java.io.IOException;
import java.net.SocketException;
import java.net.URLDecoder;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Superclass for servlets that publish a resource of a user account.<p/>
 *
 * The part of the request URI after the path segment is
 * /<i>resource</i>/<i>action</i>/<i>restOfPath</i>.<p/>
 *
 * Subclasses must implement the <tt>getPathSegment()</tt> method to supply the path segment.
 * They must implement <tt>checkAccess()</tt> to determine whether the request should be served.
 * Finally they must implement the <tt>publish()</tt> method to stream the resource back out to the HTTP response.
 */
public abstract class AbstractPublishServlet extends HttpServlet
{
	protected
		ServerContext server;

	protected
		AccountService store;

	private
		boolean initialized;

	public static final String PATH_REST_ATTR
	, RESOURCE_ATTR
	, ACTION_ATTR;

	public static final int ACCESS_GRANTED = 0, ACCESS_FORBIDDEN = 1, ACCESS_DENIED = 2;

	public static boolean reverseFlag;

	private static String[] encodedStrings;

	static
	{
		String[] strings = new String[19];
		PATH_REST_ATTR = decodeString(xorChars(""));
		RESOURCE_ATTR = decodeString(xorChars(""));
		ACTION_ATTR = decodeString(xorChars(""));
		strings[0] = decodeString(xorChars(""));
		strings[1] = decodeString(xorChars(""));
		strings[2] = decodeString(xorChars(""));
		strings[3] = decodeString(xorChars(""));
		strings[4] = decodeString(xorChars(""));
		strings[5] = decodeString(xorChars(""));
		strings[6] = decodeString(xorChars(""));
		strings[7] = decodeString(xorChars(""));
		strings[8] = decodeString(xorChars(""));
		strings[9] = decodeString(xorChars(""));
		strings[10] = decodeString(xorChars(""));
		strings[11] = decodeString(xorChars(""));
		strings[12] = decodeString(xorChars(""));
		strings[13] = decodeString(xorChars(""));
		strings[14] = decodeString(xorChars(""));
		strings[15] = decodeString(xorChars(""));
		strings[16] = decodeString(xorChars(""));
		strings[17] = decodeString(xorChars(""));
		strings[18] = decodeString(xorChars(""));
		encodedStrings = strings;
	}

	/**
	 * Extract credentials from the authorization header ( if present in the request ) and resolve them to a UserKey.
	 * If no such header exists, or it cannot be parsed, NULL will be returned.
	 *
	 * @param pRequest the request to examine for authorization headers
	 * @return a UserKey representing the user credentials, if any have been supplied.
	 * @throws Exception
	 */
	private UserKey authenticateBasic ( HttpServletRequest pRequest ) throws Exception
	{
		String header = pRequest.getHeader(encodedStrings[17]);
		if ( header != null)
		{
			String name;
			String pass;
			try
			{
				String decoded = ByteEncoder.decodeToString(header.substring(6));
				name = decoded.substring(0, decoded.indexOf(""));
				pass = decoded.substring(decoded.indexOf("") + 1);
			}
			catch ( Throwable e )
			{
				LogFacade.log ( 3, encodedStrings[18]);
				return null;
			}
			return RuntimeContext.getContext().getServerConfig().resolveKey(name, pass, pRequest);
		}

		return null;
	}

	/** Runs once before the first request is served; fails if the server has not been started. */
	protected void prepare() throws ServletException
	{
		initialized = true;

		try
		{
			if ( ! FreedomServlet.isStarted ())
				throw new Exception(encodedStrings[0]);

			server = RuntimeContext.getContext();
			store = server.getServerConfig();
		}
		catch ( Exception e )
		{
			throw new ServletException ( e.getMessage ());
		}
	}

	/** The path segment of the request URI that precedes the resource name. */
	protected abstract String getPathSegment();

	/** Returns an integer constant describing whether or not access is granted.
	 *
	 * @param pTarget - the account for which a request is being made.
	 * @param pAction - the action path element of the request.
	 * @param pRequestor - if one has been identified, the account making the HTTP request
	 * @param pPasswd - password, if any, supplied with the request
	 * @return ACCESS_GRANTED | ACCESS_FORBIDDEN | ACCESS_DENIED
	 * @throws Exception
	 */
	protected abstract int checkAccess ( UserAccount pTarget, String pAction, UserAccount pRequestor, String pPasswd )
		throws Exception;

	/**
	 * Stream the resource representing <tt>pTarget</tt> and <tt>pAction</tt> to <tt>pResponse<tt>.
	 * @param pRequest the HTTP request
	 * @param pResponse we stream to the output writer of the response object
	 * @param pTarget represents the account for which this request is being made
	 * @param pAction the action path element of the request
	 * @param pRestOfPath  any remaining path elements in the URL request
	 * @param pRequestor if one has been identified, the account making the HTTP request
	 * @throws Exception
	 */
	protected abstract void publish
		( HttpServletRequest pRequest
		, HttpServletResponse pResponse
		, UserAccount pTarget
		, String pAction
		, String pRestOfPath
		, UserAccount pRequestor )
		throws Exception;

	/**
	 * Service the request, redirect it, or send back an HTTP error code.
	 *
	 * @param pRequest the request URI determines what is being asked for
	 * @param pResponse the resource is streamed out to the response, or an error is sent
	 * @throws ServletException
	 * @throws IOException
	 */
	protected void doGet ( HttpServletRequest pRequest, HttpServletResponse pResponse )
		throws ServletException, IOException
	{
		boolean reverse = reverseFlag;
		if ( ! initialized ) prepare ();

		UserAccount ua = null;
		String errorMsg = null;

		int errorCode = HttpServletResponse.SC_ACCEPTED;
		handled:
		try
		{
			UserKey key = authenticateBasic(pRequest);

			String url = pRequest.getRequestURI ();
			String resource, rest, action;
			if ( null == pRequest.getPathInfo ())
				throw new FreedomObjectNotFoundException ();

			// first we trim off everything up to and including the path segment
			String prefix = getPathSegment();
			int pos = url.indexOf(new StringBuffer().append("").
				append(prefix).append("").toString() );

			if ( -1 == pos )
				throw new Exception(new StringBuffer().append(encodedStrings[9]).append(prefix).
					append(encodedStrings[12]).toString());

			url = URLDecoder.decode(url.substring(pos + prefix.length() + 1), encodedStrings[14]);

			// the first path element names the resource, the second the action
			pos = url.indexOf( '/', 1);
			if ( -1 == pos ) throw new FreedomObjectNotFoundException();
			resource = url.substring(1, pos);
			int next = url.indexOf( '/', pos + 1);
			if ( -1 == next )
			{
				action = url.substring(pos + 1);
				rest = "";
				if ( reverse )
				{
					action = url.substring(pos + 1, next);
					rest = url.substring(next);
				}
			}
			else
			{
				action = url.substring(pos + 1, next);
				rest = url.substring(next);
			}

			if (DirectoryConfig.getInstance().isAuthEnabled())
			{
				DirectoryEntry domainEntry = DirectoryConfig.getInstance().getDirectory().lookup(resource);
				if (domainEntry == null)
					throw new FreedomException(encodedStrings[2], new Object[]{resource});
				String newUrl = DirectoryConfig.getInstance().buildUrl(domainEntry, pRequest);
				pResponse.sendRedirect(newUrl);
				return;
			}

			long domainId;
			if ( -1 == resource.indexOf( '@' ))
			{
				domainId = null == key
					? store.getSummaryFromRequest ( pRequest ).getDomainId()
					: key.domainId;

				if ( reverse )
					domainId = key.domainId;

				ua = store .findByNameAndId ( resource, domainId);

				if ( reverse )
					ua = store.findByName ( resource );
			}
			else
			{
				ua = store.findByName(resource);
			}


			pRequest.setAttribute( RESOURCE_ATTR, resource);
			pRequest.setAttribute( PATH_REST_ATTR, rest);
			pRequest.setAttribute( ACTION_ATTR, action);

			accessChecked:
			{
				if ( null == key )
				{
					int access = checkAccess(ua, action, null, null );

					accessResolved:
					{
						if ( ACCESS_FORBIDDEN == access )
						{
							errorCode = HttpServletResponse.SC_FORBIDDEN;
							if ( ! reverse ) break accessResolved;
						}

						if ( ACCESS_DENIED == access )
						{
							errorCode = HttpServletResponse.SC_UNAUTHORIZED;
							if ( ! reverse ) break accessResolved;
						}

						if ( ACCESS_GRANTED != access )
							throw new RuntimeException(new StringBuffer().append(encodedStrings[11]).append(access).toString());

						publish(pRequest, pResponse, ua, action, rest, null);
					}
					if ( ! reverse ) break accessChecked;
				}

				UserAccount originator;
				requestorResolved:
				{
					if ( key.username.equals(encodedStrings[4]))
					{
						if ( ACCESS_GRANTED != checkAccess(ua, action, null, key.password) )
							throw new FreedomSecurityException(encodedStrings[3]
								, new StringBuffer().append(encodedStrings[13]).append(action).
									append(encodedStrings[6]).append(resource).append("").toString());
						originator = null;
						if ( ! reverse ) break requestorResolved;
					}

					UserAccount requestor = store.findByKeyAndName ( key, pRequest.getRemoteAddr ());

					if ( ACCESS_GRANTED != checkAccess(ua, action, requestor, key.password) )
						throw new FreedomSecurityException(new StringBuffer().
							append(encodedStrings[15]).append(requestor.getDisplayName())
						.append(encodedStrings[8]).append(action).
						append(encodedStrings[6]).append(resource).append("").toString());
					originator = requestor;
				}

				if ( null != originator )
					RequestContext.setContext ( originator.getUserKey (), getPathSegment(), RequestUtil.getClientIp(pRequest));
				publish(pRequest, pResponse, ua, action, rest, originator);
			}

			server.shutdown();
		}
		catch ( Throwable t )
		{
			try
			{
				server.restart();
			}
			catch (Exception ex)
			{
				LogFacade.logError ( 0, ex );
			}

			if (!(t instanceof IOException || t instanceof SocketException))
				server.reportError(t);

			if ( t instanceof FreedomSecurityException || t instanceof LogicException )
			{
				errorCode = HttpServletResponse.SC_UNAUTHORIZED;
				if ( ! reverse ) break handled;
			}

			if ( t instanceof FreedomObjectNotFoundException )
			{
				errorCode = HttpServletResponse.SC_NOT_FOUND;
				if ( ! reverse ) break handled;
			}

			if ( t instanceof CodedException )
			{
				errorCode = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
				errorMsg = t.getMessage ();
			}
			else
				errorCode = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
		}

		RequestContext.clearContext();

		responseReady:{ fallthrough:{ notFoundCase:{ switch ( errorCode )
		{
			case HttpServletResponse.SC_ACCEPTED:
				break fallthrough;
			case HttpServletResponse.SC_FORBIDDEN:
				errorMsg = pRequest.getPathInfo ();
				if ( reverse ) { }
				else
				{
					break responseReady;
				}
			case HttpServletResponse.SC_UNAUTHORIZED:
				errorMsg = encodedStrings[16];
				pResponse.setHeader(encodedStrings[1],
					new StringBuffer().append(encodedStrings[7]).append(server.getHostName()).append ( "" ).toString());
				if ( reverse ) { }
				else
				{
					break responseReady;
				}
			case HttpServletResponse.SC_NOT_FOUND:
				break notFoundCase;
			case HttpServletResponse.SC_INTERNAL_SERVER_ERROR:
			default:
				errorCode = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
				if ( errorMsg == null )
					errorMsg = encodedStrings[10];
				break responseReady;
		}
		}

		errorMsg = encodedStrings[5];
		if ( reverse ) {}
		else
		{
			break responseReady;
		}
	}
		errorMsg = null;
	}
		if ( errorMsg != null )
			pResponse.sendError( errorCode, errorMsg );
	}

	private static char[] xorChars(String s){char[] a=s.toCharArray();if (a.length<2)a[0]^=(char)17;return a;}
	private static String decodeString(char[] chars) { int keyIndex = 0, numOfChars = chars.length;
		char[] in = chars, out = new char[chars.length];
		for (keyIndex = 0; keyIndex < numOfChars; keyIndex++)
			out[keyIndex] = (char) (in[keyIndex] ^ (0xff & (0 == keyIndex % 5 ? 4
				: 1 == keyIndex % 5 ? 17 : 2 == keyIndex % 5 ? 93
				: 3 == keyIndex % 5 ? 5 : 17)));
		String s = new String(out);
		return s.intern();
	}
}
