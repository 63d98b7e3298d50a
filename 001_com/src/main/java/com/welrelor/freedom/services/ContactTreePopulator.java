/*
 * Builds a user's contact tree: it takes the ContactDatum stored under the account's "pcontact"
 * property and returns its view for the owner's context.
 */
package com.welrelor.freedom.services;

import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.api.TreePopulator;
import com.welrelor.freedom.datum2.ContactDatum;
import com.welrelor.freedom.model.TreeNode;

class ContactTreePopulator
  implements TreePopulator
{
  private final ContactService owner;

  ContactTreePopulator(ContactService owner)
  {
    this.owner = owner;
  }

  public TreeNode populateTree(UserAccount account)
    throws Exception{
    ContactDatum rootDatum = (ContactDatum)account.getProperty("pcontact");
    return rootDatum.createView(account, this.owner.context);
  }
}
