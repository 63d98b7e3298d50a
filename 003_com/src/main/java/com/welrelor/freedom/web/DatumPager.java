/*
 * Pages through the items of a contacts folder, keeping the folder's id path and the user key for
 * subclasses to fetch ranges and counts with. fetch maps the sort-by and order strings onto
 * integer codes and stores them in sortField and sortOrder. It asks the inherited loadPage to
 * reload whenever either code differs from the previous call, then returns the inherited current
 * page. Both codes start at -1, which fetch never produces, so the first fetch always forces a
 * reload.
 */
package com.welrelor.freedom.web;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.common.ContactsFolderDatum;
import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.UserKey;

/** Purpose: Loads and queries pages of Datums of a contacts folder.
  */
abstract class DatumPager extends AbstractPager {

    /** Constructor for concrete instance.  The folder's id path identifies
     * the items which need to be paginated.
     */
    public DatumPager(ContactsHandler.Event event, ServerContext context, UserKey userKey, ContactsFolderDatum folder) throws Exception {
        super(event, context);
        this.folder = folder;
        this.userKey = userKey;
        this.idPath = folder.getIdPath();
    }
    
    public Datum[] fetch(String sortBy, String order, int rowNum, int count) throws Exception {
		// Any sortBy other than the first table string, null included, selects field 1.
		int sortingField = 1;
		if (sortBy != null && sortBy.equals(strings[0]))
			sortingField = 0;

		int sortingOrder;
		// A null order shares code 0 with the third table string, and any unrecognised value gets
		// code 2.
		if (order == null || order.equals(strings[2]))
			sortingOrder = 0;
		else if (order.equals(strings[1]))
			sortingOrder = 1;
		else
			sortingOrder = 2;
        
        // A call with the same sort strings but a new rowNum passes false, so only a change of
        // sort setting discards the loaded rows.
        boolean forceReload = (sortingField != sortField || sortingOrder != sortOrder);
        
        // Stored before loadPage runs, so any fetchRange it triggers reads the new codes, as
        // SearchDatumPager does.
        sortField = sortingField;
        sortOrder = sortingOrder;

        super.loadPage(rowNum, count, forceReload);
        return getPage();
    }
    public long getFolderId() {
        return folder.getId();
    }
    public ContactsFolderDatum getFolder() {
        return folder;
    }
    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length < 2) chars[0] ^= 0x4a;
        return chars;
    }
    /**
     * Each character is XORed with one of five keys chosen by its index modulo five, and the
     * result is interned.
     */
    private static String unmask(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0: key = 51; break;
                case 1: key = 37; break;
                case 2: key = 78; break;
                case 3: key = 66; break;
                default: key = 74; break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
    protected int sortField = -1; //default
    protected int sortOrder = -1; //default
    protected long[] idPath;
    protected UserKey userKey;
    protected ContactsFolderDatum folder;
    private static String[] strings = {unmask(toChars("")), unmask(toChars("")), unmask(toChars(""))};
}
