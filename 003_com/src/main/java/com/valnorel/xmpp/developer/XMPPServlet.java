package com.valnorel.xmpp.developer;

import com.welrelor.freedom.session.SessionServlet;
import com.welrelor.oldutil.TNode;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * XMPPServlet is purely a wrapper that delegates to the session servlet.
 */
public class XMPPServlet extends HttpServlet {

	private SessionServlet delegate = new SessionServlet();
	
	@Override
	public void init(ServletConfig config) throws ServletException {
		delegate.init(config);
	}
	
	public void destroy() {
		delegate.destroy();
	}
	
	public void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {

		int currentCount = XMPPRosterItem.updateCount;
		delegate.serviceRequest(request, response);
    try {
      // Check the requested server name with the implementation
      XMPPServerManagerFactory.impl.checkAddress(request.getServerName());
    } catch (Exception e) {
      throw new ServletException(e.getMessage());
    }

		if (TNode.enabled) {
			XMPPRosterItem.updateCount = ++currentCount;
		}
	}

	/**
	 * Will just write the appropriate greeting to the client
	 */
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		
		delegate.writeGreeting(req, resp);
	}
}
