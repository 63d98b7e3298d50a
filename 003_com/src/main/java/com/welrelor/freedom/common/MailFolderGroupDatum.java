/*
 * A folder-like node that groups mail folders. Its display name and its lookup of children by
 * translated name both use the translation scope in groupStrings[0], so a name shown in one
 * language can be mapped back to a child in that language. groupStrings[1] is the icon path. Both
 * strings are built once in the static block.
 */
package com.welrelor.freedom.common;

import com.welrelor.freedom.context2.MessageCatalog;

public class MailFolderGroupDatum extends Datum {
    private static String[] groupStrings;

    public MailFolderGroupDatum(String name) throws FreedomException {
        super(name);
    }

    @Override // com.welrelor.freedom.common.Datum
    public String getIconResourcePath() {
        return groupStrings[1];
    }

    @Override // com.welrelor.freedom.common.Datum
    public String getDisplayName(String langId) {
        String name = getName();
        return MessageCatalog.getScopedString(langId, groupStrings[0], name);
    }

    public Datum getChildByTranslatedName(String name, boolean ignoreCase, String lang) {
        // Delegates to the four-argument form with this class's translation scope, the same scope
        // getDisplayName uses.
        return getChildByTranslatedName(name, ignoreCase, lang, groupStrings[0]);
    }

    @Override // com.welrelor.freedom.common.Datum
    public boolean isFolder() {
        return true;
    }

    static {
        String[] strArr = {unscrambleString(toScrambledChars("")), unscrambleString(toScrambledChars(""))};
        groupStrings = strArr;
    }


	private static char[] toScrambledChars(String str) {
    	char[] result = str.toCharArray();
    	if ( result.length < 2 ) result[0]^=116;
    	return result;
    }
	
	private static String unscrambleString(char[] strs) {
  		int sc = 116;
  		for (int i = 0, len = strs.length; i < len; i++) {
  			char tmp = strs[i];
    		switch(i % 5) {
    		case 0: sc = 69; break;
    		case 1: sc = 16; break;
    		case 2: sc = 69; break;
    		case 3: sc = 44; break;
    		default: sc = 116;
    		}
    		strs[i] = (char)(tmp ^ sc);
    	}
    	return new String(strs).intern();
    }

}
