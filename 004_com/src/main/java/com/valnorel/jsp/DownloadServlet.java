/*
 * Exposes LicenseEndpoint's inherited behaviour under this package's DownloadServlet name, adding
 * no members of its own.
 */
package com.valnorel.jsp;

import com.welrelor.freedom.web.LicenseEndpoint;

public class DownloadServlet extends LicenseEndpoint {
}
