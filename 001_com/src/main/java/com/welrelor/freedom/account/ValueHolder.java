/*
 * Plain package-private pair of a name and a value string.
 */
package com.welrelor.freedom.account;

class ValueHolder{
    String name;
    String value;
}
