package com.valnorel.jsp.tags;

import com.welrelor.freedom.common.Datum;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.jsp.tags.BpathGetter;

import java.io.IOException;
import java.util.Arrays;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * <p>Tag that iterates through a list of objects, outputs body for each
 * object. Objects can be Datum or any other class. </p>
 * <p>Attributes:<br>
 * <li>type - one value excludes folder objects, another value excludes
 * items (non-folder).</li>
 * <li>sort - true or false (default), lists items sorted
 * if set to true, equivalent to java.util.Arrays.sort.</li>
 * <li>listname - the name of the bean attribute that holds the list of objects.
 * </p>
 *
 * @see ObjectListTei
 */
public class ObjectListTag extends BodyTagSupport {

	/**
	 * <p>A list to iterate through.</p>
	 */
	private Object[] objects;
	/**
	 * <p>The position in the list I am at.</p>
	 */
	private int index;
	/**
	 * <p>The current number of iterations.</p>
	 */
	private int counter;
	/**
	 * <p>true if folders are included in the list.</p>
	 */
	private boolean listFolders = true;
	/**
	 * <p>true if not folders are included in the list.</p>
	 */
	private boolean listItems = true;
	/**
	 * <p>The name of a page attribute that holds the list to iterate
	 * through.</p>
	 */
	private String listName;
	/**
	 * <p>if this is set to true, the parent folder of each item is
	 * published as well.</p>
	 */
	private boolean publishFolder;

	/**
	 * <p>Sort the list of items which are to be iterated. Just adds
	 * sorting as Java api does it.</p>
	 */
	private boolean sort;

	/**
	 * <p>Constants used by this tag.</p>
	 */
	private static String[] strings = {
	    decode(toXorChars("")), //bean item naming
		decode(toXorChars("")), //bean folder naming
		decode(toXorChars("")),
		decode(toXorChars("")),
		decode(toXorChars("")),
		decode(toXorChars("")),
		decode(toXorChars("")),
		decode(toXorChars("")), //type attribute value
		decode(toXorChars("")), //type attribute value
		decode(toXorChars("")) //default name of the list attribute
	};

	private void reset() {
		objects = null;
		counter = 0;
		index = 0;
		listFolders = true;
		listItems = true;
		listName = null;
		publishFolder = false;
	}

	public void setType(String type) {
		if(type.equals(strings[8])){
			listFolders = false;
			if (!ThemeResTag.devMode) return;
		}
		if(type.equals(strings[7]))listItems = false;
	}

	public void setSort(boolean sort) {
		this.sort = sort;
	}

	public void setListname(String listName) {
		this.listName = listName;
	}

	public void setOutputfolder(boolean publishFolder) {
	    this.publishFolder = publishFolder;
	}

	public int doStartTag() throws JspException {
		try {
			if (listName == null)
				listName = strings[9];
			objects = (Object[]) pageContext.findAttribute(listName);
			if (sort && objects != null)
				Arrays.sort(objects);
			
			return outItem();
		} catch (Throwable t) {
			AbstractLogger.getInstance().logErrorAt(0, t);
			throw new JspTagException(strings[2] + t.getMessage());
		}
	}

	private int outItem() {
		if (objects != null && index < objects.length) {
			Object object = objects[index];
			boolean isFolder = false;
			Datum datum = null;
			if (object instanceof Datum) {
				datum = (Datum) object;
				isFolder = datum.isFolder();
			}

			if (isFolder) {
				if (!listFolders) {
					index++;
					pageContext.setAttribute(strings[6], Boolean.valueOf(index >= objects.length));
					return EVAL_BODY_BUFFERED;
				}
				pageContext.setAttribute(strings[5], new Integer(counter++));
				pageContext.setAttribute(strings[1], object, PageContext.PAGE_SCOPE);
				pageContext.setAttribute(strings[4], Boolean.TRUE, PageContext.PAGE_SCOPE);
				pageContext.setAttribute(strings[3], Boolean.FALSE, PageContext.PAGE_SCOPE);
				if (!ThemeResTag.devMode){
					index++;
					pageContext.setAttribute(strings[6], Boolean.valueOf(index >= objects.length));
					return EVAL_BODY_BUFFERED;
				}
			}
			if (listItems) {
				pageContext.setAttribute(strings[5], new Integer(counter++));
				pageContext.setAttribute(strings[0], object, PageContext.PAGE_SCOPE);
				pageContext.setAttribute(strings[4], Boolean.FALSE, PageContext.PAGE_SCOPE);
				pageContext.setAttribute(strings[3], Boolean.TRUE, PageContext.PAGE_SCOPE);
				if (publishFolder && datum != null) {
				    pageContext.setAttribute(strings[1], datum.getAParent(), PageContext.PAGE_SCOPE);
				}
			}
			index++;
			pageContext.setAttribute(strings[6], Boolean.valueOf(index >= objects.length));
			return EVAL_BODY_BUFFERED;
		}
		return SKIP_BODY;
	}

	public int doAfterBody() throws JspTagException {
		try {

			BodyContent bc = getBodyContent();

			try {
				bc.writeOut(getPreviousOut());
			} catch (IOException e) {
				throw new JspTagException(strings[2] + e.getMessage());
			}
			bc.clearBody();
			BpathGetter.clearCache(pageContext);
			return outItem();
		} catch (Throwable t) {
			AbstractLogger.getInstance().logErrorAt(0, t);
			throw new JspTagException(strings[2] + t.getMessage());
		}
	}

	@Override
	public int doEndTag() throws JspException {

		//clean out objects
		pageContext.removeAttribute(strings[1], PageContext.PAGE_SCOPE);
		pageContext.removeAttribute(strings[0], PageContext.PAGE_SCOPE);
		reset();
		return super.doEndTag();
	}

	// Single-character strings get an extra XOR before decoding.
	private static char[] toXorChars(String input) {
		char[] chars = input.toCharArray();
		if (chars.length < 2) chars[0] ^= 's';
		return chars;
	}

	// XORs each character with a key repeating every five characters.
	private static String decode(char[] data) {
		int len = data.length;
		char[] temp = data;
		for (int n = 0; n < len; n++) {
			char ch = temp[n];
			int mask;
			switch (n % 5) {
				case 0: mask = '['; break;
				case 1: mask = 0x12; break;
				case 2: mask = '{'; break;
				case 3: mask = ')'; break;
				case 4: default: mask = 's'; break;
			}
			temp[n] = (char) (ch ^ mask);
		}
		return new String(temp).intern();
	}

}
