/*
 * Declares an empty package-private class with no members or behaviour.
 */
package com.welrelor.versit;

    class Property$0 {
}
