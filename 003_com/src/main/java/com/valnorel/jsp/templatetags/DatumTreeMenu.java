/*
 * JSP tag that renders a folder tree menu by turning a Datum hierarchy into flat lists for its
 * template. Attribute setters record the group type, name and flags. initDefaultParameters then
 * picks the root through getRoot, walks it with buildList into folderLists, and passes that whole
 * map as one template parameter. Each list holds DisplayNameBean wrappers for the children of one
 * node and is keyed by the tag name plus a suffix. doEndTag clears all state after the parent's
 * end processing, so a reused handler starts fresh.
 */
package com.valnorel.jsp.templatetags;

import com.valnorel.jsp.beans.DisplayNameBean;
import com.welrelor.freedom.common.CalendarDatum;
import com.welrelor.freedom.common.ContactsFolderDatum;
import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.FileFolderDatum;
import com.welrelor.freedom.common.FileFolderGroupDatum;
import com.welrelor.freedom.common.MailFolderDatum;
import com.welrelor.freedom.common.MailFolderGroupDatum;
import com.welrelor.freedom.common.MessageBoardDatum;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.service.ContactService;
import com.welrelor.freedom.web.DatumFactory;
import com.welrelor.freedom.web.MailFolderComparator;
import com.welrelor.util.WrappedException2;
import com.welrelor.util.jsp.tags.IfTag;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.jsp.JspException;

public class DatumTreeMenu extends DNTemplateTag{

	/**
	 * getRoot maps this through DatumFactory.indexOfName, and buildList compares it against table
	 * entries to filter children.
	 */
	private String type;

	private String name;

	private boolean onlyWriteable;

	private boolean showRoot;

	void reset() {
		type=null;
		name=null;
		onlyWriteable=false;
		showRoot=false;
		folderLists.clear();
	}

	public void setOnlywriteable(String onlyWriteable) {
		this.onlyWriteable = IfTag.parseCondition(pageContext, onlyWriteable);
	}

	public void setGrouptype(String type) {
		this.type=type;
	}

	public void setShowroot(String showRoot) {
		this.showRoot=IfTag.parseCondition(pageContext, showRoot);
	}

	public void setJavascript(String javascript){
		addParameter(encodedStrings[13],javascript);
	}

	/**
	 * Kept in a field as the prefix for folderLists keys, and also added as a template parameter.
	 */
	public void setName(String name) {
		this.name=name;
		addParameter(encodedStrings[2],name);
	}

	/**
	 * Maps a list key to an Object[] of DisplayNameBean. The map object itself is the template
	 * parameter, so reset clears it only after super.doEndTag.
	 */
	private Map folderLists=new HashMap();

	private Datum getRoot() throws Exception {
		Datum root= null;
		int index;
		try {
			index = DatumFactory.indexOfName(type);
		} catch (Exception e) {
			throw new WrappedException2(e);
		}
		// Indexes 0, 1, 2 and 4 read a page-context attribute. Index 3 asks ContactService for the
		// tree of the UserKey found in page scope. Any other index fails with the type in the
		// message.
		switch(index) {
			case 4:
					root = (Datum) pageContext.findAttribute(encodedStrings[9]);
				break;
			case 1:
					root = (Datum) pageContext.findAttribute(encodedStrings[10]);

				break;
			case 2:
					root =(Datum) pageContext.findAttribute(encodedStrings[11]);
				break;
			case 0:
					root =(Datum) pageContext.findAttribute(encodedStrings[12]);
				break;
			case 3:
					root = ContactService.instance.getTreeFolders((UserKey) pageContext.findAttribute(encodedStrings[7]));
				break;
			default:{
				throw new RuntimeException(encodedStrings[8]+ type);
			}
		}
		return root;
	}

	protected String getStartTemplateId() {
		return encodedStrings[3];
	}

