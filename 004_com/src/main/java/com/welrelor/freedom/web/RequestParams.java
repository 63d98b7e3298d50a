/*
 * Reads HTTP request parameters for the web layer: single values, arrays of values, and the sets
 * of parameter names that share a prefix. Most string readers pass values through decodeParam,
 * which re-reads their bytes in another charset unless the request carries a marker parameter.
 * setRequest must be called first, because every reader goes through the stored request.
 */
package com.welrelor.freedom.web;

import com.welrelor.freedom.common.FreedomException;
import com.welrelor.util.AbstractConfig;
import com.welrelor.util.CodedException;
import com.welrelor.util.EnumerationIterator;
import com.welrelor.util.LogFacade;
import com.welrelor.util.ParamReader;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class RequestParams extends AbstractConfig implements ParamReader {
    private static String[] strings = {
        xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars(""))
    };

    protected HttpServletRequest request;

    /**
     * Uses getSession(false), so no session is created here; a request without one raises
     * SessionException.
     */
    protected HttpSession getSession() throws SessionException {
        HttpSession ret = request.getSession(false);
        if (ret == null) {
            throw new SessionException(strings[3]);
        }
        return ret;
    }

    public void setRequest(HttpServletRequest r) {
        this.request = r;
    }

    /**
     * An empty string counts as absent. A missing required value throws CodedException with code 2
     * and the name, and a missing optional one returns null.
     */
    public String getStringWithFlag(String name, boolean required) throws Exception {
        String ret = request.getParameter(name);
        if (ret != null) {
            if (ret.length() == 0) {
                ret = null;
            }
        }
        if (ret == null) {
            if (required) {
                throw new CodedException(2, name);
            }
        }
        return decodeParam(ret);
    }

    /**
       Adjusts the encoding of a parameter value, unless the request
       carries the marker parameter saying this is not needed.
     */
    public String decodeParam(String ret) {
        if (ret != null && request.getParameter(strings[1]) == null) {
            try {
                // Takes the bytes in the request's declared encoding, or in the charset named by a
                // stored string when none is declared. It then rebuilds the text in the charset
                // named by the first stored string.
                String enc = request.getCharacterEncoding();
                if (enc == null) {
                    enc = strings[2];
                }
                
                ret = new String(ret.getBytes(enc), strings[0]);
            } catch (UnsupportedEncodingException e) {
                // If either charset is unsupported, the error is logged and the value is returned
                // unchanged.
                LogFacade.logError(2, e);
            }
        }
        return ret;

    }

    /** return all values of a parameter.
     * @param required if true, is an error to have no parameters with this name.
     * @param decode if true, each value is passed through decodeParam
     */
    public String[] getStringArrayWithFlags(String param, boolean required, boolean decode) throws Exception {
        // getParameterValues returns null for an unknown name. That is an error only when
        // required; otherwise it becomes an empty array, so callers never get null.
        String[] ret = request.getParameterValues(param);
        if (ret == null && required) {
            throw new CodedException(2, param);
        }
        if (ret == null) {
            ret = new String[0];
        }
        if (decode) {
            for (int i = 0; i < ret.length; i++) {
                ret[i] = decodeParam(ret[i]);
            }
        }
        return ret;
    }

    public Iterator getNames() {
        return new EnumerationIterator(request.getParameterNames());
    }

    /**
     * Gathers names that begin with the seventh stored string and keeps each from its eighth
     * character on, so a name with 42 after seven leading characters yields 42. With no match, all
     * set to false throws FreedomException and all set to true gives an empty array. A tail that
     * is not a number throws NumberFormatException.
     */
    public long[] getIndexedLongs(boolean all) throws Exception {
        ArrayList list = new ArrayList();
        Iterator iter = getNames();
        while (iter.hasNext()) {
            String name = (String) iter.next();
            if (name.startsWith(strings[6])) {
                list.add(name.substring(7));
            }
        }
        
        int len = list.size();
        if (len == 0) {
            if (!all) {
                throw new FreedomException(strings[5]);
            }
        }
        
        long ret[] = new long[len];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = Long.parseLong((String) list.get(i)); 
        }
        return ret;
    }

    /**
     * Uses the same selection as getIndexedLongs, but each tail is kept as text and passed through
     * decodeParam.
     */
    public String[] getIndexedStrings(boolean all) throws Exception {
        ArrayList list = new ArrayList();
        Iterator iter = getNames();
        while (iter.hasNext()) {
            String name = (String) iter.next();
            if (name.startsWith(strings[6])) {
                list.add(decodeParam(name.substring(7)));
            }
        }
        
        int len = list.size();
        if (len == 0) {
            if (!all) {
                throw new FreedomException(strings[5]);
            }
        }
        
        return (String[]) list.toArray(new String[len]);
    }

    /** get a list of all parameter names with given prefix, except those with the excluded suffix */
    public String[] getParamNamesWithPrefix(String startWith) throws Exception {
        List tmp = new ArrayList();
        Iterator iter = getNames();
        while (iter.hasNext()) {
            String part = (String) iter.next();
            // Names ending with the fifth stored string are skipped even when they have the
            // prefix.
            if (part.startsWith(startWith) && !part.endsWith(strings[4])) {
                tmp.add(part);
            }
        }
        return (String[]) tmp.toArray(new String[tmp.size()]);
    }

    /**
     * Passes false, so having no indexed names throws FreedomException rather than returning an
     * empty array.
     */
    public long[] getIndexedLongsAll() throws Exception {
        return getIndexedLongs(false);
    }

    /**
     * Prepares a stored string for decoding; single characters get an extra XOR.
     */
    private static char[] xorChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 7;
        }
        return chars;
    }

    /**
     * Restores a string stored in scrambled form.
     */
    private static String xorDecode(char[] chars) {
        for (int i = 0, sz = chars.length; i < sz; i++) {
            int keyChar;
            // The key cycles through five values by position: characters 0, 5 and 10 share one
            // key, and 4 and 9 use the default.
            switch (i % 5) {
                case 0:
                    keyChar = 88;
                    break;
                case 1:
                    keyChar = 66;
                    break;
                case 2:
                    keyChar = 45;
                    break;
                case 3:
                    keyChar = 53;
                    break;
                default:
                    keyChar = 7;
                    break;
            }
            chars[i] = (char)(chars[i] ^ keyChar);
        }
        String ret = new String(chars);
        return ret.intern();
    }
}
