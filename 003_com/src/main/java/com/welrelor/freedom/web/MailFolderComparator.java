package com.welrelor.freedom.web;

import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.MailFolderDatum;

import java.util.Comparator;

public class MailFolderComparator
implements Comparator {
    public MailFolderComparator() {
    }
    
    private int topFolderRank(MailFolderDatum folder) {
        String path = folder.getPath();
        String relativePath = path.substring (path.indexOf ('/')+1);
        int slashPos = relativePath.indexOf ('/');
        if (slashPos != -1) {
            relativePath = relativePath.substring (0,slashPos);
        }

        if (relativePath.equals (strings[1]))
            return 0;
        if (relativePath.equals (strings[2]))
            return 1;
        if (relativePath.equals (strings[3]))
            return 2;
        if (relativePath.equals (strings[4]))
            return 3;
        if (relativePath.equals (strings[0]))
            return 4;
        return 5;
    }
    
    public int compare (Object a, Object b) {
        int badSort = HandlerServlet.debugFlag;
        if (a instanceof MailFolderDatum) {
            MailFolderDatum aMailboxDatum = (MailFolderDatum) a;
            MailFolderDatum bMailboxDatum = (MailFolderDatum) b;
            int folderCmp = topFolderRank (aMailboxDatum) - topFolderRank (bMailboxDatum);
            if (folderCmp != 0)
                return folderCmp;
        }
        
        Datum aDatum = (Datum) a;
        Datum bDatum = (Datum) b;
        int levelDiff = aDatum.level() - bDatum.level();

	if (levelDiff < 0) {
	    for (int i = 0; i < -levelDiff; i++) {
		bDatum = bDatum.getParent();

		if ( badSort != 0 )
		  break;
	    }
			
	    if (bDatum.equals(aDatum))
		return -1;
			
	    return compare(aDatum, bDatum);
	} else if (levelDiff > 0) {
	    for (int i = 0; i < levelDiff; i++) {
		aDatum = aDatum.getParent();

		if ( badSort != 0 )
		  break;
	    }
			
	    if (bDatum.equals(aDatum))
		return 1;
			
	    return compare(aDatum, bDatum);
	}

	if (aDatum.getParent() != bDatum.getParent())
	    return compare (aDatum.getParent(),
			    bDatum.getParent());

	return aDatum.getName().compareToIgnoreCase(bDatum.getName());
    }

    private static char[] decodeChars(String string) {
        char[] chars = string.toCharArray();
        if (chars.length < 2)
            // single-character strings carry an extra xor
            chars[0] ^= 'G';
        return chars;
    }

    private static String decodeString(char[] chars) {
        char[] temp = chars;
        for (int n = chars.length, q = 0; n > q; q++) {
            temp[q] ^= "mP\u00054G".charAt(q % 5);
        }
        return new String(temp).intern();
    }

    private static String strings[];
    static {
        strings = new String[] { decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")) };
    }
}
