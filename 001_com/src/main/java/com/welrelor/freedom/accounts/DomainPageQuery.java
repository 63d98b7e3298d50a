package com.welrelor.freedom.accounts;

/**
 * Pages the communities that a user manages (COMMUNITY.IDusermanager), sorted by one of names.
 */
public class DomainPageQuery extends UserSelector
{
  public DomainPageQuery(String[] sNames) {
    super(sNames, UserSelector.MANAGER_KEY);
  }
}
