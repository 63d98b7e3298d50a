package com.welrelor.util;

import junit.framework.TestCase;

/**
 * Base for tests that initialize the system only once. beforeAll() is
 * invoked before the first test of any subclass runs, and beforeEach()
 * and afterEach() are invoked around each test method.
 */
public abstract class FixtureTestCase extends TestCase {

    private static boolean initialized;

    public FixtureTestCase(String tcName) {
        super(tcName);
    }

    protected void beforeEach() throws Exception {
        // Do nothing, subclasses should override as necessary
    }

    protected void afterEach() throws Exception {
        // Do nothing, subclasses should override as necessary
    }

    protected void beforeAll() throws Exception {
        // Do nothing, subclasses should override as necessary
    }

    protected final void setUp() throws Exception {
        if (! initialized) {
            initialized = true;
            beforeAll();
        }
        beforeEach();
    }

    protected void tearDown() throws Exception {
        afterEach();
    }
}
