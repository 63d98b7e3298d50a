/*
 * Integer constants named after their own values, tags 0 through 17 and a limit of 1000, shared by
 * any class implementing or referencing this interface.
 */
package com.welrelor.freedom.remote;

public interface TypeCodes {

    int TAG_17 = 17;

    int LIMIT_1000 = 1000;

    int TAG_16 = 16;

    int TAG_15 = 15;

    int TAG_14 = 14;

    int TAG_13 = 13;

    int TAG_12 = 12;

    int TAG_11 = 11;

    int TAG_10 = 10;

    int TAG_9 = 9;

    int TAG_8 = 8;

    int TAG_7 = 7;

    int TAG_6 = 6;

    int TAG_5 = 5;

    int TAG_4 = 4;

    int TAG_3 = 3;

    int TAG_2 = 2;

    int TAG_1 = 1;

    int TAG_0 = 0;
}
