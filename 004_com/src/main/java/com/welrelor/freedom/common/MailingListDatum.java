/*
 * Holds a mailing list's settings: permissions, size, footer, reply-to address, the
 * self-subscription flag and the subscribe and unsubscribe confirmation subjects and texts. The
 * text settings and the flag travel as one string. getProperties gathers them into a map keyed by
 * entries of the static strings table, and toPropertiesString encodes that map with TagCodec.
 * parsePropertiesString runs the reverse path through TagCodec.toMap and parseProperties.
 * Permissions and size are not part of that string, so they have to be carried separately.
 */
package com.welrelor.freedom.common;

import com.welrelor.util.TagCodec;

import java.util.HashMap;
import java.util.Map;

public class MailingListDatum extends Datum
{
    private MailingListACLDatum permissions;
    private int size;
    private String footer;
    private String replyTo;
    private boolean allowSelfSubscriptions;
    private String subscriptionConfirmationSubject;
    private String subscriptionConfirmationText;
    private String unsubscriptionConfirmationSubject;
    private String unsubscriptionConfirmationText;

    /**
     * Map keys and flag values shared by getProperties and parseProperties, looked up by position,
     * so an index must mean the same thing in both methods. Each entry is built once at class load
     * by running a literal through toXorChars and then decipherString.
     */
    private static String[] strings =
    {
    		decipherString(toXorChars("")),
    		decipherString(toXorChars("")),
    		decipherString(toXorChars("")),
    		decipherString(toXorChars("")),
    		decipherString(toXorChars("")),
    		decipherString(toXorChars("")),
    		decipherString(toXorChars("")),
    		decipherString(toXorChars("")),
    		decipherString(toXorChars(""))
    };
    
    public MailingListDatum(String name)
    {
        // A null name throws NullPointerException here, before the superclass constructor runs.
        super(name.toLowerCase()); // Make sure mailing list names are always lower case!!!!!!!!
    }

    public MailingListACLDatum getPermissions()
    {
        return permissions;
    }

    public void setPermissions(MailingListACLDatum permissions)
    {
        this.permissions = permissions;
    }

    public int getSize()
    {
        return size;
    }

    public void setSize(int size)
    {
        this.size = size;
    }

    public String getReplyTo()
    {
        return replyTo;
    }

    public void setReplyTo(String replyTo)
    {
        this.replyTo = replyTo;
    }
    
    /**
     * Builds the map that toPropertiesString encodes. A text field that is null is left out of the
     * map entirely rather than stored as an empty value.
     */
    private Map getProperties()
    {
    	HashMap m = new HashMap();
    	
    	if(getReplyTo() != null)
    	{
    		m.put(strings[5], getReplyTo());
    	}
    	
    	if(getFooter() != null)
    	{
    		m.put(strings[3], getFooter());
    	}

    	if(getSubscriptionConfirmationSubject() != null)
    	{
    		m.put(strings[1], getSubscriptionConfirmationSubject());
    	}

    	if(getSubscriptionConfirmationText() != null)
    	{
    		m.put(strings[4], getSubscriptionConfirmationText());
    	}

    	if(getUnsubscriptionConfirmationSubject() != null)
    	{
    		m.put(strings[2], getUnsubscriptionConfirmationSubject());
    	}

    	if(getUnsubscriptionConfirmationText() != null)
    	{
    		m.put(strings[0], getUnsubscriptionConfirmationText());
    	}

    	// The self-subscription flag is always written, even when every text field is null:
    	// strings[6] when true and strings[8] when false.
    	m.put(strings[7], allowSelfSubscriptions ? strings[6] : strings[8]);
    	
    	return m;
    }

