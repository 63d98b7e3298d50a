package com.welrelor.freedom.server.session;

class ParseState
{
	private static class StateHolder extends ThreadLocal
	{
		public Object initialValue()
		{
			return new ParseState();
		}
	}

	public static ParseState current()
	{
		return (ParseState) holder.get();
	}

	private static StateHolder holder = new StateHolder();

	String name;
	char delimiter;
}
