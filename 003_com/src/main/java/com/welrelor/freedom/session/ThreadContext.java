package com.welrelor.freedom.session;

//------------------------------------------------------------------

class ThreadContext {
	private static class ThreadContextHolder extends ThreadLocal
	{
		public Object initialValue ()
        {
    		return new ThreadContext();
        }	
		
	}


    String name;
    char marker;



	/**
	 * Holder that creates one context per thread
	 */
	private static ThreadContextHolder holder = new ThreadContextHolder();

	/**
	 * returns thread context for the current thread
	 * 
	 * @return ThreadContext of the current thread
	 */
	public static ThreadContext current() {
		return (ThreadContext)holder.get();
	}
}
//------------------------------------------------------------------
