package com.welrelor.freedom.accounts;

import com.welrelor.persistency.FieldNameVisitor;
import com.welrelor.persistency.query.Query;

/**
 * The users of a community (Community.listUsers): binds the community id, then the status.
 */
class UserTable extends UserTable2
{

  protected void configure(FieldNameVisitor visitor) {
    visitor.addFieldName("IDcommunity");
    visitor.addFieldName("status");
  }

  Query createQuery() throws Exception {
    return buildQuery();
  }
}
