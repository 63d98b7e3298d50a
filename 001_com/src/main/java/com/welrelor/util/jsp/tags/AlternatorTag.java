/*
 * Hands out the values of a string array in turn, one per use of the tag on a page, for example to
 * alternate row classes. doStartTag reads a counter kept in page scope under "alternatortag_" plus
 * the tag's name. It picks the value at that counter modulo the array length and prints it when
 * printing is on. It then stores the incremented counter and publishes the chosen value under the
 * name itself. The body is buffered, and doAfterBody copies it unchanged to the enclosing writer.
 * Tags with different names keep separate counters, so several cycles can run on one page.
 */
package com.welrelor.util.jsp.tags;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyTag;

/**
 * Cycles through a list of values, e.g. alternating row style class names.
 * 
 * Usage:
 * 
 * <pre>
 * ... &lt;tr class=&quot;&lt;v:alternator name=&quot;rowClass&quot; out=&quot;false&quot; valueList=&quot;res,odd&quot; /&gt;&quot;&gt; ...
 * </pre>
 * 
 * <p>
 * Requires declaration of the tag TEI:
 * 
 * <pre>
 * ... &lt;tei-class&gt;com.welrelor.util.jsp.tags.AlternatorTei&lt;/tei-class&gt;
 * ...
 * &lt;tag&gt;
 * &lt;name&gt;alternator&lt;/name&gt;
 * &lt;tag-class&gt;com.welrelor.util.jsp.tags.AlternatorTag&lt;/tag-class&gt;
 * &lt;body-content&gt;JSP&lt;/body-content&gt;
 * &lt;attribute&gt;&lt;name&gt;name&lt;/name&gt;&lt;rtexprvalue&gt;false&lt;/rtexprvalue&gt;&lt;/attribute&gt;
 * &lt;attribute&gt;&lt;name&gt;out&lt;/name&gt;&lt;rtexprvalue&gt;false&lt;/rtexprvalue&gt;&lt;/attribute&gt;
 * &lt;attribute&gt;&lt;name&gt;valuelist&lt;/name&gt;&lt;type&gt;java.lang.String[]&lt;/type&gt;&lt;/attribute&gt;
 * &lt;variable&gt;  
 * &lt;name-from-attribute&gt;name&lt;/name-from-attribute&gt;  
 * &lt;from-attribute name=&quot;name&quot;/&gt;  
 * &lt;/variable&gt;
 * &lt;/tag&gt;
 * </pre>
 */
public class AlternatorTag extends javax.servlet.jsp.tagext.BodyTagSupport implements BodyTag
{
    /**
     * When true, the chosen value is printed where the tag stands; setOut makes it true only for
     * the text TRUE in any letter case.
     */
    private boolean printOut = true;
    private String attrname;
    private String[] values;
    
    public int doAfterBody() throws JspTagException
    {
       javax.servlet.jsp.tagext.BodyContent body = super.getBodyContent();

       try
       {
          body.writeOut(super.getPreviousOut());
       } catch(Exception e)
       {
          throw new JspTagException("AlternatorTag: "+e.getMessage());
       }

       // Clearing the buffer after copying keeps its text from being written a second time if the
       // buffer is reused.
       body.clearBody();
       return SKIP_BODY;
    }
    
    public int doStartTag() throws JspException
    {
      try
      {
        // The counter lives in page scope rather than in a field, so it carries over from one tag
        // instance to the next and starts again on each page; a missing counter starts the cycle
        // at index 0.
        Integer currentIndex = (Integer)super.pageContext.getAttribute("alternatortag_"+this.attrname,PageContext.PAGE_SCOPE);

        int ci = (currentIndex==null ? 0 : currentIndex.intValue());
        // Example: values {res, odd} and counter 3 give index 1, so "odd". An empty array makes
        // the modulo throw, and the catch below rethrows that as a JspTagException.
        int si = ci % values.length;

        if (printOut)
        {
            super.pageContext.getOut().print(values[si]);
        }

        // The stored counter is never reduced modulo the length, so it keeps growing with each use
        // on the page.
        ci++;
        super.pageContext.setAttribute("alternatortag_"+this.attrname, new Integer(ci),PageContext.PAGE_SCOPE);
        // Published under the plain name so that the body and later page code can read the current
        // value; AlternatorTei declares it as a nested scripting variable.
        super.pageContext.setAttribute(this.attrname, values[si], PageContext.PAGE_SCOPE);
        return EVAL_BODY_BUFFERED;
      } catch(Exception ex)
      {
         ex.printStackTrace();
         throw new JspTagException("AlternatorTag: "+ex.getMessage());
      }
    }

    public void setValuelist(String[] names) { values = names; }
    public void setName(String name) { attrname = name; }
    /**
     * Any text other than TRUE, ignoring case, turns printing off.
     */
    public void setOut(String out) { printOut = out.equalsIgnoreCase("TRUE"); }
}
