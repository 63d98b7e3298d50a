package com.welrelor.freedom.directfiles;

/**
 * One range of a Range request header of DirectFilesServlet: first and last byte (inclusive) of a
 * resource of the given length.
 */
class ByteRange
{
    long start;
    long end;
    long length;

    ByteRange(DirectFilesServlet servlet)
    {
    }

    /** An end past the resource is cut to its last byte; false when the range selects nothing. */
    boolean validate()
    {
        if (end >= length)
            end = length - 1;
        return start >= 0 && end >= 0 && start <= end && length > 0;
    }
}
