package com.welrelor.freedom.model;

import java.io.Serializable;

/**
 * A byte buffer with its used length.
 */
public class BinaryBlob implements Serializable
{
  /**
   * Number of used bytes in data, which may be fewer than data.length.
   */
  public int length;
  public byte[] data;
  
  public BinaryBlob()
  {
  }
}
