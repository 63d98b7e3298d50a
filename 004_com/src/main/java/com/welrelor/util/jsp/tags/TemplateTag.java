/*
 * Base class for tags that collect named parameters into a map and wrap their body between a start
 * and an end template. doStartTag lets a subclass seed defaults, publishes the map under the
 * lowercased simple class name and buffers the body. doAfterBody then writes the start template,
 * the body and the end template to the enclosing writer; if no body was processed, doEndTag writes
 * both templates itself. Subclasses can render through the fast* methods instead of included
 * pages. doEndTag then resets the map, flags and BpathGetter cache for reuse.
 */
package com.welrelor.util.jsp.tags;

import com.welrelor.util.WrappedThrowable;
import com.welrelor.util.StringHashMap;

import java.io.IOException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTag;
import javax.servlet.jsp.tagext.BodyTagSupport;

public abstract class TemplateTag extends BodyTagSupport {

   protected boolean useFastRendering() { return false; }

   /**
    * A name without a dot is tested against this tag's own parameters, while a dotted name is
    * resolved through BpathGetter. For example, "title" checks getParameter("title"), but
    * "user.name" goes to BpathGetter.get.
    */
   protected boolean fastIfAttr(String attr) throws Exception {
      return (attr.indexOf('.')==-1)?(getParameter(attr)!=null):(BpathGetter.get(pageContext,attr,false)!=null);
   }

   protected boolean fastIf(String condition) {
      return IfTag.parseCondition(pageContext,condition);
   }

   /**
    * Both values are resolved through BpathGetter and compared by their string forms, so an
    * Integer 1 and the text "1" count as equal.
    */
   protected boolean fastIfEqual(String val1,String val2) {
      Object obj1 = BpathGetter.replaceBpath(pageContext,val1);
      Object obj2 = BpathGetter.replaceBpath(pageContext,val2);
      return obj1.toString().equals(obj2.toString());
   }

   protected void fastOut(String s) throws IOException {
      pageContext.getOut().print(s);	
   }

   protected void fastRenderStart() throws Exception {}
   
   protected void fastRenderEnd() throws Exception {}
    
   protected void fastNewLine() throws IOException {
      fastOut("\n");
   }

   protected void fastSpace() throws IOException {
      fastOut(" ");
   }

   protected void fastWrite(String bpath) throws JspException {
      fastWrite(bpath,null,null,false,false,false);
   }

   /**
    * Reuses the one fastRenderingWriter and sets only the attributes passed as non-null or true
    * before running its start and end tags. The writer is created in includeStartTemplate or
    * includeEndTemplate, so this must be called from fastRenderStart or fastRenderEnd.
    */
   protected void fastWrite(String bpath,String i18n,String dflt,boolean html,boolean js,boolean trim) throws JspException {
      fastRenderingWriter.setPageContext(pageContext);
      if (bpath!=null) fastRenderingWriter.setBpath(bpath);
      if (i18n!=null) fastRenderingWriter.setI18n(i18n);
      if (dflt!=null) fastRenderingWriter.setDefault(dflt);
      if (html) fastRenderingWriter.setHtml(Boolean.TRUE);
      if (js) fastRenderingWriter.setJs(Boolean.TRUE);
      if (trim) fastRenderingWriter.setTrim(Boolean.TRUE);
      fastRenderingWriter.doStartTag();
      fastRenderingWriter.doEndTag();
   }

   /**
    * Set once the templates have been written, whether by doAfterBody or by doEndTag itself.
    * doEndTag uses it to tell whether a body was processed.
    */
   private boolean outputDone = false;

   /**
    * Subclasses are encouraged to override this method to
    * reset member variables to their default state; however,
    * Subclasses must call <code>super.doEndTag()</code> to
    * support tag reuse.
    */
   public int doEndTag() throws JspException {
      // A SocketException just returns super.doEndTag(), while any other failure is wrapped in
      // WrappedThrowable.
      try {
         if (!outputDone) {
            // there was no body!
            includeStartTemplate();
            includeEndTemplate();
            outputDone = true;
         }
         // Clearing the map and resetting the flags and mode here is what lets the container reuse
         // this instance for the next occurrence of the tag.
         bean.clear();
         outputDone = false;
         addMode = ADD_MODE_DIRECT;
         BpathGetter.clearCache(pageContext);
         return super.doEndTag();
      } catch (SocketException se) {
       // silently ignore!
         return super.doEndTag();
      } catch (Throwable th) {
         throw new WrappedThrowable(th);
      }
   }

   protected void addParameter(String name, Object value) {
      addParameter(name,value,null);
   }

