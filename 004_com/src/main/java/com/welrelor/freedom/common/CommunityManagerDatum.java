package com.welrelor.freedom.common;

import com.welrelor.freedom.files.Messages;

public class CommunityManagerDatum extends Datum {

	public boolean has_loaded = false;
  
	public static final String TRANSLATION_GROUP;
	public static final String serviceName;
 
	long IDcommunity;
	long IDmanager;
	long iddomain;
	long disk_usage;
	long disk_quota=-1;
	private int numUsers;
	public boolean isAdministrator = false;

	String CommunityDescription;
	String UserManager;
	
	public boolean isDefault;
	int status = 1;
	
	public long trialExpiration;
	public long trialDeletion;
	
	public CommunityManagerDatum()
	{
		super(resourceStrings[0]);
	}
	public  void insert(Datum datum)
	{
		super.insert(datum);
		this.numUsers ++;
	}
	public  boolean remove(Datum datum)
	{
		boolean result = super.remove(datum);
		if (result)
			this.numUsers--;
		return result;
	}
	public  void removeAll()
	{
		super.removeAll();
		this.numUsers = 0;
	}
	public int getNumUsers(){ return this.numUsers; }

	/**
	* Constructor taking only the name.
	* @param path
	*/
	public CommunityManagerDatum(String path)
	{
		super(path);
	}
	

	/**
	* Constructor for a complete object.
	* 
	* @param CommunityName
	* @param UserManager
	* @param CommunityDescription
	* @param disk_used
	* @param disk_quota
	* @param idcommunity
	* @param idmanager
	* @param numUsers
	* @param isDefault
	* @param iddomain
	*/
	public CommunityManagerDatum(String CommunityName,
			String UserManager, String CommunityDescription, long disk_used, long
			disk_quota, long idcommunity, long idmanager, int numUsers, boolean isDefault,long iddomain)
	{
		super(CommunityName);
		this.UserManager = UserManager;
		this.CommunityDescription = CommunityDescription;
		this.IDcommunity = idcommunity;
		this.IDmanager = idmanager;
		this.iddomain = iddomain;
		this.disk_usage = disk_used;
		this.disk_quota = disk_quota;
		this.numUsers = numUsers;
		setId(idcommunity);
		this.isDefault=isDefault;
	}
	/**
	* Get the name of the community
	* @return CommunityName
	*/
	public String getCommunityName()
	{
		return getName();
	}

	/**
	* Get the UserManager for this community.
	* 
	* @return UserManager
	*/
	public String getUserManager()
	{
		return UserManager;
	}
	
	/** 
	 * Get the ID of the Community Manager
	 * 
	* @return IDmanager
	 */
	public long getIDUserManager()
	{
		return IDmanager;
	}
	
	/** 
	 * Get the ID of the domain
	 * 
	* @return idDomain
	 */
	public long getIDDomain()
	{
		return iddomain;
	}

	/**
	* Get the Community description.
	* 
	* @return CommunityDescription
	*/
	public String getCommunityDescription()
	{
		return CommunityDescription;
	}

	/**
	* Return the amount of diskspace used.
	* 
	* @return UsedDiskspace
	*/
	public long getDiskUsage()
	{
		return disk_usage;
	}

	/**
	* Return the maximum Diskspace.
	* 
	* @return maximum Diskspace
	*/
	public long getDiskQuota()
	{
		return disk_quota;
	}

	/**
	* Set the username of the UserManager for the community.
	* An empty name is stored as null.
	* @param UserManager
	*/
	public void setUserManager(String UserManager)
	{
		if (UserManager != null && UserManager.length() < 1)
			UserManager = null;

		this.UserManager = UserManager;
	}

	/**
	* Set the description of the community.
	* @param CommunityDescription
	*/
	public void setCommunityDescription(String CommunityDescription)
	{
		this.CommunityDescription = CommunityDescription;
	}

	/**
	* Set the maximum Diskspace of the community.
	* @param disk_quota
	*/

	public void setDiskQuota(long disk_quota)
	{
		this.disk_quota = disk_quota;
	}
	
	/**
	 * Set the ID of the domain
	 * 
	 * @param iddomain
	 */

	public void setIDDomain(long iddomain)
	{
		this.iddomain = iddomain;
	}

	public String getIconResourcePath()
	{
		return resourceStrings[1];
	}

	public boolean isFolder()
	{
		return true;
	}
  
  public String getDisplayName(String locale)
  {
    String name=getName();
    return Messages.getMessageSection(locale, CommunityManagerDatum.TRANSLATION_GROUP, name);
  }

	public int getStatus(){ return status; }
	public void setStatus(int status){ this.status = status; }

	private static String[] resourceStrings;
	private static char[] toXorChars(String keyString) {
		char[] chars = keyString.toCharArray();
		if (chars.length < 2 ) chars[0] ^= 0x1D;

		return chars;
	}
	private static String decipherString(char[] chars) {
		// rather simple, yet not too complex, XOR algorithm
		char[] charList = chars;
		for (int i = 0, y = charList.length; i < y; i++)
		{
			char key;
			switch (i%5) {
				case 0: key = 'h'; break;
				case 1: key = 'S'; break;
				case 2: key = 'f'; break;
				case 3: key = '0'; break;
				default: key = 0x1D; break;
			}
			charList[i] = (char) (chars[i] ^ key);
		}
		return new String(charList).intern();
	}
	

	static {
		TRANSLATION_GROUP=decipherString(toXorChars(""));
		serviceName = decipherString(toXorChars(""));
		
		resourceStrings = new String[] {
				decipherString(toXorChars(""))
			,	decipherString(toXorChars(""))
		};
	}
}
