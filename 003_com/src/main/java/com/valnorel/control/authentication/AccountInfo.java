package com.valnorel.control.authentication;

/**
 * What an AccountInfoProvider knows of a directory account: the parts of the person's name, and
 * the user group (community) that the directory suggests for a new local account.
 * Written from its callers (the providers in impl/ and accounts.UserDirectory).
 */
public class AccountInfo {
    private String firstName;
    private String middleName;
    private String lastName;
    private String suggestedCommunityName;

    public AccountInfo(String firstName, String middleName, String lastName) {
        this.firstName = firstName;
        this.middleName = middleName;
        this.lastName = lastName;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getMiddleName() {
        return middleName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getSuggestedCommunityName() {
        return suggestedCommunityName;
    }

    public void setSuggestedCommunityName(String suggestedCommunityName) {
        this.suggestedCommunityName = suggestedCommunityName;
    }
}
