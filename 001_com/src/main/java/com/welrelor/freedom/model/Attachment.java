/*
 * Serializable holder of an attachment's raw bytes, size, modification time and offset.
 */
package com.welrelor.freedom.model;

import java.io.Serializable;

public class Attachment implements Serializable
{
    public long size;

    public byte[] data;

    public long modified;

    public long offset;
}
