package com.welrelor.freedom.accounts;

import com.welrelor.freedom.store.SqlStatementBase;
import com.welrelor.persistency.FieldNameVisitor;
import com.welrelor.persistency.SqlPersistentObject;

/**
 * The COMMUNITY rows of a domain whose names lie in a range, loaded as Community. Parameters in
 * order: the first name (when there is a lower end), the last name (when there is an upper end),
 * the domain id.
 */
class CommunityRangeTable extends SqlStatementBase
{
  private final boolean hasFirst;
  private final boolean hasLast;

  CommunityRangeTable(boolean hasFirst, boolean hasLast)
  {
    this.hasFirst = hasFirst;
    this.hasLast = hasLast;
  }

  public boolean alwaysUseEquals()
  {
    return false;
  }

  protected String getTableName() throws Exception
  {
    return "COMMUNITY";
  }

  protected void configure(FieldNameVisitor visitor)
  {
    if (hasFirst)
      visitor.addFieldName("name >= ");
    if (hasLast)
      visitor.addFieldName("name <= ");
    visitor.addFieldName("IDdomain = ");
  }

  protected SqlPersistentObject createChild2() throws Exception
  {
    return new Community();
  }
}
