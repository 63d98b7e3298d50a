/*
 * Creates a bean from a class name when the tag starts, configures it, publishes it in page scope,
 * and applies nested parameters when the tag ends. doStartTag instantiates the class and calls a
 * one-argument method taking the page context type if the class has one. If bpath is set, it
 * passes the object found there to a setter chosen by name and value type. Nested
 * BeanBuildParameterTag tags fill the package-private parameters map while the body runs. doEndTag
 * invokes one setter per entry, then a no-argument method named in the string table, and resets
 * all fields for reuse.
 */
package com.welrelor.util.jsp.tags;

import com.welrelor.util.ArrayUtils;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.TextUtils;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * <p>Used to create a new object of the given class and add it to the current
 * PageContext.  The new bean is handed the page context if it has a matching
 * method, may be given the object found at bpath through its setter, and gets
 * the values of nested BeanBuildParameterTag tags through their setters.
 */
public class BeanBuildTag extends TagSupport {
    /**
     * Written directly by child parameter tags; null until the first child adds a pair, and set
     * back to null by doEndTag.
     */
    Map parameters;
    private String bpath;
    private String outName;
    private String className;
    private Object bean;
    /**
     * Default setter name from the string table; setSetter replaces it and doEndTag restores it.
     */
    private String setName = strings[10];
    /**
     * Single-element parameter list for finding the page-context method; its class is resolved at
     * class load.
     */
    private static final Class[] pageContextParams;
    private static final int[] STR_ENCRYPT_KEY_VALS = {31, 69, 53, 126, 114};
    private static String[] strings;
    /**
     * Lazily cached parameter type for the fallback setter lookup in doEndTag.
     */
    static Class objectClass;

    public BeanBuildTag() {
        super();
    }

    public void setBpath(String bpath) {
        this.bpath = bpath;
    }

    public void setOut(String string) {
        this.outName = string;
    }

    public void setClassname(String string) {
        this.className = string;
    }

    public void setSetter(String string) {
        // The setter name is a fixed prefix from the string table plus the attribute with its
        // first letter capitalised, so "foo" gives the prefix followed by "Foo".
        this.setName = strings[0] + TextUtils.capitalize(string);
    }

    public int doStartTag() throws JspException {
        boolean flag = BpathGetter.flag;
        try {
            Class clazz = Class.forName(className);
            // Needs an accessible no-argument constructor; failures here reach the outer catch and
            // become a JspException.
            this.bean = clazz.newInstance();
            {
                Method m = null;
                // A class without the method is allowed; any other failure, including an exception
                // thrown by the method itself, is logged and replaced by an error naming the
                // class.
                try {
                    m = clazz.getMethod(strings[4], pageContextParams);
                    m.invoke(this.bean, new Object[]{pageContext});
                } catch (NoSuchMethodException nsmex) {
                } catch (Throwable th) {
                    AbstractLogger.getInstance().logException(0, th);
                    throw new Exception(strings[3] + className);
                }
            }

            if (bpath != null) {
                Object setValue = BpathGetter.get(pageContext, bpath);
                // A null lookup result makes getClass throw, which the outer handler reports as a
                // JspException.
                Class valClazz = setValue.getClass();

                Method m = null;
                try {
                    // walk up the value's class hierarchy until a matching setter is found
                    while (valClazz != null && m == null) {
                        try {
                            m = clazz.getMethod(this.setName, new Class[]{valClazz});
                        } catch (NoSuchMethodException ex) {
                            valClazz = valClazz.getSuperclass();
                            if (flag) break;
                        }
                    }
                    if (m == null) {
                        // This exception is caught by the handler just below and replaced with a
                        // shorter message, so its detailed text reaches only the log.
                        throw new Exception(strings[7] + setName + strings[5] + className + strings[6] + setValue.getClass().getName());
                    }

                    m.invoke(this.bean, new Object[]{setValue});
                } catch (Throwable th) {
                    AbstractLogger.getInstance().logException(0, th);
                    throw new Exception(strings[2] + setName + strings[5] + className);
                }
            }

            // The two-argument setAttribute stores in page scope.
            pageContext.setAttribute(outName, this.bean);

            // Now we wait for any paramater tags
            return this.EVAL_BODY_INCLUDE;
        } catch (Throwable ex) {
            AbstractLogger.getInstance().logException(0, ex);
            throw new JspException(strings[1] + ex.getMessage(), ex);
        }
    }

