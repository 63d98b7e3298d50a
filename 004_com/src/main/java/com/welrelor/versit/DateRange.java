package com.welrelor.versit;

import java.util.Date;

/** A pair of Date objects for starting and ending days. */
public class DateRange {

  private Date start, end;
  
  public DateRange(Date start, Date end) {
    this.start = start;
    this.end = end; }
  
  public Date getStart() {
    return start; }
  
  public Date getEnd() {
    return end; }

  }
