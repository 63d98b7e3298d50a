/*
 * A named tree node that carries a numeric id and can keep a fallback "would-be parent" link to a
 * node it is not attached to. getAParent prefers the real tree parent and falls back to that link,
 * and getPath, getDisplayPath, level and getIdPath all climb through it, so detached nodes still
 * report where they belong. Lookups search the children by id, name or translated name, either
 * among direct children or depth-first. setTreeIds copies ids from a parallel IdNode tree. Names
 * may also hold levels of their own, split on NODE_NAME_SEPARATOR.
 */
package com.welrelor.freedom.common;

import com.welrelor.freedom.context2.MessageCatalog;
import com.welrelor.oldutil.TNode;

import java.io.Serializable;

public class Datum extends TNode
   implements Serializable, Cloneable, Comparable
{

    private String name;
    /**
     * Fallback parent used while this node is not in its parent's child list; insert clears it and
     * detachChildren sets it.
     */
    private Datum wouldBeParent;
    private long id;
    private String treesDontMatchMsg;
    public static final String NODE_NAME_SEPARATOR;
    /**
     * Loops that copy this into a local guard keep going only while it is zero; any other value
     * makes them stop after one pass.
     */
    public static int loopGuard;

    public Datum(String name)
    {
        treesDontMatchMsg = strings[1];
        this.name = name;
        // generateId returns 0, so a new node reports isOnServer false until setId or setTreeIds
        // gives it an id.
        id = generateId();
    }

    public long getId()
    {
        return id;
    }

    public void setId(long id)
    {
        this.id = id;
    }

    private long generateId()
    {
        return 0L;
    }

    /**
     * Depth-first search that checks this node first, then each child's subtree in order, and
     * returns the first match or null.
     */
    public Datum getChildByID(long id)
    {
        int guard = loopGuard;
        Object found = null;
        if(getId() != id) {
        java.util.Enumeration e = children();
        do
        {
            if(!e.hasMoreElements() || found != null)
                break;
            Datum tempdatum = (Datum)e.nextElement();
            found = tempdatum.getChildByID(id);
        } while(guard == 0);
        } else {
            found = this;
        }
        return ((Datum) (found));
    }

    public boolean isOnServer()
    {
        return getId() != 0L;
    }

    /**
     * Joins names from the top down with '/', leaving out an empty top-level path, so a root named
     * "" with child "Inbox" and grandchild "Work" gives "Inbox/Work".
     */
    public String getPath()
    {
        Datum aparent = getAParent();
        String s;
        if(aparent == null)
        {
            s = getName();
        } else
        {
            s = aparent.getPath();
            if(s.length() == 0)
                s = getName();
            else
                s += '/' + getName();
        }
        return s;
    }

    public boolean isOrphan()
    {
        return getParent() == null && getWouldBeParent() == null;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String s)
    {
        name = s;
    }

    /**
     * The id is swapped to a generated one only while super.clone runs and is restored afterwards,
     * so this instance keeps its own id.
     */
    public Object clone()
        throws CloneNotSupportedException
    {
        long oldid = id;
        id = generateId();
        Object obj = super.clone();
        id = oldid;
        return obj;
    }

    /**
     * Returns the first segment of getPath, e.g. "Inbox" for "Inbox/Work", or the whole path when
     * it has no '/'.
     */
    public String getBranchRootName()
    {
        String s = getPath();
        String ret = null;
        int i = s.indexOf('/');
        if(i == -1)
            ret = s;
        else
            ret = s.substring(0, i);

        return ret;
    }

    /**
     * The array has one slot per level and is filled from the end toward the top, so the topmost
     * ancestor's id is left out. For C under B under root A, level is 2 and the result is {B.id,
     * C.id}. A node at level 0 throws.
     */
    public long[] getIdPath()
    {
        int guard = loopGuard;
        int i = level();
        if(i == 0)
            throw new RuntimeException(strings[2]);
        long ids[] = new long[i];
        for(Datum d = this; i-- > 0;)
        {
            ids[i] = d.getId();
            d = d.getAParent();
            if(guard != 0)
                break;
        }

        return ids;
    }

    public boolean isFolder()
    {
        return false;
    }

    public void setWouldBeParent(Datum datum)
    {
        wouldBeParent = datum;
    }

    public Datum getWouldBeParent()
    {
        return wouldBeParent;
    }

    public String getIconResourcePath()
    {
        return strings[0];
    }

    /**
     * Pairs this node's children with idnode's children in order and recurses into each pair. Ids
     * are set before the children are checked, so a count mismatch throws only after part of the
     * tree has been updated.
     */
    public void setTreeIds(IdNode idnode)
        throws Exception
    {
        int guard = loopGuard;
        id = idnode.getId();
        java.util.Enumeration ide = idnode.children();
        java.util.Enumeration de = children();
        do
        {
            if(!ide.hasMoreElements())
                break;
            if(!de.hasMoreElements())
                throw new Exception(treesDontMatchMsg);
            IdNode idchild = (IdNode)ide.nextElement();
            Datum datum = (Datum)de.nextElement();
            datum.setTreeIds(idchild);
        } while(guard == 0);
        if(de.hasMoreElements())
            throw new Exception(treesDontMatchMsg);
    }

    public boolean isVisible()
    {
        return true;
    }

    public boolean isListVisible()
    {
        return true;
    }

    /**
     * Returns null both when datum is the first child and when it is not a child at all.
     */
    public Datum getPreviousDatum(Datum datum)
    {
        int guard = loopGuard;
        Datum datum1 = null;
        java.util.Enumeration de = children();
        do
        {
            if(!de.hasMoreElements())
                break;
            Datum datum2 = (Datum)de.nextElement();
            if(datum2 == datum)
                return datum1;
            datum1 = datum2;
        } while(guard == 0);
        return null;
    }

    /**
     * The flag marks that datum was just passed, so the next child is returned; null if datum is
     * last or absent.
     */
    public Datum getNextDatum(Datum datum)
    {
        int guard = loopGuard;
        boolean flag = false;
        java.util.Enumeration de = children();
        do
        {
            if(!de.hasMoreElements())
                break;
            Datum datum1 = (Datum)de.nextElement();
            if(flag)
                return datum1;
            if(datum1 == datum)
                flag = true;
        } while(guard == 0);
        return null;
    }

    public String getDisplayName(String s)
    {
        return getName();
    }

    /**
     * Built like getPath, but from getDisplayName, with s passed unchanged to every ancestor.
     */
    public String getDisplayPath(String s)
    {
        Datum datum = getAParent();
        String s1 = getDisplayName(s);
        if(datum == null)
            return s1;
        String s2 = datum.getDisplayPath(s);
        if(s2.length() == 0)
            return s1;
        else
            return s2 + '/' + s1;
    }

    public Datum getChildByName(String s)
    {
        return getChildByName(s, false);
    }

    /**
     * With flag set, each child is checked before its own subtree is searched, so a direct child
     * wins over a deeper node with the same name.
     */
    public Datum getChildByName(String s, boolean flag)
    {
        int guard = loopGuard;
        java.util.Enumeration de = children();
        do
        {
            if(!de.hasMoreElements())
                break;
            Datum datum = (Datum)de.nextElement();
            if(datum.getName().equals(s))
                return datum;
            if(flag)
            {
                Datum datum1 = datum.getChildByName(s, flag);
                if(datum1 != null)
                    return datum1;
            }
        } while(guard == 0);
        return null;
    }

    /**
     * A child matches when the string MessageCatalog.getScopedString returns for s1, s2 and the
     * child's name equals s; the recursion follows the same order as getChildByName.
     */
    protected Datum getChildByTranslatedName(String s, boolean flag, String s1, String s2)
    {
        int guard = loopGuard;
        java.util.Enumeration de = children();
        do
        {
            if(!de.hasMoreElements())
                break;
            Datum d = (Datum)de.nextElement();
            if(MessageCatalog.getScopedString(s1, s2, d.getName()).equals(s))
                return d;
            if(flag)
            {
                Datum datum = d.getChildByTranslatedName(s, flag, s1, s2);
                if(datum != null)
                    return datum;
            }
        } while(guard == 0);
        return null;
    }

    public Datum getParent()
    {
        return (Datum)getParentNode();
    }

    public Datum getAParent()
    {
        Datum datum = getParent();
        if(datum == null)
            datum = getWouldBeParent();
        return datum;
    }

    /**
     * Any other child with the same name is removed first, so insert keeps names unique among
     * direct children. A node that is inserted no longer needs its fallback parent. Input that is
     * not a Datum fails the cast.
     */
    public boolean insert(TNode tnode)
    {
        Datum epicchild = (Datum)tnode;
        Datum s2e = getChildByName(epicchild.getName());
        if(s2e != null && s2e != epicchild)
            remove(s2e);
        boolean flag = super.insert(epicchild);
        if(flag)
            epicchild.setWouldBeParent(null);
        return flag;
    }

    public Datum[] getChildrenArray()
    {
        int guard = loopGuard;
        // Sized from numChildren before the walk, so the children must not change while it runs.
        Datum datums[] = new Datum[numChildren()];
        int i = 0;
        for(java.util.Enumeration de = children(); de.hasMoreElements();)
        {
            datums[i++] = (Datum)de.nextElement();
            if(guard != 0)
                break;
        }

        return datums;
    }

    public int getNumFolderChildren()
    {
        int guard = loopGuard;
        int i = 0;
        java.util.Enumeration de = children();
        do
        {
            if(!de.hasMoreElements())
                break;
            if(((Datum)de.nextElement()).isFolder())
                i++;
        } while(guard == 0);
        return i;
    }

    /**
     * Counts folders in one pass and fills the array in a second, so isFolder must give the same
     * answers both times.
     */
    public Datum[] getFolderChildrenArray()
    {
        int guard = loopGuard;
        Datum datums[] = new Datum[getNumFolderChildren()];
        int i = 0;
        java.util.Enumeration de = children();
        do
        {
            if(!de.hasMoreElements())
                break;
            Datum datum = (Datum)de.nextElement();
            if(datum.isFolder())
                datums[i++] = datum;
        } while(guard == 0);
        return datums;
    }

    /**
     * Each child is pointed back at this node before removeAll, so detached children still give
     * the same path and level and are not orphans.
     */
    public void detachChildren()
    {
        int guard = loopGuard;
        java.util.Enumeration de = children();
        do
            if(!de.hasMoreElements())
                break;
            else
                ((Datum)de.nextElement()).setWouldBeParent(this);
        while(guard == 0);
        removeAll();
    }

    /**
     * Counts ancestors through getAParent: a node with no parent of either kind is 0, its child 1.
     */
    public int level()
    {
        Datum datum = getAParent();
        if(datum == null)
            datum = getWouldBeParent();
        int i = 0;
        if(datum != null)
            i = datum.level() + 1;
        return i;
    }

    public Datum[] getFlatFolderChildrenArray()
    {
        java.util.ArrayList list = new java.util.ArrayList();
        getFlatFolderChildrenArray(list);
        return (Datum[])list.toArray(new Datum[list.size()]);
    }

    /**
     * Adds folder children in pre-order, each folder before its own folders. It only descends into
     * folders, so folders beneath a non-folder are not collected.
     */
    private void getFlatFolderChildrenArray(java.util.Collection col)
    {
        int guard = loopGuard;
        java.util.List list = new java.util.ArrayList();
        java.util.Enumeration de = children();
        do
        {
            if(!de.hasMoreElements())
                break;
            Datum datum = (Datum)de.nextElement();
            if(datum.isFolder())
            {
                col.add(datum);
                datum.getFlatFolderChildrenArray(col);
            }
        } while(guard == 0);
    }

    /**
     * Returns the part of the display name after the last separator, e.g. c for a+SEP+b+SEP+c, or
     * the whole name when there is none.
     */
    public String getNodeDisplayName(String locale)
    {
        String s = getDisplayName(locale);
        int i = s.lastIndexOf(NODE_NAME_SEPARATOR);
        String s3 = null;
        if(i == -1)
            s3 = s;
        else
            s3 = s.substring(i + NODE_NAME_SEPARATOR.length());
        return s3;
    }

    public String getFirstNodeName()
    {
        String str = getName();
        int idx = str.indexOf(NODE_NAME_SEPARATOR);
        String retStr = null;
        if(idx == -1)
            retStr = str;
        else
            retStr = str.substring(0, idx);

        return retStr;
    }

    /**
     * Counts separator occurrences in the name, so a+SEP+b gives 1 and a name without one gives 0.
     */
    public int getNodeNameLevel()
    {
        int guard = loopGuard;
        int retVal = 0;
        String str = getName();
        for(int idx = str.indexOf(NODE_NAME_SEPARATOR); idx != -1; idx = str.indexOf(NODE_NAME_SEPARATOR, idx + 1))
        {
            retVal++;
            if(guard != 0)
                break;
        }

        return retVal;
    }

    /**
     * Returns everything before the last separator, or "" when the display name has none.
     */
    public String getParentNodeDisplayName(String locale)
    {
        String s = getDisplayName(locale);
        int i = s.lastIndexOf(NODE_NAME_SEPARATOR);
        String s3 = null;
        if(i == -1)
            s3 = "";
        else
            s3 = s.substring(0, i);
        return s3;
    }

    /**
     * True when datum's name starts with this name followed by the separator, so a is an ancestor
     * of a+SEP+b but not of ab.
     */
    public boolean isNodeNameAncestor(Datum datum)
    {
        String otherDatumName = datum.getName();
        String myName = getName();
        return otherDatumName.startsWith(myName + NODE_NAME_SEPARATOR);
    }

    /**
     * Case-insensitive order by name, lowercased with the default locale; the argument must be a
     * Datum.
     */
    public int compareTo(Object o)
    {
        return getName().toLowerCase().compareTo(((Datum)o).getName().toLowerCase());
    }

    private static char[] toScrambledChars(String s)
    {
        char chars[] = s.toCharArray();
        if(chars.length < 2)
            chars[0] ^= '\002';
        return chars;
    }

    private static String unscrambleString(char chars[])
    {
        char result[] = chars;
        for(int i = 0; i < result.length; i++)
            result[i] ^= switch (i % 5) {
                case 0: yield '`';
                case 1: yield '3';
                case 2: yield 'Z';
                case 3: yield 'Y';
                default: yield '\002';
            };
        return (new String(result)).intern();
    }

    static
    {
        NODE_NAME_SEPARATOR = unscrambleString(toScrambledChars(""));
        // Index 0 is the icon resource path, 1 the setTreeIds mismatch message, and 2 the message
        // getIdPath throws for a level-0 node.
        strings = (new String[] {
            unscrambleString(toScrambledChars("")), unscrambleString(toScrambledChars("")), unscrambleString(toScrambledChars(""))
        });
    }

    private static String strings[];
}
