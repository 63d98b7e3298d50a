/*
 * Pairs text with a number parsed by Integer.parseInt, which throws NumberFormatException on
 * non-numeric input.
 */
package com.selsabex.rules;

public class NumberedText {
    public int number;
    public String text;

    public NumberedText(String number, String text) {
        this.number = Integer.parseInt(number);
        this.text = text;
    }
}
