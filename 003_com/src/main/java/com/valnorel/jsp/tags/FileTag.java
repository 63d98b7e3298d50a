/*
 * JSP tag handler that publishes one file's details and action links as page attributes before its
 * body runs. doStartTag finds a FileDatum through the page context and stores its name, extension,
 * size, date, HTML flag, lock state, icon and a series of URLs for the body to use. getIcon maps a
 * lowercased extension to an icon name through a static table that is filled when the class loads.
 * Every attribute name and literal is built at class initialisation by the two private helpers.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.common.CommonUtil;
import com.welrelor.freedom.common.FileDatum;
import com.welrelor.freedom.common.FileFolderDatum;
import com.welrelor.freedom.web.ActionServlet;
import com.welrelor.freedom.web.FreedomServlet;
import com.welrelor.freedom.web.SessionUrlEncoder;
import com.welrelor.util.AbstractLogger;

import java.util.Date;
import java.util.HashMap;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * Handler class for file tag
*/
public class FileTag extends TagSupport
{
	/**
	 * Maps between file extensions and the corresponding file type icons.
	 */
	private static HashMap iconMappings
	= new HashMap<>();

	/**
	 * Calls the helpers directly instead of reading encodedStrings, because that array is declared
	 * later in the class and is still null while this block runs.
	 */
	static
	{
		iconMappings.put(decodeString(toXoredChars("")), decodeString(toXoredChars("")));
		iconMappings.put(decodeString(toXoredChars("")), decodeString(toXoredChars("")));
		iconMappings.put(decodeString(toXoredChars("")), decodeString(toXoredChars("")));
		iconMappings.put(decodeString(toXoredChars("")), decodeString(toXoredChars("")));
		iconMappings.put(decodeString(toXoredChars("")), decodeString(toXoredChars("")));
		iconMappings.put(decodeString(toXoredChars("")), decodeString(toXoredChars("")));
		iconMappings.put(decodeString(toXoredChars("")), decodeString(toXoredChars("")));
		iconMappings.put(decodeString(toXoredChars("")), decodeString(toXoredChars("")));
		iconMappings.put(decodeString(toXoredChars("")), decodeString(toXoredChars("")));
		iconMappings.put(decodeString(toXoredChars("")), decodeString(toXoredChars("")));
		iconMappings.put(decodeString(toXoredChars("")), decodeString(toXoredChars("")));
		iconMappings.put(decodeString(toXoredChars("")), decodeString(toXoredChars("")));
		iconMappings.put(decodeString(toXoredChars("")), decodeString(toXoredChars("")));
		iconMappings.put(decodeString(toXoredChars("")), decodeString(toXoredChars("")));
		iconMappings.put(decodeString(toXoredChars("")), decodeString(toXoredChars("")));
		iconMappings.put(decodeString(toXoredChars("")), decodeString(toXoredChars("")));
		iconMappings.put(decodeString(toXoredChars("")), decodeString(toXoredChars("")));
	}

	/**
	 * Return a string for the name of the icon corresponding to the given file
	 */
	public static String getIcon(String fileName)
	{
		String ext = CommonUtil.extractFileExtension(fileName);
		// The extension is lowercased before lookup, so a file named A.TXT and one named a.txt get
		// the same icon, as long as the table keys are stored in lowercase.
		String icon = (String) iconMappings.get(ext.toLowerCase());

		if (icon == null)
		{
			// An unmapped extension falls back to a default name, which gets the surrounding
			// prefix and suffix only in dev mode; a mapped name always gets them.
			icon = encodedStrings[42]; // no icon mapped for this extension
			
			if(ThemeResTag.devMode)
			{
				icon = encodedStrings[43] + icon + encodedStrings[41];
			}
		}
		else
		{
			icon = encodedStrings[43] + icon + encodedStrings[41];
		}
		
		// Every result starts with the same leading part, so a mapped icon x comes out as
		// encodedStrings[44] + encodedStrings[43] + x + encodedStrings[41].
		return encodedStrings[44] + icon;
	}

