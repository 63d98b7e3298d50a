/*
 * An exception whose message comes from a resource key, passed unchanged to LocalizedException.
 */
package com.welrelor.freedom.web;

import com.welrelor.freedom.model.LocalizedException;

public class WebException extends LocalizedException {
    public WebException(String rsrcKey) {
        super(rsrcKey);
    }
}
