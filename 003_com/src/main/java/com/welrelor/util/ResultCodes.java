/*
 * Named integer codes kept as interface fields, which are implicitly public static final. Each
 * name repeats its value, and the values fall in groups from -1 to 6, 15 to 18, 30 to 34 and 129
 * to 156.
 */
package com.welrelor.util;

/**
 * Numeric code constants.
 */
public interface ResultCodes {
    int CODE_MINUS_1 = -1;
    int CODE_0 = 0;
    int CODE_1 = 1;
    int CODE_2 = 2;
    int CODE_3 = 3;
    int CODE_4 = 4;
    int CODE_5 = 5;
    int CODE_6 = 6;
    int CODE_129 = 129;
    int CODE_137 = 137;
    int CODE_131 = 131;
    int CODE_132 = 132;
    int CODE_133 = 133;
    int CODE_134 = 134;
    int CODE_135 = 135;
    int CODE_136 = 136;
	int CODE_140 = 140;
	int CODE_141 = 141;
	int CODE_142 = 142;
    int CODE_15 = 15;
    int CODE_16 = 16;
    int CODE_17 = 17;
    int CODE_18 = 18;
    int CODE_148 = 148;
    int CODE_149 = 149;
    int CODE_150 = 150;
    int CODE_151 = 151;
    int CODE_152 = 152;
    int CODE_153 = 153;
    int CODE_154 = 154;
    int CODE_155 = 155;
    int CODE_156 = 156;
    int CODE_30 = 30;
    int CODE_31 = 31;
    int CODE_32 = 32;
    int CODE_33 = 33;
    int CODE_34 = 34;
}
