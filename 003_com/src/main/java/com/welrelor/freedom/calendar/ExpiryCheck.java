package com.welrelor.freedom.calendar;

import com.welrelor.freedom.common.FreedomException;

/**
 * The end of a feature's evaluation period: a service calls verify before it does the work of the
 * feature (AntispamService before it learns spam or ham, feature 22).
 */
public class ExpiryCheck {
    /** Throws once the evaluation period of the feature has ended. */
    public static void verify(int feature, long expiryTime) throws FreedomException {
        if (System.currentTimeMillis() >= expiryTime)
            throw new FreedomException(Integer.toString(feature));
    }
}
