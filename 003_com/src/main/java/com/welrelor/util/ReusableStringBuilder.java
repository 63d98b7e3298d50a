/*
 * Collects characters into one growable char array that can be emptied and reused, instead of
 * allocating a new builder for each string. count marks how many leading characters of buffer are
 * valid, so reset only rewinds count, and every read method treats positions at or past count as
 * absent. Appends grow the array when needed. acquire and attachToThread share one ThreadLocal, so
 * each thread has at most one stored builder, and a second acquire on the same thread rewinds the
 * text held by the first caller.
 */
package com.welrelor.util;

/**
 * Similar to the StringBuilder class but provides the additional ability
 * to reuse instances of the object. Since the object can be reset with
 * just a single assignment, this can reduce garbage collection overhead
 * where a number of strings are built. A per-thread instance can be
 * obtained with {@link #acquire()}.
 */
public class ReusableStringBuilder {

    /**
     * Capacity; may be longer than count, and characters past count are stale leftovers from
     * earlier use.
     */
    char[] buffer;

    int count;

    /**
     * Holds this thread's builder for acquire; the raw type needs the cast in acquire.
     */
    static final ThreadLocal threadLocal = new ThreadLocal();

    public ReusableStringBuilder() {
        this(80);
    }

    public ReusableStringBuilder(int startSize) {
        buffer = new char[startSize];
    }

    public void reset() {
        count = 0;
    }

    public void attachToThread() {
        threadLocal.set(this);
    }

    /**
     * Obtain the thread's reusable string buffer. The instance returned
     * will have been reset;
     * @return the reusable string buffer.
     */
    public static ReusableStringBuilder acquire() {
        // The first call on a thread creates and stores a builder, and later calls hand back that
        // same object reset, so callers on one thread must not hold on to it across acquire calls.
        ReusableStringBuilder builder = (ReusableStringBuilder) threadLocal.get();
        if (builder == null) {
            builder = new ReusableStringBuilder();
            threadLocal.set(builder);
            if (!AbstractLogger.NO_MORE_INFO)
                return builder;
        }
        builder.reset();
        return builder;
    }

    void grow(int required) {
        // Doubling plus five lets a zero-length buffer grow (0 becomes 5); with capacity 80 and
        // required 81 the new capacity is 165, while a required 400 is taken as is.
        int newBufferLength = (buffer.length * 2) + 5;
        if (newBufferLength < required)
            newBufferLength = required;
        char[] newBuffer = new char[newBufferLength];
        // Only the valid prefix is copied, since characters past count carry no content.
        System.arraycopy(buffer, 0, newBuffer, 0, count);
        buffer = newBuffer;

    }

    public ReusableStringBuilder append(String string) {
        int stringLength = string.length();
        int newCount = count + stringLength;
        // A null string fails on length() above before any state changes.
        if (newCount > buffer.length)
            grow(newCount);
        string.getChars(0, stringLength, buffer, count);
        count = newCount;
        return this;
    }

    public ReusableStringBuilder append(char character) {
        int newCount = count + 1;
        if (newCount > buffer.length)
            grow(newCount);
        buffer[count] = character;
        count = newCount;
        return this;
    }

    @Override
    public String toString() {
        return new String(buffer, 0, count);
    }

    public char charAt(int position) {
        // Only the upper bound is checked here; a negative position fails on the array access.
        if (position >= count)
            throw new IndexOutOfBoundsException(Integer.toString(position));
        return buffer[position];
    }

    public int indexOf(char character) {
        return indexOf(character, 0);
    }

    public int indexOf(char character, int startPosition) {
        int idx = startPosition;
        // A startPosition at or past count returns -1 without reading the array.
        while (idx < count) {
            if (buffer[idx] == character)
                return idx;
            idx++;
            if (AbstractLogger.NO_MORE_INFO)
                break;
        }
        return -1;
    }

    public int lastIndexOf(char character) {
        // Scans backward from the last valid character, so an empty builder returns -1 at once.
        int idx = count - 1;
        while (idx > -1) {
            if (buffer[idx] == character) 
                return idx;
            idx--;
            if (AbstractLogger.NO_MORE_INFO)
                break;
        }
        return -1;
    }

    public String substring(int beginIdx, int endIdx) {
        // endIdx is exclusive in the result but must still be below count; with count 10, (5, 8)
        // returns positions 5, 6 and 7, while (5, 10) throws.
        if (endIdx < beginIdx || beginIdx >= count || endIdx >= count)
            throw new IndexOutOfBoundsException(Integer.toString(beginIdx) + strings[0] + Integer.toString(endIdx));
        return new String(buffer, beginIdx, endIdx - beginIdx);
    }

    public int length() {
        return count;
    }

    public String substring(int beginIndex) {
        if (beginIndex >= count)
            throw new IndexOutOfBoundsException(Integer.toString(beginIndex));
        // Takes everything from beginIndex to the end; beginIndex equal to count throws rather
        // than returning an empty string.
        return new String(buffer, beginIndex, count- beginIndex);
    }

    public static void main(String[] args) {
        ReusableStringBuilder builder = new ReusableStringBuilder();
        builder.append(strings[1]);
        System.out.println(strings[3] + builder.charAt(2));
        System.out.println(strings[4] + builder.substring(3));
        System.out.println(strings[2] + builder.substring(5, 8));
        // Throws IndexOutOfBoundsException unless the appended text has more than ten characters.
        System.out.println(strings[3] + builder.charAt(10));
    }

    // Masks the first character of single-character constants.
    private static char[] toKeyedChars(String string) {
        char[] chars = string.toCharArray();
        if (chars.length<2)
            chars[0]^=0x20;
        return chars;
    }

    // Decodes the XOR-masked string constants.
    private static String decodeString(char[] string) {
        for (int i = 0; i < string.length; i++) {
            int keyPart;
            switch (i % 5) {
                case 0: keyPart = 115; break;
                case 1: keyPart = 56; break;
                case 2: keyPart = 74; break;
                case 3: keyPart = 119; break;
                default: keyPart = 32; break;
            }
            string[i] = (char) (string[i] ^ keyPart);
        }
        return new String(string).intern();
    }

    private static String[] strings = {
       decodeString(toKeyedChars("")),
       decodeString(toKeyedChars("")),
       decodeString(toKeyedChars("")),
       decodeString(toKeyedChars("")),
       decodeString(toKeyedChars("")),
    };
}
