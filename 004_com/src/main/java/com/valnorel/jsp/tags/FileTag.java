/*
 * Tag handler that takes a file datum from the page context and publishes facts about it as page
 * attributes before its body runs: name, base name, extension, size, date, an HTML flag, lock
 * details, an icon path, and a set of query strings and URLs. Every attribute name, parameter name
 * and parameter value used here is an entry of the static string table built at class load by
 * decodeString over toCharArrayWithMask. getIcon is public and static, so other code can ask for
 * the same icon path. The query strings come from one SessionUrlBuilder whose parameters change
 * step by step, so each stored value depends on the calls made before it.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.common.CommonUtil;
import com.welrelor.freedom.common.FileDatum;
import com.welrelor.freedom.common.FileFolderDatum;
import com.welrelor.freedom.web.LicenseEndpoint;
import com.welrelor.freedom.web.FileManagerServlet;
import com.welrelor.freedom.web.SessionUrlBuilder;
import com.welrelor.util.AbstractLogger;

import java.util.Date;
import java.util.HashMap;

import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

/*
     This class reads a file datum from the page context and populates variables
     describing it (name, size, date, lock state, icon and links) in the page context.
 */
public class FileTag extends TagSupport {

    /**
     * Maps a lowercase file extension to an icon fragment. It is filled once by the static block
     * below and only read by getIcon.
     */
    static private HashMap iconMappings = new HashMap();

    static
    {
        // A key repeated in these puts would silently replace the earlier entry, because
        // HashMap.put overwrites.
        iconMappings.put(decodeString(toCharArrayWithMask("")),decodeString(toCharArrayWithMask("")));
        iconMappings.put(decodeString(toCharArrayWithMask("")),decodeString(toCharArrayWithMask("")));
        iconMappings.put(decodeString(toCharArrayWithMask("")),decodeString(toCharArrayWithMask("")));
        iconMappings.put(decodeString(toCharArrayWithMask("")),decodeString(toCharArrayWithMask("")));
        iconMappings.put(decodeString(toCharArrayWithMask("")),decodeString(toCharArrayWithMask("")));
        iconMappings.put(decodeString(toCharArrayWithMask("")),decodeString(toCharArrayWithMask("")));
        iconMappings.put(decodeString(toCharArrayWithMask("")),decodeString(toCharArrayWithMask("")));
        iconMappings.put(decodeString(toCharArrayWithMask("")),decodeString(toCharArrayWithMask("")));
        iconMappings.put(decodeString(toCharArrayWithMask("")),decodeString(toCharArrayWithMask("")));
        iconMappings.put(decodeString(toCharArrayWithMask("")),decodeString(toCharArrayWithMask("")));
    }
    /**
     * Entries are referred to only by position (encodedStrings[n]) in the methods below.
     * Inserting, removing or reordering an entry shifts the meaning of every later index.
     */
    private static  String[] encodedStrings = { decodeString(toCharArrayWithMask("")),
                                                decodeString(toCharArrayWithMask("")),
                                                decodeString(toCharArrayWithMask("")),
                                                decodeString(toCharArrayWithMask("")),
                                                decodeString(toCharArrayWithMask("")),
                                                decodeString(toCharArrayWithMask("")),
                                                decodeString(toCharArrayWithMask("")),
                                                decodeString(toCharArrayWithMask("")),
                                                decodeString(toCharArrayWithMask("")),
                                                decodeString(toCharArrayWithMask("")),
                                                decodeString(toCharArrayWithMask("")),
                                                decodeString(toCharArrayWithMask("")),
                                                decodeString(toCharArrayWithMask("")),
                                                decodeString(toCharArrayWithMask("")),
                                                decodeString(toCharArrayWithMask("")),
                                                decodeString(toCharArrayWithMask("")),
                                                decodeString(toCharArrayWithMask("")),
                                                decodeString(toCharArrayWithMask("")),
                                                decodeString(toCharArrayWithMask("")),
                                                decodeString(toCharArrayWithMask("")),
                                                decodeString(toCharArrayWithMask("")),
                                                decodeString(toCharArrayWithMask("")),
                                                decodeString(toCharArrayWithMask("")),
                                                decodeString(toCharArrayWithMask("")),
                                                decodeString(toCharArrayWithMask("")),
                                                decodeString(toCharArrayWithMask("")),
                                                decodeString(toCharArrayWithMask("")),
                                                decodeString(toCharArrayWithMask("")),
                                                decodeString(toCharArrayWithMask("")),
                                                decodeString(toCharArrayWithMask("")),
                                                decodeString(toCharArrayWithMask("")),
                                                decodeString(toCharArrayWithMask("")),
                                                decodeString(toCharArrayWithMask("")),
                                                decodeString(toCharArrayWithMask("")),
                                                decodeString(toCharArrayWithMask("")),
                                                decodeString(toCharArrayWithMask("")),
                                                decodeString(toCharArrayWithMask("")),
                                                decodeString(toCharArrayWithMask("")),
                                                decodeString(toCharArrayWithMask("")),
                                                decodeString(toCharArrayWithMask("")),
                                                decodeString(toCharArrayWithMask("")),
                                                decodeString(toCharArrayWithMask("")),
                                                decodeString(toCharArrayWithMask("")),
                                                decodeString(toCharArrayWithMask("")),
                                                decodeString(toCharArrayWithMask(""))};

