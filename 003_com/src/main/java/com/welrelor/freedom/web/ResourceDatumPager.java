/*
 * Pages a user's resources. fetchPage turns the mode parameter into a 0 or 1 code, sets the status
 * code to 0, stores both and asks the AbstractPager base to load the page, marking a new
 * configuration when either code changed. The base's callbacks go straight to ResourceService:
 * fetchCount asks for the user's resource total and fetchRange for one block starting at a given
 * offset.
 */
package com.welrelor.freedom.web;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.ResourceUserDatum;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.service.ResourceService;

class ResourceDatumPager extends AbstractPager {

	protected int filter;
	protected int mode;
	protected UserKey userKey;
	/**
	 * The one mode parameter value that selects mode 0; any other value, including null, selects
	 * mode 1.
	 */
	private static String modeValue = decodeString (decodeChars (""));
	
	

	public ResourceDatumPager (
			ResourceServlet.ResourceAction handler,
			ServerContext appContext,
			UserKey userKey)
			throws Exception
	{
		super (handler, appContext);

		// -1 matches no code that fetchPage produces, so the first call always counts as a new
		// configuration.
		this.filter = -1;
		this.mode = -1;
		this.userKey = userKey;
	}

	public Datum[] fetchPage (
			String modeParam,
			String statusParam,
			int pageNumber,
			int pageSize)
			throws Exception
	{
		// Make sure request parameters have sane values
		int modeInt = (modeParam == null
								|| !modeParam.equals (modeValue))
									? 1 : 0;
		int statusInt = 0;

		// Note whether the selection has changed
		boolean newConfig =
			!(modeInt == this.mode
					&& statusInt == this.filter
			);

		// Cache the newly selected values
		this.mode = modeInt;
		this.filter = statusInt;

		super.loadPage (pageNumber, pageSize, newConfig);

		return getPage ();
	}



	@Override
	protected Datum[] fetchRange (int pageSize, int start) throws Exception {
		Object[] args = {this.userKey, new Integer (filter), new Integer (mode),
										 new Integer (start), new Integer (pageSize)};

		ResourceUserDatum[] ret = ResourceService.instance.getBlock(userKey, filter, mode, start, pageSize);

		// Copying into a new Datum[] makes the returned array's runtime type Datum[], so callers
		// can store any Datum into it.
		Datum[] ret2 = new Datum[ret.length];
		System.arraycopy (ret, 0, ret2, 0, ret.length);

		return ret2;
		
		
	}


	@Override
	protected int fetchCount () throws Exception {
		// The count call takes only the user key, so the total does not depend on the filter or
		// mode codes.
		Integer ret = new Integer (ResourceService.instance.getNumResources(userKey));

		return ret.intValue ();
	}

	private static char[] decodeChars(String s) {
		char[] ret = s.toCharArray();
		if (ret.length < 2) {
			ret[0] = (char)((char)102 ^ ret[0]);
		}

		return ret;
	}

	private static String decodeString(char[] s) {
		int[] key = new int[]{
			(int)25, (int)79, (int)13, (int)72, (int)102
		};

		int len = s.length;
		for (int i = 0; i < len; i++) {
			s[i] = (char)((char)key[i%5] ^ s[i]);
		}

		return new String(s).intern();
	}

}
