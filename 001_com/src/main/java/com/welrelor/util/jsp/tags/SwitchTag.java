/*
 * Always includes its body and holds the value to compare plus a matched flag, both reached
 * through package-private accessors. setMatched only ever sets the flag to true, and doEndTag
 * clears it while value1 stays as it was last set.
 */
package com.welrelor.util.jsp.tags;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * Implements a switch control within jsp - supports cases checked against a single value.
 */
public class SwitchTag extends TagSupport
{
    private Object value1;
    private boolean matched;

    public int doStartTag() throws JspException
    {
        return EVAL_BODY_INCLUDE; 
    }

    Object getValue1()
    {
        return value1;
    }

    public void setValue1(Object _value1)
    {
        this.value1 = _value1;
    }

    boolean isMatched()
    {
        return matched;
    }

    void setMatched()
    {
        this.matched = true;
    }

    public int doEndTag() throws JspException
    {
        reset();
        return (super.doEndTag());
    }

    private void reset()
    {
        this.matched = false;
    }
}
