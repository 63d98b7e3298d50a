/*
 * Empty subclass that takes all its behaviour from the imported XmppHttpServlet class.
 */
package com.valnorel.servlets;

import com.welrelor.freedom.xmpphttp.XmppHttpServlet;

public class XMPPServlet extends XmppHttpServlet
{
}