	/**
	*	process the start tag. Throw an exception if the <code>FileDatum</code>
	* could not be found in the page or request contexts.
	*/
	public int doStartTag() throws JspException
	{
		try
		{
			// findAttribute searches the page, request, session and application scopes in turn. If
			// no attribute is found, file is null and the next line throws, which the catch block
			// turns into a JspTagException.
			FileDatum file = (FileDatum) pageContext.findAttribute(encodedStrings[12]);
			String name = file.getName();

			pageContext.setAttribute(encodedStrings[4], name);
			pageContext.setAttribute(encodedStrings[39], CommonUtil.extractFileNameNoExtension(name));

			String ext = CommonUtil.extractFileExtension(name);

			pageContext.setAttribute(encodedStrings[10], ext);
			pageContext.setAttribute(encodedStrings[38], new Long(file.getSize()));
			pageContext.setAttribute(encodedStrings[8], new Date(file.getDate()));

			// The HTML flag is true when the extension matches either of two values, ignoring
			// case.
			boolean isHtml = ext.equalsIgnoreCase(encodedStrings[30]) ||
				ext.equalsIgnoreCase(encodedStrings[16]);

			pageContext.setAttribute(encodedStrings[15], new Boolean(isHtml));

			boolean locked = file.isLocked();
			pageContext.setAttribute(encodedStrings[24], new Boolean(locked));

			boolean canunlock = false;
			if (locked)
			{
				String lockownerName = file.getLockOwner();
				String userName
				= (String) pageContext.getSession().getAttribute(encodedStrings[20]);

				// Only the lock owner can unlock, compared ignoring case; a session with no user
				// name gets false.
				canunlock = (userName != null) && (lockownerName.equalsIgnoreCase(userName));
				// The lock owner, lock date and the flag stored under encodedStrings[35] are set
				// only for locked files, so the body must not rely on them otherwise.
				pageContext.setAttribute(encodedStrings[32], lockownerName);
				pageContext.setAttribute(encodedStrings[13], new Date(file.getLockDate()));

				FileFolderDatum folder = (FileFolderDatum) file.getAParent();

				// True if this user can unlock or the parent folder is not linked recursively. For
				// example, a file locked by someone else in a folder that is not linked gives
				// canunlock false but this flag true.
				pageContext.setAttribute(encodedStrings[35],
					new Boolean(canunlock || !folder.isLinkedRecursive()));
			}

			pageContext.setAttribute(encodedStrings[18], new Boolean(canunlock));
			String iconName = getIcon(name);
			pageContext.setAttribute(encodedStrings[3], iconName);

			// Set the download/view/edit links.

			SessionUrlEncoder encoder = new SessionUrlEncoder(this, pageContext);

			encoder.setTarget(FreedomServlet.servletName);
			encoder.excludeParams(FreedomServlet.excludedNames);

			// Params common to all actions
			long id = file.getAParent().getId();

			String filename = ActionServlet.encodeUrlPart(file.getName());

			// The folder id and the URL-encoded file name are added once and stay on the encoder
			// for every URL built below.
			encoder.addParam(encodedStrings[14], Long.toString(id));
			encoder.addParam(encodedStrings[25], filename);

			encoder.addParam(encodedStrings[1], encodedStrings[31]);
			// Each URL is captured right after its action parameter is set, so the order of these
			// pairs fixes which action goes with which attribute.
			pageContext.setAttribute(encodedStrings[23], encoder.buildUrl());

			encoder.addParam(encodedStrings[1], encodedStrings[6]);
			pageContext.setAttribute(encodedStrings[34], encoder.buildUrl());

			encoder.addParam(encodedStrings[1], encodedStrings[0]);
			pageContext.setAttribute(encodedStrings[5], encoder.buildUrl());

			encoder.addParam(encodedStrings[1], encodedStrings[36]);
			pageContext.setAttribute(encodedStrings[37], encoder.buildUrl());

			encoder.addParam(encodedStrings[29], encodedStrings[2]);
			pageContext.setAttribute(encodedStrings[22], encoder.buildUrl());

			// The extra parameter added for the previous link is removed here, so it appears only
			// in that one URL.
			encoder.removeParam(encodedStrings[29]);
			encoder.addParam(encodedStrings[1], encodedStrings[26]);
			pageContext.setAttribute(encodedStrings[17], encoder.buildUrl());

			encoder.addParam(encodedStrings[1], encodedStrings[27]);
			pageContext.setAttribute(encodedStrings[19], encoder.buildUrl());

			// The remaining links point at the file itself
			encoder.setTarget(ActionServlet.basePath + "/" + filename);
			// After the target is switched to the file's own path, this parameter is added, so
			// only the last two links carry it; those two are produced with encodeUrl rather than
			// buildUrl.
			encoder.addParam(encodedStrings[7], encodedStrings[9]);

			encoder.addParam(encodedStrings[1], encodedStrings[33]);
			pageContext.setAttribute(encodedStrings[40], encoder.encodeUrl());

			encoder.addParam(encodedStrings[1], encodedStrings[11]);
			pageContext.setAttribute(encodedStrings[21], encoder.encodeUrl());
		}
		catch (Throwable t)
		{
			// Catches any Throwable, logs it, then rethrows it as a JspTagException carrying the
			// original message.
			AbstractLogger.getInstance().logErrorAt(0, t);
			throw new JspTagException(encodedStrings[28] + t.getMessage());
		}

		// The body is included so that it can read the page attributes set above.
		return EVAL_BODY_INCLUDE;
	}



