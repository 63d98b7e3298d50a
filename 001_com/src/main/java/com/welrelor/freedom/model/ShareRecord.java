package com.welrelor.freedom.model;

import java.io.Serializable;

/**
 * Sharing information of a Shareable object.
 */

public class ShareRecord implements Serializable
{
  /** A list of shares. */
  public ShareEntry[] shares;
  /**
   * hasShares() does not read count; it checks the array only.
   */
  public int count;
  /** A link for this object. */
  public TitledValue link;
  
  /** There is a sharing link in place. */
  public boolean hasLink()
  {
    return link != null;
  }
  
  /** There are shares in place. */
  public boolean hasShares()
  {
    // An empty array counts the same as no shares.
    return shares != null && shares.length > 0;
  }
  
}
