/*
 * Orders MXRecord objects by ascending priority; subtraction cannot overflow, since MX priorities
 * are 16-bit unsigned values.
 */
package com.welrelor.mail.daemon;

import java.util.Comparator;

import org.xbill.DNS.MXRecord;

class MxPriorityComparator implements Comparator
{
  public int compare(Object _record1, Object _record2)
  {
    MXRecord record1 = (MXRecord) _record1;
    MXRecord record2 = (MXRecord) _record2;
    return (record1.getPriority() - record2.getPriority());
  }
}
