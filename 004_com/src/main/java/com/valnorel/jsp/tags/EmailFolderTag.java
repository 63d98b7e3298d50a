/*
 * Exposes one mail folder to a JSP body. doStartTag finds a MailFolderDatum by attribute name and
 * copies its name, trimmed path, description, id, folder-kind flags and new-mail figures into
 * page-scope attributes. It then builds one URL per folder action on a single LinkActionUrlBuilder
 * and stores each URL as another attribute. All attribute and parameter names come from the static
 * strings table, which static initialization fills when the class loads. Any failure is logged and
 * rethrown as a JspTagException, so the body is included only after every attribute has been set.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.common.MailFolderDatum;
import com.welrelor.freedom.web.BaseServlet;
import com.welrelor.freedom.web.LinkActionUrlBuilder;
import com.welrelor.freedom.web.MailServlet;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.TextUtils;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

public class EmailFolderTag
    extends TagSupport
{
    /**
     * Holds the attribute names, parameter names and values, and the error-message prefix used by
     * doStartTag, addressed by index. Each entry is produced during static initialization by
     * passing its literal through toXorChars and then xorDecode. Lookups use fixed positions, so
     * inserting or reordering entries shifts every index used below.
     */
    private static String[] strings = { EmailFolderTag.xorDecode(EmailFolderTag.toXorChars(""))
        , EmailFolderTag.xorDecode(EmailFolderTag.toXorChars("")),
            EmailFolderTag.xorDecode(EmailFolderTag.toXorChars("")),
            EmailFolderTag.xorDecode(EmailFolderTag.toXorChars(""))
            , EmailFolderTag.xorDecode(EmailFolderTag.toXorChars(""))
            , EmailFolderTag.xorDecode(EmailFolderTag.toXorChars("")),
            EmailFolderTag.xorDecode(EmailFolderTag.toXorChars("")),
            EmailFolderTag.xorDecode(EmailFolderTag.toXorChars(""))
            , EmailFolderTag.xorDecode(EmailFolderTag.toXorChars("")),
            EmailFolderTag.xorDecode(EmailFolderTag.toXorChars("")),
            EmailFolderTag.xorDecode(EmailFolderTag.toXorChars("")),
            EmailFolderTag.xorDecode(EmailFolderTag.toXorChars(""))
            , EmailFolderTag.xorDecode(EmailFolderTag.toXorChars("")),
            EmailFolderTag.xorDecode(EmailFolderTag.toXorChars("")),
            EmailFolderTag.xorDecode(EmailFolderTag.toXorChars("")),
            EmailFolderTag.xorDecode(EmailFolderTag.toXorChars(""))
            , EmailFolderTag.xorDecode(EmailFolderTag.toXorChars("")),
            EmailFolderTag.xorDecode(EmailFolderTag.toXorChars(""))
            , EmailFolderTag.xorDecode(EmailFolderTag.toXorChars(""))
            , EmailFolderTag.xorDecode(EmailFolderTag.toXorChars(""))
            , EmailFolderTag.xorDecode(EmailFolderTag.toXorChars("")),
            EmailFolderTag.xorDecode(EmailFolderTag.toXorChars("")),
            EmailFolderTag.xorDecode(EmailFolderTag.toXorChars(""))
            , EmailFolderTag.xorDecode(EmailFolderTag.toXorChars(""))
            , EmailFolderTag.xorDecode(EmailFolderTag.toXorChars(""))
            , EmailFolderTag.xorDecode(EmailFolderTag.toXorChars(""))
            , EmailFolderTag.xorDecode(EmailFolderTag.toXorChars(""))
            , EmailFolderTag.xorDecode(EmailFolderTag.toXorChars(""))
            , EmailFolderTag.xorDecode(EmailFolderTag.toXorChars(""))
            , EmailFolderTag.xorDecode(EmailFolderTag.toXorChars("")),
            EmailFolderTag.xorDecode(EmailFolderTag.toXorChars("")),
            EmailFolderTag.xorDecode(EmailFolderTag.toXorChars(""))
            , EmailFolderTag.xorDecode(EmailFolderTag.toXorChars(""))
            , EmailFolderTag.xorDecode(EmailFolderTag.toXorChars("")),
            EmailFolderTag.xorDecode(EmailFolderTag.toXorChars(""))
            , EmailFolderTag.xorDecode(EmailFolderTag.toXorChars("")),
            EmailFolderTag.xorDecode(EmailFolderTag.toXorChars("")),
            EmailFolderTag.xorDecode(EmailFolderTag.toXorChars(""))
            , EmailFolderTag.xorDecode(EmailFolderTag.toXorChars(""))
            , EmailFolderTag.xorDecode(EmailFolderTag.toXorChars("")),
            EmailFolderTag.xorDecode(EmailFolderTag.toXorChars("")) };

    public int doStartTag()
        throws JspException
    {
        // Throwable is caught, so runtime errors are also logged and surfaced as a JspTagException
        // whose message is strings[6] followed by the cause's message. That includes a missing
        // bean: a null from findAttribute fails at its first method call.
        try
        {
            // findAttribute searches page, request, session and application scope in that order
            // and returns the first match. The cast throws ClassCastException if the object found
            // is not a MailFolderDatum.
            final MailFolderDatum bean = (MailFolderDatum) pageContext.findAttribute(EmailFolderTag.strings[11]);

            // The same session key is passed to both display getters, so the name and the path are
            // resolved for the current session.
            final String sessionkey = BaseServlet.sessionKey(pageContext.getSession());
            final String namePath = bean.getDisplayName(sessionkey);
            final String bodyPath = bean.getDisplayPath(sessionkey);
            // Drops everything up to and including the second '/'. For "a/b/c/d" the first slash
            // is at 1, the search from 2 finds 3, and substring(4) gives "c/d". With one slash or
            // none, the inner or outer lookup yields -1, so substring(0) keeps the whole path.
            final String displayPath = bodyPath.substring(
                bodyPath.indexOf('/', bodyPath.indexOf('/') + 1) + 1);

            // The page-scope attributes set from here on are what the tag body reads. Primitive
            // values are boxed because setAttribute takes objects.
            pageContext.setAttribute(EmailFolderTag.strings[29], namePath);
            pageContext.setAttribute(EmailFolderTag.strings[38], displayPath);
            pageContext.setAttribute(EmailFolderTag.strings[24],
                TextUtils.nullToEmpty(bean.getDescription()));

            pageContext.setAttribute(EmailFolderTag.strings[21],
                new Long(bean.getId()));
            pageContext.setAttribute(EmailFolderTag.strings[20], Boolean.valueOf(
                bean.getIsSystemFolder()));
            pageContext.setAttribute(EmailFolderTag.strings[30], Boolean.valueOf(
                bean.isOutgoing()));
            pageContext.setAttribute(EmailFolderTag.strings[4], Boolean.valueOf(bean
                .isInbox()));
            pageContext.setAttribute(EmailFolderTag.strings[35], Boolean.valueOf(
                bean.isSentFolder()));
            pageContext.setAttribute(EmailFolderTag.strings[9], Boolean.valueOf(bean
                .isDraftsFolder()));
            pageContext.setAttribute(EmailFolderTag.strings[26], Boolean.valueOf(bean
                .isDeletedFolder()));
            pageContext.setAttribute(EmailFolderTag.strings[3], Boolean.valueOf(bean
                .isSpamFolder()));
            // newmails is read as a field of the bean rather than through a getter, and is stored
            // as a Long like the id.
            pageContext.setAttribute(EmailFolderTag.strings[16], new Long(bean
                .newmails));
            pageContext.setAttribute(EmailFolderTag.strings[0], Boolean.valueOf(bean
                .areNewMailsInChildren()));

            // One builder serves every action link. It is bound to the mail servlet and its folder
            // path, and the folder id parameter is set once before all the toUrl calls that
            // follow.
            LinkActionUrlBuilder bldr = new LinkActionUrlBuilder(this,
                pageContext);
            bldr.setServletName(MailServlet.servletName);
            bldr.setBasePath(MailServlet.FOLDER_PATH);
            bldr.setParameter(EmailFolderTag.strings[7], Long.toString(bean.getId()));

            // Each pair below sets parameter strings[39] to a different action value and then
            // calls toUrl, so each stored URL reflects the builder state at that moment. Moving a
            // toUrl call after a later setParameter would give its attribute the wrong action
            // value.
            bldr.setParameter(EmailFolderTag.strings[39], EmailFolderTag.strings[2]);
            pageContext.setAttribute(EmailFolderTag.strings[10], bldr.toUrl());

            bldr.setParameter(EmailFolderTag.strings[39], EmailFolderTag.strings[19]);
            pageContext.setAttribute(EmailFolderTag.strings[27], bldr.toUrl());

            bldr.setParameter(EmailFolderTag.strings[39], EmailFolderTag.strings[18]);
            pageContext.setAttribute(EmailFolderTag.strings[28], bldr.toUrl());

            bldr.setParameter(EmailFolderTag.strings[39], EmailFolderTag.strings[8]);
            pageContext.setAttribute(EmailFolderTag.strings[15], bldr.toUrl());

            bldr.setParameter(EmailFolderTag.strings[39], EmailFolderTag.strings[1]);
            pageContext.setAttribute(EmailFolderTag.strings[17], bldr.toUrl());

            bldr.setParameter(EmailFolderTag.strings[39], EmailFolderTag.strings[14]);
            pageContext.setAttribute(EmailFolderTag.strings[23], bldr.toUrl());

            bldr.setParameter(EmailFolderTag.strings[39], EmailFolderTag.strings[34]);
            pageContext.setAttribute(EmailFolderTag.strings[33], bldr.toUrl());

            bldr.setParameter(EmailFolderTag.strings[39], EmailFolderTag.strings[25]);
            pageContext.setAttribute(EmailFolderTag.strings[32], bldr.toUrl());

            bldr.setParameter(EmailFolderTag.strings[39], EmailFolderTag.strings[36]);
            pageContext.setAttribute(EmailFolderTag.strings[40], bldr.toUrl());

            bldr.setParameter(EmailFolderTag.strings[39], EmailFolderTag.strings[22]);
            pageContext.setAttribute(EmailFolderTag.strings[5], bldr.toUrl());

            bldr.setParameter(EmailFolderTag.strings[39], EmailFolderTag.strings[37]);
            pageContext.setAttribute(EmailFolderTag.strings[31], bldr.toUrl());

            bldr.setParameter(EmailFolderTag.strings[39], EmailFolderTag.strings[13]);
            pageContext.setAttribute(EmailFolderTag.strings[12], bldr.toUrl());

            // The container evaluates the body once, with every attribute above already in page
            // scope.
            return EVAL_BODY_INCLUDE;
        }
        catch (Throwable e)
        {
            AbstractLogger.getInstance().logException(0, e);
            throw new JspTagException(EmailFolderTag.strings[6]
                + e.getMessage());
        }
    }

    /**
     * Returns the characters of in. When the array is shorter than two, the first character is
     * first XORed with 0x20, which is the same value xorDecode uses at indexes whose remainder mod
     * 5 is 4.
     */
    private static char[] toXorChars(final String in)
    {
        final char[] chars = in.toCharArray();
        if (chars.length < 2)
        {
            chars[0] ^= 0x20;
        }
        return chars;
    }

    /**
     * Changes net in place, XORing character i with one of five keys chosen by i % 5, so the key
     * repeats every five characters; for example, index 7 uses the index-2 key, 112. Because XOR
     * is its own inverse, running the output through again restores the input. The result is
     * interned, so equal outputs share one String instance.
     */
    private static String xorDecode(char[] net)
    {
        for (int i = 0, chrslen = net.length; chrslen > i; ++i)
        {
            // repeating five-character xor key
            final int key;
            switch (i % 5)
            {
                case 0:
                    key = 39;
                    break;
                case 1:
                    key = 100;
                    break;
                case 2:
                    key = 112;
                    break;
                case 3:
                    key = 42;
                    break;
                default:
                    key = 32;
                    break;
            }
            net[i] ^= (char) key;
        }
        return (new String(net)).intern();
    }
}
