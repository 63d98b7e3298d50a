/*
 * Empty subclass that reuses the imported CacheHeaderFilter without any change.
 */
package com.valnorel.servlets;

import com.welrelor.freedom.servlet.CacheHeaderFilter;

public class StaticContentExpirationFilter extends CacheHeaderFilter
{
}
