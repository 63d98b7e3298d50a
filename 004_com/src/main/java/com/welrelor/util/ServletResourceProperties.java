/*
 * Loads a properties resource from the servlet context into the inherited ExpandingProperties
 * store, with every instance bound to one ServletContext. The public constructor takes the
 * starting path from a servlet init parameter and falls back to the context-wide one. Included
 * resources become new instances on the same context, with relative names resolved against the
 * directory of the including resource. A resource whose path ends with a table suffix is read
 * through XorInputStream before load.
 */
package com.welrelor.util;

import java.io.InputStream;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

/**
 * The contents of a resource in servlet context
 */
public class ServletResourceProperties extends ExpandingProperties {
	/**
	 * Set before the stream is opened, so describeLine can still name a resource that was missing
	 * and not required.
	 */
	private String resourcePath;
	private ServletContext context;
	private static String[] encodedStrings={
	    unscramble(toXorChars("")),
	    unscramble(toXorChars("")),
	    unscramble(toXorChars("")),
	    unscramble(toXorChars("")),
	    unscramble(toXorChars("")),
	    unscramble(toXorChars("")),
	};

	/**
	 * Builds an empty instance that loads nothing; newInstance uses it so copies share this
	 * context.
	 */
	private ServletResourceProperties(ServletContext ctx) {
		this.context=ctx;
	}

	/**
	 * The servlet's own init parameter wins over the context one; with neither set, construction
	 * fails, and the resource found is required.
	 */
	public ServletResourceProperties(ServletConfig config)
	  throws Exception {
		String initialValue=config.getInitParameter(encodedStrings[0]);
		if (initialValue==null) initialValue=config.getServletContext().getInitParameter(encodedStrings[0]);
		if (initialValue==null) throw new Exception(encodedStrings[1]);
		this.context=config.getServletContext();
		loadResource(initialValue,true);
	}

	private ServletResourceProperties(ServletContext ctx,String path,boolean required)
			throws Exception {
		this.context=ctx;
		loadResource(path,required);
	}

	protected PropertySource newInstance() {
		return new ServletResourceProperties(context);
	}

	private void loadResource(String path,boolean required)
	  throws Exception {
		this.resourcePath=path;
		InputStream stream=context.getResourceAsStream(path);
		if (stream==null) {
			// Only required resources fail here; an optional missing one leaves this instance
			// empty.
			if (required) throw new Exception(encodedStrings[4] + path + "");
			return;
		}
		if (this.resourcePath.endsWith(encodedStrings[5]))
			stream=new XorInputStream(stream);
		load(stream);
	}

	protected String describeLine() {
		return encodedStrings[2] + resourcePath + encodedStrings[3] + getLine() + ')';
	}

	/**
	 * Example: resourcePath "/WEB-INF/conf/app.properties" and resource "db.properties" give
	 * lastSlash 13 and "/WEB-INF/conf/db.properties"; with resourcePath "/app.properties",
	 * lastSlash is 0, so the name is used as given.
	 */
	protected ExpandingProperties loadIncluded(String resource,boolean required)
			throws Exception {
		if (resource.charAt(0)=='/'&&!PropertySource.singleIteration) {
			//Absolute path - just continue
		} else {
			int lastSlash=resourcePath.lastIndexOf('/');
			if (lastSlash<1) {
				//No path in existing reference to use, just keep using.
			} else {
				resource=resourcePath.substring(0,lastSlash+1) + resource;
			}
		}
		return new ServletResourceProperties(context,resource,required);
	}

	/**
	 * Returns the raw context stream, without the XorInputStream wrapping that loadResource
	 * applies.
	 */
	public InputStream openStream(String resource) throws Exception { return context.getResourceAsStream(resource); }
	
	//Decoding of the string table
	private static char[] toXorChars(String s) {
		char[] ca=s.toCharArray();
		if (ca.length<2) ca[0]^=(char)29;
		return ca;
	}

	private static String unscramble(char[] ca) {
		for (int i=0,n=ca.length;i<n;i++) {
			ca[i]^=(char)((i%5)==0 ? 11:(i%5)==1 ? 50:(i%5)==2 ? 119:(i%5)==3 ? 88 : 0x1d);
		}
		return new String(ca).intern();
	}
}
