package com.welrelor.util.jsp.tags;

/**
 * A context to which named attributes can be added and which can be removed.
 */
public interface BpathContext {
    void addAttribute(String name, Object parm);

    void remove();
}
