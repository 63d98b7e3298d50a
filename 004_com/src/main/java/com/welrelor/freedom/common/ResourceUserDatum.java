package com.welrelor.freedom.common;

/**
 * Represents a datum like a group - effectively a user that is not a user but
 * represents a shared resource.
 *  
 */
public class ResourceUserDatum extends UserDatum {

	public static final String serviceName = decipherString(toXorChars(""));

	/**
	 * Creates a new instance of ResourceUserDatum
	 */
	public ResourceUserDatum() {
		super();
	}

	/**
	 * Creates a new instance of ResourceUserDatum
	 * 
	 * @param groupName
	 *            group name
	 */
	public ResourceUserDatum(String groupName) {
		super(groupName);
	}

	/**
	 * Creates a new instance of ResourceUserDatum
	 * 
	 * @param id
	 *            unique id
	 * @param name
	 *            group name
	 * @param iddomain
	 *            domain
	 */
	public ResourceUserDatum(long id, String name, long iddomain) {
		this(name);
		setId(id);
		this.iddomain = iddomain;
	}

	/**
	 * Get description of the resource.
	 * 
	 * @return description
	 */
	public String getDescription() {
		return super.getFirstName();
	}

	/**
	 * Set description of the resource.
	 * 
	 * @param description
	 *            description to set
	 */
	public void setDescription(String description) {
		super.setFirstName(description);
	}
	
	// /BEGIN_XOR
	private static char[] toXorChars(String s) {
		char[] chars = s.toCharArray();
		int len = chars.length;
		if (len < 2)
			chars[len-1] ^= '@';
		return chars;
	}

	private static String decipherString(char[] buf) {
		int len = buf.length;
		for (int i = 0; i < len; i++) {
			switch(i % 5) {
				case 0:	buf[i] ^= 104; break;
				case 1:	buf[i] ^= 3; break;
				case 2:	buf[i] ^= 26; break;
				case 3:	buf[i] ^= 115; break;
				default:	buf[i] ^= '@'; break;
			}
		}
		return new String(buf).intern();
	}
	//\END_XOR
}
