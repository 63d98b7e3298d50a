/*
 * Carries contact search criteria as public fields: string matchers for contact properties, date
 * bounds on creation and last change, a base folder id path and a recursive flag. The class is
 * Serializable, so every field type it holds must be serializable too.
 */
package com.welrelor.freedom.common;

import java.io.Serializable;

/**
 * A class containing search parameters for contacts
 */
public class ContactSearchParameters implements Serializable
{
	public StringSearchParameter firstMiddleLast, firstMiddleLastEmail;
	public StringSearchParameter company;
	public StringSearchParameter notes, email;
	public StringSearchParameter address;
	public StringSearchParameter department;
	public StringSearchParameter custom1;
	public StringSearchParameter custom2;
	public StringSearchParameter custom3;
	public StringSearchParameter custom4;
	public StringSearchParameter phone;
	public StringSearchParameter manager;
	public StringSearchParameter assistant;
	public StringSearchParameter office;
	public StringSearchParameter spouse;
	public StringSearchParameter profession;
	public StringSearchParameter nickname;
	public StringSearchParameter birthDay;
	public StringSearchParameter anniversary;
	public DateSearchParameter lastChangedBefore, lastChangedAfter;
	public DateSearchParameter createdBefore, createdAfter;
	/**
	 * Defaults to true, and neither constructor changes it.
	 */
	public boolean recursive=true;
	public long[] baseFolderIdPath;
	
	public ContactSearchParameters()
	{
	}

	/**
	 * Sets only 15 criteria. firstMiddleLastEmail, phone, manager, assistant, office, spouse,
	 * profession, nickname, birthDay and anniversary stay null. Mind the date order: createdBefore
	 * and createdAfter come before lastChangedBefore and lastChangedAfter.
	 */
	public	ContactSearchParameters(StringSearchParameter firstMiddleLast, StringSearchParameter company,
																StringSearchParameter notes, StringSearchParameter email,
																StringSearchParameter address, StringSearchParameter department,
																StringSearchParameter custom1, StringSearchParameter custom2,
																StringSearchParameter custom3, StringSearchParameter custom4,
																DateSearchParameter createdBefore, DateSearchParameter createdAfter,
																DateSearchParameter lastChangedBefore, DateSearchParameter lastChangedAfter,
																long[] baseFolderIdPath)
	{
		this.firstMiddleLast = firstMiddleLast;
		this.company = company;
		this.notes = notes;
		this.email = email;
		this.address = address;
		// Stores the caller's array reference, so later changes to that array are seen through
		// this field.
		this.baseFolderIdPath = baseFolderIdPath;
		this.department = department;
		this.custom1 = custom1;
		this.custom2 = custom2;
		this.custom3 = custom3;
		this.custom4 = custom4;
		this.createdBefore = createdBefore;
		this.createdAfter = createdAfter;
		this.lastChangedBefore = lastChangedBefore;
		this.lastChangedAfter = lastChangedAfter;
	}
}
