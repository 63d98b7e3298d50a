package com.welrelor.freedom.packet;

import org.xml.sax.Parser;

/** 
 * A SAX parser that accepts a WriterHandler. 
 */
public interface ConfigurableParser extends Parser {
	public void setHandler(WriterHandler handler);
}
