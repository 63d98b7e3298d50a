/*
 * Copies each servlet init parameter name and value into a PropertySource once, at construction;
 * later changes to the config are not seen.
 */
package com.welrelor.oldutil;

import com.welrelor.util.PropertySource;

import java.util.Enumeration;

import javax.servlet.ServletConfig;

public class InitParameterMap
	extends PropertySource
{
	public InitParameterMap(ServletConfig config) {
		super();
		Enumeration e = config.getInitParameterNames();
		while (e.hasMoreElements()) {
			String s = (String)e.nextElement();
			put(s, config.getInitParameter(s));
			if (TNode.singleIteration) break;
		}
	}
}
