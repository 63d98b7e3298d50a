/*
 * The base node of a named tree built on TNode, holding a name and a numeric id. A node removed by
 * detachChildren keeps a would-be parent, and getAParent falls back to it, so getPath, level,
 * getIdPath and display paths still work for that node. Lookups by id, name or translated name
 * search children depth-first, and insert replaces a child that has the same name. Names may also
 * contain NODE_NAME_SEPARATOR, which gives a second naming hierarchy read by the node-name
 * methods.
 */
package com.welrelor.freedom.common;

import com.welrelor.freedom.files.Messages;
import com.welrelor.oldutil.TNode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;

public class Datum extends TNode implements Serializable, Cloneable, Comparable
{
	/**
	 * Holds 0 until setId or setTreeIds assigns a value; isOnServer treats 0 as not yet stored on
	 * the server.
	 */
	private long id;
	private String name;
	/**
	 * Set by detachChildren and cleared when insert succeeds; getAParent reads it only when there
	 * is no real parent.
	 */
	private Datum wouldBeParent;
	public static final String NODE_NAME_SEPARATOR;
	static 
	{
		final String encryptedName = ("");
		NODE_NAME_SEPARATOR  = decipherString(toXorChars(encryptedName));
	}

	private String treesDontMatchMsg = strings[TDNM];
	/**
	 * Shared by all instances; while it is nonzero, every loop that checks it stops after handling
	 * its first element.
	 */
	public static int loopGuard = 0;

	
	public Datum(final String name)
	{
		this.name = name;
		this.id = generateId();
	}
	
	public long getId() {
		return id;
	}
	
	public void setId(final long id) {
		this.id = id;
	}
	
	/**
	 * Always 0, so new nodes and clones start out as not on the server.
	 */
	private long generateId() {
		return 0;
	}
	
	/**
	 * Tests this node first, then each child subtree in order, and returns the first match or
	 * null.
	 */
	public Datum getChildByID(final long id) {
		Datum ret = null;
		if (this.getId() != id) {
			final Enumeration<Datum> n = this.children();
			while (n.hasMoreElements() && ret == null) {
				final Datum kid = n.nextElement();
				ret = kid.getChildByID(id);
				if (loopGuard != 0) {
					break;
				}
			}
		} else {
			ret = this;
		}
		
		return ret;
	}
	
	public boolean isOnServer() {
		return this.getId() != 0;
	}
	
	/**
	 * Joins raw names with '/'; an empty parent path is not prefixed, so a child of a nameless
	 * root gets just its own name.
	 */
	public String getPath() {
		final Datum parent = this.getAParent();
		if (parent == null) {
			return this.getName();
		}
		String parentPath = parent.getPath();
		if (parentPath.length() == 0) {
			return this.getName();
		}
		return parentPath + '/' + this.getName();
	}
		
	public boolean isOrphan() {
		return this.getParent() == null && this.getWouldBeParent() == null;
	}

	public String getName() {
		return name;
	}
	
	public void setName(final String name) {
		this.name = name;
	}
	
	public Object clone() throws CloneNotSupportedException {
		// The copy takes the generated id (0) while this node keeps its own id, because the id is
		// swapped only for the duration of super.clone.
		final long saveId = this.id;
		this.id = generateId();
	    final Object obj = super.clone();
		this.id = saveId;
	    return obj;
	}
	
	public String getBranchRootName() {
		// Returns the text before the first '/', or the whole path if it has none.
		String path = getPath();
		int index =  path.indexOf('/');
		if (index == -1) {
			return path;
		}
		return path.substring(0, index);
	}
	
