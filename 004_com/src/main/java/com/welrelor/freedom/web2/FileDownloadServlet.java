/*
 * Streams a file chosen by the domain of the requesting connection, taken from a directory under
 * the runtime home directory. doGet asks findFileForRequest for the file, which reads the domain
 * id from the connection and calls findFileById. If that finds nothing, it retries with the
 * default domain id. findFileById tries two file names built from the id in hex and returns the
 * first that exists. When no file is found or the lookup fails, doGet returns without writing a
 * body.
 */
package com.welrelor.freedom.web2;

import com.welrelor.freedom.files.RuntimeContext;
import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.user.ConnectionManager;
import com.welrelor.freedom.user.UserDomain;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.StreamCopier;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <p>Sends the file that belongs to the domain of the requesting
 * connection. When that domain has no file, the file of the default
 * domain is sent instead.</p>
 */

public class FileDownloadServlet extends HttpServlet {

    private static String[] strings = {
        toStr (toXorChars ("")),
        toStr (toXorChars ("")),
        toStr (toXorChars ("")),
        toStr (toXorChars ("")),
        toStr (toXorChars (""))
    };

    public void doGet (HttpServletRequest req, HttpServletResponse res)
	throws ServletException, IOException
    {
        File fref = findFileForRequest (req);
        if (fref == null) {
            return;
        }

        ServletOutputStream sout = res.getOutputStream();
        // The headers are set before any bytes are copied, because a servlet cannot change headers
        // once the response has been committed.
        res.setContentLength ((int)fref.length());
        res.setContentType (strings [0]);

        // Now copy the file contents to the servlet output stream.
        InputStream fin = new BufferedInputStream (
            new FileInputStream (fref)
        );
        StreamCopier.copyStream (fin, sout);
        fin.close();
    }

    public static File findFileForRequest (HttpServletRequest req)
    {
        File fref = null;
        ServerContext context = null;
        try {

            // A missing context ends the lookup with null, and doGet then returns without sending
            // anything.
            context = RuntimeContext.getContext();
            if (context == null) {
                return null;
            }
            long domainId = ConnectionManager.getHandler().getConnection (req).getDomainId();
            fref = findFileById (domainId);
            if (fref == null) {
                domainId = UserDomain.getDefaultDomainId();
                fref = findFileById (domainId);
            }

            // The context is shut down only on the success path; the failure path restarts it
            // instead.
            context.shutdown();
            return fref;

        } catch (Throwable e) {
            // The failure is logged and the context restarted. Anything restart throws is
            // swallowed, including the NullPointerException raised when getContext itself failed
            // and context is still null.
            AbstractLogger.getInstance().logException (0, e);
            // try to restart the context
            try { context.restart(); } catch (Throwable _t) { }
            return null;
        }
    }

    private static File findFileById (long domainId) 
	throws Exception
    {
        Object con = null;

        File callingPkg = new File (RuntimeContext.getContext()
	    .getHomeDirectory(), strings [2]);
        // Domain id 255 gives the hex text ff, which goes between the stored prefix and one of two
        // stored suffixes. A negative id gives its 16-digit two's-complement hex form.
        String idstr = Long.toHexString (domainId);
        File fref = new File (callingPkg, 
            strings [4] + idstr + strings [3]);
        // The second suffix is tried only when no file exists under the first name.
        if (!fref.exists()) {
            fref = new File (callingPkg, 
                strings [4] + idstr + 
		strings [1]
            );
        }
        if (fref.exists()) {
            return fref;
        } else{
            return null;
        }
    }

    // First step of decoding the stored strings.
    private static char[] toXorChars (String str)
    {
        char[] ans = str.toCharArray();
        // Only inputs shorter than two characters get this extra XOR on their first character.
        if (ans.length < 2) {
            ans[0] = (char)(ans[0] ^ 's');
        }
        return ans;
    }

    // XORs the characters with a repeating five-character key.
    private static String toStr (char[] chars)
    {
        // Each character is XORed with the key character at its index modulo 5, and the result is
        // interned.
        for (int i = 0, inlen = chars.length; i < inlen; i++)
        {
            switch (i % 5) {
                case 0: {
                    chars[i] = (char)(chars[i] ^ 'p');
                } break;
                case 1: {
                    chars[i] = (char)(chars[i] ^ '8');
                } break;
                case 2: {
                    chars[i] = (char)(chars[i] ^ 'Q');
                } break;
                case 3: {
                    chars[i] = (char)(chars[i] ^ '{');
                } break;
                case 4: {
                    chars[i] = (char)(chars[i] ^ 's');
                } break;
            }
        }
        return new String (chars).intern();
    }
}
