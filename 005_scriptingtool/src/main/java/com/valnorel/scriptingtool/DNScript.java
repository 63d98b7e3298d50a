/*
 * Parses command-line arguments of the form name=value, turns the webapp argument into an HTTP
 * invoker, and collects every other pair into a map that it posts through that invoker. Parsing
 * runs in the constructor, and the request is sent only after all arguments are read. Any failure
 * prints a stack trace and ends the process with exit status 1.
 */
package com.valnorel.scriptingtool;

import java.util.HashMap;

/**
 * Command-line tool that sends name=value parameters to the admin page of a ValnoRel webapp.
 * The webapp parameter selects the target webapp; all other parameters are passed along.
 */
public class DNScript
{
    private Invoker invoker;
    private HashMap params;

    private DNScript( String[] args)
    {
        try
        {
            params = new HashMap();

            for (int i = 0; i < args.length; i++)
            {
                String param = args[i];

                // Only the first '=' splits the pair, so values may contain more of them: "a=b=c"
                // gives key "a" and value "b=c".
                int ipos = param.indexOf('=');

                if (ipos == -1)
                {
                    throw new Exception("Invalid parameter: " + param + " (missing the = charcter to separate the name from the value)");
                }

                String key = param.substring( 0, ipos).trim();
                String value = param.substring( ipos + 1).trim();

                if (key.equals("webapp"))
                {
                    // A later webapp argument replaces the invoker built from an earlier one.
                    invoker = new HTTPInvoker( value);

                    System.out.println("Sending invocation to " + value);
                }
                else
                {
                    // A repeated key keeps the last value given.
                    params.put( key, value);
                }
            }

            if (invoker == null)
            {
                throw new Exception("Missing webapp parameter (ex.: webapp=http://www.mydomain.com/valnorel)");
            }

            invoker.invoke( params);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            System.exit(1);
        }
    }

    public static void main( String[] args)
    {
        new DNScript( args);
    }
}