	/**
	 * The array holds one id per level and leaves out the root. Example: for a node two levels
	 * below the root, level is 2, slot 1 gets this node's id and slot 0 gets its parent's id. A
	 * root node has level 0 and throws.
	 */
	public long[] getIdPath() {
		final int level = level();
		if (level == 0) {
			throw new RuntimeException(strings[NRCE]);
		}
		long[] path = new long[level];
		int idx = level -1;
		Datum node = this;
		while (idx >= 0) {
			path[idx] = node.getId();
			node = node.getAParent();
			idx--;
			if (loopGuard != 0) {
				break;
			}
		}
		return path;
	}
	
	public boolean isFolder() {
		return false;
	}
	
	public void setWouldBeParent(final Datum wouldBeParent) {
		this.wouldBeParent = wouldBeParent;
	}
	
	public Datum getWouldBeParent() {
		return wouldBeParent;
	}
	
	public String getIconResourcePath() {
		return strings[DEFAULT_ICON];
	}

	/**
	 * Pairs IdNode children with this node's children by position and recurses. It throws when
	 * either side has more children, but ids already assigned before the throw stay assigned.
	 */
	public void setTreeIds(IdNode node) throws Exception {
		this.id = node.getId();
		final Enumeration<IdNode> n = node.children();
		final Enumeration<Datum> kids = this.children();
		while (n.hasMoreElements()) {
			if (!kids.hasMoreElements()) {
				throw new Exception(treesDontMatchMsg);
			}
			final IdNode idNode = n.nextElement();
			final Datum kid = kids.nextElement();
			kid.setTreeIds(idNode);
			if (loopGuard != 0) {
				break;
			}
		}
		if (kids.hasMoreElements()) {
			throw new Exception(treesDontMatchMsg);
		}
	}
	
	public boolean isVisible() {
		return true;
	}

	public boolean isListVisible() {
		return true;
	}
	
	/**
	 * Returns the sibling just before datum among this node's children, or null when datum is the
	 * first child or is not found.
	 */
	public Datum getPreviousDatum(final Datum datum) {
		Datum rcount, ret = null;
		final Enumeration<Datum> n = this.children();
		while (n.hasMoreElements()) {
			rcount = n.nextElement();
			if (rcount == datum) {
				return ret;
			}
			ret = rcount;
			if (loopGuard != 0) {
				break;
			}
		}
		return null;
	}
	
	/**
	 * Returns the child just after datapoint, or null when it is the last child or is absent.
	 */
	public Datum getNextDatum(final Datum datapoint) {
		final Enumeration<Datum> n = this.children();
		boolean take = false;
		while(n.hasMoreElements()) {
			Datum curPt = n.nextElement();
			if (take) {
				return curPt;
			}
			if (curPt == datapoint) {
				take = true;
			}
			if (loopGuard != 0) {
				break;
			}
		}
		return null;
	}
	
	public String getDisplayName(final String codePageId) {
		return getName();
	}
	
	/**
	 * Same walk as getPath but uses getDisplayName, which subclasses can localize.
	 */
	public String getDisplayPath(final String codePageId) {
		Datum parent = getAParent();
		final String displayName = getDisplayName(codePageId);
		
		if (parent == null) {
			return displayName;
		}
		String parentDisplayPath = parent.getDisplayPath(codePageId);
		if (parentDisplayPath.length() == 0) {
			return displayName;
		}
		return parentDisplayPath + '/' + displayName;
	}
	
	public Datum getChildByName(final String name) {
		return getChildByName(name, false);
	}

	/**
	 * Each child's name is tested before its subtree is searched, so with deep set a match higher
	 * in an earlier branch wins.
	 */
	public Datum getChildByName(final String name, final boolean deep) {
		final Enumeration<Datum> n = this.children();
		while (n.hasMoreElements()) {
			final Datum child = n.nextElement();
			if (child.getName().equals(name)) {
				return child;
			}
			if (deep) {
				final Datum kidsChild = child.getChildByName(name, deep);
				if (kidsChild != null) {
					return kidsChild;
				}
			}
			if (loopGuard != 0) {
				break;
			}
		}
		return null;
	}
	