    /**
     * Builds the icon path by looking up the file's extension, falling back to entry 2 when there
     * is no mapping, and wrapping the result between entries 1 and 0 unless there was no mapping
     * and ThemeResTag.resourceFlag is 0. Entry 3 is always prefixed. For example, a mapped
     * extension gives [3]+[1]+mapped+[0] whatever the flag. An unmapped one gives [3]+[2] when the
     * flag is 0, and [3]+[1]+[2]+[0] otherwise.
     */
    static public String getIcon(String name)
    {
        // determine icon
        String ext = CommonUtil.extractFileExtension(name);
        // Lowercasing makes the lookup ignore the extension's case. The extension must not be
        // null, or toLowerCase throws.
        String icon = (String)iconMappings.get(ext.toLowerCase());
        // Remembers whether the fallback was used, because icon is overwritten just below and can
        // no longer show this.
        boolean noMapping = (icon == null);
        if (icon == null)
        {
            icon = encodedStrings[2];
        }

        // the default icon is left unwrapped unless the flag is set
        icon = (noMapping && ThemeResTag.resourceFlag == 0) ? icon : new StringBuffer().append(encodedStrings[1]).append(icon).append(encodedStrings[0]).toString();

        // The prefix from entry 3 is added in every case, wrapped or not.
        return new StringBuffer().append(encodedStrings[3]).append(icon).toString();
    }

