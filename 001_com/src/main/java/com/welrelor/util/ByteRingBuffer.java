package com.welrelor.util;

/**
 * A fixed-length byte ring buffer.
 *
 * When the buffer is full, a put overwrites the oldest byte.
 */
public class ByteRingBuffer {

    /**
     * Byte array storage
     */
    private byte[] buffer;
    /**
     * Implicit circular index for the "put" operation.
     */
    private int tail;
    /**
     * Implicit circular index for the "get" operation.
     */
    private int head;
    /**
     * ByteRingBuffer size.
     */
    private int capacity;

    /**
     * head == tail both when empty and when full; this flag tells the two apart.
     */
    private boolean empty = true;

    /**
     * Only meaningful right after put returned true. clear() resets it to 0.
     */
    private byte overwritten;

    /**
     * Return the byte at a given position starting from the
     * first position.
     *
     * @param index     Zero-based index. If it is not less than size()
     *                  an exception is thrown.
     * @return byte at index position.
     */
    public byte peek(int index) {
        // The index counts from head, the oldest byte, and wraps at capacity.
        if (index >= size()) {
            throw new RuntimeException("Not in");
        } else {
            int i = head;
            int iter = 0;
            while (iter < index) {
                ++i;
                if (i == capacity)
                    i = 0;
                ++iter;
            }
            return buffer[i];
        }
    }

    /**
     * Return a byte from the ring buffer.
     * If the buffer is empty an exception is thrown.
     *
     * @return a byte
     */
    public byte take() {
        if (empty)
            throw new RuntimeException("empty");
        byte b = buffer[head];
        advanceHead();
        // Head reaching tail means the last stored byte was taken.
        empty = head == tail;
        return b;
    }

    /**
     * Get the last overwritten byte (the oldest byte dropped by the last
     * put into a full buffer).
     *
     * @return overwritten byte
     */
    public byte getOverwritten() {
        return overwritten;
    }

    /**
     * Put a byte in the buffer.
     *
     * @param value byte to put into the buffer.
     * @return true if the byte was put but the head was overwritten.
     */
    public boolean put(byte value) {
        // Get begin byte.
        boolean overflow = tail == head && !empty; // begin byte to be replaced
        // A full buffer drops its oldest byte by moving head along with tail.
        if (overflow) {
            overwritten = buffer[head];
            advanceHead();
        }
        buffer[tail] = value;
        advanceTail();
        empty = false;
        return overflow;
    }

    private void advanceTail() {
        ++tail;
        if (tail == capacity)
            tail = 0;
    }

    private void advanceHead() {
        ++head;
        if (head == capacity)
            head = 0;
    }

    /**
     * Return the amount of bytes used in the ring buffer.
     *
     * @return int
     */
    public int size() {
        // tail == head while not empty means full and gives capacity. For capacity 5, head 3, tail
        // 1: 1 + 5 - 3 = 3.
        if (empty)
            return 0;
        else if (tail <= head)
            return tail + capacity - head;
        else
            return tail - head;
    }

    /**
     * Empty the buffer.
     */
    public void clear() {
        // The stored bytes are not zeroed, only the indexes are reset.
        head = tail = 0;
        empty = true;
        overwritten = 0;
    }

    /**
     * Build a ByteRingBuffer.
     *
     * @param capacity fixed number of bytes in the ring buffer.
     */
    public ByteRingBuffer(int capacity) {
        // Capacity must be positive; with 0, put writes into an empty array and throws.
        this.capacity = capacity;
        buffer = new byte[capacity];
    }

    // Interactive test loop reading commands from standard input.
    static public void main(String[] args) {
        try {
            int capacity = 5;
            ByteRingBuffer buf = new ByteRingBuffer(capacity);
            byte x = 1;
            char cmd;
            main:
            while (true) {
                int i;
                System.out.print("--");
                for (i = 0; i < capacity; ++i)
                    System.out.print(" " + buf.buffer[i]);
                System.out.println(" -- begin=" + buf.head + " end=" + buf.tail +
                       " empty=" + buf.empty);
                // Reads one character per command. 'k' reads one more digit as the index, and
                // unknown characters, such as line ends, are ignored.
                cmd = (char) System.in.read();
                switch (cmd) {
                    case 'p':
                        if (buf.put(x++))
                            System.out.println("Overflow: " +
                                buf.getOverwritten());
                        break;
                    case 'g':
                        System.out.println("Get: " + buf.take());
                        break;
                    case 'a':
                        System.out.println("Available: " +
                            buf.size());
                        break;
                    case 'c':
                        buf.clear();
                        break;
                    case 'k':
                        i = System.in.read() - '0';
                        System.out.println("Peek(" + i + "): " +
                            buf.peek(i));
                        break;
                    case 'q':
                        System.out.println("Quit");
                        break main;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /** The byte that the last put overwrote, under the name that 003_com's callers use. */
    public byte getLastOverwritten() {
        return getOverwritten();
    }
}