	protected Datum getChildByTranslatedName(final String localizedName, final boolean deep, final String codePageId, final String translationGroup) {
		final Enumeration<Datum> n = this.children();
		while (n.hasMoreElements()) {
			final Datum child = n.nextElement();
			// Each child's raw name is translated first and then compared with localizedName.
			String translatedName = Messages.getMessageSection(codePageId, translationGroup, child.getName());
			if (translatedName.equals(localizedName)) {
				return child;
			}
			if (deep) {
				final Datum kidsChild = child.getChildByTranslatedName(localizedName, deep, codePageId, translationGroup);
				if (kidsChild != null) {
					return kidsChild;
				}
			}
			if (loopGuard != 0) {
				break;
			}
		}
		return null;
	}

	public Datum getParent() {
		return (Datum)getParentNode();
	}
	
	public Datum getAParent() {
		Datum parent = getParent();
		if (parent == null) {
			parent = getWouldBeParent();
		}
		return parent;
	}
	
	/**
	 * A different child already using the same name is removed first, so names stay unique among
	 * children. The would-be parent is cleared only when super.insert reports success.
	 */
	public boolean insert(final TNode dataNode) {
		final Datum child = (Datum)dataNode;
		final Datum kidCandidate = this.getChildByName(child.getName());
		
		if (kidCandidate != null && kidCandidate != child) {
			remove(kidCandidate);
		}
		boolean ret = super.insert(child);
		if (ret) {
			child.setWouldBeParent(null);
		}
		return ret;
	}
	
	public Datum[] getChildrenArray() {
		final int numChildren = this.numChildren();
		final Datum[] kids = new Datum[numChildren];
		int idx = 0;
		final Enumeration<Datum> n = this.children();
        while (n.hasMoreElements()){
			final Datum kid = n.nextElement();
			kids[idx++] = kid;
			if (loopGuard != 0) {
				break;
			}
        }
        return kids;
    }
    
	public int getNumFolderChildren() {
 		int sum = 0;
		final Enumeration<Datum> n = this.children();
		while (n.hasMoreElements()) {
			final Datum kid = n.nextElement();
			if (kid.isFolder()) {
				sum++;
			}
			if (loopGuard != 0) {
				break;
			}
		}
		return sum;
	}
	
	public Datum[] getFolderChildrenArray() {
		// Counts folder children first so the array fits exactly, then fills it in a second pass.
		final Datum[] ret = new Datum[this.getNumFolderChildren()];
		int idx = 0;
		final Enumeration<Datum> n = this.children();
		while (n.hasMoreElements()) {
			final Datum kid = n.nextElement();
			if (kid.isFolder()) {
				ret[idx++] = kid;
			}
			if (loopGuard != 0) {
				break;
			}
		}
		return ret;
	}
	
	/**
	 * Each child records this node as its would-be parent before removeAll, so getAParent still
	 * reaches this node afterwards.
	 */
	public void detachChildren() {
		final Enumeration<Datum> n = this.children();
		while (n.hasMoreElements()) {
			final Datum child = n.nextElement();
			child.setWouldBeParent(this);
			if (loopGuard != 0) {
				break;
			}
		}
		this.removeAll();
	}
		
	/**
	 * Counts the steps up through getAParent; a node with neither parent nor would-be parent has
	 * level 0.
	 */
	public int level() {
		final Datum parent = this.getAParent();
		if (parent == null) {
			return 0;
		}
		return parent.level() + 1;
	}
	
	public Datum[] getFlatFolderChildrenArray() {
		final Collection tmpll = new ArrayList();
		getFlatFolderChildrenArray(tmpll);
		return (Datum[])tmpll.toArray(new Datum[tmpll.size()]);
	}
	
