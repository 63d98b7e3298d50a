/*
 * A response wrapper whose getWriter returns a writer given by the caller, so text written through
 * it goes there instead of to the response. All other calls reach the wrapped response.
 */
package com.welrelor.util;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

public class WriterResponseWrapper extends HttpServletResponseWrapper
{
	private PrintWriter writer;

	public WriterResponseWrapper( HttpServletResponse response, Writer writer )
	{
		super( response );

		// A PrintWriter is used as is, so the caller's object and flushing behaviour are kept; any
		// other Writer is wrapped once.
		if ( writer instanceof PrintWriter )
		{
			this.writer = (PrintWriter)writer;
		}
		else
		{
			this.writer = new PrintWriter( writer );
		}
	}

	/**
	 * Returns the same instance on every call; getOutputStream is not overridden.
	 */
	public PrintWriter getWriter() throws IOException 
	{	
		return writer;
	}

}
