/*
 * Builds, for one group of datum folders, a map from list names to arrays of display beans, and
 * hands that map to the template as one parameter. The attribute setters run first and store the
 * group type, the name and the flags. initDefaultParameters then finds the root with getRoot and
 * walks the tree with buildList, which fills the shared folderLists map. doEndTag renders through
 * the superclass and then clears all state with reset, so a reused instance starts empty.
 */
package com.valnorel.jsp.templatetags;

import com.valnorel.jsp.beans.DisplayNameBean;
import com.welrelor.freedom.common.CalendarDatum;
import com.welrelor.freedom.common.ContactsFolderDatum;
import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.MessageBoardDatum;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.web.FolderComparator;
import com.welrelor.freedom.web.DatumFactory;
import com.welrelor.freedom.mail2.ContactService;
import com.welrelor.util.WrappedThrowable;
import com.welrelor.util.jsp.tags.IfTag;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.jsp.JspException;

/**
 * This tag builds folder tree menus for the datum group selected by the group type.
 */

public class DatumTreeMenu extends DNTemplateTag {

    /**
     * Group type text; getRoot turns it into a case number with DatumFactory.indexOfType.
     */
    private String type;
    
    /**
     * Prefix of every key in folderLists; setName also passes it to the template.
     */
    private String name;
    
    /**
     * When true, buildList keeps only the children the user may add to.
     */
    private boolean onlyWriteable;
    
    /**
     * When true, initDefaultParameters lists the root itself as an entry of the top list.
     */
    private boolean showRoot;
    
    /**
     * Maps a list key to an Object[] of DisplayNameBean. buildList fills it and the whole map goes
     * to the template, so it must be cleared between uses.
     */
    private Map folderLists = new HashMap();
        
    /**
     * Restores the defaults; doEndTag calls it once rendering is done, because the container may
     * reuse the instance.
     */
    void reset () {
        type = null;
        name = null;
        onlyWriteable = false;
        showRoot = false;
    
        folderLists.clear();
    }
    
    /**
     * IfTag.parseCondition evaluates the attribute against the page context, so it may hold a
     * condition rather than a literal.
     */
    public void setOnlywriteable (String str) {
        onlyWriteable = IfTag.parseCondition(pageContext, str);
    }
    
    public void setGrouptype (String str) {
        this.type = str;
    }
    
    public void setShowroot (String str) {
        this.showRoot = IfTag.parseCondition(pageContext, str);
    }
    
    /**
     * Only forwarded to the template; the tag itself never reads it.
     */
    public void setJavascript(String str) {
        addParameter(strings[4], str);
    }
    
    /**
     * Kept for building list keys and also added as a template parameter.
     */
    public void setName(String str) {
        this.name = str;
        addParameter(strings[1], str);
    }
    
    /**
     * Picks the root source by the type's index. Cases 0, 1, 2 and 4 read an attribute with
     * findAttribute, which searches the page, request, session and application scopes. Case 3 asks
     * ContactService for the folder tree of the user key attribute. Any other index throws a
     * RuntimeException that names the type, and a failure inside indexOfType is wrapped in a
     * WrappedThrowable.
     */
    private Datum getRoot () throws Exception {
        Datum root;
        int dType;
        try {
        	dType = DatumFactory.indexOfType(this.type);
		} catch (Exception e) {
			throw new WrappedThrowable(e);
		}
    	
        switch (dType) {
        case 1:
            root = (Datum)pageContext.findAttribute (strings[5]);
            break;
        case 0:
            root = (Datum)pageContext.findAttribute (strings[7]) ;
            break;
        case 2:
            root = (Datum)pageContext.findAttribute (strings[6]);
            break;
        case 3:
            root = ContactService.instance.getTreeFolders((UserKey)pageContext.findAttribute(strings[9]));
            break;
        case 4:
            root = (Datum)pageContext.findAttribute(strings[10]);
            break;
        default:
            throw new RuntimeException (strings[8]+this.type);
        }      

        return root;
    }
    
    protected String getStartTemplateId() {
        return strings[0];
    }
    
