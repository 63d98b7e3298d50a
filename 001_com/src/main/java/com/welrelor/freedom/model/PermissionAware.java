/*
 * Empty package-private interface: it declares no methods or constants.
 */
package com.welrelor.freedom.model;

interface PermissionAware
{
}
