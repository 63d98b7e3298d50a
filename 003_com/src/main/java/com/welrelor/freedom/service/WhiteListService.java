package com.welrelor.freedom.service;

import com.welrelor.freedom.accounts.CommunityManager;
import com.welrelor.freedom.accounts.DatabaseManager;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.api.ConfigValidator;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.api.Service;
import com.welrelor.freedom.common.FreedomException;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.common.WhiteListDatum;
import com.welrelor.freedom.common.WhiteListFolderDatum;
import com.welrelor.freedom.share.PageQuery;
import com.welrelor.freedom.sql.NamedStatement;
import com.welrelor.freedom.sql.SqlStatement;
import com.welrelor.freedom.sync.WhiteListAddressDatum;
import com.welrelor.freedom.sync.WhiteListFolderItemDatum;
import com.welrelor.mail.MailUtil;
import com.welrelor.sql.ResultSetQuery;
import com.welrelor.util.TypedProperties;
import com.welrelor.util.jdbc.ResultSetIterator;

import java.io.BufferedReader;
import java.io.Reader;
import java.io.Writer;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class WhiteListService implements Service,ConfigValidator		{
    private static final String serviceName;
    ServerContext context;
    CommunityManager userManager;
	PageQuery blockQuery;
	public static WhiteListService instance;
	private boolean mailCheckEnabled;

	public static final int FLAG_NONE = 0;

	public static final int FLAG_DEFAULT = 0;
	public static final int FLAG_SET = 1;
	static final String rootIdKey;
	private static SqlStatement loadStatement;
	private static SqlStatement checkStatement;
	SqlStatement iterateStatement = new SqlStatement(strings[4]);

	public String getServiceName()	{
		return serviceName;
	}

	public void init(ServerContext context) throws Exception	{
        this.context = context;
		instance = this;
        this.userManager = context.getSettings();
        context.registerHandler(serviceName,this);

		String keys[] = { strings[5] };
		boolean ascending[] = { true };
		blockQuery = new PageQuery(20+FLAG_SET,keys,ascending);

		ConfigService.registerPropertiesChangeListener(this);
        propertiesUpdated();
	}

	/**
	 * finds the white list folder for the given user
	 *
	 * @param user user to search
	 * @return the folder
	 * @throws Exception
	 */
	public static WhiteListFolderItemDatum getRoot(UserAccount user) throws Exception	{
		long id = user.getStoredLong(rootIdKey);
		WhiteListFolderDatum folder = new WhiteListFolderDatum(serviceName);
		folder.setId(id);
		WhiteListFolderItemDatum rootDatum = new WhiteListFolderItemDatum(folder,user);
		if (id==0)	{
			user.addSharedEntry(rootIdKey,rootDatum);
			if (MailService.flag!=FLAG_NONE)
				rootDatum.setId(id);
		}
		else	{
			rootDatum.setId(id);
		}
		DatabaseManager.getQueue().addConnection(rootDatum);
		return rootDatum;
	}

	private WhiteListFolderItemDatum getUserRoot(UserKey user) throws Exception	{
		return getRoot(context.getSettings().getUserClassByKey(user));
	}

	private WhiteListDatum[] listBlock(UserKey user,WhiteListFolderItemDatum contactRoot,int page,int blockSize,int lastcal,int calBlockSize) throws Exception	{
		int flagInt = MailService.flag;
		UserAccount account = context.getSettings().getUserClassByKey(user);
		List data = blockQuery.queryPage(lastcal,calBlockSize,contactRoot.getId(),page,blockSize);
		WhiteListDatum ret[] = new WhiteListDatum[data.size()];
		int count = 0;
		for (Iterator it=data.iterator();it.hasNext();)	{
			WhiteListAddressDatum cal = (WhiteListAddressDatum)it.next();
			ret[count++] = (WhiteListDatum)cal.createDatum(account,context);
			if (flagInt!=FLAG_NONE)
				break;
		}
		return ret;
	}

	private Integer countWhiteList(UserKey user,WhiteListFolderItemDatum root) throws Exception	{
		return new Integer(root.countChildren(20+FLAG_SET));
	}


	/**
	 * get one block of the given user's white list
	 *
   * @param user user to check
   * @return the white list entries of the block
   * @throws Exception things are broken
	 */
	public WhiteListDatum[] getListBlock(UserKey user,int page,int blockSize,int lastcal,int calBlockSize) throws Exception	{
		return listBlock(user,getUserRoot(user),page,blockSize,lastcal,calBlockSize);
	}

	public Integer getNumWhiteList(UserKey user) throws Exception	{
		return countWhiteList(user,getUserRoot(user));
	}

	/**
	 * add an address to the whitelist
	 *
	 * @param key  user key
	 * @param whiteListDatum address datum
	 * @param failOnDuplicates true to generate exception if address is not added
	 * @return true if address added
	 * @throws Exception things are broken
	 */
	public boolean addAddress(UserKey key,WhiteListDatum whiteListDatum,boolean failOnDuplicates) throws Exception	{
		return addAddress(key,whiteListDatum,false,failOnDuplicates);
	}

	/**
	 * add an address to the whitelist
	 *
	 * @param key  user key
	 * @param whiteListDatum address datum
	 * @param checkForExisting if true, check all lists the address may already be in
	 * @param failOnDuplicates true to generate exception if address is not added
	 * @return true if address added
	 * @throws Exception things are broken
	 */
	public boolean addAddress(UserKey key,WhiteListDatum whiteListDatum,boolean checkForExisting,boolean failOnDuplicates) throws Exception	{
		int flagInt = MailService.flag;
		UserAccount user = userManager.getUserClassByKey(key);
		String domain = whiteListDatum.getAddress().toLowerCase().trim();
		boolean addNew = (checkForExisting?!hasAddress(key,domain):!isInCache(key.userID,domain));
		if (checkForExisting && flagInt!=FLAG_NONE)
			addNew = !isInCache(key.userID,domain);
		if (addNew)	{
			WhiteListFolderItemDatum rootFolder = getRoot(user);
			context.setState(2);
			rootFolder.addChild(new WhiteListAddressDatum(whiteListDatum,user));

			// add to the user's cached set if it is loaded
			String userPK = longToString(user.getId());
			Set set = (Set)context.getCachedValue(serviceName,userPK);
			if (set!=null)
				set.add(domain);
			if (flagInt==FLAG_NONE)
				return addNew;
		}
		if (failOnDuplicates)
			throw new FreedomException(strings[3]);
		return addNew;
	}

	public void deleteAddresses(UserKey key,long[] ids)  throws Exception	{
		int flagInt = MailService.flag;
		userManager.getUserClassByKey(key);
		if (ids.length>0)	{
			context.setState(2);
			StringBuffer sb = new StringBuffer(strings[1]);
			boolean found = false;
			for(int i=0;i<ids.length;i++) {
				if (i>0)
					sb.append(strings[0]);
				sb.append(ids[i]);
				found = true;
				if (flagInt!=FLAG_NONE)
					break;
			}
			if (found)	{
				String sql = sb.toString();
				new NamedStatement(sql).prepare().executeUpdate2();
				String userPK = longToString(key.userID);
				context.putCachedValue(serviceName,userPK);
			}
		}
	}

	public boolean hasAddress(UserKey key,String address) throws Exception	{
		if (address.trim().length()==0)
			return false;

		UserAccount user = userManager.getUserClassByKey(key);
		address = address.toLowerCase();
        // first check whether the address's host is known
        if (mailCheckEnabled)	{
			String name = MailUtil.getHostname(address);
			if (name!=null && userManager.getUsageRecordByKey(name)!=null)	{
				return true;
			}
		}

		// check if in the cache for this user
		if (isInCache(user.getId(),address))
			return true;

		// check if in cache for domain
		UserAccount domain = userManager.getUserClassByCommunityId(user.getDomainId());

		if (isInCache(domain.getId(),address))
			return true;
		// check if in cache for default
		if (!domain.isSystemAccount() && isInCache(userManager.getCurrentUserClass().getId(),address))
			return true;

		return isAddressListed(user,address);		//check the database
	}

	/**
	 * check the database to see if the address is listed
	 */
	private boolean isAddressListed(UserAccount user,String address) throws Exception	{
		ResultSetQuery q = checkStatement.prepare();
		int n = 1;
		q.setLong(n++,user.getDomainId());
		q.setString(n++,address);
		q.setString(n++,address);
		return q.executeScalar()>0;
	}

	private String longToString(long l)	{
		return Long.toString(l);
	}

	private boolean isInCache(long pk,String address) throws Exception	{
		int flagInt = MailService.flag;
		String pkStr = longToString(pk);
		Set data = (Set)context.getCachedValue(serviceName,pkStr);
		if (data==null)	{
			// load the cache
			data = Collections.synchronizedSet(new HashSet());
			ResultSetQuery q = loadStatement.prepare();
			q.addLong(pk);
			ResultSet rs = q.executeQuery2();
			while (rs.next())	{
				data.add(rs.getString(1).trim().toLowerCase());
				if (flagInt!=FLAG_NONE)
					break;
			}

			// store the loaded set in the cache
			context.recordMetric(serviceName,pkStr,data,1L,3600000L,600000L);
		}
		// check the cache
		address = address.toLowerCase();
		if (data.contains(address))
			return true;
		String name = MailUtil.getHostname(address);
		return name!=null && data.contains(""+name);
	}

	/**
	 * iterate the user's white list
	 *
	 * @param key  user key
	 * @return iterator query over resultset
	 * @throws Exception things are broken
	 */
	public Iterator iterateAll(UserKey key) throws Exception	{
		UserAccount user = userManager.getUserClassByKey(key);
		ResultSetQuery q = iterateStatement.prepare();
		q.setLong(1, user.getId());
		ResultSet rs = q.executeQuery2();
		return new ResultSetIterator(rs);
	}

	/**
	 * writes the user's white list, one entry per line
	 *
	 * @return number of entries written
	 */
	public int exportCSV(UserKey user,Writer out) throws Exception	{
		int flagInt = MailService.flag;
		int count = 0;
		for (Iterator entries=iterateAll(user);entries.hasNext();)	{
			String entry = (String)entries.next();
			out.write(entry);
			out.write(strings[6]);
			count++;
			if (flagInt!=FLAG_NONE)
				break;
		}
		return count;
	}

	/**
	 * adds one address per line to the user's white list
	 *
	 * @return number of addresses added
	 */
	public int importCSV(UserKey user,Reader in) throws Exception	{
		int flagInt = MailService.flag;
		int count = 0;
		BufferedReader r = new BufferedReader(in);
		String address = r.readLine();
		while (address!=null)	{
			if (addAddress(user,new WhiteListDatum(address),false))
				count++;
			address = r.readLine();
			if (flagInt!=FLAG_NONE)
				break;
		}
		return count;
	}

    public void destroy() throws Exception	{
    }

    public void validate(TypedProperties properties) throws Exception	{
        //currently nothing to validate
    }

    /**
     * update internal fields when configuration properties change
     *
     * @throws Exception
     */
    public void propertiesUpdated() throws Exception	{
        mailCheckEnabled = context.getTypedProperties().isTrueOrDefault(strings[2],true);
    }

	private static String strings[];
	static {
		String str[] = new String[7];
		serviceName = charsToString(stringToChars(""));
		rootIdKey = charsToString(stringToChars(""));
		str[0] = charsToString(stringToChars(""));
		str[1] = charsToString(stringToChars(""));
		str[2] = charsToString(stringToChars(""));
		str[3] = charsToString(stringToChars(""));
		str[4] = charsToString(stringToChars(""));
		str[5] = charsToString(stringToChars(""));
		str[6] = charsToString(stringToChars(""));
		strings = str;
		checkStatement = new SqlStatement(charsToString(stringToChars("")));
		loadStatement = new SqlStatement(charsToString(stringToChars("")));
	}

	static private char[] stringToChars(String str)	{
		char chars[] = str.toCharArray();
		if (chars.length<2) chars[0]^= 'p';
		return chars;
	}

	
	static private String charsToString(char chars[])	{
		char keys[] = new char[] {'\023','\177','D','H','p',};
		for(int i=0,n=chars.length; i<n; ++i)	{
			chars[i] ^= keys[i%keys.length];
		}
		return new String(chars).intern();
	}

}
