package com.welrelor.versit;

/**
 * Builds a VersitObject from names, organizations, phone numbers,
 * addresses and other contact values.
 */
public class VersitContactBuilder extends VersitObject
{
	public final static String EMPTY_VALUE = "";
	public final static String NAME_PROPERTY = fromXorChars(toXorChars(""));
	public final static String PHOTO_PROPERTY = fromXorChars(toXorChars(""));
	public final static String PREFIX_PROPERTY = fromXorChars(toXorChars(""));
	public final static String ADDRESS_PROPERTY = fromXorChars(toXorChars(""));
	public final static String TITLE_PROPERTY = fromXorChars(toXorChars(""));
	public final static String TYPED_PROPERTY = fromXorChars(toXorChars(""));
	public final static String ORG_PROPERTY = fromXorChars(toXorChars(""));
	public final static String CATEGORIES_PROPERTY = fromXorChars(toXorChars(""));
	public final static String NOTE_PROPERTY = fromXorChars(toXorChars(""));
	public final static String ROLE_PROPERTY = fromXorChars(toXorChars(""));
	public final static String WORK_TYPE = fromXorChars(toXorChars(""));
	public final static String HOME_TYPE = fromXorChars(toXorChars(""));
	public final static String URL_TYPE = fromXorChars(toXorChars(""));
	public final static String VOICE_TYPE = fromXorChars(toXorChars(""));
	public final static String FAX_TYPE = fromXorChars(toXorChars(""));
	public final static String INTERNET_TYPE = fromXorChars(toXorChars(""));
	public final static String TYPE_PARAM = fromXorChars(toXorChars(""));
	public final static String SUFFIX_PROPERTY = fromXorChars(toXorChars(""));
	public final static String NICKNAME_PROPERTY = fromXorChars(toXorChars(""));
	public final static String NOTE_VALUE = fromXorChars(toXorChars(""));
	private static String encodedNames = fromXorChars(toXorChars(""));

	String typeName() {
		return encodedNames;
	}

	private boolean appendPart(
		StringBuffer str,
		boolean appendedFlag,
		String part)
	{
		if (part.length() > 0) {
			if (appendedFlag)
				str.append(' ');
			str.append(part);
			appendedFlag = true;
		}
		return appendedFlag;
	}

	/**
	 * Adds a name, and a second property with the non-empty name parts
	 * joined by spaces. The parts must not be <em>null</em> but may be empty.
	 * @param prefix the title of the person (eg. "Mr.").
	 * @param first the first name of the person.
	 * @param additional the second name of the person.
	 * @param family the last name of the person.
	 * @param suffix the suffix of the person.
	 */
	public void addName(
		String prefix,
		String first,
		String additional,
		String family,
		String suffix)
	{
		ContentLine property = new ContentLine(EMPTY_VALUE);
		property.setValue(family);
		property.setValue(first);
		property.setValue(additional);
		property.setValue(prefix);
		property.setValue(suffix);
		addProperty(property);
		property = new ContentLine(NAME_PROPERTY);
		StringBuffer fullName = new StringBuffer();
		boolean appendedName = false;
		appendedName = appendPart(fullName, appendedName, prefix);
		appendedName = appendPart(fullName, appendedName, first);
		appendedName = appendPart(fullName, appendedName, additional);
		appendedName = appendPart(fullName, appendedName, family);
		appendedName = appendPart(fullName, appendedName, suffix);
		property.setValue(fullName.toString());
		addProperty(property);
	}

	/**
	 * Adds an organization name and division.
	 * @param organization the organization name.
	 * @param division the name of the division in the
	 * organization. Set to <em>null</em> or empty to omit it.
	 */
	public void addOrganization(String organization, String division)
	{
		ContentLine property = new ContentLine(ORG_PROPERTY);
		property.setValue(organization);
		if (division != null && division.length() > 0)
			property.setValue(division);
		addProperty(property);
	}

	/**
	 * Adds a simple one value property.
	 * @param name the name of the property.
	 * @param value the value of the property.
	 */
	public void addSimpleProperty(String name, String value)
	{
		ContentLine property = new ContentLine(name);
		property.setValue(value);
		addProperty(property);
	}

	/**
	 * Adds a note or comment.
	 * @param note the text to add. If this is <em>null</em> or empty the
	 * note is not added.
	 */
	public void addNote(String note)
	{
		if (note != null && note.length() > 0) {
			ContentLine property = new ContentLine(NOTE_PROPERTY);
			property.addValue(NOTE_VALUE);
			property.setValue(note);
			addProperty(property);
		}
	}

	/**
	 * Adds an URL.
	 */
	public void addUrl(String url)
	{
		ContentLine property = new ContentLine(TYPED_PROPERTY);
		property.addValue(URL_TYPE);
		property.setValue(url);
		addProperty(property);
	}

