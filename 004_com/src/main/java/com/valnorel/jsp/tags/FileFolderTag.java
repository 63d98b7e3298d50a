/*
 * Turns one file or folder entry, looked up from the page attributes, into page-scope values that
 * a listing can render: its id, per-user name and path, date, write permission, description, lock
 * state and a set of file manager URLs. doStartTag reads the entry and derives the lock fields
 * from it and the session. It then builds ten URLs from one SessionUrlBuilder, and each URL
 * differs from the one before by a single further parameter. Attribute names and parameter values
 * come from a static table that toChars and unmask restore at class load. Any failure is logged
 * and surfaced as a JspTagException.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.common.DescriptedFileFolderDatum;
import com.welrelor.freedom.common.FileFolderDatum;
import com.welrelor.freedom.web.BaseServlet;
import com.welrelor.freedom.web.FileManagerServlet;
import com.welrelor.freedom.web.SessionUrlBuilder;
import com.welrelor.util.TextUtils;
import com.welrelor.util.AbstractLogger;

import java.util.Date;

import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * JSP tag extension to get all the info we need to display a file/folder in a file listing
 *
 */

public class FileFolderTag extends TagSupport
    {
    // attribute, parameter and message strings used by doStartTag, stored masked
    private static String[] strings =
        {
        unmask(toChars("")), unmask(toChars("")),
        unmask(toChars("")), unmask(toChars("")), unmask(toChars("")),
        unmask(toChars("")), unmask(toChars("")),
        unmask(toChars("")), unmask(toChars("")),
        unmask(toChars("")), unmask(toChars("")),
        unmask(toChars("")), unmask(toChars("")), unmask(toChars("")),
        unmask(toChars("")), unmask(toChars("")),
        unmask(toChars("")), unmask(toChars("")),
        unmask(toChars("")),
        unmask(toChars("")),
        unmask(toChars("")), unmask(toChars("")),
        unmask(toChars("")), unmask(toChars("")),
        unmask(toChars("")), unmask(toChars("")),
        unmask(toChars("")), unmask(toChars("")), unmask(toChars("")),
        unmask(toChars("")), unmask(toChars("")),
        unmask(toChars("")), unmask(toChars("")),
        unmask(toChars("")), unmask(toChars("")),
        unmask(toChars("")), unmask(toChars("")),
        };

    ///////////////////////////////////////////////////////////////////
    //
    // Our Usual Methods

    public int doStartTag() throws JspException
        {
        // Everything sits in one try. If findAttribute finds no entry, the getId call throws, and
        // that or any other exception lands in the catch below. Attributes already set before the
        // failure stay in the page.
        try
            {
            // get the datum from the pageContext
            FileFolderDatum datum = (FileFolderDatum)pageContext.findAttribute(strings[13]);

            // publish the datum's id
            pageContext.setAttribute(strings[1], datum.getId());

            // add the datum's user-displayable name and path
            final String user = BaseServlet.getSessionUser(pageContext.getSession());
            pageContext.setAttribute(strings[22], datum.getDisplayName(user));
            pageContext.setAttribute(strings[21], datum.getDisplayNamePath(user));

            // add misc items
            pageContext.setAttribute(strings[15], new Date(datum.getDate()));
            // Booleans are boxed because page attributes hold objects; the Date just above wraps
            // the entry's time as milliseconds since the epoch.
            pageContext.setAttribute(strings[14], new Boolean(datum.canWrite()));

            //////////////////////////////////////////////////////////
            //
            // Return the datum's description.

            String description = "";
            // Only the descriptive subtype carries a description; every other entry publishes an
            // empty string, and the field is passed through TextUtils.nullToEmpty before
            // publishing.
            if (datum instanceof DescriptedFileFolderDatum)
                description = ((DescriptedFileFolderDatum)datum).description;
            pageContext.setAttribute(strings[30],
                    TextUtils.nullToEmpty(description));

            //////////////////////////////////////////////////////////
            //
            // Return the datum's lock status stuff.

            boolean lockedByMe = false;
            // The locked flag is always published. Owner, lock date and the visibility flag are
            // set only inside the locked branch, while lockedByMe is published after it and stays
            // false for an unlocked entry.
            final boolean locked = datum.isLocked();
            pageContext.setAttribute(strings[35], new Boolean(locked));
            if (locked)
                {
                // is this file locked by us?
                final String lockOwner = datum.getLockOwner();
                final HttpSession session = pageContext.getSession();
                final String lockedName =
                   (String)session.getAttribute(strings[34]);
                // A match needs a name stored in the session under strings[34]; the comparison
                // ignores case, so owner "ABC" and session name "abc" give true, and no session
                // name gives false.
                lockedByMe = (lockedName != null) && lockOwner.equalsIgnoreCase(lockedName);
                pageContext.setAttribute(strings[31], lockOwner);

                pageContext.setAttribute(strings[26], new Date(datum.getLockDate()));

                // Visible when the current user holds the lock, or when the entry is not linked
                // recursively; a lock held by someone else on a recursively linked entry gives
                // false.
                final boolean visible = lockedByMe || !datum.isLinkedRecursive();
                pageContext.setAttribute(strings[29], new Boolean(visible));
                }
            pageContext.setAttribute(strings[17], new Boolean(lockedByMe));

            ///////////////////////////////////////////////////////////////////////////////////
            //
            // Generate the file manager URLs we'll need.
            //

            // create a SessionUrlBuilder and "seed" it with the common values required
            final SessionUrlBuilder urls = new SessionUrlBuilder(this, pageContext);
            // The builder is seeded once with the servlet name, parameter names, the entry id and
            // a flag, and everything added stays on it, so all ten URLs below carry this seed.
            urls.setServletName(FileManagerServlet.servletName);
            urls.setParamNames(FileManagerServlet.paramNames);
            urls.addParam(strings[16], Long.toString(datum.getId()));
            urls.addFlag(strings[25]);
            // Each URL from here on is taken after one more addParam under strings[11], so
            // reordering these pairs changes which value each published attribute's URL carries.
            urls.addParam(strings[11], strings[0]);
            pageContext.setAttribute(strings[32], urls.toUrl());

            urls.addParam(strings[11], strings[33]);
            pageContext.setAttribute(strings[7],  urls.toUrl());

            urls.addParam(strings[11], strings[5]);
            pageContext.setAttribute(strings[10], urls.toUrl());

            urls.addParam(strings[11], strings[9]);
            pageContext.setAttribute(strings[19], urls.toUrl());

            urls.addParam(strings[11], strings[3]);
            pageContext.setAttribute(strings[18], urls.toUrl());

            urls.addParam(strings[11], strings[28]);
            pageContext.setAttribute(strings[6],  urls.toUrl());

            urls.addParam(strings[11], strings[4]);
            pageContext.setAttribute(strings[20], urls.toUrl());

            urls.addParam(strings[11], strings[8]);
            pageContext.setAttribute(strings[24], urls.toUrl());

            urls.addParam(strings[11], strings[12]);
            pageContext.setAttribute(strings[36], urls.toUrl());

            urls.addParam(strings[11], strings[27]);
            pageContext.setAttribute(strings[23], urls.toUrl());
            // The body is included so the page can use every value published above inside the tag.
            return EVAL_BODY_INCLUDE;
            }
        catch (Exception e)
            {
            // The full exception is logged first, then rethrown with strings[2] prefixed to its
            // message; a null message is appended as the text null by string concatenation.
            AbstractLogger.log().logException(0, e);
            throw new JspTagException(strings[2] + e.getMessage());
            }
        }


    // Splits a masked string into its characters; a single character gets an extra mask step
    private static char[] toChars(String s)
        {
        char[] chars = s.toCharArray();
        // A one-character input is XORed with 0x5c here and again with 9 at index 0 in unmask, a
        // net XOR of 85.
        if (chars.length < 2)
            chars[0] ^= 0x5c;
        return chars;
        }


    // Removes the per-position character mask and returns the interned result
    private static String unmask(char[] chars)
        {
        for (int i = 0; i < chars.length; i++)
            {
            int key;
            // Keys repeat every five positions; for example, index 6 gives 6 % 5 = 1 and so key
            // 123.
            switch (i % 5)
                {
                case 0:  key = 9; break;
                case 1:  key = 123; break;
                case 2:  key = 92; break;
                case 3:  key = 38; break;
                default: key = 92; break;
                }
            chars[i] = (char)(chars[i] ^ key);
            }
        // Interning makes equal results share one String instance.
        return new String(chars).intern();
        }
    }
