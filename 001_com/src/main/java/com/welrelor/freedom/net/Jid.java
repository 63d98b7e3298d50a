/*
 * Holds an XMPP address as lower-cased node, domain and resource parts, parsed from or formatted
 * to the node@domain/resource form. toString builds the text once and caches it, and parse and
 * each setter clear that cache so a later toString rebuilds it. The matches methods compare part
 * by part and ignore case. Two null parts match, and a null part against a non-null one does not.
 */
package com.welrelor.freedom.net;

import com.welrelor.util.WrappedRuntimeException;

/**
 * A JID is a receiver for some message. JIDs have three parts {node}@{domain}/{resource} (in that order).
 */
public class Jid
{
    /**
     * Formatted form built by toString; it is null whenever a part has changed since it was last
     * built.
     */
    String cachedString;
    String resource;
    String domain;
    String node;

    public String toString()
    {
        if (cachedString == null)
        {
            StringBuffer b = new StringBuffer();
            if (node != null)
            {
                b.append(node);
                b.append("@");
            }
            b.append(domain);
            if (resource != null)
            {
                b.append("/");
                b.append(resource);
            }
            cachedString = b.toString();
        }
        return cachedString;
    }
    
    public void parse(String aString)
    throws
        StreamException
    {
        node = null;
        resource = null;
        cachedString = null;
        
        if (aString == null)
        {
            return;
        }

        try
        {
            int length = aString.length();
            int atSign = aString.indexOf("@");
            int slashIndex = aString.indexOf("/");
            if (atSign == -1 && slashIndex == -1)
            {
                domain = aString.toLowerCase();
            }
            else if (atSign != -1 && slashIndex == -1)
            {
                node = aString.substring(0, atSign).toLowerCase();
                domain = aString.substring(atSign+1).toLowerCase();
            }
            else if (atSign == -1 && slashIndex != -1)
            {
                domain = aString.substring(0, slashIndex).toLowerCase();
                resource = aString.substring(slashIndex+1).toLowerCase();
            }
            else
            {
                // When '/' comes before '@', as in "a/b@c", substring(4, 1) throws, and the catch
                // below turns that into a BAD_REQUEST StreamException that names the input.
                node = aString.substring(0, atSign).toLowerCase();
                domain = aString.substring(atSign+1, slashIndex).toLowerCase();
                resource = aString.substring(slashIndex+1).toLowerCase();
            }
        }
        catch (Throwable e)
        {
            throw new StreamException(
                StreamException.BAD_REQUEST,
                new StringBuffer()
                    .append("Invalid Jabber ID: '")
                    .append(aString)
                    .append("'").toString());
        }
        cachedString = null;
    }
    
    /**
     * Parses the string into a temporary Jid, so unparseable text surfaces as an unchecked
     * WrappedRuntimeException instead of a StreamException.
     */
    public boolean matches(String aJid)
    {
        boolean result;
        try
        {
            result = this.matches(new Jid(aJid));
        }
        catch (StreamException e)
        {
            throw new WrappedRuntimeException(e);
        }
        return result;
    }
    
    /**
     * All three parts must match, and each uses the null and case rules of its String form.
     */
    public boolean matches(Jid otherJid)
    {
        return matchesNode(otherJid)
            && matchesDomain(otherJid)
            && matchesResource(otherJid);
    }

    /**
     * Compares node and resource only; the domain is not checked.
     */
    public boolean matchesNodeResource(String aNode, String aResource)
    {
        return matchesNode(aNode) && matchesResource(aResource);
    }

    public boolean matchesResource(String aString)
    {
        boolean result;
        
        if (resource == null && aString == null)
        {
            result = true;
        }
        else if (resource == null || aString == null)
        {
            result = false;
        }
        else
        {
            result = resource.equalsIgnoreCase(aString);
        }
        return result;
    }
    
    public boolean matchesResource(Jid otherJid)
    {
        return matchesResource(otherJid.resource);
    }

    public boolean matchesNode(Jid otherJid)
    {
        return matchesNode(otherJid.node);
    }

    public boolean matchesNode(String aString)
    {
        boolean result;
        
        if (node == null && aString == null)
        {
            result = true;
        }
        else if (node == null || aString == null)
        {
            result = false;
        }
        else
        {
            result = node.equalsIgnoreCase(aString);
        }
        return result;
    }
    
    public boolean matchesDomain(Jid otherJid)
    {
        return matchesDomain(otherJid.domain);
    }
    
    public boolean matchesDomain(String aString)
    {
        boolean result;
        
        if (domain == null && aString == null)
        {
            result = true;
        }
        else if (domain == null || aString == null)
        {
            result = false;
        }
        else
        {
            result = domain.equalsIgnoreCase(aString);
        }
        return result;
    }
    

    public void setResource(String aResource)
    {
        resource = aResource.toLowerCase();
        cachedString = null;
    }
    
    public String getResource()
    {
        return resource;
    }

    public void setDomain(String aDomain)
    {
        domain = aDomain.toLowerCase();
        cachedString = null;
    }
    
    public String getDomain()
    {
        return domain;
    }

    public void setNode(String aNode)
    {
        node = aNode.toLowerCase();
        cachedString = null;
    }
    
    public String getNode()
    {
        return node;
    }

    public Jid(String aJid)
    throws
        StreamException
    {
        super();

        parse(aJid);
    }
    
    /**
     * Each part goes through its setter and so is lower-cased.
     */
    public Jid(String aNode, String aDomain, String aResource)
    {
        super();
        
        setNode(aNode);
        setDomain(aDomain);
        setResource(aResource);
    }
}
