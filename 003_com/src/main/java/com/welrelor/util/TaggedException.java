package com.welrelor.util;

/**
 * Implements a decorator so code can know the <i>type</i> of an exception
 * without restorting to lame interpretation of the message -- which is better given to
 * humans.
 **/

public class TaggedException extends RuntimeException {

    private String tag;

    public TaggedException(String message, String tag) {
        super(message);
	this.tag = tag;
    }

    public String getTag() {
	return tag;
    }

}
