/*
 * Pages through a user's white-list entries. fetchWhiteList derives index values from the subject,
 * asks the base pager to reload when they change and returns the current page. fetchRange and
 * fetchCount override AbstractPager hooks, reading blocks and the total from WhiteListService.
 */
package com.welrelor.freedom.web;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.common.WhiteListDatum;
import com.welrelor.freedom.service.WhiteListService;

class WhiteListPager extends AbstractPager
{
	/**
	 * Starting at -1, a value fetchWhiteList never computes, makes the first call always request
	 * an update.
	 */
	protected int firstIndex = -1;
	protected int lastIndex = -1;
	protected UserKey user;
	private static String emptyMarker = decodeString(decodeChars(""));

	public WhiteListPager(WhiteListServlet.WhiteListAction action, ServerContext appContext, UserKey user)
		throws Exception
	{
		super(action, appContext);
		this.user = user;
	}

	public Datum[] fetchWhiteList(String subject, String sender, int startIndex, int pageSize)
		throws Exception
	{ int debug = BaseServlet.debugFlag;
		int _firstIndex;
		// A null subject gives 1, a subject equal to emptyMarker gives 0, and any other subject
		// gives 1.
		chosen: {
			if(subject == null) {
				_firstIndex = 1;
				if(debug == 0) break chosen;
			}
			if(subject.equals(emptyMarker)) {
				_firstIndex = 0;
				if(debug != 0) _firstIndex = 1;
			} else {
				_firstIndex = 1;
			}
		}
		int _lastIndex = 0;
		// lastIndex is always 0 here, so after the first call only a change in firstIndex, such as
		// moving from the marker subject (0) to another (1), triggers a reload.
		boolean update = _firstIndex != firstIndex || _lastIndex != lastIndex;
		firstIndex = _firstIndex;
		lastIndex = _lastIndex;
		super.loadPage(startIndex, pageSize, update);
		return getPage();
	}

	@Override
	protected Datum[] fetchRange(int pageSize, int offset)
		throws Exception
	{
		// lastIndex is passed before firstIndex to getListBlock.
		WhiteListDatum entries[] = WhiteListService.instance.getListBlock(user, offset, pageSize, lastIndex, firstIndex);
		Datum data[] = new Datum[entries.length];
		// Copies into a Datum array so the result matches the base class's return type.
		System.arraycopy(entries, 0, data, 0, entries.length);
		return data;
	}

	@Override
	protected int fetchCount()
		throws Exception
	{
		return WhiteListService.instance.getNumWhiteList(user);
	}

	private static char[] decodeChars(String strobj) {
		char aC[] = strobj.toCharArray();
		if(aC.length < 2) {
			int cval = aC[0];
			cval = (char)(cval ^ 0 + 13);
			aC[0] = (char)cval;
		}
		return aC;
	}

	/**
	 * Position keys are 40, 39, 41 and 42, then 13 for the fifth slot.
	 */
	private static String decodeString(char[] cArr) {
		int arrlen = cArr.length;
		char afcp[] = cArr;
		for(int i = 0; i < arrlen; i++) {
			int ind = i % 5;
			int cval = 13;
			switch(ind) {
				case 0: cval = 40; break;
				case 1: cval = 39; break;
				case 2: cval = 41; break;
				case 3: cval = 42; break;
			}
			afcp[i] = (char)(afcp[i] ^ cval);
		}

		return (new String(afcp)).intern();
	}

}
