package com.valnorel.servlets;

import com.welrelor.freedom.element.HttpCacheFilter;

public class CalmeZoServletFilter extends HttpCacheFilter {
}
