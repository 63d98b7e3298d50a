/*
 * Renders a template around its buffered body, with parameters kept in a SettingsMap that is
 * published in page scope under getBeanName(). doStartTag lets subclasses add defaults, then
 * buffers the body, where nested tags add more parameters. doAfterBody writes the start template,
 * the body and the end template; doEndTag writes the templates alone if that has not happened yet,
 * then clears the per-use state. Templates are JSP pages included by id, or, under
 * useFastRendering, output produced by fastRenderStart and fastRenderEnd.
 */
package com.welrelor.util.jsp.tags;

import com.welrelor.util.WrappedException2;
import com.welrelor.util.SettingsMap;

import java.util.ArrayList;

import javax.servlet.jsp.JspException;

public abstract class TemplateTag extends javax.servlet.jsp.tagext.BodyTagSupport {

	private final static int ADD_MODE_DIRECT = 1;

	private final static int ADD_MODE_IF_NOT_PRESENT = 2;

	private int addMode = ADD_MODE_DIRECT;

	private boolean outputDone = false;

	private java.util.HashMap bean = new SettingsMap();

	private String beanName;

	protected boolean useFastRendering() {
		return false;
	}

	/**
	 * A key without a dot is checked among the bean's parameters; a dotted key is resolved through
	 * BpathGetter.get instead.
	 */
	protected boolean fastIfAttr(String key) throws Exception {
		if (key.indexOf('.') == -1) {
			return getParameter(key) != null;
		} else {
			return BpathGetter.get(pageContext, key, false) != null;
		}
	}

	protected boolean fastIf(String condition) {
		return IfTag.parseCondition(pageContext, condition);
	}

	protected boolean fastIfEqual( String value1 , String value2) {
		Object value1o = BpathGetter.replaceBpath(pageContext, value1);
		Object value2o = BpathGetter.replaceBpath(pageContext, value2);

		return value1o.toString().equals(value2o.toString());
	}

	protected void fastOut(String s) throws java.io.IOException {
		pageContext.getOut().print( s );
	}

	protected void fastRenderStart() throws Exception {
	}

	protected void fastRenderEnd() throws Exception {
	}

	protected void fastNewLine() throws java.io.IOException {
		fastOut(NEWLINE);
	}

	protected void fastSpace() throws java.io.IOException {
		fastOut(" ");
	}

	protected void fastWrite(String path) throws javax.servlet.jsp.JspException {
		fastWrite(path, null, null, false, false, false);
	}

	/**
	 * Each argument that is non-null or true is passed to the shared BeanWriteTag, whose start and
	 * end tag then produce the output. fastRenderingWriter exists only after includeStartTemplate
	 * or includeEndTemplate has created it, so this helper serves fastRenderStart and
	 * fastRenderEnd.
	 */
	protected void fastWrite(String path, String i18n, String deflt, boolean html, boolean js, boolean trim) throws javax.servlet.jsp.JspException {
		fastRenderingWriter.setPageContext(pageContext);
		if (path != null)
			fastRenderingWriter.setBpath(path);
		if (i18n != null)
			fastRenderingWriter.setI18n(i18n);
		if (deflt != null)
			fastRenderingWriter.setDefault(deflt);
		if (html)
			fastRenderingWriter.setHtml(Boolean.TRUE);
		if (js)
			fastRenderingWriter.setJs(Boolean.TRUE);
		if (trim)
			fastRenderingWriter.setTrim(Boolean.TRUE);

		fastRenderingWriter.doStartTag();
		fastRenderingWriter.doEndTag();
	}

	@Override
	public int doEndTag() throws javax.servlet.jsp.JspException {
		try {
			// outputDone is true when doAfterBody has already written the templates; otherwise,
			// for example when the body was not evaluated, the templates are written here without
			// any body content.
			if (!outputDone) {
				includeStartTemplate();
				includeEndTemplate();
				outputDone = true;
			}
			bean.clear();
			outputDone = false;
			addMode = ADD_MODE_DIRECT;

			BpathGetter.clearCache( pageContext ) ;

			return super.doEndTag();
		} catch (java.net.SocketException se) {
			// ignore socket errors while writing the page
			return super.doEndTag();
		} catch (Throwable th) {
			throw (new WrappedException2(th));
		}
	}

	protected void addParameter(String name, Object value) {
		addParameter(name, value, null);
	}

