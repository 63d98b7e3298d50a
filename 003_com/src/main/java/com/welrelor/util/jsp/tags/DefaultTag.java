/*
 * Acts as the fallback branch of an enclosing SwitchTag found through TagFinder: its body is
 * included only when the switch reports that no branch has matched.
 */
package com.welrelor.util.jsp.tags;

import com.welrelor.util.jsp.TagFinder;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

public class DefaultTag extends TagSupport {
    public int doStartTag() throws JspException {
        SwitchTag parent=(SwitchTag) TagFinder.find(this,SwitchTag.class);
        return parent.isMatched() ? SKIP_BODY : EVAL_BODY_INCLUDE;
    }
}
