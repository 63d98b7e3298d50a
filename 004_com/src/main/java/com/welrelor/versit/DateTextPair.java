/*
 * Holds a date and a text as a plain mutable pair with getters and setters and no validation; both
 * start null.
 */
package com.welrelor.versit;

/**
 * Pairs a date with a text.
 */

public class DateTextPair {
    private java.util.Date date;
    private String text;

    public java.util.Date getDate() {
        return date;
    }

    public void setDate(java.util.Date date) {
        this.date = date;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }


}
