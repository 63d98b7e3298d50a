package com.welrelor.freedom.accounts;

import com.welrelor.persistency.FieldNameVisitor;

/**
 * The users of a community (Community.listUsers): binds the community id, then the status.
 */
class UserTable extends UserTable2
{

  protected void configure(FieldNameVisitor visitor) {
    visitor.addFieldName("IDcommunity");
    visitor.addFieldName("status");
  }
}
