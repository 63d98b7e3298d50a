/*
 * Range query whose text is the string the caller passes in, run against the RequestFactory
 * registry; nothing is derived from a type code.
 */
package com.welrelor.freedom.attachments;

import com.welrelor.db.RecordRegistry;

public class TextRequest
    extends com.welrelor.freedom.persistence.RangeQueryBase
{
    public TextRequest(String message)
    {
        value = message;
    }

    protected String getQuery()
        throws Exception
    {
        return value;
    }

    protected RecordRegistry getRegistry()
        throws Exception
    {
        return RequestFactory.getInstance();
    }

    private String value;
}
