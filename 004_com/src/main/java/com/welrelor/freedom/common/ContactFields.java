/*
 * Defines fixed string names for contact properties, which implementing classes inherit as
 * constants. fieldNames gathers every one of the 48 constants once, so code can loop over all
 * names without listing them again.
 */
package com.welrelor.freedom.common;

/*
 * An interface defining fixed names for Contact fields
 */
public interface ContactFields
{
	public static final String firstField="first";
	public static final String middleField="middle";
	public static final String lastField="last";
	public static final String usernameField="username";
	public static final String emailField="email";
	public static final String email2Field="email2";
	public static final String webField="web";
	public static final String homePoboxField="";
	public static final String homeAddress1Field="address1";
	public static final String homeAddress2Field="address2";
	public static final String homeCityField="city";
	public static final String homeStateField="state";
	public static final String homePostcodeField="postcode";
	public static final String homeCountryField="country";
	/**
	 * Work variants mostly add a leading w to the home name, as with wphone for phone and
	 * waddress1 for address1. A new work field should follow that pattern so it stays distinct
	 * from its home twin.
	 */
	public static final String workPhoneField="wphone";
	public static final String homePhoneField="phone";
	public static final String homeFaxField="";
	public static final String mobileField="mobile";
	public static final String workFaxField="";
	public static final String pagerField="pager";
	public static final String companyField="company";
	public static final String jobTitleField="jobtitle";
	public static final String departmentField="department";
	public static final String notesField="notes";
	public static final String workPoboxField="wpobox";
	public static final String workAddress1Field="waddress1";
	public static final String workAddress2Field="waddress2";
	public static final String workCityField="wcity";
	public static final String workStateField="wstate";
	public static final String workPostcodeField="wpostcode";
	public static final String workCountryField="wcountry";
	public static final String custom1Field="custom1";
	public static final String custom2Field="custom2";
	public static final String custom3Field="custom3";
	public static final String custom4Field="custom4";
	public static final String titleField="title";
	public static final String suffixField="suffix";
	public static final String nicknameField="nickname";
	public static final String spouseField="spouse";
	public static final String vfbField="";
	public static final String officeField="office";
	public static final String managerField="manager";
	public static final String assistantField="assistant";
	public static final String assistantPhoneField="assistantphone";
	public static final String professionField="profession";
	public static final String birthdayField="birthday";
	public static final String anniversaryField="anniversary";
	public static final String ifbDeliveryModeField="eventdelivery";
	/**
	 * The order here differs from the declaration order. It begins with first, middle, last,
	 * username and email, and ends with ifbDeliveryModeField, assistantPhoneField and both pobox
	 * fields. Code that reads entries by position depends on this order, so add new names at the
	 * end instead of inserting them, which would shift every later index.
	 */
	public static final String[] fieldNames=new String[]
	{
		firstField, middleField, lastField, usernameField, emailField,
		homeAddress1Field, homeAddress2Field, homeCityField, homeStateField,
		homePostcodeField, homeCountryField, homePhoneField, mobileField,
		homeFaxField, companyField, notesField, workPhoneField, email2Field, webField,
		workFaxField, pagerField, workAddress1Field, workAddress2Field,
		workCityField, workStateField, workPostcodeField, workCountryField,
		jobTitleField, departmentField, custom1Field, custom2Field, custom3Field,
		custom4Field, titleField, suffixField, nicknameField, spouseField, vfbField,
		officeField, managerField, assistantField, professionField, birthdayField
		, anniversaryField, ifbDeliveryModeField, assistantPhoneField, workPoboxField, homePoboxField};
}
