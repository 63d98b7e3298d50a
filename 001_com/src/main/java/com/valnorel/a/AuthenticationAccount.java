/*
 * Immutable account record: the constructor fills all six fields through private setters, and only
 * the getters are public, so values cannot change after construction. No field is validated, so
 * nulls or empty strings pass through unchanged, and the password is kept exactly as given.
 */
package com.valnorel.a;

public class AuthenticationAccount {

    private String password, lastName, middleName, firstName, domain, username;

    private void setPassword(String password) {
	this.password = password;
    }

    public String getPassword() {
	return password;
    }

    private void setLastName(String lastName) {
	this.lastName = lastName;
    }

    public String getLastName() {
	return lastName;
    }

    private void setMiddleName(String middleName) {
	this.middleName = middleName;
    }

    public String getMiddleName() {
	return middleName;
    }

    private void setFirstName(String firstName) {
	this.firstName = firstName;
    }

    public String getFirstName() {
	return firstName;
    }

    private void setDomain(String domain) {
	this.domain = domain;
    }

    public String getDomain() {
	return domain;
    }

    private void setUsername(String username) {
	this.username = username;
    }

    public String getUsername() {
	return username;
    }

    /**
     * The parameter order (username, domain, first, middle, last, password) differs from the field
     * declaration order, so callers must follow this signature.
     */
    public AuthenticationAccount(String username, String domain, String firstName, String middleName, String lastName, String password) {
	setUsername(username);
	setDomain(domain);
	setFirstName(firstName);
	setMiddleName(middleName);
	setLastName(lastName);
	setPassword(password);
    }
}
