package com.valnorel.jsp.tags;

import com.welrelor.freedom.common.Datum;
import com.welrelor.util.SharedCounters;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyContent;

/**
 * You must place a list of Datum objects under some attribute name
 * (a default name is used, which may be changed with a "listname=" attribute).
 * This tag sets some useful properties and attributes about the current
 * "Datum" in the TREE for each iteration. These values are accessible in
 * the body as
 *
 * <BR>LEVEL : Integer level of this Datum
 * <BR>DATUM : The Datum itself
 * <BR>ITERATION_COUNT : The current iteration count.
 * <BR>HAS_CHILDREN : true or false depending on the Datum having
 * children (Datum's directly on the level beneath this Datum)
 */

public class DatumTreeListTag extends javax.servlet.jsp.tagext.BodyTagSupport
{
    private Object[] objects;
    private int index;
    private String listName;

    private void reset()
    {
        objects = null;
        index = 0;
        listName = null;
    }


    public void setListname(String pListName)
    {
        listName = pListName;
    }


    @Override
    public int doStartTag() throws JspException
    {

        try
        {
            if (listName == null) listName = labels[5];

            objects = (Object[]) super.pageContext.findAttribute(listName);

            return outItem();
        } catch (Exception e)
        {
            SharedCounters.getInstance().logException(0, e);
            throw new JspTagException(labels[4] + e.getMessage());
        }
    }

    private int outItem()
    {

        try
        {

            if (objects != null && index < objects.length)
            {
                Datum currentItem = (Datum) objects[index];

                super.pageContext.setAttribute(labels[1],
                        new Integer(index));
                super.pageContext.setAttribute(labels[2],
                        (Object) currentItem,
                        PageContext.PAGE_SCOPE);
                int level = currentItem.level();

                // has children?

                boolean hasChildren =
                        index < objects.length - 1 &&
                                ((Datum) objects[index + 1]).getAParent() == currentItem;

                super.pageContext.setAttribute
                        (labels[3], new Boolean(hasChildren));

                super.pageContext.setAttribute(labels[0],
                        new Integer(level));
                index++;
                return EVAL_BODY_TAG;
            }
        } catch (Throwable t)
        {
            SharedCounters.getInstance().logException(0, t);
        }

        return SKIP_BODY;
    }


    @Override
    public int doAfterBody() throws JspTagException
    {
        BodyContent body = super.getBodyContent();

        try
        {
            body.writeOut(getPreviousOut());

        } catch (java.io.IOException ioe)
        {
            throw new JspTagException(labels[4] + ioe.getMessage());
        }

        body.clearBody();
        com.welrelor.util.jsp.tags.BpathGetter.clearCache(super.pageContext);
        return outItem();
    }


    @Override
    public int doEndTag() throws JspException
    {
        super.pageContext.removeAttribute(labels[2], PageContext.PAGE_SCOPE);
        reset();
        return super.doEndTag();
    }

    private static String[] labels = new String[6];
    
    static
    {
        labels[0] = xorDecode(toXorChars(""));
        labels[1] = xorDecode(toXorChars(""));
        labels[2] = xorDecode(toXorChars(""));
        labels[3] = xorDecode(toXorChars(""));
        labels[4] = xorDecode(toXorChars(""));
        labels[5] = xorDecode(toXorChars(""));
    }
    
    // Decodes an obfuscated string literal (first step).
    private static char[] toXorChars( String p )
    {
        char[] pc = p.toCharArray();
        
        if( pc.length < 2 )
        {
            pc[ 0 ] = (char)(pc[0] ^ 0x5C);
        }
        
        return pc;
    }
    // Decodes an obfuscated string literal (second step) with a five-key XOR.
    private static String xorDecode( char[] pc )
    {
        int s = pc.length;
        
        for( int i=0; i<s; ++i )
        {
            int ri = i;
            int ix = i % 5;
            
            switch( ix )
            {
                case 0: pc[ri] = (char)(pc[ri] ^ 0x15);
                        break;
                case 1: pc[ri] = (char)(pc[ri] ^ 0x3C);
                        break;
                case 2: pc[ri] = (char)(pc[ri] ^ 0x2C);
                        break;
                case 3: pc[ri] = (char)(pc[ri] ^ 0x75);
                        break;
                default:pc[ri] = (char)(pc[ri] ^ 0x5C);
                        break;
            }
        }        
        
        return (new String(pc)).intern ();
    }    
}
