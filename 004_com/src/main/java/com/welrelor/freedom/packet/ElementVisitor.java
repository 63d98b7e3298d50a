package com.welrelor.freedom.packet;

public interface ElementVisitor 
{
	public void visit(XmlElement e) throws Exception;
}