    /**
     * Inverse of getProperties. Every text field is overwritten with the map's value, so a key
     * missing from the map resets that field to null rather than keeping its earlier value. Values
     * are cast to String, so a non-String value under one of these keys throws ClassCastException.
     */
    private void parseProperties(Map m)
    {
    	setReplyTo((String) m.get(strings[5]));
    	setFooter((String) m.get(strings[3]));

    	setSubscriptionConfirmationSubject((String) m.get(strings[1]));
    	setSubscriptionConfirmationText((String) m.get(strings[4]));

    	setUnsubscriptionConfirmationSubject((String) m.get(strings[2]));
    	setUnsubscriptionConfirmationText((String) m.get(strings[0]));
    	
    	String allowStr = (String) m.get(strings[7]);
    	// Only a value equal to strings[6], ignoring case, turns self-subscription on. A missing
    	// key, strings[8] or any other text turns it off.
    	setAllowSelfSubscriptions(allowStr != null && allowStr.equalsIgnoreCase(strings[6]));
    }

    public String toPropertiesString() throws Exception
    {
    	// Passes null as the first argument to TagCodec.putAll along with the property map.
    	// parsePropertiesString reads strings of this form back through TagCodec.toMap.
    	return TagCodec.putAll(null, getProperties());
    }

    public void parsePropertiesString(String s) throws Exception
    {
		parseProperties(TagCodec.toMap(s));
    }


	public String getFooter()
	{
		return footer;
	}


	public void setFooter(String footer)
	{
		this.footer = footer;
	}


	public boolean getAllowSelfSubscriptions()
	{
		return allowSelfSubscriptions;
	}


	public void setAllowSelfSubscriptions(boolean allowSelfSubscriptions)
	{
		this.allowSelfSubscriptions = allowSelfSubscriptions;
	}


	public String getSubscriptionConfirmationSubject()
	{
		return subscriptionConfirmationSubject;
	}


	public void setSubscriptionConfirmationSubject(
			String subscriptionConfirmationSubject)
	{
		this.subscriptionConfirmationSubject = subscriptionConfirmationSubject;
	}


	public String getSubscriptionConfirmationText()
	{
		return subscriptionConfirmationText;
	}


	public void setSubscriptionConfirmationText(String subscriptionConfirmationText)
	{
		this.subscriptionConfirmationText = subscriptionConfirmationText;
	}


	public String getUnsubscriptionConfirmationSubject()
	{
		return unsubscriptionConfirmationSubject;
	}


	public void setUnsubscriptionConfirmationSubject(
			String unsubscriptionConfirmationSubject)
	{
		this.unsubscriptionConfirmationSubject = unsubscriptionConfirmationSubject;
	}


	public String getUnsubscriptionConfirmationText()
	{
		return unsubscriptionConfirmationText;
	}


	public void setUnsubscriptionConfirmationText(
			String unsubscriptionConfirmationText)
	{
		this.unsubscriptionConfirmationText = unsubscriptionConfirmationText;
	}


	/**
	 * Returns the characters of s. When s is a single character, that character is first XORed
	 * with 0x6, before decipherString sees it.
	 */
	private static char[] toXorChars(String s)
	{
		char[] result = s.toCharArray();
		
		if(result.length < 2)
		{
			result[0] ^= 0x6;
		}

		return result;
	}

	
	/**
	 * Rewrites the array in place, XORing each character with a key picked by its position modulo
	 * 5. Positions 0, 5, 10 and so on use 0x24, position 1 uses 0x1, and so on. For example,
	 * position 7 gives 7 % 5 = 2, so it uses key 0x1c.
	 */
	private static String decipherString(char[] chars)
	{
		for(int j = 0, k = chars.length; j < k; j++)
		{
			int key;

			switch(j % 5)
			{
				case 0:
					key = 0x24;
					break;
					
				case 1:
					key = 0x1;
					break;
					
				case 2:
					key = 0x1c;
					break;
					
				case 3:
					key = 0x72;
					break;
					
				default:
					key = 0x6;
					break;
			}

			chars[j] = (char) (chars[j] ^ key);
		}

		// Interned, so equal results share one String instance.
		return new String(chars).intern();
	}
}