	/**
	 * Returns the string's characters; a one-character input also has its only character XORed
	 * with 0x37 before it is returned.
	 */
	private final static char[] toXoredChars(String str) {

		char[] theChars = str.toCharArray();
		if (theChars.length < 2) {
			theChars[0] ^= 0x37;
		}
		return theChars;

	}

	/**
	 * XORs each character in place with one of five keys picked by its index mod 5; for example,
	 * index 7 gives 7 % 5 = 2, so that character is XORed with 0x7C.
	 */
	private final static String decodeString(char[] extXoredChars) {

		int i = 0;
		int len = extXoredChars.length;
		char[] theChars = extXoredChars;

		while (i < (len = len)) {
			switch (i % 5) {
				case 0:
					theChars[i] = (char)(theChars[i] ^ 0x32);
					break;
				case 1:
					theChars[i] = (char)(theChars[i] ^ 0x4D);
					break;
				case 2:
					theChars[i] = (char)(theChars[i] ^ 0x7C);
					break;
				case 3:
					theChars[i] = (char)(theChars[i] ^ 0x04);
					break;
				case 4:
					theChars[i] = (char)(theChars[i] ^ 0x37);
					break;
			}

			i++;
		}

		// Interning makes equal results share one String instance.
		return new String(theChars).intern();
	}


	/**
	 * Built once at class load, in index order. doStartTag and getIcon read entries by fixed
	 * index, so inserting or reordering entries shifts every use after that point.
	 */
	private static String[] encodedStrings = {
		 decodeString(
			toXoredChars("")),//0

		
			 decodeString(
				toXoredChars("")),//1
		
			 decodeString(
				toXoredChars("")),//2
		
			 decodeString(
				toXoredChars("")),//3
		 
			 decodeString(
				toXoredChars("")),//4

		
			 decodeString(
				toXoredChars("")),//5
		
			 decodeString(
				toXoredChars("")),//6
		
			 decodeString(
				toXoredChars("")),//7
		
			 decodeString(
				toXoredChars("")),//8
		
			 decodeString(
				toXoredChars("")),//9
		
			 decodeString(
				toXoredChars("")),//10
		
			 decodeString(
				toXoredChars("")),//11
		
			 decodeString(
				toXoredChars("")),//12
		
			 decodeString(
				toXoredChars("")),//13
		
			 decodeString(
				toXoredChars("")),//14
		
			 decodeString(
				toXoredChars("")),//15
		
			 decodeString(
				toXoredChars("")),//16
		
			 decodeString(
				toXoredChars("")),//17
		
			 decodeString(
				toXoredChars("")),//18
		
			 decodeString(
				toXoredChars("")),//19
		
			 decodeString(
				toXoredChars("")),//20
		
			 decodeString(
				toXoredChars("")),//21
		
			 decodeString(
				toXoredChars("")),//22
		
			 decodeString(
				toXoredChars("")),//23
		
			 decodeString(
				toXoredChars("")),//24
		
			 decodeString(
				toXoredChars("")),//25
		
			 decodeString(
				toXoredChars("")),//26
		
			 decodeString(
				toXoredChars("")),//27
		
			 decodeString(
				toXoredChars("")),//28
		
			 decodeString(
				toXoredChars("")),//29
		
			 decodeString(
				toXoredChars("")),//30
		
			 decodeString(
				toXoredChars("")),//31
		
			 decodeString(
				toXoredChars("")),//32
		
			 decodeString(
				toXoredChars("")),//33
		
			 decodeString(
				toXoredChars("")),//34
		
			 decodeString(
				toXoredChars("")),//35
		
			 decodeString(
				toXoredChars("")),//36
		
			 decodeString(
				toXoredChars("")),//37
		
			 decodeString(
				toXoredChars("")),//38
		
			 decodeString(
				toXoredChars("")),//39
		
			 decodeString(
				toXoredChars("")),//40	
		
			 decodeString(
					toXoredChars("")),//41
		
			 decodeString(
				toXoredChars("")),//42				 	 
		
			 decodeString(
				 toXoredChars("")),//43
		
			 decodeString(
						toXoredChars(""))//44
	};
}
