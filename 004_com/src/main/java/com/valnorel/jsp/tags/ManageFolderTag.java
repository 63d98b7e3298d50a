/*
 * Prepares the page variables for a folder management view. It reads a datum and its type from
 * page attributes, works out the sharing state from the datum and its parents, and stores names,
 * flags and action URLs as page-scope attributes for the tag body. One SessionUrlBuilder is reused
 * for every URL, and the key folderStrings[27] is set again before each buildUrl call. So each URL
 * differs in that value and in any parameters added earlier. The value read from
 * ThemeResTag.resourceFlag switches several branches: it blanks link names and limits the parent
 * walk to the datum itself.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.common.ContactsFolderDatum;
import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.FileFolderGroupDatum;
import com.welrelor.freedom.common.ShareSettings;
import com.welrelor.freedom.common.Shareable;
import com.welrelor.freedom.files.Messages;
import com.welrelor.freedom.web.BaseServlet;
import com.welrelor.freedom.web.DatumFactory;
import com.welrelor.freedom.web.FolderActionServlet;
import com.welrelor.freedom.web.SessionUrlBuilder;
import com.welrelor.util.AbstractLogger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

public class ManageFolderTag extends TagSupport {
    /**
     * Keys and values decoded once at class load by the two helpers below. Code refers to them
     * only by index, so reordering entries changes which attribute or parameter every use touches.
     */
    private static String[] folderStrings = {
        decodeXorString(toXorChars("")), decodeXorString(toXorChars("")),
        decodeXorString(toXorChars("")), decodeXorString(toXorChars("")),
        decodeXorString(toXorChars("")), decodeXorString(toXorChars("")),
        decodeXorString(toXorChars("")), decodeXorString(toXorChars("")), decodeXorString(toXorChars("")),
        decodeXorString(toXorChars("")), decodeXorString(toXorChars("")),
        decodeXorString(toXorChars("")), decodeXorString(toXorChars("")),
        decodeXorString(toXorChars("")), decodeXorString(toXorChars("")),
        decodeXorString(toXorChars("")), decodeXorString(toXorChars("")), decodeXorString(toXorChars("")),
        decodeXorString(toXorChars("")), decodeXorString(toXorChars("")),
        decodeXorString(toXorChars("")), decodeXorString(toXorChars("")),
        decodeXorString(toXorChars("")), decodeXorString(toXorChars("")),
        decodeXorString(toXorChars("")), decodeXorString(toXorChars("")),
        decodeXorString(toXorChars("")), decodeXorString(toXorChars("")),
        decodeXorString(toXorChars("")), decodeXorString(toXorChars("")),
        decodeXorString(toXorChars("")), decodeXorString(toXorChars(""))
    };

    public int doStartTag() throws JspException {
        // Read once per call; any nonzero value takes the alternative branches below.
        int FORCE_HIDING = ThemeResTag.resourceFlag;

        try {
            // The datum must be present: a null fails at getId two lines on and surfaces as a
            // JspException from the catch block.
            Datum datum = (Datum) pageContext.findAttribute(folderStrings[12]);
            SessionUrlBuilder urlBuilder = new SessionUrlBuilder(this, pageContext);
            urlBuilder.setServlet(FolderActionServlet.servletName);
            urlBuilder.setParameterKeys(FolderActionServlet.ignoredKeys);
            urlBuilder.setParameter(folderStrings[9], Long.toString(datum.getId()));
            String actualType = (String) pageContext.findAttribute(folderStrings[26]);
            urlBuilder.setParameter(folderStrings[17], actualType);
            String owner = null;
            boolean isDefaultOwner = false;
            ShareSettings settings = null;
            boolean isLinked = false;
            boolean isShared = false;
            boolean parentShared = false;
            boolean shareable = false;
            // Group datums skip all of this, so every sharing flag stays false and the owner falls
            // back to the page attribute below.
            if (datum instanceof Shareable && !(datum instanceof FileFolderGroupDatum)) {
                Shareable share = (Shareable) datum;
                settings = share.getShareSettings();
                isLinked = settings.isLinked();
                isShared = settings.isShared();
                // A folder that is itself a link cannot be shared again. Contacts folders ask
                // canShare instead, unless the flag restores the link-based rule.
                shareable = !isLinked;
                if (share instanceof ContactsFolderDatum) {
                    shareable = ((ContactsFolderDatum) share).canShare();
                    if(FORCE_HIDING != 0) shareable = !isLinked;
                }
                // walk up the parents to find the share owner and whether a parent is shared
                Datum next = datum;
                // The walk ends at the root or at the first Shareable ancestor with link data,
                // because the owner check breaks on the next pass. Example: datum, then a shared
                // unlinked parent, then a linked grandparent gives parentShared true and the
                // grandparent's owner. With a nonzero flag the loop condition ends it after one
                // pass.
                do {
                    if (next == null || owner != null) break;
                    if (next instanceof Shareable) {
                        ShareSettings sett = ((Shareable) next).getShareSettings();
                        boolean linkedHere = sett.isLinked();
                        if (linkedHere) {
                            owner = sett.linkData.shareOwner;
                        }
                        // With a nonzero flag only the datum itself is visited, so next equals
                        // datum and this never sets parentShared.
                        if ((!linkedHere || FORCE_HIDING != 0) && sett.isShared() && next != datum) {
                            parentShared = true;
                        }
                    }
                    next = next.getParent();
                } while (FORCE_HIDING == 0);
            }
            // No linked folder was found, or the datum is not shareable, so the owner comes from a
            // page attribute and is marked as the default.
            if (owner == null) {
                owner = (String) (pageContext.findAttribute(folderStrings[7]));
                isDefaultOwner = true;
            }
            // generate group & name
            String locale = BaseServlet.getLocale(pageContext.getSession());
            // Unlinked folders get empty group and name strings rather than null.
            String group = isLinked ? settings.linkData.shareOwner : "";
            String name = isLinked ? settings.linkData.shareName : "";
            if (isLinked) {
                String ctx = BaseServlet.getRequestContext((HttpServletRequest) pageContext.getRequest());
                // The share name is localised through the message section only when the request
                // carries a context.
                if (ctx != null) name = Messages.getMessageSection(locale, ctx, name);
                if(FORCE_HIDING != 0) {
                    name = "";
                    group = "";
                }
            }
            // Id 0 marks an unsaved datum; it later picks the action for the type servlet's URL.
            boolean isNew = datum.getId() == 0;

            // Eighteen page-scope attributes are published in total: eleven values here and seven
            // URLs below.
            pageContext.setAttribute(folderStrings[1], datum.getDisplayName(locale));
            pageContext.setAttribute(folderStrings[23], actualType);
            pageContext.setAttribute(folderStrings[11], group);
            pageContext.setAttribute(folderStrings[28], name);
            pageContext.setAttribute(folderStrings[0], Boolean.valueOf(isLinked));
            pageContext.setAttribute(folderStrings[5], Boolean.valueOf(isShared));
            pageContext.setAttribute(folderStrings[18], Boolean.valueOf(parentShared));
            pageContext.setAttribute(folderStrings[29], Boolean.valueOf(isNew));
            pageContext.setAttribute(folderStrings[25], Boolean.valueOf(shareable));
            pageContext.setAttribute(folderStrings[31], Boolean.valueOf(isDefaultOwner));
            pageContext.setAttribute(folderStrings[24], owner);

            // link types
            urlBuilder.setParameter(folderStrings[27], folderStrings[15]);
            pageContext.setAttribute(folderStrings[2], urlBuilder.buildUrl());
            urlBuilder.setParameter(folderStrings[27], folderStrings[19]);
            pageContext.setAttribute(folderStrings[13], urlBuilder.buildUrl());
            urlBuilder.setParameter(folderStrings[27], folderStrings[30]);
            pageContext.setAttribute(folderStrings[10], urlBuilder.buildUrl());
            urlBuilder.setParameter(folderStrings[27], folderStrings[8]);
            pageContext.setAttribute(folderStrings[14], urlBuilder.buildUrl());

            urlBuilder.setParameter(folderStrings[27], folderStrings[6]);
            // The datum id is added under a second key and never removed, so it also appears in
            // the URLs built after this one.
            urlBuilder.setParameter(folderStrings[22], Long.toString(datum.getId()));
            pageContext.setAttribute(folderStrings[16], urlBuilder.buildUrl());

            urlBuilder.setParameter(folderStrings[27], folderStrings[3]);
            pageContext.setAttribute(folderStrings[4], urlBuilder.buildUrl());

            // switch to the servlet for the datum type
            urlBuilder.setServlet(DatumFactory.getAlias(DatumFactory.indexOfType(actualType)));
            // A new datum gets action [8] and an existing one [20]; with a nonzero flag both cases
            // end with [20].
            if (isNew) {
                urlBuilder.setParameter(folderStrings[27], folderStrings[8]);
                if(FORCE_HIDING != 0)
				urlBuilder.setParameter(folderStrings[27], folderStrings[20]);
            } else {
                urlBuilder.setParameter(folderStrings[27], folderStrings[20]);
            }
            pageContext.setAttribute(folderStrings[21], urlBuilder.buildUrl());
            return EVAL_BODY_INCLUDE;
        } catch (Throwable ex) {
            // Any Throwable, errors included, is logged and then rethrown as a JspException that
            // carries only its message.
            AbstractLogger logger = AbstractLogger.getInstance();
            logger.logException(0, ex);
            throw new JspException(ex.getMessage());
        }
    }

    /**
     * Returns a fresh array, which decodeXorString then overwrites in place.
     */
    private static char[] toXorChars (String source) {
		char[] tempChars = source.toCharArray();
		if (tempChars.length<2) tempChars[0] ^= 'C'; // single-character strings get an extra mask
		return tempChars;
	}

    /**
     * XORs each char with a key chosen by its position modulo 5 (5, 69, 14, 98, 67). For example,
     * index 7 gives 7 % 5 = 2 and key 14. Applying the same XOR twice restores the input. The
     * result is interned, so equal decoded strings share one instance.
     */
    private static String decodeXorString (char[] chars) {
		String result;
		char key;
		for (int i=0,len=chars.length;i<len;i++) {
			key = (char) (i%5);
			chars[i] ^= key==0?5:key==1?69:key==2?14:key==3?98:67;
		}
		result = new String(chars).intern();
		return result;
	}
}
