/*
 * A UserSelector that always selects by domain, which is the IDDomain column.
 */
package com.welrelor.freedom.accounts;

public class DomainUserSelector extends UserSelector
{
  public DomainUserSelector(String[] sNames) {
    super(sNames, UserSelector.DOMAIN_KEY);
  }
}
