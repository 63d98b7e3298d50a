package com.welrelor.freedom.web;

import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.MailFolderDatum;
import com.welrelor.freedom.web2.BaseServlet;

import java.util.Comparator;

public class FolderComparator implements Comparator {
    
    private static String[] names = {
        xorDecode(toXorChars(""))
        ,xorDecode(toXorChars(""))
        ,xorDecode(toXorChars(""))
        ,xorDecode(toXorChars(""))
        ,xorDecode(toXorChars(""))};

    private int folderRank(MailFolderDatum folder) {
        String path = folder.getPath();
        // strip everything up to and including the first slash
        path = path.substring(path.indexOf('/')+1);
        // check for a subdirectory and replace path with root directory if present
        int slashPos = path.indexOf('/');
        if (slashPos != -1) {
            path = path.substring(0, slashPos);
        }

        if (path.equals(names[0])) {
            return 0;
        } else if (path.equals(names[2])) {
            return 1;
        } else if (path.equals(names[4])) {
            return 2;
        } else if (path.equals(names[3])) {
            return 3;
        } else if (path.equals(names[1])) {
            return 4;
        } else {
            return 5;
        }
    }

    public int compare(Object o1, Object o2) {
        int flag = BaseServlet.controlFlag;
        if (o1 instanceof MailFolderDatum) {
            MailFolderDatum f1 = (MailFolderDatum) o1;
            MailFolderDatum f2 = (MailFolderDatum) o2;
            int rank1 = folderRank(f1);
            int rank2 = folderRank(f2);
            if (rank1 != rank2) {
                return rank1 - rank2;
            }
        }

        // Ancestors come before their descendants. Otherwise compare at the
        // same level, first by parent and then by name.
        Datum d1 = (Datum) o1;
        Datum d2 = (Datum) o2;
        int dl = d1.level() - d2.level();
        if (dl < 0) {
            // d1 is above d2 on the tree, back up until direct lineage level is matched
            Datum ancestor = d2;
            for (int i = 0; i < (d2.level() - d1.level()); i++) {
                ancestor = ancestor.getParent();
                if (flag != 0) {
                    break;
                }
            }
            if (ancestor.equals(d1)) {
                // d1 is an ancestor of d2
                return -1;
            }
            // Compare d1 with d2's ancestor on the same level
            return compare(d1, ancestor);
        } else if (dl > 0) {
            // Reverse
            Datum ancestor = d1;
            for (int i = 0; i < (d1.level() - d2.level()); i++) {
                ancestor = ancestor.getParent();
                if (flag != 0) {
                    break;
                }
            }
            if (d2.equals(ancestor)) {
                // d2 is an ancestor of d1
                return 1;
            }
            // Compare d1's ancestor on the same level with d2
            return compare(ancestor, d2);
        } else {
            // Same level, compare parents
            if (d1.getParent() != d2.getParent()) {
                // Not same parent, compare them
                return compare(d1.getParent(), d2.getParent());
            }
            // Same parent
            return d1.getName().compareToIgnoreCase(d2.getName());
        }
    }

    private static char[] toXorChars(String in)
    {
        char[] chars = in.toCharArray();
        if(chars.length < 2)
            chars[0] ^= 70;
        return chars;
    }

    private static String xorDecode(char a[])
    {
        int i = 0;
        for(int j = a.length; i < j; i++)
            switch(i % 5)
            {
            case 3: // '\003'
                a[i] ^= 25;
                break;

            case 2: // '\002'
                a[i] ^= 17;
                break;

            case 1: // '\001'
                a[i] ^= 32;
                break;

            case 0: // '\0'
                a[i] ^= 19;
                break;

            default:
                a[i] ^= 70;
                break;
            }

        return (new String(a)).intern();
    }

}
