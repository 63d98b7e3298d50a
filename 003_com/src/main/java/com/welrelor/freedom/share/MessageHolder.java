/*
 * Exposes a message's AttachmentList; AttachmentList also requires implementors to be BaseEntity.
 */
package com.welrelor.freedom.share;

public abstract interface MessageHolder
{
  public abstract AttachmentList getAttachmentList()
    throws Exception;
}
