/*
 * Builds a contact record by creating ContentLine objects named with the static key constants,
 * attaching values through addValue, setValue, addParameter or addBytes, and registering each line
 * with the inherited addProperty. Every add method except addOrganization creates fresh lines, so
 * calling one twice adds two properties. addOrganization obtains its line through
 * getOrCreateProperty instead. All names are computed when the class loads by the paired decode
 * methods.
 */
package com.welrelor.versit;

public class VCardComponent extends VersitObject
{

	public final static String keyF;
	public final static String keyG;
	public final static String keyH;
	public final static String keyI;
	public final static String keyJ;
	public final static String keyK;
	public final static String keyL;
	public final static String keyM;
	public final static String keyN;
	public final static String keyO;
	public final static String keyP;
	public final static String keyQ;
	public final static String keyR;
	public final static String keyS;
	public final static String keyT;
	public final static String keyU;
	public final static String keyV;
	public final static String keyW;
	public final static String keyX;
	public final static String keyY;
	
	/**
	 * Used as the name of the first of the two lines added by addAddress.
	 */
	public final static String EMPTY_VALUE = "";

	/**
	 *  Constructor for the VCardComponent object
	 */
	public VCardComponent()
	{
		super();
	}
	
	/**
	 * Static initializers run in source order, so this field is set before the static block below;
	 * typeName returns it.
	 */
	private static String name = decode(decode(""));

	/**
	 *  Gets the name attribute of the VCardComponent object
	 *
	 * @return The name value
	 */
	@Override
	String typeName()
	{
		return name;
	}

	// Appends value, preceded by a space if something was appended before;
	// returns whether anything has been appended so far
	private boolean appendPart(StringBuffer result, boolean addSep, String value)
	{
		// Null and empty parts are skipped, so no doubled spaces appear. For pobox null, ext "",
		// street "1 Main" and city "Oslo", the result is "1 Main Oslo".
		if (value != null && value.length() > 0)
		{
			if (addSep)
			{
				result.append(' ');
			}
			result.append(value);
			return true;
		}
		else
		{
			return addSep;
		}
	}
	

	public void addAddress(String pobox, String ext, String street, String city, String region) 
	{
		// The parts are set in the order city, ext, street, pobox, region, which differs from the
		// pobox-first order of the joined keyF line built next. Each call therefore adds two
		// properties.
		ContentLine address = new ContentLine(EMPTY_VALUE);
		address.setValue(city);
		address.setValue(ext);
		address.setValue(street);
		address.setValue(pobox);
		address.setValue(region);
		addProperty(address);
		ContentLine postal = new ContentLine(keyF);
		StringBuffer result = new StringBuffer();
		boolean hadOne = false;
		hadOne = appendPart(result, hadOne, pobox);
		hadOne = appendPart(result, hadOne, ext);
		hadOne = appendPart(result, hadOne, street);
		hadOne = appendPart(result, hadOne, city);
		hadOne = appendPart(result, hadOne, region);
		postal.setValue(result.toString());
		addProperty(postal);
	}
	
	/**
	 * The name is always set; the value is added only when it is non-empty, so a null or empty
	 * value produces a line with a single value.
	 */
	public void addNamedValue(String name, String value) 
	{
        ContentLine p = new ContentLine(keyL);
        p.setValue(name);
        if (value !=null && value.length() > 0) {
            p.setValue(value);
        }
        addProperty(p);
    }
    /**
     * The property name is whatever the caller passes, unlike the other add methods, which use key
     * constants.
     */
    public void addSimpleValue(String name, String value) {
        ContentLine p = new ContentLine(name);
        p.setValue(value);
        addProperty(p);
    }
    
	/**
	 * A null or empty line adds nothing.
	 */
	public void addNoteLine(String line)
	{
		if (line != null && line.length() > 0)
		{
			ContentLine property = new ContentLine(keyN);
			property.addValue(keyY);
			property.setValue(line);
			addProperty(property);
		}
	}


	/**
	 * Creates a keyK line carrying keyR, followed by the name.
	 */
	public void addFormattedName(String name)
	{
		ContentLine property = new ContentLine(keyK);
		property.addValue(keyR);
		property.setValue(name);
		addProperty(property);
	}
	

	/**
	 * The phone methods share keyK and keyS and differ only in keyP (addWorkPhone) versus keyQ
	 * (addHomePhone).
	 */
	public void addWorkPhone(String number)
	{
		ContentLine phone = new ContentLine(keyK);
		phone.addValue(keyP);
		phone.addValue(keyS);
		phone.setValue(number);
		addProperty(phone);
	}
	

	public void addHomePhone(String number)
	{
		ContentLine phone = new ContentLine(keyK);
		phone.addValue(keyQ);
		phone.addValue(keyS);
		phone.setValue(number);
		addProperty(phone);
	}

	/**
	 * The email methods follow the same pattern as the phone methods, but with keyT in place of
	 * keyS.
	 */
	public void addWorkEmail(String address)
	{
		ContentLine email = new ContentLine(keyK);
		email.addValue(keyP);
		email.addValue(keyT);
		email.setValue(address);
		addProperty(email);
	}
	