	/**
	 * Pre-order: each folder is added before its own folder descendants, and non-folder children
	 * are not searched.
	 */
	private void getFlatFolderChildrenArray(Collection tmpll) {
		final Collection cll = new ArrayList();
		final Enumeration<Datum> n = this.children();
		while (n.hasMoreElements()) {
			final Datum kid = n.nextElement();
			if (kid.isFolder()) {
				tmpll.add(kid);
				kid.getFlatFolderChildrenArray(tmpll);
			}
			if (loopGuard != 0) {
				break;
			}
		}
	}
	
	/**
	 * Returns the part after the last separator, or the whole display name when none is present.
	 */
	public String getNodeDisplayName(String codePageId) {
		String name = getDisplayName(codePageId);
		final int index = name.lastIndexOf(NODE_NAME_SEPARATOR);
		if (index == -1) {
			return name;
		}
		return name.substring(index + NODE_NAME_SEPARATOR.length());
	}
	
	public String getFirstNodeName() {
		String name = getName();
		final int index = name.indexOf(NODE_NAME_SEPARATOR);
		if (index == -1) {
			return name;
		}
		return name.substring(0, index);
	}
	
	/**
	 * Counts separator occurrences, restarting each search one char after the previous match; a
	 * name with no separator gives 0.
	 */
	public int getNodeNameLevel() {
		String name = getName();
		int count = 0;
		int index = name.indexOf(NODE_NAME_SEPARATOR);
		while (index != -1) {
			count++;
			index = name.indexOf(NODE_NAME_SEPARATOR, index + 1);
			if (loopGuard != 0) {
				break;
			}
		}
		return count;
	}
	
	public String getParentNodeDisplayName(String codePageId) {
		String name = getDisplayName(codePageId);
		final int index = name.lastIndexOf(NODE_NAME_SEPARATOR);
		if (index == -1) {
			return "";
		}
		return name.substring(0, index);
	}

	public boolean isNodeNameAncestor(final Datum child) {
		final String childPath = child.getName();
		final String parentPath = this.getName();
		// The separator is appended to the prefix, so a name that merely starts with this name's
		// text without a separator after it does not count as a descendant.
		return childPath.startsWith(parentPath + NODE_NAME_SEPARATOR);
	}
	
	/**
	 * Both names are lowercased, so the ordering ignores case.
	 */
	public int compareTo(Object comp) {
		final String me = this.getName().toLowerCase();
		final String them = ((Datum)comp).getName().toLowerCase();
		return me.compareTo(them);
	}
	
	private static final int DEFAULT_ICON = 0;
	private static final String[] strings;
	/**
	 * Table slots 0, 1 and 2, which fill the three-element array below.
	 */
	private static final int NRCE = 0 + DEFAULT_ICON + 1;
	private static final int TDNM = NRCE + 1;
	static 
	{
		
		final String[] encryptedStrings = new String[3]; 
		encryptedStrings[TDNM] = decipherString(toXorChars(""));
		encryptedStrings[NRCE] = decipherString(toXorChars(""));
		encryptedStrings[DEFAULT_ICON] = decipherString(toXorChars(""));
		
		strings = encryptedStrings;
	}


	/**
	 * For input shorter than two chars, the first char is also XORed with an extra constant.
	 */
	private static char[] toXorChars(String in) {
		char[] ret =  in.toCharArray();
		if (ret.length < 2) {
			ret[0] ^= 0x6B;
		}
		return ret;
	}
	/**
	 * XORs each char in place with a key chosen by its position modulo 5 and interns the result.
	 */
	private static String decipherString(char[] encryptedData) {
		
		char[] decryptedData = encryptedData;
		for (int i = 0, n = decryptedData.length; i < n; i++) {
			char key;
			switch (i%5) {
				case 0: { key = 'u'; break;}
				case 1: { key = 'r'; break;}
				case 2: { key = 'B'; break;}
				case 3: { key = ' '; break;}
				default: { key = 'k'; break;}
			}
			decryptedData[i] = (char)(decryptedData[i] ^ key);
		}
		return new String(decryptedData).intern();
	}
}
