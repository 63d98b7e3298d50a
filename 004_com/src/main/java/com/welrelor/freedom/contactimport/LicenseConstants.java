/*
 * Integer constants named KIND_ followed by their own value, covering 1 to 7, 12 and 16 to 31.
 * Classes that implement the interface can use them unqualified.
 */
package com.welrelor.freedom.contactimport;

public interface LicenseConstants {
    int KIND_1 = 1;
    int KIND_2 = 2;
    int KIND_3 = 3;
    int KIND_4 = 4;
    int KIND_5 = 5;
    int KIND_6 = 6;
    int KIND_7 = 7;
    int KIND_12 = 12;
    int KIND_16 = 16;
    int KIND_17 = 17;
    int KIND_18 = 18;
    int KIND_19 = 19;
    int KIND_20 = 20;
    int KIND_21 = 21;
    int KIND_22 = 22;
    int KIND_23 = 23;
    int KIND_24 = 24;
    int KIND_25 = 25;
    int KIND_26 = 26;
    int KIND_27 = 27;
    int KIND_28 = 28;
    int KIND_29 = 29;
    int KIND_30 = 30;
    int KIND_31 = 31;
}