	public void addHomeEmail(String address)
	{
		ContentLine email = new ContentLine(keyK);
		email.addValue(keyQ);
		email.addValue(keyT);
		email.setValue(address);
		addProperty(email);
	}
	
	
	/**
	 * Creates a keyK line carrying keyU, followed by the title.
	 */
	public void addTitle(String title)
	{
		ContentLine p = new ContentLine(keyK);
		p.addValue(keyU);
		p.setValue(title);
		addProperty(p);
	}
	
	
	/**
	 * The seven parts are set in a fixed order. addStructuredName and addAlternateName differ only
	 * in keyP versus keyQ.
	 */
	public void addStructuredName(String family, String given, String additional, String prefixes, String suffixes, String pronunciation, String sortString) 
	{
        ContentLine p = new ContentLine(keyI);
        p.addValue(keyP);
        p.setValue(family);
        p.setValue(given);
        p.setValue(additional);
        p.setValue(prefixes);
        p.setValue(suffixes);
        p.setValue(pronunciation);
        p.setValue(sortString);
        addProperty(p);
    }
    
    public void addAlternateName(String family, String given, String additional, String prefixes, String suffixes, String pronunciation, String sortString) 
    {
        ContentLine p = new ContentLine(keyI);
        p.addValue(keyQ);
        p.setValue(family);
        p.setValue(given);
        p.setValue(additional);
        p.setValue(prefixes);
        p.setValue(suffixes);
        p.setValue(pronunciation);
        p.setValue(sortString);
        addProperty(p);
    }
    
	/**
	 * Creates a keyJ line carrying keyQ, followed by the url.
	 */
	public void addUrl(String url) 
	{
        ContentLine p = new ContentLine(keyJ);
        p.addValue(keyQ);
        p.setValue(url);
        addProperty(p);
    }
    
    public void addUid(String uid) {
        ContentLine p = new ContentLine(keyO);
        p.setValue(uid);
        addProperty(p);
    }
    
     /**
      * The type goes into parameter keyV and the raw bytes are attached with addBytes.
      */
     public void addPhoto(String type, byte[] photo) {
        ContentLine p = new ContentLine(keyG);
        p.addParameter(keyV, type);
        p.addBytes(photo);
        addProperty(p);
    }
    
    /**
     * Adds the organization property; ensureProperty already registers it
     * 
     * @param organization The new organization value
     */
    public void addOrganization(String organization) {
        // Unlike the other add methods, this one neither creates a ContentLine nor calls
        // addProperty; the line comes from getOrCreateProperty.
        ContentLine p = getOrCreateProperty(keyM);
        p.setValue(organization);
    }
    
	/**
	 * Turns the text into a char array, first XOR-ing the single character of a one-character
	 * input with 0x49.
	 */
	private static char[] decode(String input)
	{
		char[] inCh = input.toCharArray();
		if (inCh.length < 2)
		{
			inCh[0] = (char) (inCh[0] ^ 0x49);
		}
		return inCh;
	}
	
	/**
	 * XORs each char in place with a key chosen by its index modulo 5, then returns the interned
	 * string; the array passed in is modified.
	 */
	private static String decode(char[] inChar)
	{
		int inLength = inChar.length;
		char[] outChar = inChar;
		for (int i = 0; inLength > i; i++)
		{
			char thisChar = outChar[i];
			int cryptChar = 0;

			switch (i % 5)
			{
				case 0:
					cryptChar = 0x38;
					break;
				case 1:
					cryptChar = 0x53;
					break;
				case 2:
					cryptChar = 0x6d;
					break;
				case 3:
					cryptChar = 0x37;
					break;
				case 4:
				default:
					cryptChar = 0x49;
			}
			outChar[i] = (char) (thisChar ^ cryptChar);
		}

		return (new String(outChar)).intern();
	}
	/**
	 * Runs at class load after the name field initializer, assigning every key constant exactly
	 * once.
	 */
	static 
	{
		/* 00 */ keyF = decode(decode(""));
		/* 01 */ keyG = decode(decode(""));
		/* 02 */ keyH = decode(decode(""));
		/* 03 */ keyI = decode(decode(""));
		/* 04 */ keyJ = decode(decode(""));
		/* 05 */ keyK = decode(decode(""));
		/* 06 */ keyL = decode(decode(""));
		/* 07 */ keyM = decode(decode(""));
		/* 08 */ keyN = decode(decode(""));
		/* 09 */ keyO = decode(decode(""));
		/* 10 */ keyP = decode(decode(""));
		/* 11 */ keyQ = decode(decode(""));
		/* 12 */ keyR = decode(decode(""));
		/* 13 */ keyS = decode(decode(""));
		/* 14 */ keyT = decode(decode(""));
		/* 15 */ keyU = decode(decode(""));
		/* 16 */ keyV = decode(decode(""));
		/* 17 */ keyW = decode(decode(""));
		/* 18 */ keyX = decode(decode(""));
		/* 19 */ keyY = decode(decode(""));
	}

	
}
