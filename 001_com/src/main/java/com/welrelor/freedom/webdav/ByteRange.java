/*
 * Holds an inclusive byte range within a resource of size bytes; isValid first clamps end to the
 * last byte, e.g. size 100 and end 500 gives end 99, then requires 0 <= start <= end.
 */
package com.welrelor.freedom.webdav;

class ByteRange {
    public long start;

    public long end;

    public long size;

    public void reset() {
        start = 0L;
        end = 0L;
        size = 0L;
    }

    public boolean isValid() {
        if (end >= size)
            end = size - 1L;
        return (start >= 0L && end >= 0L && size > 0L && start <= end);
    }

    ByteRange(DateFormats owner, AccessMarker marker) {
        this(owner);
    }

    private ByteRange(DateFormats owner) {
    }
}
