package com.welrelor.util;

/**
 * The logger base class under the name that part of the newer code gives it: it is
 * AbstractLogger, whose static members (getInstance, the level and counter flags) it shares.
 */
public abstract class SharedCounters extends AbstractLogger {
}
