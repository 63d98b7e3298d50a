/*
 * Builds a vCard by attaching named properties with parameters and values, then writes them
 * between BEGIN:VCARD and END:VCARD lines. Title, URL, address, pager, fax and email setters each
 * create a fresh Property and add it, so repeated calls give separate entries. Note, photo, phone,
 * organization, name and setProperty instead append to whatever getOrAddProperty returns for that
 * name. writeBody emits the BEGIN line, lets writeTo write the properties, then emits the END
 * line.
 */
package com.welrelor.versit;

import java.io.IOException;

/** A VObject representing a VCard object */
public class VCard extends VersitObject {
	/**
	 * Bare parameter values such as WORK or CELL, the TYPE parameter name, and the property names
	 * used by the setters below.
	 */
	public static final String INTERNET_TYPE = "INTERNET", JPEG_TYPE = "JPEG", GIF_TYPE = "GIF", TYPE_PARAM = "TYPE", PAGER_TYPE = "PAGER", FAX_TYPE = "FAX", VOICE_TYPE = "VOICE", CELL_TYPE = "CELL", WORK_TYPE = "WORK", HOME_TYPE = "HOME", TITLE_PROPERTY = "TITLE", EMAIL_PROPERTY = "EMAIL", NOTE_PROPERTY = "NOTE", ORG_PROPERTY = "ORG", TEL_PROPERTY = "TEL", URL_PROPERTY = "URL", ADR_PROPERTY = "ADR", BDAY_PROPERTY = "BDAY", PHOTO_PROPERTY = "PHOTO", FN_PROPERTY = "FN", N_PROPERTY = "N";

	/**
	Set the Note property of the VCard object (a comment associated with the
	VCard).
	 */
	public void setNote(String note) {
		Property p = getOrAddProperty(NOTE_PROPERTY);
		p.addString(note);
	}

	/**
	add a photo 'type' is JPEG, GIF, etc
	 */
	public void setPhoto(String type, byte[] bytes) {
		Property p = getOrAddProperty(PHOTO_PROPERTY);
		// The image format goes in a TYPE=type parameter, while the bytes are kept raw through
		// addBytes.
		p.addParameter(TYPE_PARAM, type);
		p.addBytes(bytes);
	}

	public void setTitle(String title) {
		Property p = new Property(TITLE_PROPERTY);
		p.addString(title);
		addProperty(p);
	}

	public void setUrl(String url) {
		Property p = new Property(URL_PROPERTY);
		p.addString(url);
		addProperty(p);
	}

	// address with a bare WORK or HOME parameter
	public void setWorkAddress(String poBox, String ext, String street, String city, String region, String pCode, String country) {
		Property p = new Property(ADR_PROPERTY);
		// The seven strings are added in a fixed order: PO box, extension, street, city, region,
		// postal code, country.
		p.addBareParameter(WORK_TYPE);
		p.addString(poBox);
		p.addString(ext);
		p.addString(street);
		p.addString(city);
		p.addString(region);
		p.addString(pCode);
		p.addString(country);
		addProperty(p);
	}

	public void setHomeAddress(String poBox, String ext, String street, String city, String region, String pCode, String country) {
		Property p = new Property(ADR_PROPERTY);
		p.addBareParameter(HOME_TYPE);
		p.addString(poBox);
		p.addString(ext);
		p.addString(street);
		p.addString(city);
		p.addString(region);
		p.addString(pCode);
		p.addString(country);
		addProperty(p);
	}

	public void setPager(String number) {
		Property p = new Property(TEL_PROPERTY);
		p.addBareParameter(WORK_TYPE);
		p.addBareParameter(PAGER_TYPE);
		p.addString(number);
		addProperty(p);
	}

	public void setWorkFax(String number) {
		Property p = new Property(TEL_PROPERTY);
		p.addBareParameter(WORK_TYPE);
		p.addBareParameter(FAX_TYPE);
		p.addString(number);
		addProperty(p);
	}

	public void setHomeFax(String number) {
		Property p = new Property(TEL_PROPERTY);
		p.addBareParameter(HOME_TYPE);
		p.addBareParameter(FAX_TYPE);
		p.addString(number);
		addProperty(p);
	}

	public void setWorkPhone(String number) {
		// Each call appends WORK and VOICE parameters and one number to the property
		// getOrAddProperty returns, unlike setWorkFax, which always adds a separate TEL property.
		Property p = getOrAddProperty(TEL_PROPERTY);
		p.addBareParameter(WORK_TYPE);
		p.addBareParameter(VOICE_TYPE);
		p.addString(number);
	}

	public void setHomePhone(String number) {
		Property p = getOrAddProperty(TEL_PROPERTY);
		p.addBareParameter(HOME_TYPE);
		p.addBareParameter(VOICE_TYPE);
		p.addString(number);
	}

	public void setCellPhone(String number) {
		Property p = getOrAddProperty(TEL_PROPERTY);
		p.addBareParameter(CELL_TYPE);
		p.addBareParameter(VOICE_TYPE);
		p.addString(number);
	}

	public void setEmail(String email) {
		// don't reuse email properties
		Property p = new Property(EMAIL_PROPERTY);
		p.addBareParameter(INTERNET_TYPE);
		p.addString(email);
		addProperty(p);
	}

	public void setProperty(String name, String dat) {
		// Appends one string value to the named property via getOrAddProperty.
		getOrAddProperty(name).addString(dat);
	}

	/**
	Set the ORG property of the VCard object with the specified name and unit
	name.
	 */
	public void setOrganization(String name, String unit) {
		// reuse the ORG property
		Property p = getOrAddProperty(ORG_PROPERTY);
		p.addString(name);
		// A null or empty unit is skipped, so only the name value is added.
		if (unit != null && unit.length() > 0) // optional
			p.addString(unit);
	}

	/**
	Set the N and FN properties of the VCard object.
	 */
	public void setName(String last, String first, String middle, String prefix, String suffix) {
		Property p = getOrAddProperty(N_PROPERTY);
		// N values follow the order prefix, first, middle, last, suffix, which differs from the FN
		// order below.
		p.addString(prefix);
		p.addString(first);
		p.addString(middle);
		p.addString(last);
		p.addString(suffix);

		p = getOrAddProperty(FN_PROPERTY);
		StringBuffer sb = new StringBuffer();
		boolean appended;

		// FN joins the non-empty parts as last, first, middle, prefix, suffix; for example
		// "Smith", "Ann", "", "Dr", "" gives "Smith Ann Dr".
		appended = appendNamePart(sb, false, last);
		appended = appendNamePart(sb, appended, first);
		appended = appendNamePart(sb, appended, middle);
		appended = appendNamePart(sb, appended, prefix);
		appended = appendNamePart(sb, appended, suffix);

		p.addString(sb.toString());
	}

	// appends a non-empty part, separated by a space from earlier parts
	private boolean appendNamePart(StringBuffer sb, boolean appended, String part) {
		// Calls length() on every part, so each name part must be non-null; the returned flag
		// tells the next call whether a space is needed.
		if (part.length() > 0) {
			if (appended)
				sb.append(' ');
			sb.append(part);
			return true;
		}
		return appended;
	}

	String typeName() {
		return "VCARD";
	}

	void writeBody(VersitWriter w) throws IOException, VersitException {
		// The body is wrapped in the BEGIN and END lines that VersitReader.parse checks for.
		w.writeLine("BEGIN:VCARD");
		writeTo(w);
		w.writeLine("END:VCARD");
	}
}
