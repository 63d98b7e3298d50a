/*
 * Integer constants whose names only repeat their values, so each name says nothing about what the
 * code means. The fields of an interface are implicitly public, static and final.
 */
package com.welrelor.util;

/**
 * Contains some status codes.
 */
public interface StatusCodes
{

    public int NEGATIVE_ONE = -1;

    public int ZERO = 0;

    public int ONE = 1;

    public int TWO = 2;

    public int THREE = 3;

    public int FOUR = 4;

    public int FIVE = 5;

    public int SIX = 6;

    /**
     * The three-digit codes are not contiguous: 130, 138, 139 and 143 to 147 have no constant, and
     * 137 is declared between 129 and 131.
     */
    public int CODE_129 = 129;

    public int CODE_137 = 137;

    public int CODE_131 = 131;

    public int CODE_132 = 132;

    public int CODE_133 = 133;

    public int CODE_134 = 134;

    public int CODE_135 = 135;

    public int CODE_136 = 136;

    public int CODE_140 = 140;

    public int CODE_141 = 141;

    public int CODE_142 = 142;

    /**
     * The two-digit values jump from 18 to 30.
     */
    public int FIFTEEN = 15;

    public int SIXTEEN = 16;

    public int SEVENTEEN = 17;

    public int EIGHTEEN = 18;

    public int CODE_148 = 148;

    public int CODE_149 = 149;

    public int CODE_150 = 150;

    public int CODE_151 = 151;

    public int CODE_152 = 152;

    public int CODE_153 = 153;

    public int CODE_154 = 154;

    public int CODE_155 = 155;

    public int CODE_156 = 156;

    public int THIRTY = 30;

    public int THIRTY_ONE = 31;

    public int THIRTY_TWO = 32;

    public int THIRTY_THREE = 33;

    public int THIRTY_FOUR = 34;
}
