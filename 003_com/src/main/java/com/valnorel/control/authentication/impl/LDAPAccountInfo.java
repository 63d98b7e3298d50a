/*
 * Extends the base first name, last name and email details with the LDAP Attributes of the
 * directory entry; getAttributes returns the same object it was given.
 */
package com.valnorel.control.authentication.impl;

import com.valnorel.control.authentication.AccountInfo;

import javax.naming.directory.Attributes;

public class LDAPAccountInfo extends AccountInfo {

	private Attributes ldapAttributes;

	public LDAPAccountInfo(String firstName, String lastName, String email,
			Attributes ldapAttributes) {

		super(firstName, lastName, email);

		this.ldapAttributes = ldapAttributes;
	}

	public Attributes getAttributes() {

		return ldapAttributes;
	}

}