    /**
     * Sorts the children with FolderComparator, wraps each kept child in a DisplayNameBean and
     * stores the array under listName. It then recurses into each child that has children, under
     * the key name + '_' + id; for example, name "m" and child id 7 give the key "m_7". The filter
     * only decides the list entries: recursion still visits filtered-out children.
     */
    private void buildList(String listName, Datum root) {
        Datum [] children = root.getChildrenArray();
        
        java.util.Arrays.sort(children, new FolderComparator());

        List list = new ArrayList();
        for (int i = 0; i < children.length; i++) {
            Datum d = children[i];
            // With onlyWriteable on, a child stays only if each check for its type passes:
            // calendars need canCreate, message boards canPost() and contacts folders canCreate().
            // Any other datum type passes.
            if (!onlyWriteable || 
                    ((!(d instanceof CalendarDatum) || ((CalendarDatum)d).canCreate) &&
                    (!(d instanceof MessageBoardDatum) || ((MessageBoardDatum)d).canPost ()) &&
                    (!(d instanceof ContactsFolderDatum) || ((ContactsFolderDatum)d).canCreate ()))){                
                DisplayNameBean bean = new DisplayNameBean ();
                try {
					bean.setPageContext(pageContext);
                    bean.setSourceBean(children[i]);
				} catch (Exception e) {
					throw new WrappedThrowable(e);
				}
                list.add (bean);
            }
        }
        Object[] listObjects = list.toArray(new Object[list.size()]);
        folderLists.put(listName, listObjects);
        
        for (int i = 0; i < children.length; i++) {
            Datum d = children[i];
            if (d.numChildren () > 0) {
                buildList (name+'_'+d.getId (), d);
            }
        }
    }   
    
    /**
     * With showRoot, the top list is built from the root's parent, so the root appears as an
     * entry, together with any siblings it has. A root without a parent is placed under a
     * throwaway Datum for the walk.
     */
    protected void initDefaultParameters() throws Exception {
        boolean removeRoot = false;
        Datum root = getRoot ();
        
        if (showRoot) {
            Datum parent = root.getAParent ();
            
            if (parent == null) {
                // temporary parent so the root itself is listed
                parent = new Datum (""); 
                parent.insert (root);
                removeRoot = true;
            }
            buildList (name+strings[2], parent);
            if (removeRoot) {
                // Undoes the insert above once the lists are built.
                parent.remove (root);
            }
        } else {
            buildList (name+strings[2], root);
        }
        
        // The whole map is one parameter, so the template looks each list up by key.
        addParameter (strings[3], folderLists);
    }
    
    
    public int doEndTag() throws JspException {
        int ret = super.doEndTag();
        // Runs after super.doEndTag, so the state stays intact while the template renders.
        this.reset();
        return ret;
    }    
    private static String strings[] = new String[] {
    		xorDecode(toXorChars("")),
    		xorDecode(toXorChars("")),
    		xorDecode(toXorChars("")),
    		xorDecode(toXorChars("")),
    		xorDecode(toXorChars("")),
    		xorDecode(toXorChars("")),
    		xorDecode(toXorChars("")),
    		xorDecode(toXorChars("")),
    		xorDecode(toXorChars("")),
    		xorDecode(toXorChars("")),
    		xorDecode(toXorChars(""))};
    
    
    // Decodes the string constants above.
    private static char[] toXorChars (String value) {
        char[] chars = value.toCharArray();
        // A value shorter than two chars also has its first char XORed with 80, the same as the
        // fifth mask.
        if (chars.length < 2) {
        	chars[0] ^= 80;
        }
        return chars;
    }
    /**
     * XORs each char with a mask picked by index mod 5 (54, 74, 90, 34, 80); for example, index 6
     * gives 6 % 5 = 1 and so uses 74. The result is interned, so equal constants share one
     * instance.
     */
    private static String xorDecode (char[] chars) {
        int len = chars.length;
        for (int i = 0; i < len; i++) {
        	int mask;
            switch (i % 5) {
            case 0: mask = 54;break;
            case 1: mask = 74;break;
            case 2: mask = 90;break;
            case 3: mask = 34;break;
            default: mask = 80;break;
            }
            chars[i] ^= mask;
        }
        return new String(chars).intern();
    }
}
