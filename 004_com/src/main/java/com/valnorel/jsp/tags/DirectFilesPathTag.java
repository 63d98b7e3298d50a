/*
 * Repeats its body once for each item in an ObjectQueue and sets page attributes that describe
 * that item. doStartTag fills the queue and outputs the first item. Each doAfterBody flushes the
 * buffered body, clears the BpathGetter cache and outputs the next item until the queue is empty.
 * doEndTag clears the queue and zeroes count, so a reused instance starts fresh. count is the
 * number of items already output and decides the first flag.
 */
package com.valnorel.jsp.tags;

import com.welrelor.oldutil.ObjectQueue;
import com.welrelor.util.SharedCounters;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * Iterates over a path: two leading entries taken from page attributes,
 * followed by each '/'-terminated segment of a third page attribute
 * (scanning starts after its first character).
 * For each item, page attributes are set with the current name, whether
 * the item is the first or the last one, and, for items that are neither,
 * a prefix built by repeating a fixed string once per remaining item.
 */

public class DirectFilesPathTag extends BodyTagSupport
{

    /**
     * Items not yet output, in order. outItem takes from the front, so after a dequeue path.size()
     * is the number still left.
     */
    private ObjectQueue path = new ObjectQueue();
    private int count = 0;

    private void reset()
    {
        path.clear();
        count = 0;
    }

    @Override
    public int doEndTag() throws JspException
    {
        reset();
        return super.doEndTag();
    }


    @Override
    public int doStartTag() throws JspException
    {

        try
        {
            // If the value attribute is missing, value is null and the loop throws
            // NullPointerException. The catch turns that into a JspTagException.
            String value =
                    (String) super.pageContext.findAttribute(labels[3]);

            String prefix =
                    (String) super.pageContext.findAttribute(labels[1]);

            String title =
                    (String) super.pageContext.findAttribute(labels[2]);

            path.enqueue(prefix);
            path.enqueue(title);

            // Scanning starts at index 1, skipping the first char. For "/a/b/c", slashes at 2 and
            // 4 enqueue "a" and "b". Then no slash follows "c", so that last segment is not
            // enqueued. "/a//" yields "a" and then an empty string.
            for (int i = 1; i < value.length(); )
            {
                int index = value.indexOf('/', i);

                if (index != -1 || value.length() == 0)
                {
                    String currentValue = value.substring(i, index);
                    path.enqueue(currentValue);
                } else
                {
                    break;
                }

                i = index + 1;
            }

            return outItem();
        } catch (Throwable t)
        {
            SharedCounters.getInstance().logException(0, t);
            throw new JspTagException(labels[0] + t.getMessage());
        }
    }

    private int outItem()
    {

        if (!path.isEmpty())
        {
            Object currentItem = path.dequeue();
            // isLast is read after the dequeue, so it is true only for the final item. notFirst is
            // true only for items that are neither first nor last.
            boolean isLast = path.isEmpty();
            boolean notFirst = count > 0 && (!(isLast));

            super.pageContext.setAttribute(labels[9], new Boolean(notFirst));
            super.pageContext.setAttribute(labels[7], new Boolean(isLast));
            super.pageContext.setAttribute(labels[5],
                    new Boolean(count == 0));
            super.pageContext.setAttribute(labels[6], (String) currentItem);

            if (notFirst)
            {
                String path2Prev = "";

                // Repeats labels[10] once per item still queued. With queue P, T, a, b: outputting
                // T leaves two queued, so it gets two copies, and a gets one. The last item gets
                // no new value, so the previous item's value stays in page scope.
                for (int i = 0, cnt = path.size(); i < cnt; i++)
                {
                    path2Prev += labels[10];
                }

                super.pageContext.setAttribute(labels[8], path2Prev);
            }

            count++;

            return EVAL_BODY_TAG;
        }

        return SKIP_BODY;
    }


    @Override
    public int doAfterBody() throws JspTagException
    {
        BodyContent body = super.getBodyContent();

        try
        {
            // The body is buffered on each pass. Writing it to the enclosing writer and then
            // clearing it emits each pass exactly once, in order.
            body.writeOut(getPreviousOut());
        } catch (java.io.IOException ioe)
        {
            throw new JspTagException(labels[4] + ioe.getMessage());
        }

        body.clearBody();
        // The BpathGetter cache is cleared before outItem sets the next item's attributes.
        com.welrelor.util.jsp.tags.BpathGetter.clearCache(super.pageContext);
        return outItem();
    }


    /**
     * Fixed strings, by index: 0 and 4 are error prefixes. 1, 2 and 3 are the page attributes read
     * for prefix, title and path. 5, 6, 7, 8 and 9 are the first, name, last, prefix and middle
     * attributes set per item. 10 is the repeated unit.
     */
    private static String[] labels = new String[11];
    
    static
    {
        labels[0] = xorDecode(toXorChars(""));
        labels[1] = xorDecode(toXorChars(""));
        labels[2] = xorDecode(toXorChars(""));
        labels[3] = xorDecode(toXorChars(""));
        labels[4] = xorDecode(toXorChars(""));
        labels[5] = xorDecode(toXorChars(""));
        labels[6] = xorDecode(toXorChars(""));
        labels[7] = xorDecode(toXorChars(""));
        labels[8] = xorDecode(toXorChars(""));
        labels[9] = xorDecode(toXorChars(""));
        labels[10] = xorDecode(toXorChars(""));
    }
    
    // Decodes an obfuscated string literal (first step).
    private static char[] toXorChars( String p )
    {
        char[] pc = p.toCharArray();
        
        if( pc.length < 2 )
        {
            pc[ 0 ] = (char)(pc[0] ^ 0x09);
        }
        
        return pc;
    }
    // Decodes an obfuscated string literal (second step) with a five-key XOR.
    private static String xorDecode( char[] pc )
    {
        // XORs each char with one of five keys chosen by position modulo 5, then interns the
        // resulting string.
        int s = pc.length;
        
        for( int i=0; i<s; ++i )
        {
            int ri = i;
            int ix = i % 5;
            
            switch( ix )
            {
                case 0: pc[ri] = (char)(pc[ri] ^ 0x43);
                        break;
                case 1: pc[ri] = (char)(pc[ri] ^ 0x37);
                        break;
                case 2: pc[ri] = (char)(pc[ri] ^ 0x70);
                        break;
                case 3: pc[ri] = (char)(pc[ri] ^ 0x23);
                        break;
                default:pc[ri] = (char)(pc[ri] ^ 0x09);
                        break;
            }
        }        
        
        return (new String(pc)).intern ();
    }    
}
