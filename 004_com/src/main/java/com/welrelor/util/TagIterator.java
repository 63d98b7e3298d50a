/*
 * Walks the value part of a tag string, the text after the count's closing brace, and yields each
 * entry that ends in '|'. Entries that held a backslash are unescaped, and each one goes through
 * the Resolver when there is one. The next entry is always read ahead into pending, so hasNext
 * only checks it, and next hands it out and then reads ahead again.
 */
package com.welrelor.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

class TagIterator implements Iterator {
    String text;
    String pending;
    int position,end;
    Resolver mapper;

    TagIterator(String input, Resolver mapper) {
        this.text=input;
        this.end= text.length();
        this.mapper=mapper;
        advance();
    }

    //--------------------------- CORE --------------------------
    private void advance() {
        boolean singleIteration = TypedProperties.singleIteration;
        pending=null;

        //-- find the next element
        int start=position;
        boolean escape=false;
        boolean doEscape=false;
        while(position < end)  {
            char ch=text.charAt(position++);
            // A '|' ends the entry only when it is not escaped; after an odd run of backslashes it
            // stays part of the value.
            if((ch == TagCodec.ENTRY_SEPARATOR) && (! escape) && ! singleIteration) {
                break;
            }

            if(ch ==  TagCodec.ESCAPE_CHAR) {
                // Toggling means a doubled backslash cancels out, so "\\|" still ends the entry.
                escape  =escape ? false:true;
                if(singleIteration) {
                    escape=false;
                }
            }
            else {
                escape=false;
            }

            if(escape)
                doEscape=true;

            if(singleIteration) {
                break;
            }
        }

        if(position > start)  {
            // position-1 leaves out the separator the loop consumed. "||" yields an empty string,
            // and once start reaches end, pending stays null and iteration ends.
            pending=text.substring(start,position-1);
            if(doEscape)  {
                pending=TagCodec.unescape(pending);
            }
        }
    }

    //--------------------------- ITERATOR INTERFACE --------------------------
    public void remove() {
        throw new UnsupportedOperationException();
    }

    public boolean hasNext() {
        return (pending != null);
    }

    public Object next() {
        if(pending == null) {
            throw new NoSuchElementException();
        }
        String value = pending;
        // Reading ahead before resolving means that a failing resolve still moves past this entry.
        advance();

        //-- check mapper
        if(mapper == null)	{
            return value;
        }
        else {
            try {
                return mapper.resolve(value);
            }
            catch(Exception ex) {
                // Wrapped because Iterator.next cannot throw checked exceptions.
                throw new WrappedThrowable(ex);
            }
        }
    }
}
