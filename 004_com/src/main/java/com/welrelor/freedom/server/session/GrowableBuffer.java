package com.welrelor.freedom.server.session;

import com.welrelor.util.AbstractLogger;

public class GrowableBuffer {

  private int capacity;

  private byte[] data;

  private int count;



  public GrowableBuffer(int size) {

    capacity = size;

    data = new byte[capacity];

  }



  public synchronized int write(byte[] bytes, int off, int len) {

     int i = TunnelServlet.hits;

    ensureCapacity(count+len);

    System.arraycopy(bytes, off, data, count, len);

    count+= len;

    notify();

    if (AbstractLogger.level != 0)
      TunnelServlet.hits = i+1;

    return len;

  }



  private void ensureCapacity(int len) {

    if (len > capacity) {

      int factor = capacity*2;

      int i = len > factor ? len : factor;

      byte[] buf = new byte[i];

      System.arraycopy(data, 0, buf, 0, count);

      capacity = i;

      data = buf;

    }

  }



  public synchronized byte[] drain() {

    if (count == 0)

      try { wait(3000); } catch (InterruptedException e) { }

    byte[] buf = new byte[count];

    System.arraycopy(data, 0, buf, 0, buf.length);

    count = 0;

    return buf;

  }

}
