/*
 * Forwards every PageContext call to a wrapped context given at construction, so a subclass can
 * override only the calls it needs to change. The wrapper holds no attributes, writer or request
 * of its own, and every scope lookup, include, forward and error call is answered by the delegate.
 * initialize is the one method with extra work: after the delegate initializes, it raises
 * AbstractLogger.level when TagUtils.verbose is set.
 */
package com.welrelor.util.jsp;

import com.welrelor.util.AbstractLogger;

import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

/**
 * Wraps PageContext and delegates all functionality to it.
 * Extend this class and override the methods you want to change.
 * @pattern This is a classic wrapper pattern.
 */
public class PageContextWrapper extends PageContext {
    /**
     * The delegate is stored as given; if it is null, each method throws NullPointerException the
     * first time it is called.
     */
    public PageContextWrapper(PageContext delegate) {
        this.delegate = delegate;
    }

    public HttpSession getSession() {
        return delegate.getSession();
    }

    public void handlePageException(Exception e) throws ServletException, IOException {
        delegate.handlePageException(e);
    }

    public ServletConfig getServletConfig() {
        return delegate.getServletConfig();
    }

    public void include(String relativeUrlPath) throws ServletException, IOException {
        delegate.include(relativeUrlPath);
    }

    public void include(String relativeUrlPath, boolean flush) throws ServletException, IOException {
        delegate.include(relativeUrlPath, flush);
    }

    public javax.servlet.jsp.el.ExpressionEvaluator getExpressionEvaluator() {
        return delegate.getExpressionEvaluator();
    }

    public javax.servlet.jsp.el.VariableResolver getVariableResolver() {
        return delegate.getVariableResolver();
    }

    /**
     * Only the delegate is released; the wrapper keeps its reference, so later calls still reach
     * the released context.
     */
    public void release() {
        delegate.release();
    }

    public void removeAttribute(String name, int scope) {
        delegate.removeAttribute(name, scope);
    }

    /**
     * With no scope given, the delegate decides which scopes are cleared.
     */
    public void removeAttribute(String name) {
        delegate.removeAttribute(name);
    }

    public JspWriter getOut() {
        return delegate.getOut();
    }

    public Object getPage() {
        return delegate.getPage();
    }

    public void setAttribute(String name, Object attribute, int scope) {
        delegate.setAttribute(name, attribute, scope);
    }

    public void forward(String relativeUrlPath) throws ServletException, IOException {
        delegate.forward(relativeUrlPath);
    }

    public Object getAttribute(String name) {
        return delegate.getAttribute(name);
    }

    public ServletContext getServletContext() {
        return delegate.getServletContext();
    }

    public Exception getException() {
        return delegate.getException();
    }

    public void setAttribute(String name, Object attribute) {
        delegate.setAttribute(name, attribute);
    }

    /**
     * TagUtils.verbose is read before the delegate initializes, and AbstractLogger.level goes up
     * only after initialize returns normally. A throwing initialize therefore leaves the level
     * unchanged.
     */
    public void initialize(Servlet servlet, ServletRequest request, ServletResponse response, String errorPageURL, boolean needsSession, int bufferSize, boolean autoFlush) throws IOException, IllegalStateException, IllegalArgumentException{
		boolean flag = TagUtils.verbose;
        delegate.initialize(servlet, request, response, errorPageURL, needsSession, bufferSize, autoFlush);
		if (flag) {
			AbstractLogger.level++;
		}
    }

    public Enumeration getAttributeNamesInScope(int scope) {
        return delegate.getAttributeNamesInScope(scope);
    }

    public Object getAttribute(String name, int scope) {
        return delegate.getAttribute(name, scope);
    }

    public ServletResponse getResponse() {
        return delegate.getResponse();
    }

    public int getAttributesScope(String name) {
        return delegate.getAttributesScope(name);
    }

    /**
     * The order in which scopes are searched is the delegate's.
     */
    public Object findAttribute(String name) {
        return delegate.findAttribute(name);
    }

    public ServletRequest getRequest() {
        return delegate.getRequest();
    }

    /**
     * The Throwable and Exception overloads are forwarded separately, so each reaches the
     * delegate's matching method.
     */
    public void handlePageException(Throwable t) throws ServletException, IOException {
        delegate.handlePageException(t);
    }
    /**
     * This is the wrapper's only state, and all behaviour comes from this object.
     */
    private PageContext delegate;
}
