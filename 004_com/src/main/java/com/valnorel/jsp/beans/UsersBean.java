/*
 * Supplies user collections to a JSP page. Both getters call the same named service method on the
 * runtime context. getUsers passes it an attribute found in the stored page context, while
 * getAllUsers calls it with no argument. Any exception from the call is rethrown wrapped in
 * WrappedThrowable, which must be unchecked since neither getter declares exceptions.
 */
package com.valnorel.jsp.beans;

public
class UsersBean {

    /**
     * Set only by setPageContext and read only by getUsers, so getUsers needs setPageContext first
     * while getAllUsers does not.
     */
    private javax.servlet.jsp.PageContext context;
    
    public UsersBean()
    {
    }
    
    public void setPageContext( javax.servlet.jsp.PageContext context ) throws java.lang.Exception
    {
            this.context= context;
    }
    
    public java.util.Collection getUsers(  )
    {
            java.util.Collection _result;
            try {
                    // findAttribute searches page, request, session and application scope in turn;
                    // a missing attribute reaches the service as null rather than failing here.
                    _result= (java.util.Collection)com.welrelor.freedom.files.RuntimeContext.getContext(  )
                                        .invokeWithArgument(strings[0], strings[1], context.findAttribute(strings[2]));
            } catch (java.lang.Exception e ) {
                    throw new com.welrelor.util.WrappedThrowable( e );
            }
            return _result;
    }
    
    public java.util.Collection getAllUsers(  )
    {
            java.util.Collection _result;
            try {
                    // Same service and method names as getUsers, but the overload without an
                    // argument is used.
                    _result= (java.util.Collection)com.welrelor.freedom.files.RuntimeContext.getContext(  )
                                        .invoke(strings[0], strings[1]);
            } catch (java.lang.Exception e ) {
                    throw new com.welrelor.util.WrappedThrowable( e );
            }
            return _result;
    }
    
    /**
     * Built once at class load; entries 0 and 1 name the service call and entry 2 the attribute
     * looked up in the page context.
     */
    private static String[] strings = new String[]
    {
    		decode(toChars("")),
    		decode(toChars("")),
    		decode(toChars("")),
    	};
    private static char[] toChars(String s)
    {
    	char ac[] = s.toCharArray();
    	if(ac.length < 2)
    		ac[0] ^= '<';
    	return ac;
    }

    /**
     * Each char is XORed in place with one of five fixed values picked by index modulo 5, so index
     * 6 reuses the index-1 value.
     */
    private static String decode(char ac[])
    {
    	int i = ac.length;
    	for(int j = 0; i > j; j++)
    	{
    		switch(j % 5)
    		{
    		case 0: // '\0'
    			char _tmp = ac[j];
    			ac[j] = (char)(_tmp ^ 0x61);
    			break;

    		case 1: // '\001'
    			char _tmp1 = ac[j];
    			ac[j] = (char)(_tmp1 ^ 0x1a);
    			break;

    		case 2: // '\002'
    			char _tmp2 = ac[j];
    			ac[j] = (char)(_tmp2 ^ 0x7e);
    			break;

    		case 3: // '\003'
    			char _tmp3 = ac[j];
    			ac[j] = (char)(_tmp3 ^ 0x11);
    			break;

    		default:
    			char _tmp4 = ac[j];
    			ac[j] = (char)(_tmp4 ^ 0x3c);
    			break;
    		}
    	}

    	return (new String(ac)).intern();
    }
}
