/*
 * Keeps a fixed-capacity FIFO of bytes in a circular array: put writes at writeIndex, take and
 * peek read from readIndex, and both indexes wrap to zero at capacity. A put into a full buffer
 * drops the oldest byte and keeps it for getLastOverwritten. main drives one instance from single
 * keystrokes on standard input, printing the raw array and indexes after each one.
 */
package com.welrelor.util;

public class ByteRingBuffer
{
  private int capacity;
  private byte[] buffer;
  private int readIndex;
  private int writeIndex;
  private byte lastOverwritten;
  /**
   * Needed because readIndex equals writeIndex both when nothing is stored and when every slot is
   * filled.
   */
  private boolean empty = true;

  public ByteRingBuffer(int capacity)
  {
    this.capacity = capacity;
    buffer = new byte[capacity];
  }

  public void clear()
  {
    // The array bytes are left in place, so main still prints old values after a clear.
    writeIndex = 0;
    readIndex = 0;
    empty = true;
    lastOverwritten = 0;
  }

  public int size()
  {
    if (empty)
      return 0;

    // Equal indexes with data present mean full, giving capacity. With capacity 5, readIndex 3 and
    // writeIndex 1 give 1 + 5 - 3 = 3 bytes, in slots 3, 4 and 0.
    if (writeIndex <= readIndex)
      return writeIndex + capacity - readIndex;
    else
      return writeIndex - readIndex;
  }

  private void advanceRead()
  {
    readIndex++;
    if (readIndex == capacity)
      readIndex = 0;
  }

  private void advanceWrite()
  {
    writeIndex++;
    if (writeIndex == capacity)
      writeIndex = 0;
  }

  public boolean put(byte b)
  {
    boolean overwriting = writeIndex == readIndex && !empty;

    // After 1 to 5 fill capacity 5, put(6) saves 1, moves readIndex past it and returns true, so
    // the next take yields 2.
    if (overwriting)
    {
      lastOverwritten = buffer[readIndex];
      advanceRead();
    }

    buffer[writeIndex] = b;
    advanceWrite();
    empty = false;
    return overwriting;
  }

  public byte getLastOverwritten()
  {
    return lastOverwritten;
  }

  /**
   * Retrieve an element from the ring buffer, as if it were a conventional
   * FIFO queue.
   */
  public byte take()
  {
    if (empty)
      throw new RuntimeException(messages[10]);

    byte b = buffer[readIndex];

    advanceRead();
    // Catching up with writeIndex after a read can only mean the last stored byte was taken.
    empty = readIndex == writeIndex;

    return b;
  }

  /**
   * Retrieve an element from the ring buffer without actually removing it.
   */
  public byte peek(int where)
  {
    if (where >= size())
      throw new RuntimeException(messages[11]);

    int pos = this.readIndex;

    // Walks where slots forward from the oldest byte, wrapping at capacity; peek(0) is the byte
    // take would return.
    for (int i = 0; i < where; i++)
    {
      pos++;
      if (pos == capacity)
        pos = 0;
    }

    return buffer[pos];
  }

  public static void main(String[] args)
  {
    try
    {
      int capacity = 5;
      ByteRingBuffer r = new ByteRingBuffer(capacity);
      byte next = 1;

      while (true)
      {
        System.out.print(messages[9]);

        for (int i = 0; i < capacity; i++)
          System.out.print(" " + r.buffer[i]);

        System.out.println(messages[4] + r.readIndex +
                           messages[3] + r.writeIndex +
                           messages[1] + r.empty);

        int input = System.in.read();
        switch ((char)input)
        {
          case 'p':
            if (r.put(next++))
              System.out.println(messages[2] + r.getLastOverwritten());
            break;
          case 'a':
            System.out.println(messages[0] + r.size());
            break;
          case 'c':
            r.clear();
            break;
          case 'g':
            System.out.println(messages[8] + r.take());
            break;
          case 'k':
            input = System.in.read();
            // Subtracting 48, the code of '0', turns the following digit key into the offset.
            System.out.println(messages[7] + (input-48) + messages[5] + r.peek(input-48));
            break;
          case 'q':
            System.out.println(messages[6]);
            return;
          default:
            // Do nothing
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  private static char[] xorChars(String s) {
      char[] chars = s.toCharArray();
      if (chars.length < 2) {
          chars[0] ^= 0x4a;
      }
      return chars;
  }
  
  private static String xorDecode(char[] chars) {
      int key = 0x4a;
      for (int i=0, n=chars.length; i < n; i++) {
          switch (i % 5) {
              case 0: key = 0xf; break;
              case 1: key = 0x1b; break;
              case 2: key = 0x5; break;
              case 3: key = 0x6c; break;
              default: key = 0x4a;
          }
          chars[i] = (char)(chars[i] ^ key);
      }
      return new String(chars).intern();
  }

	static {
		String[] s = new String[12];
		s[0] = xorDecode(xorChars(""));
		s[1] = xorDecode(xorChars(""));
		s[2] = xorDecode(xorChars(""));
		s[3] = xorDecode(xorChars(""));
		s[4] = xorDecode(xorChars(""));
		s[5] = xorDecode(xorChars(""));
		s[6] = xorDecode(xorChars(""));
		s[7] = xorDecode(xorChars(""));
		s[8] = xorDecode(xorChars(""));
		s[9] = xorDecode(xorChars(""));
		s[10] = xorDecode(xorChars(""));
		s[11] = xorDecode(xorChars(""));
		messages = s;
	}
	private static String[] messages;

}