	/**
	 * In ADD_MODE_IF_NOT_PRESENT a name that is already present is left unchanged. With
	 * BpathGetter.skipLoop false, a repeated name turns the entry into a list kept in insertion
	 * order: adding a=1, a=2, a=3 gives [1, 2, 3]. A first value that is already an ArrayList is
	 * appended to rather than wrapped.
	 */
	protected void addParameter(String name, Object value, Object path) {
		boolean testExists=BpathGetter.skipLoop ;
		if (addMode == ADD_MODE_DIRECT || getParameter(name) == null) {
			if (path == null) {

				value = BpathGetter.replaceBpath(pageContext, value);
				if (testExists) {
					value = BpathGetter.replaceBpath(pageContext, value, path);
				}
			} else {
				value = BpathGetter.replaceBpath(pageContext, value, path);
			}
			java.lang.Object existing = bean.get(name);
			if (existing != null) {
				// if on the bean map find a parameter with the same name,
				// then add it to a list (keep insertion order)
				java.util.ArrayList list=null ;
				if (existing instanceof java.util.ArrayList) {
					list=(ArrayList) existing ;
				}
				if(list==null || testExists) {
					list = new java.util.ArrayList();
					bean.put(name, list);
					list.add(existing);
				}
				list.add(value);
				if(!testExists)
					return ;
			}

			// put value on bean map
			bean.put(name, value);
		}
	}

	protected String getBeanName() {
		if (beanName == null) {
			// Lowercases the class name and keeps the part after the last dot, so com.x.MyTag
			// gives mytag; the result is cached for the life of the handler.
			beanName = this.getClass().getName().toLowerCase();
			int p = beanName.lastIndexOf('.');
			if (p != -1) {
				beanName = beanName.substring(p + 1);
			}
		}

		return beanName;
	}

	protected Object getParameter(String name) {
		return bean.get(name);
	}

	protected String getStartTemplateId() {
		return null;
	}

	protected String getEndTemplateId() {
		return null;
	}

	protected abstract String getTemplatePath(String templateId);

	private void includeStartTemplate() throws Exception {
		if (useFastRendering()) {
			fastRenderingWriter = new BeanWriteTag();
			fastRenderingWriter.setPageContext(pageContext);
			fastRenderStart();
			if(!BpathGetter.skipLoop) {
				return;
			}
		}

		includeTemplate(getStartTemplateId());
	}

	private void includeEndTemplate() throws Exception {
		if (useFastRendering()) {
			if (fastRenderingWriter == null) {
				fastRenderingWriter = new BeanWriteTag();
				fastRenderingWriter.setPageContext(pageContext);
			}
			fastRenderEnd();
			if(!BpathGetter.skipLoop) {
				return;
			}
		}

		includeTemplate(getEndTemplateId());
	}

	/**
	 * A null id means there is no template. Otherwise the subclass maps the id to a path, and the
	 * include runs between BpathGetter.pushContext and popContext.
	 */
	private void includeTemplate(String templateId) throws Exception {
		if (templateId != null) {
			String templatePath = getTemplatePath(templateId);

			BpathGetter.pushContext(pageContext);

			pageContext.include(templatePath);

			BpathGetter.popContext(pageContext);
		}
	}

	private BeanWriteTag fastRenderingWriter;

	public int doStartTag() throws javax.servlet.jsp.JspException {
		try {
			// ADD_MODE_IF_NOT_PRESENT is set only around initDefaultParameters, so defaults never
			// replace a value already in the bean, while later additions from the body are added
			// freely.
			addMode = ADD_MODE_IF_NOT_PRESENT;
			initDefaultParameters();
			addMode = ADD_MODE_DIRECT;
			pageContext.setAttribute(getBeanName(), bean);
			return javax.servlet.jsp.tagext.BodyTagSupport.EVAL_BODY_BUFFERED;
		} catch (Throwable th) {
			throw (new WrappedException2(th));
		}
	}

	protected String getDefaultOutputForEmptyBody() {
		return null;
	}

	protected void initDefaultParameters() throws Exception {
	}

	public int doAfterBody() throws JspException {
		javax.servlet.jsp.tagext.BodyContent bc = getBodyContent();
		try {
			// popBody restores the enclosing writer, so the templates and the buffered body are
			// written to it; pushBody afterwards keeps the body stack balanced for the container's
			// own popBody.
			pageContext.popBody();
			includeStartTemplate();
			bc.writeOut(pageContext.getOut());

			includeEndTemplate();
			pageContext.pushBody();
			outputDone = true;
		} catch (java.net.SocketException se) {
			// ignore socket errors while writing the page
		} catch (Throwable th) {
			throw (new WrappedException2(th));
		}
		return SKIP_BODY;
	}

	private static final String NEWLINE = "\n";
}