    /**
     * Called after BeanBuildParameterTag calls have happened.  If we have any
     * paramters, apply them to the new bean.
     *
     * @return int
     * @throws JspException
     */
    public int doEndTag() throws JspException {
        boolean flag = BpathGetter.flag;
        // With no nested parameters, the bean is left as built and only the reset below happens.
        if (parameters != null) {
            Method m = null;
            Class beanClass = bean.getClass();
            try {
                for (Iterator p = parameters.entrySet().iterator(); p.hasNext();) {
                    Map.Entry entry = (Map.Entry) p.next();
                    String fmi = strings[0] + TextUtils.capitalize((String) entry.getKey());
                    Method met = null;
                    try {
                        // The setter is first looked up by the value's exact runtime class, with
                        // no superclass walk, then by the cached fallback type. A null value makes
                        // getClass throw and ends in a JspException.
                        met = beanClass.getMethod(fmi, new Class[]{entry.getValue().getClass()});
                    } catch (NoSuchMethodException nsmex) {
                        met = beanClass.getMethod(fmi, new Class[]{objectClass == null ? (objectClass = classForName(strings[8])) : objectClass});
                    }
                    met.invoke(this.bean, new Object[]{entry.getValue()});
                    if (flag) break;
                }

                try {
                    // A no-argument method named in the string table is then called; a failure
                    // here, including the method not existing, is only logged and the tag carries
                    // on.
                    beanClass.getMethod(strings[9], new Class[]{}).invoke(this.bean, ArrayUtils.EMPTY_CLASSES);
                } catch (Throwable ign) {
                    AbstractLogger.getInstance().logException(0, ign);
                }
            } catch (Throwable ex) {
                AbstractLogger.getInstance().logException(0, ex);
                throw new JspException(strings[2] + setName + strings[5] + className);
            }
        }

        // Every field is reset, the setter name back to its default, because the container may
        // reuse this handler for another use of the tag.
        bpath = null;
        outName = null;
        className = null;
        parameters = null;
        this.bean = null;
        setName = strings[10];
        return super.doEndTag();
    }

    /**
     * Turns the checked ClassNotFoundException into a NoClassDefFoundError, so the lazy lookup in
     * doEndTag needs no extra handler.
     */
    static Class classForName(String s) {
        try {
            return Class.forName(s);
        } catch (ClassNotFoundException cex) {
            throw new NoClassDefFoundError(cex.getMessage());
        }
    }

    private static char[] toCharBuffer(String s) {
        char[] cbs = s.toCharArray();
        if (cbs.length < 2) cbs[0] ^= 0x72;
        return cbs;
    }

    private static String transformChars(char[] cbs) {
        for (int i = 0, len = cbs.length; i < len; i++) {
            cbs[i] = (char) (cbs[i] ^ STR_ENCRYPT_KEY_VALS[i % 5]);
        }
        return new String(cbs).intern();
    }

    static {
        // A ClassNotFoundException while building the page-context parameter type is logged and
        // rethrown, which makes initialisation of this class fail.
        try {
            pageContextParams = new Class[]{
                Class.forName(transformChars(toCharBuffer("")))
            };
            strings = new String[]{
                transformChars(toCharBuffer("")),
                transformChars(toCharBuffer("")),
                transformChars(toCharBuffer("")),
                transformChars(toCharBuffer("")),
                transformChars(toCharBuffer("")),
                transformChars(toCharBuffer("")),
                transformChars(toCharBuffer("")),
                transformChars(toCharBuffer("")),
                transformChars(toCharBuffer("")),
                transformChars(toCharBuffer("")),
                transformChars(toCharBuffer(""))
            };

        } catch (ClassNotFoundException cnfe) {
            AbstractLogger.getInstance().logException(0, cnfe);
            throw new RuntimeException(cnfe);
        }
    }

}
