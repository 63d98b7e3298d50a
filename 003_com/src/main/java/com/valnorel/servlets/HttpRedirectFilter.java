package com.valnorel.servlets;

import com.welrelor.freedom.servlet.RedirectFilter;

public class HttpRedirectFilter extends RedirectFilter {
}