   /**
    * In direct mode every call is stored. In if-not-present mode, used while initDefaultParameters
    * runs, a name that is already set is left alone. A repeated name collects its values into an
    * ArrayList: a first call stores "a", and a second turns it into [a, b]. When BpathGetter.flag
    * is set, a fresh list is built each time, and the entry is then overwritten with the plain
    * value.
    */
   protected void addParameter(String name, Object value, Object dflt) {
      boolean useBpathFlag = BpathGetter.flag;
      if ((addMode==ADD_MODE_DIRECT) ||(getParameter(name)==null)) {
         Object bpathObj;
         if (dflt==null) {
            bpathObj = BpathGetter.replaceBpath(pageContext,value);
            if (useBpathFlag) {
               bpathObj = BpathGetter.replaceBpath(pageContext,bpathObj,dflt);
            }
         } else {
            bpathObj = BpathGetter.replaceBpath(pageContext,value,dflt);
         }
         // if entry is present, we want to add it multiple times!
         Object o = bean.get(name);
         if (o!=null) {
            ArrayList list;
            if ((o instanceof ArrayList) && !useBpathFlag) {
               list = ((ArrayList)o);
            } else {
               list = new ArrayList();
               bean.put(name,list);
               list.add(o);
            }
            list.add(bpathObj);
            if (!useBpathFlag) return;
         }
         bean.put(name,bpathObj);
      }
   }

   private String beanName;

   /**
    * Computed once and cached; for a class a.b.MyTag the name is "mytag".
    */
   protected String getBeanName() {
      if (beanName==null) {
          beanName = this.getClass().getName().toLowerCase();
          int idx = beanName.lastIndexOf('.');
          if (idx!=-1) {
            beanName = beanName.substring(idx+1);
          }
      }
      return beanName;
   }

   protected Object getParameter(String name) { return bean.get(name); }

   protected String getStartTemplateId() { return null; }

   protected String getEndTemplateId() { return null; }

   protected abstract String getTemplatePath(String templateId);

   private BeanWriteTag fastRenderingWriter;

   /**
    * With fast rendering, a fresh BeanWriteTag is made for fastWrite and fastRenderStart produces
    * the output. The start template is then included only when BpathGetter.flag is set.
    */
   private void includeStartTemplate() throws Exception {
      if (useFastRendering()) {
         fastRenderingWriter = new BeanWriteTag();
         fastRenderingWriter.setPageContext(pageContext);
         fastRenderStart();
         if (!BpathGetter.flag) return;
      }
      includeTemplate(getStartTemplateId());
   }

   /**
    * The writer is created here only if the start step has not already created one.
    */
   private void includeEndTemplate() throws Exception {
      if (useFastRendering()) {
         if (fastRenderingWriter==null) {
            fastRenderingWriter = new BeanWriteTag();
            fastRenderingWriter.setPageContext(pageContext);
         }
         fastRenderEnd();
         if (!BpathGetter.flag) return;
      }
      includeTemplate(getEndTemplateId());
   }

   /**
    * A null id means there is no template to include. The include runs between
    * BpathGetter.pushContext and popContext on the same pageContext.
    */
   private void includeTemplate(String templateId) throws Exception {
      if (templateId!=null) {
         String path = getTemplatePath(templateId);
         /*
          * include mapped template!
          */
         BpathGetter.pushContext(pageContext);
         pageContext.include(path);
         BpathGetter.popContext(pageContext);
      }
   }

   public int doStartTag() throws JspException {
      try {
         // The add mode is IF_NOT_PRESENT only while initDefaultParameters runs, so defaults never
         // replace an existing entry. It is back to direct before the body adds its own
         // parameters.
         addMode = ADD_MODE_IF_NOT_PRESENT;
         initDefaultParameters();
         addMode = ADD_MODE_DIRECT;
         // Publishing the map in page scope before the body runs lets nested tags and the included
         // templates read the parameters under getBeanName().
         pageContext.setAttribute(getBeanName(),bean);
         return BodyTag.EVAL_BODY_BUFFERED;
      } catch (Throwable th) {
         throw new WrappedThrowable(th);
      }
   }

   private static final int ADD_MODE_DIRECT = 1;
   private static final int ADD_MODE_IF_NOT_PRESENT = 2;
   private int addMode = ADD_MODE_DIRECT;

   protected String getDefaultOutputForEmptyBody() { return null; }
   protected void initDefaultParameters() throws Exception {}
   
   public int doAfterBody() throws JspException {
     /*
      * wrap the body in the start and end templates!
      */
     BodyContent tempBody = getBodyContent();
     try {
        // popBody restores the writer that was current before the buffered body, so the templates
        // and the body text go straight to the enclosing output. pushBody afterwards keeps the
        // body stack balanced for the container's own pop.
        pageContext.popBody();
        includeStartTemplate();
        // output the body!
        tempBody.writeOut(pageContext.getOut());
        includeEndTemplate();
        pageContext.pushBody();
        outputDone = true;
     } catch (SocketException se) {
      // silently ignore!
     } catch (Throwable th) {
        throw new WrappedThrowable(th);
     }
     // Returning SKIP_BODY means the body is evaluated and wrapped only once.
     return BodyTag.SKIP_BODY;
   }

   /**
    * Created per instance and kept across uses; doEndTag empties it with clear().
    */
   private HashMap bean;
   { bean = new StringHashMap(); }
}