	/**
	 * Sorts the children and keeps those that pass the type and writability filters, storing their
	 * wrappers under listname. It then recurses into every child that has children, kept or not,
	 * under name_id: name "menu" and child id 7 give "menu_7".
	 */
	private void buildList(String listname,Datum datum){
		Datum[] children=datum.getChildrenArray();
		java.util.Arrays.sort(children, new MailFolderComparator());
		List list=new ArrayList();
		for (int i = 0; i < children.length; i++) {
			Datum datumIn=children[i];
			if(type.equals(encodedStrings[4])&&!(datumIn instanceof MailFolderDatum)&&!(datumIn instanceof MailFolderGroupDatum))
				continue;
			if(type.equals(encodedStrings[5])&&!(datumIn instanceof ContactsFolderDatum))
				continue;
			if(type.equals(encodedStrings[6])&&!(datumIn instanceof FileFolderDatum)&&!(datumIn instanceof FileFolderGroupDatum))
				continue;
			// Writability is checked only for calendar, message board and contacts folder
			// children; other kinds always pass.
			if(onlyWriteable){
				if (datumIn instanceof CalendarDatum)
					if(!((CalendarDatum)datumIn).canCreate)
						continue;
				if (datumIn instanceof MessageBoardDatum)
					if(!(((MessageBoardDatum)datumIn).canPost()))
						continue;
				if(datumIn instanceof ContactsFolderDatum)
					if (!((ContactsFolderDatum) datumIn).canCreate())
						continue;
			}
			DisplayNameBean dnb = new DisplayNameBean();
			try {
				dnb.setPageContext(pageContext);
				dnb.setSourceBean(children[i]);
			}
			catch(Exception e){throw new com.welrelor.util.WrappedException2(e);}
			list.add(dnb);
		}

		Object[] listCentent = list.toArray(new Object[list.size()]);
		folderLists.put(listname,listCentent);
		for (int i = 0; i < children.length; i++) {
			Datum datumIn=children[i];
			if(datumIn.numChildren()>0){
				buildList(name+'_'+datumIn.getId(),datumIn);
			}
		}
	}

	protected void initDefaultParameters() throws Exception{
		Datum root=getRoot();
		// With showRoot the root itself becomes an entry, so the list is built from its parent. A
		// root without a parent gets a temporary one, which is detached again afterwards.
		if(showRoot){
			Datum parent=root.getAParent();
			boolean faked = false;
			if(parent==null){
				parent=new Datum("");
				parent.insert(root);
				faked = true;
			}
			buildList(name+encodedStrings[0],parent);
			if(faked){
				parent.remove(root);
			}
		} else {
			buildList(name+encodedStrings[0],root);
		}
		addParameter(encodedStrings[1],folderLists);
	}

	/**
	 * reset runs only after super.doEndTag returns, so the parent's end processing still sees the
	 * flags and folderLists.
	 */
	public int doEndTag() throws JspException {
		int r = super.doEndTag();
		reset();
		return r;
	}

	private static String[] encodedStrings = {decodeString(decodeChars("")),decodeString(decodeChars("")),decodeString(decodeChars("")),decodeString(decodeChars("")),
			decodeString(decodeChars("")),decodeString(decodeChars("")),decodeString(decodeChars("")),decodeString(decodeChars("")),
			decodeString(decodeChars("")),decodeString(decodeChars("")),
			decodeString(decodeChars("")),decodeString(decodeChars("")),
			decodeString(decodeChars("")),decodeString(decodeChars(""))};

	/**
	 * A string shorter than two chars becomes one char XORed with a fixed value; a longer string
	 * is passed through unchanged to decodeString.
	 */
	private static char[] decodeChars(String str){
		char[] chars=str.toCharArray();
		if(chars.length<2){
			return new char[]{(char)(chars[0]^'x')};
 		} else {
			return chars;
		}
	}
	// XORs each char with a repeating five-value key
	private static String decodeString(char[] chars){
		chars=chars;
		int len=chars.length;
		for(int i=0;i<len;i++){
			chars[i]= (char)(chars[i]^(switch(i%5){
				case 0:yield 'b';
				case 1:yield 0x04;
				case 2:yield 0x0b;
				case 3:yield 'I';
				default:yield 'x';
			}));
		}
		return new String(chars).intern();
	}
}
