/*
 * Hands one named parameter to the enclosing TemplateTag, taking the value from the value
 * attribute or, when that is absent, from the buffered body. doSet finds the nearest ancestor of
 * the class named by strings[1]. It then looks for a public method named strings[2] plus the
 * capitalized parameter name, taking one argument of the class in paramClass, and invokes it. If
 * no such method can be called, the value goes to the template's addParameter instead.
 */
package com.welrelor.util.jsp.tags;

import com.welrelor.util.WrappedThrowable;
import com.welrelor.util.jsp.TagUtils;
import com.welrelor.util.TextUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTag;
import javax.servlet.jsp.tagext.BodyTagSupport;
import javax.servlet.jsp.tagext.Tag;

public class TemplateBodyParameterTag extends BodyTagSupport {

  private String parameterName;
  private String parameterValue;
  private static Class[] paramClass;

  private void reset() {
    parameterName = null;
    parameterValue = null;
  }

  /**
   * Subclasses are encouraged to override this method to
   * reset member variables to their default state; however,
   * Subclasses must call <code>super.doEndTag()</code> to
   * support tag reuse.
   */
  public int doEndTag() throws JspException {
    reset();
    return super.doEndTag();
  }

  public void setName(String n) {
    parameterName = n;
  }

  public void setValue(String v) {
    // The value is passed through I18nTag.replaceI18n before it is stored, so doSet receives the
    // replaced text rather than the raw attribute.
    parameterValue = I18nTag.replaceI18n(pageContext,v);
  }

  public int doStartTag() throws JspException {
    // A null value means no value attribute was given; the body is then buffered, and doAfterBody
    // uses its text as the value.
    if (parameterValue==null) return BodyTag.EVAL_BODY_BUFFERED;
    try {
      doSet();
      return Tag.SKIP_BODY;
    } catch (Throwable th) {
      throw new JspTagException(strings[0] + th.getMessage());
    }
  }

  private void doSet() throws Exception {
    // The template class is loaded on first use and cached in the static field. findTag searches
    // from this tag for an instance of it, and the result is cast to TemplateTag.
    TemplateTag ttag = (TemplateTag)TagUtils.findTag(this,cachedTemplateTagClass!=null?cachedTemplateTagClass:(cachedTemplateTagClass = loadClass(strings[1])));
    Class clazz = ttag.getClass();
    boolean found = false;
    // Access, argument, security and lookup failures only leave found false, which routes the
    // value to addParameter. An exception thrown by the invoked method itself is wrapped and
    // propagates.
    try {
       Method method = clazz.getMethod(strings[2]+TextUtils.capitalize(parameterName),paramClass);
       method.invoke(ttag,new Object[ ] {parameterValue});
       found = true;
    } catch (IllegalAccessException iae) {
       // ignore!!
    } catch (IllegalArgumentException iae) {
       // ignore!!
    } catch (InvocationTargetException ite) {
       throw new WrappedThrowable(ite);
    } catch (SecurityException se) {
       // ignore
    } catch (NoSuchMethodException nsme) {
       // ignore
    }
    if (!found) {
       ttag.addParameter(parameterName,parameterValue);
    }
  }

  public int doAfterBody() throws JspTagException {
     /*
      * take the body as the parameter value!
      */
     BodyContent tempBody = getBodyContent();
     try {
        // The untrimmed body text becomes the value, and returning SKIP_BODY afterwards means the
        // body is evaluated only once.
        parameterValue = tempBody.getString();
        doSet();
     } catch (Throwable th) {
        throw new JspTagException(strings[0] + th.getMessage());
     }
     return BodyTag.SKIP_BODY;
  }

  /**
   * A missing class is reported as NoClassDefFoundError, carrying the original message, instead of
   * as a checked exception.
   */
  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException cnfe) {
      throw new NoClassDefFoundError(cnfe.getMessage());
    }
  }

  static Class cachedTemplateTagClass;
  static Class cachedStringClass;
  private static String[] strings = new String[] {xorDecode(toXorChars("")),xorDecode(toXorChars("")),xorDecode(toXorChars(""))};

  static {
    // Builds the one-element parameter type list for the reflective lookup in doSet. The class is
    // loaded once and cached in cachedStringClass.
    paramClass = new Class[ ] {cachedStringClass!=null?cachedStringClass:(cachedStringClass = loadClass(xorDecode(toXorChars("")))) };
  }
  
  private static char[] toXorChars(String s) {
     char[] c = s.toCharArray();
     if( c.length < 2 ) {
        int key = 41;
        c[0] = (char)(c[0] ^ key);
     }
     return c;
  }
      
  /**
   * Changes the array in place, XORing each char with a key picked by its index modulo 5. Index 4
   * falls back to 41, and the result is interned.
   */
  private static String xorDecode(char[] enc) {
     int len = enc.length;
     for( int i=0; i<len; i++ ) {
        int key=41;
        switch( i % 5 ) {
           case 0: key = 48; break;
           case 1: key = 23; break;
           case 2: key = 100; break;
           case 3: key = 94; break;
        }
        enc[i] = (char)(enc[i] ^ key);
     }
     return new String(enc).intern();
  }
  
}
