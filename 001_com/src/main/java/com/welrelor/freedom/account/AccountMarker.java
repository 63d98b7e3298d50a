/*
 * Empty interface; AccountHolder takes one as a constructor argument.
 */
package com.welrelor.freedom.account;

interface AccountMarker {
}
