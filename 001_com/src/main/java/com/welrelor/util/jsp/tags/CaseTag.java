package com.welrelor.util.jsp.tags;

import java.util.Date;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * A case of an enclosing switch tag.
 *
 * The case matches if value2 and value1 of the enclosing switch tag are both
 * non-null and their toString() values are equal, or if the condition is true.
 * The body is included only for the first matching case of the switch.
 *
 * @see com.welrelor.util.jsp.tags.SwitchTag
 */
public class CaseTag extends TagSupport
{
   private Object value2;
   boolean condition;

   public int doStartTag() throws JspException
   {  
      Tag parent = super.getParent();

      // This walks past any tags in between to reach the nearest enclosing SwitchTag.
      while (parent != null && !(parent instanceof SwitchTag))
	  {
		  parent = parent.getParent();
	  }

      if (parent == null)
      {
         throw new JspException("No enclosing switch tag found");
      }

      SwitchTag sparent = (SwitchTag)parent;
      Object value1 = sparent.getValue1();
      // Values are compared by toString(), so the number 5 and the text "5" match. A null on
      // either side never matches by value.
      if (value1 != null && value2 != null)
      {
          if (value1.toString().equals(value2.toString()))
          {
              // A value match can only set the condition to true. It never clears a condition that
              // was already set from an attribute.
              condition = true;
          }
      }

      // The first matching case wins. Later cases skip their body even when they match.
      if (sparent.isMatched() || !condition)
      {
         return SKIP_BODY;
      }

      // Setting matched tells later cases and DefaultTag to skip.
      sparent.setMatched();
      return EVAL_BODY_INCLUDE;
   }

   public void setValue2(String value)
   {
       this.value2 = value;
   }

   public void setCondition(Date date)
   {
	   // Any date after the epoch counts as true.
	   condition = date.getTime() > 0;
   }

   public void setCondition(String value)
   {
       if (value.equalsIgnoreCase(Boolean.TRUE.toString()))
       {
           this.condition = true;
       }

       else if (value.equalsIgnoreCase(Boolean.FALSE.toString()))
       {
           this.condition = false;
       }

       else
       {
           // Text other than true or false is read as an integer, and a positive number counts as
           // true. Text that is not a number throws NumberFormatException.
           int number = Integer.parseInt(value);
           this.condition = (number > 0);
       }
   }

   public void setCondition(Integer value)
   {
	   condition = value.intValue() > 0;
   }

   public void setCondition(Long value)
   {
	   condition = value > 0;
   }

   public void setCondition(Boolean value)
   {
      // A null Boolean throws when it is unboxed here.
      condition = value;
   }

   public int doEndTag() throws JspException
   {
      // Resetting the condition stops a reused handler from matching on an old value.
      this.reset();
      return super.doEndTag();
   }
   
   private void reset()
   {
       //put any fields back into an initial state
	   
	   condition = false;
   }

}