	/**
	 * Adds a work phone number field.
	 * @param phone the phone number to add.
	 */
	public void addWorkPhone(String phone)
	{
		ContentLine property = new ContentLine(TYPED_PROPERTY);
		property.addValue(WORK_TYPE);
		property.addValue(VOICE_TYPE);
		property.setValue(phone);
		addProperty(property);
	}

	/**
	 * Adds a home phone number field.
	 * @param phone the phone number to add.
	 */
	public void addHomePhone(String phone)
	{
		ContentLine property = new ContentLine(TYPED_PROPERTY);
		property.addValue(HOME_TYPE);
		property.addValue(VOICE_TYPE);
		property.setValue(phone);
		addProperty(property);
	}

	/**
	 * Adds a work fax number field.
	 * @param fax the fax number to add.
	 */
	public void addWorkFax(String fax)
	{
		ContentLine property = new ContentLine(TYPED_PROPERTY);
		property.addValue(WORK_TYPE);
		property.addValue(FAX_TYPE);
		property.setValue(fax);
		addProperty(property);
	}

	/**
	 * Adds a home fax number field.
	 * @param fax the fax number to add.
	 */
	public void addHomeFax(String fax)
	{
		ContentLine property = new ContentLine(TYPED_PROPERTY);
		property.addValue(HOME_TYPE);
		property.addValue(FAX_TYPE);
		property.setValue(fax);
		addProperty(property);
	}

	/**
	 * Adds an email address field.
	 * @param address the email address not <em>null</em>.
	 */
	public void addEmail(String address)
	{
		ContentLine property = new ContentLine(TYPED_PROPERTY);
		property.addValue(INTERNET_TYPE);
		property.setValue(address);
		addProperty(property);
	}

	/**
	 * Adds a work address field. The seven values are added in the
	 * given order.
	 */
	public void addWorkAddress(
		String city,
		String postal,
		String region,
		String business,
		String street,
		String housenum,
		String country)
	{
		ContentLine property = new ContentLine(ADDRESS_PROPERTY);
		property.addValue(WORK_TYPE);
		property.setValue(city);
		property.setValue(postal);
		property.setValue(region);
		property.setValue(business);
		property.setValue(street);
		property.setValue(housenum);
		property.setValue(country);
		addProperty(property);
	}

	/**
	 * Adds a home address field. The seven values are added in the
	 * given order.
	 */
	public void addHomeAddress(
		String city,
		String postal,
		String region,
		String business,
		String street,
		String housenum,
		String country)
	{
		ContentLine property = new ContentLine(ADDRESS_PROPERTY);
		property.addValue(HOME_TYPE);
		property.setValue(city);
		property.setValue(postal);
		property.setValue(region);
		property.setValue(business);
		property.setValue(street);
		property.setValue(housenum);
		property.setValue(country);
		addProperty(property);
	}

	/**
	 * Adds a role field.
	 * @param role the Role/Occupation.
	 */
	public void addRole(String role)
	{
		ContentLine property = new ContentLine(ROLE_PROPERTY);
		property.setValue(role);
		addProperty(property);
	}

	/**
	 * Adds a binary photo property with a type parameter.
	 * @param type the value of the type parameter.
	 * @param data an array of bytes or <em>null</em>.
	 */
	public void addPhoto(String type, byte[] data)
	{
		ContentLine property = new ContentLine(PHOTO_PROPERTY);
		property.addParameter(TYPE_PARAM, type);
		property.setBytes(data);
		addProperty(property);
	}

	/**
	 * Sets the value of the categories property, replacing its
	 * previous value.
	 *
	 * @param category the category as a string.
	 */
	 public void addCategory(String category){

		ContentLine property = getOrCreateProperty(CATEGORIES_PROPERTY);
		property.setValue(category);
	}

	/**
	 * Adds a business title.
	 *
	 * @param title the business title as a string.
	 */
	public void addTitle(String title){

		ContentLine property = new ContentLine(TITLE_PROPERTY);
		property.addValue(HOME_TYPE);
		property.setValue(title);
		addProperty(property);
	}
	private static char[] toXorChars(String str)
	{
		char [] chars = str.toCharArray();
		// single characters get an extra mask
		if (chars.length < 2) {
			chars[0] ^= (char)0x14;
		}
		return chars;
	}
	private static String fromXorChars(char [] chars)
	{
		int len = chars.length;
		int mods[] = {
			(int)0x57, (int)0x4e, (int)0x56, (int)0x5f, (int)0x14
		};

		// every character is masked with a repeating five-value key
		for (int i = 0; i < len; i++) {
			chars[i] ^= mods[i % 5];
		}
		return (new String(chars)).intern();
	}
}