    /**
     * Process the start tag.
     */
    public int doStartTag() throws JspException
    {
        try {
            // findAttribute searches page, request, session and application scope in that order.
            // If nothing is found, f is null and the next line throws, which the catch below turns
            // into a JspTagException.
            FileDatum f = (FileDatum)pageContext.findAttribute(encodedStrings[31]);
            String name = f.getName();
            // set the name describing the file in the page context
            pageContext.setAttribute(encodedStrings[8],name );
            // set the namebase
            pageContext.setAttribute(encodedStrings[13], CommonUtil.extractFileNameNoExtension(name));
            // The extension is kept for the HTML check below; getIcon derives it again on its own
            // from the name.
            String ext = CommonUtil.extractFileExtension(name);
            // set the extension describing the file in the page context
            pageContext.setAttribute(encodedStrings[43], ext);
            // set the size describing the file in the page context
            pageContext.setAttribute(encodedStrings[9], new Long(f.getSize()));
            // set the date describing the file in the page context
            pageContext.setAttribute(encodedStrings[20], new Date(f.getDate()));
            // The HTML flag is true when the extension equals either of two table entries,
            // ignoring case.
            boolean isHtml = ((ext.equalsIgnoreCase(encodedStrings[34])) ||
                                (ext.equalsIgnoreCase(encodedStrings[24])));
            pageContext.setAttribute(encodedStrings[14], new Boolean(isHtml));

            // The lock flag is published for every file, locked or not.
            boolean isLocked = f.isLocked();
            pageContext.setAttribute(encodedStrings[38], new Boolean(isLocked));

            // Starts false so the attribute set after this block exists even for unlocked files.
            boolean isLockedThisUser = false;
            if (isLocked) {
                // A locked file must have a non-null lock owner, because equalsIgnoreCase is
                // called on it below.
                String username = f.getLockOwner();
                HttpSession session = pageContext.getSession();
                String thisUser = (String)session.getAttribute(encodedStrings[26]);
                // Matches only when the session holds a user name and it equals the lock owner,
                // ignoring case.
                isLockedThisUser = ((thisUser!=null) && (username.equalsIgnoreCase(thisUser)));
                pageContext.setAttribute(encodedStrings[23],username);
                pageContext.setAttribute(encodedStrings[40], new Date(f.getLockDate()));
                // The parent must be a FileFolderDatum. Any other type throws ClassCastException,
                // which the catch below reports.
                FileFolderDatum datum = (FileFolderDatum) f.getAParent();
                // True when this user holds the lock or the parent folder is not linked
                // recursively. For an unlocked file this attribute is not set at all.
                pageContext.setAttribute(encodedStrings[35], new Boolean(isLockedThisUser || !datum.isLinkedRecursive()));
            }
            // remember if the file is locked by this user
            pageContext.setAttribute(encodedStrings[17], new Boolean(isLockedThisUser));
            String icon = getIcon(name);
            pageContext.setAttribute(encodedStrings[15], icon);

            // One builder is reused for every query and URL below, so its parameters accumulate
            // across calls.
            SessionUrlBuilder urlBuilder = new SessionUrlBuilder(this,pageContext);
            urlBuilder.setBaseUrl(FileManagerServlet.servletName);
            urlBuilder.setParamNames(FileManagerServlet.paramNames);
            // The containing folder's id goes into the query as a decimal string.
            long containingFolder = f.getAParent().getId();
            // The encoded name is used twice: as a query parameter here and as the last path
            // segment of the open/download base URL further down.
            String enc_name = LicenseEndpoint.encodeFileName(f.getName());
            urlBuilder.addParam(encodedStrings[25], Long.toString(containingFolder));
            urlBuilder.addParam(encodedStrings[39], enc_name);
            // Each addParam followed by getQuery stores a snapshot of the builder's current
            // parameters. The order of these pairs therefore decides what every stored query
            // contains.
            urlBuilder.addParam(encodedStrings[22], encodedStrings[21]);
            pageContext.setAttribute(encodedStrings[37], urlBuilder.getQuery());
            urlBuilder.addParam(encodedStrings[22],encodedStrings[36]);
            pageContext.setAttribute(encodedStrings[30], urlBuilder.getQuery());
            urlBuilder.addParam(encodedStrings[22], encodedStrings[32]);
            pageContext.setAttribute(encodedStrings[18], urlBuilder.getQuery());
            urlBuilder.addParam(encodedStrings[22], encodedStrings[12]);
            pageContext.setAttribute(encodedStrings[19], urlBuilder.getQuery());
            // Parameter 27 is added only for the query stored under entry 10. It is removed right
            // after so the later queries do not carry it.
            urlBuilder.addParam(encodedStrings[27],encodedStrings[7]);
            pageContext.setAttribute(encodedStrings[10], urlBuilder.getQuery());
            urlBuilder.removeParam(encodedStrings[27]);
            urlBuilder.addParam(encodedStrings[22],encodedStrings[29]);
            pageContext.setAttribute(encodedStrings[28],urlBuilder.getQuery());
            urlBuilder.addParam(encodedStrings[22],encodedStrings[5]);
            pageContext.setAttribute(encodedStrings[6],urlBuilder.getQuery());



            // build url to open file
            urlBuilder.setBaseUrl(new StringBuffer().append(LicenseEndpoint.basePath).append('/').append(enc_name).toString());
            // From here the base is LicenseEndpoint.basePath plus '/' plus the encoded name.
            // buildUrl is used rather than getQuery for these last two values.
            urlBuilder.addParam(encodedStrings[41],encodedStrings[42]);
            urlBuilder.addParam(encodedStrings[22],encodedStrings[16]);
            pageContext.setAttribute(encodedStrings[33],urlBuilder.buildUrl());
            urlBuilder.addParam(encodedStrings[22],encodedStrings[11]);
            pageContext.setAttribute(encodedStrings[44],urlBuilder.buildUrl());


            // EVAL_BODY_INCLUDE makes the container run the tag body, with all the attributes
            // above already visible to it.
            return (EVAL_BODY_INCLUDE);
        }
        catch (Throwable t)
        {
            // Throwable is caught, so Errors are logged and wrapped too. If the throwable has no
            // message, StringBuffer.append writes the text "null".
            AbstractLogger.getInstance().logException(0,t);
            throw new JspTagException(new StringBuffer().append(encodedStrings[4]).append(t.getMessage()).toString());
        }
    }


    /**
     * Returns the characters of s. Only for a one-character string is that character also XORed
     * with 'd'; longer strings come back unchanged.
     */
    private static char[] toCharArrayWithMask(String s) {
        char[] src = s.toCharArray();
        if (src.length < 2) {
            src[0] ^= 'd';
        }
        return src;
    }

    /**
     * XORs each character in place with a key chosen by its index modulo 5: 23, 119, 23, 79, 100.
     * For example, index 6 gives 6%5=1 and is XORed with 119. The passed array is modified. The
     * result is interned, so equal results share one String instance.
     */
    private static String decodeString(char[] src) {
        for (int i=0, len=src.length; i<len; i++) {
            switch (i%5) {
                case 0:
                    src[i] ^= (char)23;
                    break;
                case 1:
                    src[i] ^= (char)119;
                    break;
                case 2:
                    src[i] ^= (char)23;
                    break;
                case 3:
                    src[i] ^= (char)79;
                    break;
                default:
                    src[i] ^= (char)100;
            }
        }
        return new String(src).intern();
    }
}
